/*
 * Checks one slice of URLs on its own thread and records those judged broken. run probes
 * connectivity before each URL, then isValidLink passes whitelisted and mailto links, opens ftp
 * links directly, and otherwise adds a scheme if missing, lowercases scheme and host, and follows
 * redirects through getResponseCode to a final status. The static lookup lists are shared by all
 * instances and only read; the invalid list and completion flag belong to each instance and are
 * read by the caller after join.
 */
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class UrlValidator extends Thread {

    /**
     * Only these statuses mark a link broken; any other code, such as 403 or 500, counts as valid.
     */
    private static HashSet<Integer> invalidStatusCodes = new HashSet<Integer>(Arrays.asList(400, 404, 501,503));
    /**
     * Matched as substrings anywhere in the URL, so a path or query containing one of these also
     * skips the check.
     */
    private static List<String> whitelistedLinks = new ArrayList<String>(Arrays.asList("sample-site.example", "census.gov", "facebook.com", "amazon", "amzn"));
    private List<String> urls = new ArrayList<String>();
    private ArrayList<String> invalidUrls = new ArrayList<String>();
    private boolean complete = false;

    public UrlValidator(List<String> urls){
        this.urls = urls;
    }

    private static boolean isWhiteListedLink(String url) {
        for (String whitelistedLink : whitelistedLinks) {
            if (url.contains(whitelistedLink)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMailLink(String url) {
        if (url.toLowerCase(Locale.ENGLISH).startsWith("mailto:")) {
            return true;
        }
        return false;
    }

    // Lowercases the scheme and host part (up to the third '/'), leaving the path untouched.
    private static String getNormalisedUrl(String url) {
        int domainIndex = 0;
        for(int i=0; i<3;i++) {
            domainIndex = url.indexOf("/", domainIndex+1);
        }
        String normalisedURL;
        if(domainIndex == -1) {
            normalisedURL = url.toLowerCase(Locale.ENGLISH);
        }
        else{
            normalisedURL = url.substring(0, domainIndex).toLowerCase(Locale.ENGLISH)+url.substring(domainIndex);
        }
        return normalisedURL;
    }

    private static boolean isValidLink(String url) {
        try {
            url = url.trim();
            if (isWhiteListedLink(url) || isMailLink(url)) {
                return true;
            }
            if (url.startsWith("ftp://")) {
                // toURI throws on malformed syntax, which lands in the catch below and marks the
                // link broken unless an ignored prefix matches.
                new URL(url).toURI();
                return ftpCheck(url);
            }

            if(!url.startsWith("http")){
                url = "http://"+url;
            }
            String normalisedURL = getNormalisedUrl(url);
            new URL(normalisedURL).toURI();
            int responseCode = getResponseCode(normalisedURL, 0);
            if (!invalidStatusCodes.contains(responseCode)) {
                return true;
            }

        } catch (Exception e) {
            // Connection-level failures are not treated as broken links.
            List<String> ignoredExceptions = new ArrayList<String>(Arrays.asList("java.net.ConnectException: Connection refused", "java.net.ConnectException: Operation timed out", "java.net.ProtocolException: Server redirected", "javax.net.ssl.SSL", "java.net.Socket"));
            // Matching is on the exception's toString, class name then message, so the
            // too-many-redirects ProtocolException thrown below counts as valid while a
            // MalformedURLException counts as broken.
            for (String exception : ignoredExceptions) {
                if (e.toString().startsWith(exception)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static int getResponseCode(String link, int redirects) throws IOException {
        URL url = new URL(link);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
        http.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
        // Connect and read waits are each capped at 6000 ms per request, redirects included.
        http.setConnectTimeout(6000);
        http.setReadTimeout(6000);
        int responseCode = http.getResponseCode();
        // A 3xx response without a Location header is returned as is, and it is not in the invalid
        // set. A relative Location is resolved against this URL; after 20 redirects this gives up
        // the way HttpURLConnection does.
        if (responseCode / 100 == 3) {
            String redirectedLink = http.getHeaderField("Location");
            if (redirectedLink != null) {
                if (redirects == 20) throw new ProtocolException("Server redirected too many times (20)");
                return getResponseCode(new URL(url, redirectedLink).toString(), redirects + 1);
            }
        }
        return responseCode;
    }

    private static boolean ftpCheck(String ftpurl) {
        try {
            URL url = new URL(ftpurl);
            URLConnection urlc = url.openConnection();
            // Opening and closing the stream is enough to show the file is reachable; any IO
            // failure marks it broken.
            urlc.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void run() {
        for(int i=0; i<urls.size(); i++) {
            String url = urls.get(i);
            // The probe runs before every URL. If it fails, the rest of this slice is left
            // unchecked and isComplete() stays false.
            if(!isInternetConnectionAvailable()) {
                return;
            }
            if(!isValidLink(url)) {
                invalidUrls.add(url);
            }
        }
        complete = true;
    }

    private static boolean isInternetConnectionAvailable() {
        try {
            // The probe target comes from the internet.check.url system property; only a
            // successful connect is required and no status is read.
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("internet.check.url", "https://www.amazon.com")).openConnection();
            http.setConnectTimeout(6000);
            http.setReadTimeout(6000);
            http.connect();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public ArrayList<String> getInvalidUrls() {
        return invalidUrls;
    }

    public boolean isComplete() {
        return complete;
    }
}
