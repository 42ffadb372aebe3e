/*
 * Checks the module's cache jobs against real folders under the download root. Each test gets a
 * fresh module from AndroidPart and calls init on it. It then fills video folders with fill, calls
 * a job by name and reads the ret or err of that job's last callback. getCacheSize must sum nested
 * files, deleteCache must remove one video, clearCache must remove the whole root, and the jobs
 * must refuse an empty id or one that climbs out of the root.
 */
package cn.alnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    private m3u8Downloader module;

    @Before
    public void setUp() throws Exception {
        module = AndroidPart.module();
        // The jobs are called only after init, as a page would call them; init's own callback is
        // not checked.
        AndroidPart.call(module, "init", "{}");
    }

    /** A video folder with a playlist and a 12 KiB segment in a subfolder. */
    private static File fill(String videoId) throws Exception {
        File folder = AndroidPart.videoFolder(videoId);
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "video.m3u8").toPath(), new byte[100]);
        // The playlist's 100 bytes plus this 12288-byte segment come to 12388 bytes, and the
        // segment's subfolder makes the size walk go below the top folder.
        Files.write(new File(folder, "sub/seg0.ts").toPath(), new byte[12 * 1024]);
        return folder;
    }

    @Test
    public void getCacheSizeGivesTheSizeOfTheWholeFolder() throws Exception {
        fill("v1");
        JSONObject ret = AndroidPart.call(module, "getCacheSize", "{videoId:'v1'}").last().getJSONObject("ret");
        // 12388 bytes is about 12.1 KiB, and the expected text is 12KB, so the fraction is dropped
        // rather than shown.
        assertEquals("12KB", ret.getString("cacheSize"));
        assertTrue(ret.getBoolean("status"));
    }

    @Test
    public void deleteCacheDeletesOnlyThatVideo() throws Exception {
        File v1 = fill("v1");
        File v2 = fill("v2");
        assertTrue(AndroidPart.call(module, "deleteCache", "{videoId:'v1'}").last().getJSONObject("ret").getBoolean("status"));
        assertFalse(v1.exists());
        // The other video's nested segment must survive, so deleting v1 cannot have removed the
        // shared parent folder.
        assertTrue(new File(v2, "sub/seg0.ts").exists());
    }

    @Test
    public void clearCacheDeletesEveryVideo() throws Exception {
        fill("v1");
        fill("v2");
        assertTrue(AndroidPart.call(module, "clearCache", "{}").last().getJSONObject("ret").getBoolean("status"));
        // A video folder's parent is the m3u8DownloadFile root, so clearCache must remove that
        // folder itself, not only its contents.
        assertFalse(AndroidPart.videoFolder("v1").getParentFile().exists());
    }

    @Test
    public void jobsRefuseAnEmptyVideoIdAndOneOutsideTheDownloadFolder() throws Exception {
        // All five jobs must give the empty-id message in err and status false in ret.
        for (String job : new String[] {"getCacheSize", "deleteCache", "isDownloadFinish", "addEventListener", "pause"}) {
            JSONObject empty = AndroidPart.call(module, job, "{videoId:''}").last();
            assertEquals(job, "videoId不能为空", empty.getJSONObject("err").getString("msg"));
            assertFalse(job, empty.getJSONObject("ret").getBoolean("status"));
        }
        // The id '../x', taken from the m3u8DownloadFile folder, names this folder in the save
        // root. It is made so that a deleteCache that let the id through would have something to
        // remove.
        File outside = new File(AndroidPart.videoFolder("v1").getParentFile().getParentFile(), "x");
        outside.mkdirs();
        for (String job : new String[] {"getCacheSize", "deleteCache"}) {
            JSONObject escaping = AndroidPart.call(module, job, "{videoId:'../x'}").last();
            assertEquals(job, "videoId不合法", escaping.getJSONObject("err").getString("msg"));
        }
        // The folder that '../x' points at must still exist after both jobs refused it.
        assertTrue(outside.exists());
    }
}
