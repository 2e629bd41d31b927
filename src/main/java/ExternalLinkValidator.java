/*
 * Reads a list of URLs from a file, checks them in parallel and writes the ones judged broken to a
 * second file. Both file names arrive Base64-encoded in the first two program arguments and are
 * decoded before use. main fills one list through readUrls, invokeAllThreads hands contiguous
 * slices of it to UrlValidator threads and waits for each, and only when every thread finished its
 * slice are the merged results written, one URL per line.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ExternalLinkValidator {

    private static void readUrls(ArrayList<String> URLs, String encodedFileName) throws IOException {
        String decodedFileName = StringUtils.decodeUTF8Base64String(encodedFileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(decodedFileName), "UTF-8"));
        String line;
        // Every line becomes an entry, except blank ones.
        while ((line = br.readLine()) != null) {
            // Kept lines are not trimmed; the validator trims its own copy, so the output repeats
            // the line exactly as read.
            if (!line.trim().isEmpty()) {
                URLs.add(line);
            }
        }
        br.close();
    }

    private static void writeToFile(ArrayList<String> content, String encodedFileName) throws IOException {
        String decodedFileName = StringUtils.decodeUTF8Base64String(encodedFileName);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(decodedFileName), "UTF-8"));
        for(int i=0; i<content.size(); i++){
            bw.write(content.get(i));
            bw.newLine();
        }
        bw.close();
    }

    public static void main(String[] args) {
        ArrayList<String> URLs = new ArrayList<String>();
        try {
            readUrls(URLs, args[0]);
            invokeAllThreads(URLs, args[1]);
        } catch (IOException | InterruptedException e) {
            // A read, check or write failure ends the program with the error and exit status 1.
            throw new RuntimeException(e);
        }
    }

    // Splits the URLs evenly across one validator thread per core and collects the invalid ones.
    private static void invokeAllThreads(ArrayList<String> URLs,String encodedOutputFileName) throws InterruptedException, IOException {
        int numberOfThreads = getNumberOfCores();
        UrlValidator [] t = new UrlValidator[numberOfThreads];
        int startIndex = 0;
        // Example for 10 URLs on 4 cores: share 2, excess 2, so the slices are [0,3), [3,6),
        // [6,8), [8,10). With no URLs every slice is empty and the output file ends up empty.
        int individualThreadShare = URLs.size()/numberOfThreads;
        int excessUrlsSize = URLs.size()%numberOfThreads;
        for(int i=0; i<numberOfThreads; i++) {
            int endIndex = startIndex+individualThreadShare+((i<excessUrlsSize)?1:0);
            // subList returns views backed by the shared list, so the list must not change while
            // the threads run.
            t[i] = new UrlValidator(URLs.subList(startIndex,endIndex));
            t[i].start();
            startIndex = endIndex;
        }

        ArrayList<String> invalidURLs = new ArrayList<String>();
        for(int i=0; i<numberOfThreads; i++) {
            // join makes each thread's results and completion flag visible here; one incomplete
            // thread means nothing is written.
            t[i].join();
            if (!t[i].isComplete()) {
                throw new IOException("The internet connection check failed, so not every URL was checked");
            }
            invalidURLs.addAll(t[i].getInvalidUrls());
        }
        writeToFile(invalidURLs,encodedOutputFileName);
    }

    private static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
