/*
 * Calls the module's static helpers directly: size formatting, host and file-name extraction from
 * URLs, playlist parsing into segment links, and fetching a key's first line from a FileServer.
 * setUp only builds the module through AndroidPart and calls no job.
 */
package cn.alnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules that a download rests on; the module's class needs the engine up, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Before
    public void setUp() {
        AndroidPart.module();
    }

    @Test
    public void getPrintSizeTruncatesToTheLargestUnit() {
        assertEquals("1023B", m3u8Downloader.getPrintSize(1023));
        // Values are cut, not rounded: 1536 bytes is 1.5 KB but gives 1KB.
        assertEquals("1KB", m3u8Downloader.getPrintSize(1536));
        // 3670016 bytes is 3.5 MB but gives 3.0MB.
        assertEquals("3.0MB", m3u8Downloader.getPrintSize(3670016));
        // 1610612736 bytes is exactly 1.5 GB, shown with two decimals.
        assertEquals("1.50GB", m3u8Downloader.getPrintSize(1536L * 1024 * 1024));
    }

    @Test
    public void getHostKeepsSchemeHostAndPort() {
        assertEquals("http://127.0.0.1:8000", m3u8Downloader.getHost("http://127.0.0.1:8000/v/index.m3u8"));
        assertEquals("https://cdn-1.example.com", m3u8Downloader.getHost("https://cdn-1.example.com/v/index.m3u8?a=1"));
        // A string with no scheme and host gives the empty string rather than an error.
        assertEquals("", m3u8Downloader.getHost(" "));
    }

    @Test
    public void getFileNameDropsPathAndQuery() {
        // The query holds its own slash, so the query must be dropped before the last path part is
        // taken, or the result would be "b".
        assertEquals("seg1.ts", m3u8Downloader.getFileName("http://h/v/seg1.ts?token=a/b"));
        assertEquals("seg1.ts", m3u8Downloader.getFileName("seg1.ts"));
    }

    @Test
    public void parseStringFromUrlTakesEveryUntaggedLineAsASegmentAndSavesNoKeyWithoutOne() throws Exception {
        // The blank line after /v/s0.ts must be skipped, not taken as a segment.
        String playlist = "#EXTM3U\n#EXTINF:10,\n/v/s0.ts\n\n"
                + "#EXTINF:10,\nhttp://h/v/s1.ts?t=1\n#EXTINF:10,\ns2.ts\n#EXT-X-ENDLIST\n";
        java.io.File folder = Files.createTempDirectory("parse").toFile();
        // Links come back in their written form, query included, with no host added.
        assertEquals(Arrays.asList("/v/s0.ts", "http://h/v/s1.ts?t=1", "s2.ts"),
                m3u8Downloader.parseStringFromUrl(new StringReader(playlist), folder.getPath(), true, "http://h/v/index.m3u8"));
        // With no key tag in the playlist, only video.m3u8 ends up in the folder.
        assertEquals(Collections.singletonList("video.m3u8"), Arrays.asList(folder.list()));
    }

    @Test
    public void getKeyContentGivesTheKeysFirstLine() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("/k.key", "0123456789abcdef\nmore".getBytes(StandardCharsets.UTF_8));
            // Only the first line of the key body comes back.
            assertEquals("0123456789abcdef", m3u8Downloader.getKeyContent(server.url("/k.key")));
            // A 404 gives null rather than an exception.
            assertNull(m3u8Downloader.getKeyContent(server.url("/none.key")));
        }
    }
}
