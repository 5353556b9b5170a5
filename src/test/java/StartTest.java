import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
