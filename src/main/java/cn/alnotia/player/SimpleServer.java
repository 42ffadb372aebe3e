package cn.alnotia.player;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the download root on 127.0.0.1, so a player can play
 * http://127.0.0.1:PORT/&lt;videoId&gt;/video.m3u8 offline, with its key and segments beside it.
 */
public class SimpleServer extends NanoHTTPD {

    public static final int PORT = 8090;
    private final File root = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "m3u8DownloadFile");

    public SimpleServer() {
        super("127.0.0.1", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(root, session.getUri());
        // A path that leaves the root is answered like a missing file.
        if (m3u8Downloader.isInVideoFolder(file) && file.isFile()) {
            try {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
            } catch (IOException e) {
                // Gone since the check: answered as missing.
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
