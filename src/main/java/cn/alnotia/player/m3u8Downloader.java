/*
 * Downloads an HLS (m3u8) video into its own folder, m3u8DownloadFile/<videoId> under
 * FileDownloader's default save root, so it can be played from local files, and reports progress
 * and completion back to the caller. jsmethod_start fetches the playlist with the shared
 * OkHttpClient on a worker thread. parseStringFromUrl then saves a rewritten video.m3u8 that names
 * local segment files and a local key.ixk. After that, one FileDownloader task is queued per
 * segment, and a finish listener counts the completed ones. checkFinished decides completion from
 * the folder alone; jsmethod_isDownloadFinish calls it once, and jsmethod_addEventListener polls
 * it on a shared timer. Pause, resume and the progress counters act on the most recent start only,
 * and jsmethod_init must run first so that FileDownloader is set up before any task is created.
 */
package cn.alnotia.player;

import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class m3u8Downloader extends UZModule  {

    private final static String TAG = "m3u8Downloader";
    private SimpleServer server;
    /**
     * Segment tasks of the most recent start; each one is removed from this list when it
     * completes, so the list holds only the tasks still to finish.
     */
    List<BaseDownloadTask> mAllDownloadTasks;
    /**
     * Null until the first start; jsmethod_resume relies on this to know whether there is anything
     * to resume.
     */
    FileDownloadQueueSet mQueueSet = null;
    /**
     * One client is shared by every instance and every request, both playlist and key. It connects
     * with a 5 second timeout and has a 10 MiB (10485760 byte) disk cache in the external cache
     * folder okhttpcache.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .cache(new Cache(new File(UZUtility.getExternalCacheDir(), "okhttpcache"), 1024 * 1024 * 10))
            .build();
    /**
     * mFinishCount and mAllCount are reset by each start and are advanced only by the finish
     * listener there, which derives the progress percentage from them.
     */
    private int mFinishCount;
    private int mAllCount;
    // 用于查询下载进度的定时器代码。
    private Timer timer = null;
    /**
     * Formats progress with two decimals, for example 1 of 3 segments gives 33.333… and then
     * "33.33".
     */
    public DecimalFormat df = new DecimalFormat("0.00");
    public m3u8Downloader(UZWebView webView)
    {
        super(webView);
    }

    //初始化方法
    public void jsmethod_init(UZModuleContext moduleContext) {
        // Must run before start, pause or resume, as they all call FileDownloader.getImpl().
        FileDownloader.setup(getContext());
    }
    public void jsmethod_startMiniServer(UZModuleContext moduleContext) {
        // A running server is stopped first, so that the new one can take the port. A failed start
        // is only logged, and no callback is sent.
        if ( server != null )
            server.stop();
        server = new SimpleServer();
        try {
            server.start();
            Log.i("Httpd", "The local server started.");
        } catch (IOException ioe) {
            Log.w("Httpd", "The local server could not start.");
        }
    }
    public void jsmethod_stopMiniServer(UZModuleContext moduleContext) {
        if ( server != null )
            server.stop();
        Log.w("Httpd", "The server stopped.");
    }
    //主方法，传入m3u8下载地址
    public void jsmethod_start(UZModuleContext moduleContext) throws JSONException {
    // ret is captured by the worker thread and by the finish listener and is filled in step by
    // step, so later reports still carry the fields set earlier.
    final   JSONObject ret =new JSONObject();
     final   JSONObject err=new JSONObject();
        final  String m3u8Url= moduleContext.optString("url");
        final String videoId=moduleContext.optString("videoId");
        if(TextUtils.isEmpty(m3u8Url)){
            ret.put("status",false);
            err.put("msg","下载地址不能为空");
            moduleContext.error(ret,err,false);
        }else if(TextUtils.isEmpty(videoId)){
            ret.put("status",false);
            err.put("msg","videoId不能为空");
            moduleContext.error(ret,err,false);
        }else if(!isInVideoFolder(new File(FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"m3u8DownloadFile" + File.separator+videoId))){
            ret.put("status",false);
            err.put("msg","videoId不合法");
            moduleContext.error(ret,err,false);
        }else
        {
            // A new queue set and task list replace those of any earlier start, so later pause and
            // resume calls affect only this download.
            mQueueSet = new FileDownloadQueueSet(queueTarget);
            mAllDownloadTasks = new ArrayList<>();
            // Only root-relative segment paths use this host; other relative paths are resolved
            // against the full playlist URL below.
            String host = getHost(m3u8Url);
            final String path= FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"m3u8DownloadFile" + File.separator+videoId;
            File fileSavePath = new File(path);
            if(!fileSavePath.exists()){
                fileSavePath.mkdirs();
            }
            // The network requests must not run on the calling thread, so the caller's callbacks
            // come from this thread or from the downloader.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reader m3u8Content = getRequest(m3u8Url);
                        if (m3u8Content == null) {
                            throw new IOException("m3u8 request failed: " + m3u8Url);
                        }
                        // With save set to true this also writes video.m3u8 and, for a keyed
                        // playlist, key.ixk into the video folder before any segment task is created.
                        List<String> segmentList = parseStringFromUrl(m3u8Content,path,true,m3u8Url);
                        Log.i(TAG, "准备启动下载，共"+ segmentList.size() +"个分片");
                        if(segmentList!= null){
                            //创建下载任务列表
                            for (int i = 0; i < segmentList.size(); i++) {
                                String segmentUrl =  segmentList.get(i);
                                if(!segmentUrl.startsWith("http")){
                                    // 如果切片的链接不是http开头的，那么就要把当前的原始链接补全。
                                    segmentUrl = segmentUrl.startsWith("/") ? host + segmentUrl : new URL(new URL(m3u8Url), segmentUrl).toString();
                                }
                                // The file name comes from getFileName, the same function that
                                // rewrote the segment lines of video.m3u8, so the saved playlist
                                // and the downloaded files match by name.
                                String filePath = path + File.separator + getFileName(segmentUrl);
                                // Tasks run only on Wi-Fi, and the tag is the segment's 1-based
                                // position in the playlist, which queueTarget logs on completion.
                                mAllDownloadTasks.add(FileDownloader.getImpl().create(segmentUrl)
                                        .setWifiRequired(true)
                                        .setTag(i+1)
                                        .setPath(filePath));
                            }

                            try {
                                ret.put("status",true);
                                ret.put("DownloadVideoId",videoId);
                                ret.put("evenType","startDownload");


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // mAllCount is the divisor of every later progress value.
                            mAllCount = mAllDownloadTasks.size();
                            mFinishCount = 0;
                            mQueueSet.disableCallbackProgressTimes(); // 只关心每个任务是否完成, 不回调每个任务的`FileDownloadListener#progress`
                            // Each failing task is retried up to five times before it ends as
                            // failed.
                            mQueueSet.setAutoRetryTimes(5);
                            mQueueSet.addTaskFinishListener(new BaseDownloadTask.FinishListener() {
                                @Override
                                public synchronized void over(BaseDownloadTask task) {
                                    // Paused and failed tasks end here too; only a completed one counts.
                                    if (task.getStatus() != FileDownloadStatus.completed) {
                                        return;
                                    }
                                    ++mFinishCount;
                                    // For example, with 3 of 8 segments complete, 3/8·100 = 37.5,
                                    // which is reported as "37.50%".
                                    float percent =  ((float)mFinishCount / mAllCount )* 100;
                                    String textPercent = df.format(percent);
                                    Log.i(TAG, "over:完成"+ textPercent +"%");
                                    try {
                                        ret.put("progress",textPercent+"%");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Intermediate progress reports pass false, while the final
                                    // report below passes true.
                                    moduleContext.success(ret,false);
                                    // The list shrinks as tasks complete, so resume restarts only the
                                    // tasks that are still in it, and an empty list marks the end
                                    // of the whole queue.
                                    mAllDownloadTasks.remove(task);
                                    if (mAllDownloadTasks.isEmpty()) {
                                        // 所有任务完成
                                        try {
                                            ret.put("evenType","downloadSuccess");
                                           // Because ret is the same object, the final report also
                                           // carries the last progress value along with the
                                           // downloadSuccess event.
                                           moduleContext.success(ret,true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Log.i(TAG, "over: 下载完成!!!");
                                    }

                                }
                            });
                            // 开始执行所有的下载任务
                            mQueueSet.downloadTogether(mAllDownloadTasks).start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The playlist could not be had: the caller is told, and nothing is downloaded.
                        try {
                            ret.put("status",false);
                            err.put("msg","m3u8获取失败");
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        // Reached when the playlist request itself fails; errors from the key
                        // request are handled inside parseStringFromUrl and never reach this
                        // catch.
                        moduleContext.error(ret,err,false);
                    }

                }
            }).start();
        }
    }
    /**
     * The queue's per-task listener only logs completed segments. Progress callbacks are turned
     * off and completion is counted in the finish listener, so the other callbacks have nothing to
     * do.
     */
    final FileDownloadListener queueTarget = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }
        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }
        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {


        }
        @Override
        protected void blockComplete(BaseDownloadTask task) {

        }
        @Override
        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

        }
        @Override
        protected void completed(BaseDownloadTask task) {
            Log.i(TAG, "completed: "+"第"+task.getTag()+"个切片完成下载");
        }
        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }
        @Override
        protected void error( BaseDownloadTask task, Throwable e) {

        }
        @Override
        protected void warn( BaseDownloadTask task) {

        }
    };

    public void getProgress(UZModuleContext moduleContext) {
    }

    /**
     * Reports the folder state of one video to the caller every 2000 ms, starting at once, until
     * checkFinished says the download is complete.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext){
        final JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }else{
            // One timer serves every listener, so onClean stops them all.
            if (timer == null) {
                timer = new Timer();
            }
            // Each call schedules its own task and its own ret on the one timer, so several videos
            // can be watched at the same time.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONObject checkResult = checkFinished(videoId);
                    try {
                        ret.put("status",checkResult.getBoolean("status"));
                        ret.put("msg",checkResult.getString("msg"));
                        if(checkResult.getBoolean("status")){
                            Log.i(TAG, "run: 下载完成!");
                            moduleContext.success(ret,true);
                            // This listener stops only on success; otherwise it runs until
                            // onClean cancels the timer.
                            cancel();
                        }else{
                            moduleContext.success(ret,false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },0,2000);

        }
    }

    /**
     * Judges completion from the files on disk alone, so it also works for downloads started in an
     * earlier session. It applies four checks in order: the id must be legal, video.m3u8 must
     * exist (status:1), no temporary files may remain (status:2), and every segment named in the
     * playlist must exist.
     */
    public JSONObject checkFinished(String videoId){
        JSONObject ret =new JSONObject();
        // The trailing separator lets segment names from the playlist be appended directly.
        String folderPath =  FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "m3u8DownloadFile"+ File.separator + videoId + File.separator;
        String m3u8Path = folderPath + "video.m3u8";
        if(!isInVideoFolder(new File(folderPath))){
            try {
                ret.put("status", false);
                ret.put("msg", "videoId不合法");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
        File m3u8File = new File(m3u8Path);
        if(m3u8File.exists()){
           File f = new File(folderPath);
            if (f.exists()) {
                for (File fs : f.listFiles()) {
                    String tempFileName = fs.getName();
                    // Any file with one of these suffixes makes the download count as unfinished,
                    // even if every segment is also present.
                    if(tempFileName.endsWith(".t") || tempFileName.endsWith(".tmp") || tempFileName.endsWith(".temp") ){
                       try {
                            ret.put("status", false);
                            ret.put("msg", "下载未完成，status:2");
                            return ret;
                       } catch (JSONException e) {
                           e.printStackTrace();
                           return ret;
                       }
                   }
                }
                try (Reader m3u8Reader = new FileReader(m3u8File)) {
                    BufferedReader buffered = new BufferedReader(m3u8Reader);
                    String line;
                    while((line = buffered.readLine()) != null){
                        if(!line.startsWith("#") && !line.trim().isEmpty()){
                            // Segment lines in the saved playlist are bare file names written by
                            // parseStringFromUrl, so each one resolves inside this folder.
                            String segPath = folderPath+line;
                            File segFile = new File(segPath);
                            if(!segFile.exists()){
                                try {
                                    ret.put("status", false);
                                    ret.put("msg", "下载未完成，缺少分片文件");
                                    Log.i(TAG, "jsmethod_isDownloadFinish:缺少分片文件:" + line);
                                    return ret;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return ret;
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ret.put("status",true);
                    ret.put("msg","下载完成!");
                    return ret;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                System.out.println("16842794 not exists");
            }
        }else {
            try {
                ret.put("status", false);
                ret.put("msg", "下载未完成，status:1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    /**
     * Checks once and answers once; jsmethod_addEventListener is the repeating form of the same
     * check.
     */
    public void jsmethod_isDownloadFinish(UZModuleContext moduleContext){
        JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }else{
            ret = checkFinished(videoId);
            moduleContext.success(ret,true);

        }
    }
    public void jsmethod_pause(UZModuleContext moduleContext){
        final JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        // Runs before the videoId check and pauses every FileDownloader task, whatever the id. A
        // paused task ends in the finish listener without completing, so it stays in
        // mAllDownloadTasks for resume.
        FileDownloader.getImpl().pauseAll();
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }else{
            try {
                ret.put("status",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret,true);

        }

    }
    public void jsmethod_resume(UZModuleContext moduleContext){
        final JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        // Runs before the videoId check and reuses the queue and task list of the most recent
        // start; before any start there is nothing to resume.
        if (mQueueSet != null) {
            mQueueSet.downloadTogether(mAllDownloadTasks).reuseAndStart();
        }
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }else{
            try {
                ret.put("status",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret,true);

        }
    }
    /**
     * Reports the total size of one video's folder, formatted by getPrintSize.
     */
    public void jsmethod_getCacheSize(UZModuleContext moduleContext) throws JSONException {
       final JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);
        }else{
            final  String path=FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"m3u8DownloadFile" + File.separator+videoId;
            File videoPath = new File(path);
            if(!isInVideoFolder(videoPath)){
                ret.put("status",false);
                err.put("msg","videoId不合法");
                moduleContext.error(ret,err,false);
                return;
            }
           long fileSize = UZCoreUtil.computeDirOrFileSize(videoPath);
                ret.put("status",true);
                ret.put("cacheSize", getPrintSize(fileSize));
                moduleContext.success(ret, true);



        }

    }
    public void jsmethod_deleteCache(UZModuleContext moduleContext){
        final JSONObject ret =new JSONObject();
        JSONObject err=new JSONObject();
        final String videoId=moduleContext.optString("videoId");
        if(TextUtils.isEmpty(videoId)){
            try {
                ret.put("status",false);
                err.put("msg","videoId不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret,err,false);

        }else{
            final  String path=FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"m3u8DownloadFile" + File.separator+videoId;
            File videoFolder = new File(path);
            if(!isInVideoFolder(videoFolder)){
                try {
                    ret.put("status",false);
                    err.put("msg","videoId不合法");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret,err,false);
                return;
            }
            // Removes the folder of this video only; the other videos under m3u8DownloadFile are
            // kept.
            UZCoreUtil.delete(videoFolder);
            try {
                ret.put("status",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret,true);
        }
    }
    /**
     * Deletes the whole m3u8DownloadFile folder, so every downloaded video goes, and takes no
     * videoId.
     */
    public void jsmethod_clearCache(UZModuleContext moduleContext){
        final JSONObject ret =new JSONObject();
        final  String path=FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"m3u8DownloadFile";
        File downloaderFolder = new File(path);
        UZCoreUtil.delete(downloaderFolder);
        try {
            ret.put("status",true);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        moduleContext.success(ret,true);
    }



    /**
     * 读取m3u8内容并提取ts片段
     *
     * @param m3u8Content m3u8的内容
     * @param savePath 需要保存到的目录
     * @param save 是否进行保存m3u8文件
     * @param m3u8Url m3u8的下载地址，相对的key地址以它补全
     * @return 分段文件列表
     */
    public static List<String> parseStringFromUrl(Reader m3u8Content, String savePath , boolean save, String m3u8Url) throws IOException {
        // lines keeps the segment URIs as written in the playlist, possibly relative and in
        // playlist order, for the caller to resolve. newM3u8Buffer builds the local copy of the
        // playlist.
        List<String> lines = new ArrayList<String>();
        String keyUrl = null;
        StringBuffer newM3u8Buffer = new StringBuffer();
        BufferedReader buffered = null;
        try {
            buffered = new BufferedReader(m3u8Content);

            String line ;
            while((line = buffered.readLine()) != null){
                // Every line that is neither a tag nor blank is a segment. Every other line is copied
                // unchanged, except EXT-X-KEY lines, whose URI is pointed at the local key file.
                if(line.startsWith("#") || line.trim().isEmpty()){
                    // 排除特殊链接的如：#EXT-X-PLAYLIST-TYPE:VOD / #EXT-X-MEDIA-SEQUENCE:2627 / #EXTINF:9.000 等。
                    if(line.indexOf("EXT-X-KEY") != -1){
                        // Only the first key URI is fetched, but every EXT-X-KEY line is
                        // rewritten, so all of them point at the same local key file.
                        if (keyUrl == null || keyUrl.isEmpty()){
                            // 获取key的下载地址
                            keyUrl = getSubUtilSimple(line,"URI=\"(.*?)\"");
                        }
                        // 替换key的下载地址
                        line = line.replaceAll("URI=\".*\"","URI=\"key.ixk\"");
                    }
                }else{
                    // 需要保存的连接。
                    lines.add(line);
                    // The saved playlist names only the local file, for example "seg/1.ts?t=5" is
                    // written as "1.ts".
                    line = getFileName(line);
                }
                newM3u8Buffer.append(line + System.getProperty("line.separator"));
            }

            // 判断是否需要保存

            if(save){
                // 文件内容已经替换完成，需要进行保存
                // The key is stored byte for byte, as an AES-128 key is 16 raw bytes. A relative URI
                // is resolved against the playlist's URL, and a playlist without a key gets no key file.
                // A failed key request saves neither file, so the video never checks as complete.
                byte[] key = null;
                if (!TextUtils.isEmpty(keyUrl)) {
                    Response keyResponse = client.newCall(new Request.Builder().url(new URL(new URL(m3u8Url), keyUrl)).build()).execute();
                    if (keyResponse.code() != 200) {
                        keyResponse.close();
                        throw new IOException("key request failed: " + keyResponse.code());
                    }
                    key = keyResponse.body().bytes();
                }
                // 保存key文件
                String m3u8Path = savePath + File.separator + "video.m3u8";
                String keyPath = savePath + File.separator +"key.ixk";
                File m3u8File = new File(m3u8Path);
                // writeFileContent opens the file for reading before it writes, so the file has to
                // exist first.
                if(!m3u8File.exists()){
                    m3u8File.createNewFile();
                }
                // The whole rewritten playlist replaces any earlier video.m3u8 in the folder.
                writeFileContent(m3u8Path,newM3u8Buffer.toString());
                File keyFile = new File(keyPath);
                if (key != null) {
                    if (!keyFile.exists()){
                        keyFile.createNewFile();
                    }
                    FileOutputStream keyOut = new FileOutputStream(keyFile);
                    keyOut.write(key);
                    keyOut.close();
                }
            }
        } catch (IOException e) {
            // Errors here, including a failed key request, are only printed, and the segments
            // collected so far are still returned, so start goes on to queue them.
            e.printStackTrace();
        } finally {
            if (buffered != null) {
                // Closing the BufferedReader also closes the caller's Reader, which is the
                // response stream returned by getRequest.
                buffered.close();
            }
        }
        return lines;
    }

    public static boolean delFile(String fileName){
        boolean bool = false;
        String filenameTemp = "16842794" + fileName+".txt";
        File file = new File(filenameTemp);
        try {
            if (file.exists()) {
                file.delete();
                bool = true;
            }
        } catch (Exception e) {
        }
        return bool;
    }

    // 写到文件
    public static  boolean writeFileContent(String filepath,String newstr)throws IOException{
        // The text gets one more CRLF on top of the line separators it already contains.
        String filein = newstr + "\r\n";//新写入的行，换行
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            File file = new File(filepath);//文件路径(包括文件名称)
            // Opening the input stream fails when the file is missing, and that failure is caught
            // so the method returns false without writing anything.
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            // Opening the output stream truncates the file, so the new text replaces the old
            // content instead of being appended to it.
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            pw.write(filein);
            pw.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (pw != null){
                pw.close();
            }
            if (fos != null){
                fos.close();
            }
            if (br != null){
                br.close();
            }
            if (isr != null){
                isr.close();
            }
            if (fis != null){
                fis.close();
            }
        }
        return false;
    }

    public static String CreateNewM3u8Content(Reader m3u8Content,String savePath){

        return  m3u8Content.toString();
    }

    /**
     * 获取m3u8的key文件内容
     */
    public static String getKeyContent(String keyUrl){
        // Returns only the first line of the response as text, or null if the request or the read
        // fails.
        String key = null;
        try {
            Reader keyReader = getRequest(keyUrl);
            // A failed request gives null, and so no key.
            if (keyReader != null) {
                key = new BufferedReader(keyReader).readLine();
                keyReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return key;
    }
    /**
     * 正则表达式获取第一个分组的内容
     *（如双引号中的key地址）
     */
    public static String getSubUtilSimple(String text,String regex){
        // The pattern is compiled on each call. With URI="(.*?)" the lazy group stops at the first
        // closing quote, so URI="a.key",IV=… yields a.key; no match gives "".
        Pattern pattern = Pattern.compile(regex);// 匹配的模式
        Matcher m = pattern.matcher(text);
        if(m.find()){
            return m.group(1);
        }
        return "";
    }

    public static String getHost(String url) {
        String host = "";
        if (url == null || url.trim().equals("")) {
            return host;
        }
        // Matches the scheme followed by everything up to the path, so the port is kept and no path
        // or query is.
        String regex = "https?://[^/?#]+";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            host = matcher.group();
        }
        return host;
    }
    /**
     * Both paths are made canonical, so "..", "." and links are resolved before the comparison.
     * Adding the separator means the base folder itself, or a sibling such as m3u8DownloadFileX,
     * does not count as inside. A failure to resolve a path counts as outside.
     */
    static boolean isInVideoFolder(File folder) {
        try {
            String base = new File(FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "m3u8DownloadFile").getCanonicalPath();
            return folder.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    public static String getFileName(String fileUrl) {
        String originFileName = fileUrl.substring(fileUrl.split("\\?")[0].lastIndexOf("/")+1);
        if(originFileName.indexOf("?") != -1){
            // 含有问号，去掉问号
            originFileName = originFileName.split("\\?")[0];
        }
        return originFileName;
    }

    /**
     * 获取url的内容
     *
     * @param url http链接地址
     * @return 内容流，请求失败时为null
     */
    public static Reader getRequest(String url)throws IOException{
        // Builds the request with a one-day max-age, so OkHttp may answer from its disk cache with
        // a response up to a day old instead of going to the network.
        Reader result =null;
        try {
            Request request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build())
                    .url(url).build();
            Response response = client.newCall(request).execute();
            // Any code other than 200, like an exception, returns null.
            if (response.code() == 200) {
                // The caller reads from this stream and closes it.
                result = response.body().charStream();
            } else {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Each step divides by 1024 in whole numbers. For example, 1536 bytes gives "1KB" and 5242880
     * bytes gives "5.0MB". For gigabytes, 1075 MB gives 107500/1024 = 104 and then "1.04GB", where
     * the zero pad keeps the two decimal places.
     */
    public static String getPrintSize(long size) {
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            size = size * 100;
            return String.valueOf(size / 100) + "." + String.valueOf(size % 100) + "MB";
        }
        else {
            size = size * 100 / 1024;
            return String.valueOf(size / 100) + "." + (size % 100 < 10 ? "0" : "") + String.valueOf(size % 100) + "GB";
        }
    }

    /**
     * On module cleanup, stops the local server and cancels every polling listener that
     * jsmethod_addEventListener started.
     */
    @Override
    protected void onClean() {
       if ( server != null )
            server.stop();
        if ( timer != null ) {
            timer.cancel();
            // A later listener gets a new timer.
            timer = null;
        }
        Log.w("Httpd", "The server stopped.");
    }
}
