package cn.alnotia.player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The module's start, doing the engine's part: reads the calls file named by -Dcalls, one line a
 * call ("NAME {json arguments}", or "wait SECONDS"; blank lines and # comments skipped), calls
 * jsmethod_NAME for each, prints every callback, keeps Android's part going, and ends with onClean()
 * as the engine does when the page closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    @Test
    public void run() throws Exception {
        m3u8Downloader module = AndroidPart.module();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            if (call[0].equals("wait")) {
                AndroidPart.runUntil(() -> false, (long) (Double.parseDouble(call[1]) * 1000));
            } else {
                AndroidPart.call(module, call[0], new JSONObject(call.length > 1 ? call[1] : "{}"), (ret, err, delete) ->
                        System.out.println(call[0] + (err == null ? " success " + ret : " error " + ret + " " + err)));
            }
        }
        AndroidPart.settle();
        module.onClean();
    }
}
