/*
 * Runs ExternalLinkValidator.main end to end against a local HTTP server and a fake FTP server,
 * passing the input and output paths as Base64 strings. Each test writes link lines to a UTF-8
 * file whose name holds a non-ASCII letter, runs main, and reads back the output file of broken
 * links. Before each test the internet.check.url property points at the local server's /200, and
 * it is cleared afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

public class ExternalLinkValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String site;

    // Answers "/CODE" with that status, and "/CODE?/PATH" with that status and Location: /PATH.
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back when site is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For "/308?/200" the query is "/200", which becomes the Location header.
            String target = exchange.getRequestURI().getQuery();
            if (target != null) {
                exchange.getResponseHeaders().set("Location", target);
            }
            // The status comes from the path after its slash, so "/404" answers 404. A length of
            // -1 sends no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("internet.check.url", site + "/200");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("internet.check.url");
    }

    /**
     * Encoding the UTF-8 bytes keeps the "ü" in the file names intact through the argument array.
     */
    private static String encode(File file) {
        return Base64.getEncoder().encodeToString(file.getPath().getBytes(StandardCharsets.UTF_8));
    }

    private List<String> validate(String... urls) throws Exception {
        File in = new File(folder.getRoot(), "links-ü.txt");
        File out = new File(folder.getRoot(), "broken-ü.txt");
        Files.write(in.toPath(), Arrays.asList(urls), StandardCharsets.UTF_8);
        ExternalLinkValidator.main(new String[] {encode(in), encode(out)});
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void writesTheBrokenLinksInInputOrder() throws Exception {
        String noScheme = site.substring("http://".length());
        List<String> broken = validate(
                site + "/200", site + "/400", site + "/403", site + "/404", "",
                site + "/500", site + "/501", site + "/503", noScheme + "/200", noScheme + "/404",
                "mailto:someone@example.com", site + "/404?ref=census.gov",
                "http://exa mple.com/", "http://no-such-host.invalid/", "http://127.0.0.1:1/",
                site + "/308?/200", site + "/308?/404");
        // Here 403, 500, the empty line, the mailto link, the 404 with a query and the refused
        // port 1 all count as not broken. A 308 is judged by where its Location leads.
        assertEquals(Arrays.asList(site + "/400", site + "/404", site + "/501", site + "/503",
                noScheme + "/404", "http://exa mple.com/", "http://no-such-host.invalid/", site + "/308?/404"), broken);
    }

    @Test
    public void failedProbeFailsAndWritesNoOutput() {
        // Pointing the probe at port 1 must make main throw before it creates any output file.
        System.setProperty("internet.check.url", "http://127.0.0.1:1/");
        assertThrows(RuntimeException.class, () -> validate(site + "/404"));
        assertFalse(new File(folder.getRoot(), "broken-ü.txt").exists());
    }

    @Test
    public void missingInputFailsAndWritesNoOutput() {
        File out = new File(folder.getRoot(), "broken.txt");
        // The input file was never written, so main must fail and leave out absent.
        assertThrows(RuntimeException.class, () -> ExternalLinkValidator.main(new String[] {encode(new File(folder.getRoot(), "none.txt")), encode(out)}));
        assertFalse(out.exists());
    }

    @Test
    public void checksFtpLinks() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(0);
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        // Lets the anonymous login succeed with any password.
        anonymous.setPasswordCheckedDuringValidation(false);
        ftp.addUserAccount(anonymous);
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/here.txt", "data"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            String root = "ftp://127.0.0.1:" + ftp.getServerControlPort();
            // Only here.txt exists in the fake file system, so only missing.txt is reported.
            assertEquals(Arrays.asList(root + "/missing.txt"), validate(root + "/here.txt", root + "/missing.txt"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            ftp.stop();
        }
    }
}
