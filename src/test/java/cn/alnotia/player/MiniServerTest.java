/*
 * Checks the startMiniServer and stopMiniServer jobs over real HTTP on SimpleServer's fixed port.
 * setUp writes a playlist into the v1 folder and a secret.txt into the save root, outside the
 * served m3u8DownloadFile folder. The tests fetch with HttpURLConnection, and once the server is
 * stopped they expect the connection itself to be refused.
 */
package cn.alnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MiniServerTest {

    private m3u8Downloader module;

    @Before
    public void setUp() throws Exception {
        module = AndroidPart.module();
        AndroidPart.call(module, "init", "{}");
        File folder = AndroidPart.videoFolder("v1");
        folder.mkdirs();
        Files.write(new File(folder, "video.m3u8").toPath(), "#EXTM3U\nseg0.ts\n".getBytes(StandardCharsets.UTF_8));
        // secret.txt sits one level above the served root, as a target for a path that climbs out.
        Files.write(new File(folder.getParentFile().getParentFile(), "secret.txt").toPath(), new byte[1]);
    }

    private static HttpURLConnection get(String path) throws IOException {
        // The port is fixed, so a test must stop the server before the next test starts it again.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + SimpleServer.PORT + path).openConnection();
    }

    private static void assertRefused() throws IOException {
        try {
            get("/v1/video.m3u8").getResponseCode();
            fail("the server still answers");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void startMiniServerServesTheDownloadsUntilStopped() throws Exception {
        AndroidPart.call(module, "startMiniServer", "{}");
        HttpURLConnection playlist = get("/v1/video.m3u8");
        assertEquals(200, playlist.getResponseCode());
        // The .m3u8 name must bring the HLS playlist MIME type.
        assertEquals("application/vnd.apple.mpegurl", playlist.getContentType());
        try (java.io.InputStream body = playlist.getInputStream()) {
            assertEquals("#EXTM3U\nseg0.ts\n", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        // seg0.ts is listed but not on disk, so the answer is 404.
        assertEquals(404, get("/v1/seg0.ts").getResponseCode());
        // The ../.. path resolves to secret.txt outside the root and must be answered as missing.
        assertEquals(404, get("/v1/../../secret.txt").getResponseCode());

        AndroidPart.call(module, "stopMiniServer", "{}");
        assertRefused();
    }

    @Test
    public void onCleanStopsARunningServer() throws Exception {
        AndroidPart.call(module, "startMiniServer", "{}");
        assertEquals(200, get("/v1/video.m3u8").getResponseCode());
        // onClean, which the engine calls when the page closes, must stop the server without
        // stopMiniServer.
        module.onClean();
        assertRefused();
    }
}
