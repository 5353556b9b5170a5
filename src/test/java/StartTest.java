/*
 * Starts the MIDlet once in this JVM and checks it reaches the canvas with the start page, whose
 * first item has type 4. A second test runs RestartProbe twice in separate JVMs sharing a
 * temporary home, first writing saved data and then printing what the restart read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void startReachesTheBrowserCanvasWithTheStartPage() throws Exception {
        assertEquals(-1, WebClient.instance.screen.current);
        BrowserConfig start = page();
        assertEquals("ext:startpage", start.url);
        assertTrue(start.itemCount >= 2);
        assertEquals(4, start.types[0]);
    }

    @Test
    public void savedDataIsReadBackAfterExitAndRestart() throws Exception {
        File home = Files.createTempDirectory("webclient-home").toFile();
        // The write run prints no saved line, so probe returns the empty string.
        assertEquals("", probe(home, "write"));
        assertEquals("saved 4 Kept http://127.0.0.1/kept.wml | [copied text] | [127.0.0.1/typed] | 7 | 2", probe(home, "read"));
    }

    /** Runs RestartProbe in a JVM of its own; returns its "saved" line. */
    private static String probe(File home, String mode) throws Exception {
        // Both runs get the same user.home, so the read run sees what the write run left there;
        // the test class path lets the child find RestartProbe.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("surefire.test.class.path"), "RestartProbe", mode)
                .redirectErrorStream(true).start();
        String saved = "";
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("saved ")) {
                    saved = line;
                }
            }
        }
        // Output is read to its end before waiting, so the child never blocks on a full pipe; a
        // nonzero exit fails here.
        assertEquals(0, p.waitFor());
        return saved;
    }
}
