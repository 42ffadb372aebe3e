package cn.alnotia.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Android's part and the engine's, for the example and the tests under Robolectric: what the OS does
 * for the module on a device (FileDownloader's service bound, Wi-Fi up, free space, the main looper
 * running), and the engine's making of the module and of its calls.
 */
final class AndroidPart {

    /** One service a JVM: a second one would take the callbacks of the first. */
    private static IBinder downloadService;

    private AndroidPart() {
    }

    /** Sets up Android's part, then makes the module as the engine does, with a web view of the app. */
    static m3u8Downloader module() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, FileDownloadService.SeparateProcessService.class);
        if (downloadService == null) {
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                    .onBind(new Intent().setComponent(name));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(name, downloadService);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowStatFs.registerStats(new File("/"), 1_000_000, 1_000_000, 1_000_000);
        UZWebView webView = new UZWebView(app);
        return new m3u8Downloader(webView);
    }

    /** Calls jsmethod_NAME as the engine does for the JavaScript call module.NAME(args, callback). */
    static void call(m3u8Downloader module, String name, JSONObject args, UZModuleContext.Callback callback) throws Exception {
        m3u8Downloader.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, new UZModuleContext(args, callback));
    }

    /** Calls jsmethod_NAME with JSON arguments and keeps its callbacks. */
    static Callbacks call(m3u8Downloader module, String name, String args) throws Exception {
        Callbacks callbacks = new Callbacks();
        call(module, name, new JSONObject(args), callbacks);
        return callbacks;
    }

    /** Each callback of one call as {"ret", "err", "delete"}, copied when it came, since ret is reused. */
    static final class Callbacks implements UZModuleContext.Callback {
        final List<JSONObject> all = new CopyOnWriteArrayList<>();

        @Override
        public void call(JSONObject ret, JSONObject err, boolean delete) {
            try {
                all.add(new JSONObject().put("ret", new JSONObject(ret.toString())).put("err", err).put("delete", delete));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject last() {
            return all.get(all.size() - 1);
        }
    }

    /** The folder that the module keeps a video in. */
    static File videoFolder(String videoId) {
        return new File(FileDownloadUtils.getDefaultSaveRootPath() + "/m3u8DownloadFile/" + videoId);
    }

    /** Runs the main looper, delayed messages too, until done or the time is up; tells whether done. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    /** Lets the last messages run, so none is left to wedge what comes next. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
