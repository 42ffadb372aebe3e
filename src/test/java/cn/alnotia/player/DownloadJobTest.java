/*
 * Drives whole downloads from a local FileServer through the module's start, pause, resume,
 * isDownloadFinish and addEventListener jobs. servePlaylist publishes a playlist with an AES-128
 * key and distinct segments, and then a job is called. AndroidPart.runUntil then pumps the main
 * looper until the kept callbacks show the awaited state. The events helper reduces each callback
 * to its event type and progress, so whole sequences can be compared. tearDown lets pending looper
 * messages run before the server stops.
 */
package cn.alnotia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    private FileServer server;
    private m3u8Downloader module;

    @Before
    public void setUp() throws Exception {
        server = new FileServer();
        module = AndroidPart.module();
        AndroidPart.call(module, "init", "{}");
    }

    @After
    public void tearDown() {
        // Messages left over from the test run here, while the served files can still be fetched.
        AndroidPart.settle();
        server.close();
    }

    /** A raw AES-128 key, with line ends and bytes that are no UTF-8 in it. */
    private static final byte[] KEY = {1, '\n', (byte) 0xff, (byte) 0xfe, '\r', 0, (byte) 0x80, 'A', 'B', '\n', '\n', (byte) 0xc3, '(', 16, 32, 48};

    /** A playlist of the segments seg0.ts... as relative, absolute-path and full links, keyed by a relative URI; returns its URL. */
    private String servePlaylist(int segments) {
        // The key URI is relative to the playlist, and the saved playlist is expected to point at
        // key.ixk instead.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n");
        for (int i = 0; i < segments; i++) {
            server.files.put("/v/seg" + i + ".ts", segment(i));
            String link = i % 3 == 0 ? "seg" + i + ".ts?t=1" : i % 3 == 1 ? "/v/seg" + i + ".ts" : server.url("/v/seg" + i + ".ts");
            playlist.append("#EXTINF:10.0,\n").append(link).append('\n');
        }
        server.files.put("/v/k.key", KEY);
        server.files.put("/v/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        return server.url("/v/index.m3u8");
    }

    /** The bytes of segment i, distinct for each segment. */
    private static byte[] segment(int i) {
        // Every segment is 3000 bytes, all equal to i, so a segment stored under the wrong name
        // fails the byte comparison.
        byte[] segment = new byte[3000];
        Arrays.fill(segment, (byte) i);
        return segment;
    }

    private static List<String> events(AndroidPart.Callbacks callbacks) {
        // evenType is the field name as the module sends it, and a missing field becomes an empty
        // string instead of throwing.
        return callbacks.all.stream().map(c -> c.optJSONObject("ret").optString("evenType") + " " + c.optJSONObject("ret").optString("progress"))
                .collect(Collectors.toList());
    }

    private static boolean succeeded(AndroidPart.Callbacks callbacks) {
        // Success is recognised by the event type alone, whatever progress it carries.
        return events(callbacks).stream().anyMatch(e -> e.startsWith("downloadSuccess"));
    }

    private static void assertSegmentsInPlace(String videoId, int segments) throws Exception {
        for (int i = 0; i < segments; i++) {
            assertArrayEquals(segment(i), Files.readAllBytes(new File(AndroidPart.videoFolder(videoId), "seg" + i + ".ts").toPath()));
        }
    }

    @Test
    public void startDownloadsPlaylistKeyAndSegmentsWithProgress() throws Exception {
        AndroidPart.Callbacks start = AndroidPart.call(module, "start", "{url:'" + servePlaylist(3) + "',videoId:'v1'}");
        assertTrue(AndroidPart.runUntil(() -> succeeded(start), 20_000));
        // The looper keeps running for half a second after success, so any late callback would
        // show in the sequence compared next.
        AndroidPart.runUntil(() -> false, 500);

        // Three segments give progress steps of one third each: 33.33%, 66.67% and 100.00%, each
        // as startDownload, followed by one downloadSuccess and nothing more.
        assertEquals(Arrays.asList("startDownload 33.33%", "startDownload 66.67%", "startDownload 100.00%", "downloadSuccess 100.00%"), events(start));
        // The final callback must have delete true, so the page's callback is released once the
        // download succeeds.
        assertTrue(start.last().getBoolean("delete"));
        File folder = AndroidPart.videoFolder("v1");
        String playlist = new String(Files.readAllBytes(new File(folder, "video.m3u8").toPath()), StandardCharsets.UTF_8);
        // Whatever form each link had, the saved playlist names segments by bare file name and the
        // key as key.ixk, so they are found beside it.
        assertTrue(playlist, playlist.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"key.ixk\"\n#EXTINF:10.0,\nseg0.ts\n"));
        assertTrue(playlist, playlist.contains("\nseg2.ts\n#EXT-X-ENDLIST"));
        // The key holds line ends, 0xff and a zero byte, so reading it as text or by lines would
        // change the saved bytes.
        assertArrayEquals(KEY, Files.readAllBytes(new File(folder, "key.ixk").toPath()));
        assertSegmentsInPlace("v1", 3);
    }

    @Test
    public void startRefusesAMissingUrlOrVideoIdAVideoIdOutsideTheFolderAndAPlaylistItCannotFetch() throws Exception {
        assertEquals("下载地址不能为空", AndroidPart.call(module, "start", "{videoId:'v1'}").last().getJSONObject("err").getString("msg"));
        assertEquals("videoId不能为空", AndroidPart.call(module, "start", "{url:'http://127.0.0.1/a.m3u8'}").last().getJSONObject("err").getString("msg"));
        JSONObject outside = AndroidPart.call(module, "start", "{url:'http://127.0.0.1/a.m3u8',videoId:'../x'}").last();
        assertEquals("videoId不合法", outside.getJSONObject("err").getString("msg"));
        assertFalse(outside.getJSONObject("ret").getBoolean("status"));
        // A playlist that is not there, and a server that is not up.
        for (String url : new String[] {server.url("/v/none.m3u8"), "http://127.0.0.1:1/v/index.m3u8"}) {
            AndroidPart.Callbacks start = AndroidPart.call(module, "start", "{url:'" + url + "',videoId:'v5'}");
            // A failed fetch is reported later, not during the call, so the test waits for the
            // first callback.
            assertTrue(url, AndroidPart.runUntil(() -> !start.all.isEmpty(), 10_000));
            // A 404 and a refused connection must give the same fetch-failure message.
            assertEquals("m3u8获取失败", start.last().getJSONObject("err").getString("msg"));
        }
    }

    @Test
    public void pausedSegmentsAreNotCountedAndResumeCompletesTheRest() throws Exception {
        // Each response waits 300 ms, so the pause lands while segments are still being fetched.
        server.delayMillis = 300;
        // Before any start there is nothing to resume.
        assertTrue(AndroidPart.call(module, "resume", "{videoId:'v2'}").last().getJSONObject("ret").getBoolean("status"));
        AndroidPart.Callbacks start = AndroidPart.call(module, "start", "{url:'" + servePlaylist(6) + "',videoId:'v2'}");
        // The first callback means at least one segment is done, so the pause below interrupts a
        // download in progress.
        assertTrue(AndroidPart.runUntil(() -> !start.all.isEmpty(), 20_000));
        AndroidPart.call(module, "pause", "{videoId:'v2'}");
        AndroidPart.runUntil(() -> false, 1500);
        // Fewer than six callbacks before resume shows that the pause held some segments back.
        int beforeResume = start.all.size();
        assertFalse(events(start).toString(), succeeded(start));
        assertTrue(events(start).toString(), beforeResume < 6);

        // With the delay removed, the remaining segments finish quickly after resume.
        server.delayMillis = 0;
        assertTrue(AndroidPart.call(module, "resume", "{videoId:'v2'}").last().getJSONObject("ret").getBoolean("status"));
        assertTrue(AndroidPart.runUntil(() -> succeeded(start), 20_000));
        AndroidPart.runUntil(() -> false, 500);
        List<String> events = events(start);
        assertEquals(events.toString(), Arrays.asList("startDownload 100.00%", "downloadSuccess 100.00%"), events.subList(events.size() - 2, events.size()));
        // Six segments give six startDownload callbacks plus one downloadSuccess, seven in all. A
        // segment cut off by the pause is therefore counted only once it is finally complete.
        assertEquals(events.toString(), 7, events.size());
        assertSegmentsInPlace("v2", 6);
    }

    /** A video folder whose playlist lists seg0.ts, which is not there yet. */
    private static File playlistWithoutSegment(String videoId) throws Exception {
        File folder = AndroidPart.videoFolder(videoId);
        folder.mkdirs();
        // The playlist names a key and seg0.ts, but neither is written. Later checks turn true
        // once seg0.ts alone exists.
        Files.write(new File(folder, "video.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.ixk\"\n#EXTINF:10.0,\nseg0.ts\n\n".getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    private String finished(String videoId) throws Exception {
        JSONObject ret = AndroidPart.call(module, "isDownloadFinish", "{videoId:'" + videoId + "'}").last().getJSONObject("ret");
        // Status and message are joined into one string, such as "false ...status:1", so each
        // state needs only one assertion.
        return ret.getBoolean("status") + " " + ret.getString("msg");
    }

    @Test
    public void isDownloadFinishChecksPlaylistTemporaryFilesAndSegments() throws Exception {
        // With no folder at all, the message ends in status:1.
        assertEquals("false 下载未完成，status:1", finished("v3"));
        File folder = playlistWithoutSegment("v3");
        File temp = new File(folder, "seg1.ts.temp");
        // seg1.ts is not in the playlist, so the .temp file counts only because it is there; it
        // yields status:2.
        temp.createNewFile();
        assertEquals("false 下载未完成，status:2", finished("v3"));
        temp.delete();
        // With no .temp file left, the missing listed segment gives its own message.
        assertEquals("false 下载未完成，缺少分片文件", finished("v3"));
        new File(folder, "seg0.ts").createNewFile();
        assertEquals("true 下载完成!", finished("v3"));
    }

    @Test
    public void addEventListenerCallsBackUntilTheVideoIsComplete() throws Exception {
        File folder = playlistWithoutSegment("v4");
        AndroidPart.Callbacks listener = AndroidPart.call(module, "addEventListener", "{videoId:'v4'}");
        // The v6 folder never gets a playlist, so this second listener keeps polling and shows
        // that one listener finishing leaves the others running.
        AndroidPart.Callbacks other = AndroidPart.call(module, "addEventListener", "{videoId:'v6'}");
        assertTrue(AndroidPart.runUntil(() -> !listener.all.isEmpty(), 5000));
        // The first callback reports the missing segment with delete false, which keeps the
        // listener alive.
        assertEquals("{\"ret\":{\"status\":false,\"msg\":\"下载未完成，缺少分片文件\"},\"delete\":false}", listener.last().toString());
        new File(folder, "seg0.ts").createNewFile();
        assertTrue(AndroidPart.runUntil(() -> listener.last().optBoolean("delete"), 5000));
        assertEquals("{\"ret\":{\"status\":true,\"msg\":\"下载完成!\"},\"delete\":true}", listener.last().toString());
        int callbacks = listener.all.size();
        // 2.5 seconds with no new callback shows that the finished listener is no longer polled.
        AndroidPart.runUntil(() -> false, 2500);
        assertEquals("polling goes on", callbacks, listener.all.size());
        int otherCallbacks = other.all.size();
        // The v6 listener must still gain a callback within four seconds.
        assertTrue("the other listener stopped", AndroidPart.runUntil(() -> other.all.size() > otherCallbacks, 4000));
        module.onClean();
        // The count is taken after onClean returns, and 2.5 seconds must then pass with no new
        // callback.
        int afterClean = other.all.size();
        AndroidPart.runUntil(() -> false, 2500);
        assertEquals("polling goes on after onClean", afterClean, other.all.size());
    }
}
