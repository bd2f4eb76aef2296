package core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.galretec.VideoViewHelper;
import app.tracelog.Downloader;

import datapool.FileDataPool;

import util.SettingTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK's parts share about one camera: its firmware family and folders, its commands, and
 * the way back to the app, a broadcast "W18RTNMSG" to the app's own package whose extra "rtnMsg"
 * holds a JSON message.
 */
public class DeviceContext {

    public static final String ACTION = "W18RTNMSG";

    /** The camera's two addresses; the Java property dv.host ("host:port") replaces both. */
    public static final String BASE_V316 = "http://192.168.10.1:8082";
    public static final String BASE_V3 = "http://192.168.100.1:80";

    private static final String TAG = "DeviceContext";

    /** What the camera's info command told. */
    public static class Config {
        /** The firmware family: V3, V316, V316_V3H3 or v553. */
        public String version = "";
        public String dbMode = "";
        public String productType = "";
    }

    /** Where the camera keeps its menu files on the card, and where they are kept here. */
    public class Paths {
        public static final String CARD_LANG = "setting/lang.txt";
        public static final String CARD_CFG = "setting/cfg.txt";
        public static final String CARD_OPTION = "setting/option.txt";

        public String getLangFilePath() {
            return workDir + File.separator + "lang.txt";
        }

        public String getCfgFilePath() {
            return workDir + File.separator + "cfg.txt";
        }

        public String getOptionFilePath() {
            return workDir + File.separator + "option.txt";
        }
    }

    public final Config config = new Config();
    public final Paths paths = new Paths();
    public final String workDir;
    public final Downloader downloadTool = new Downloader();
    /** Takes the camera's answers to sendCmdGetThumbUrl. */
    public FileDataPool fileDataPool;
    /** Shows the live picture while the preview is up; its ratio follows the mode. */
    public VideoViewHelper videoView;
    /** The camera's last status answer; null before the first. */
    public volatile JSONObject status;

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile int link = 0;
    private volatile CountDownLatch settingsReady = new CountDownLatch(1);

    public DeviceContext(Context context, String workDir) {
        this.context = context.getApplicationContext();
        this.workDir = workDir;
        new File(workDir).mkdirs();
    }

    /** A camera URL with its host and port replaced by the dv.host setting, when it is set. */
    public static String camUrl(String url) {
        String host = System.getProperty("dv.host");
        if (host == null || host.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^http://[^/]+", "http://" + host);
    }

    /** The camera's address for this firmware family. */
    public String baseUrl() {
        return camUrl("V3".equals(config.version) ? BASE_V3 : BASE_V316);
    }

    /** The URL of a file on the camera's card, from its path on the card. */
    public String fileUrl(String cardPath) {
        return "V3".equals(config.version) ? baseUrl() + "/" + cardPath
                : baseUrl() + "/file/media/mnt/extsd/" + cardPath;
    }

    /** Fetches the camera's three menu files into the work folder. Blocks. */
    public void downloadMenu() throws IOException {
        fetch(fileUrl(Paths.CARD_LANG), paths.getLangFilePath());
        fetch(fileUrl(Paths.CARD_CFG), paths.getCfgFilePath());
        fetch(fileUrl(Paths.CARD_OPTION), paths.getOptionFilePath());
    }

    private static void fetch(String url, String to) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends one command and returns the camera's answer; params are names and values in turn.
     * Blocks: callers run it off the main thread.
     */
    public JSONObject command(String op, String... params) throws IOException {
        return request(baseUrl(), op, params);
    }

    /** Sends one command to the camera at base. */
    public static JSONObject request(String base, String op, String... params) throws IOException {
        StringBuilder url = new StringBuilder(base).append("/cmd?op=").append(op);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            conn.disconnect();
        }
    }

    /** Runs a command's work on the SDK's worker thread, in the order asked. */
    public void post(Runnable job) {
        worker.execute(job);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Which link is current: each connect and disconnect starts a new one. */
    public int getLink() {
        return link;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
        link++;
    }

    /** The control link failed: the connection ends and the screens hear 8196. */
    public synchronized void onLinkLost(int lost) {
        if (lost != link) {
            return;
        }
        setConnected(false);
        sendMessage(8196);
    }

    /** Asks the camera's status and passes it on. Blocks. */
    public void updateStatus() throws IOException {
        onStatus(command("status"));
    }

    /** Keeps the camera's status, sends 53000, and 49162 when the card's size changed. */
    public void onStatus(JSONObject now) {
        JSONObject before = status;
        status = now;
        final int mode = now.optInt("mode");
        main.post(new Runnable() {
            @Override
            public void run() {
                VideoViewHelper view = videoView;
                int width = mode < 4 ? 16 : 4;
                if (view != null && view.getAspectWidth() != width) {
                    view.setAspectRatio(width, mode < 4 ? 9 : 3);
                }
            }
        });
        sendMessage(53000);
        if (before != null && before.optLong("tf_total") != now.optLong("tf_total")) {
            sendMessage(49162);
        }
    }

    /** SettingTool's menu is loaded. */
    public void onSettingsReady() {
        settingsReady.countDown();
    }

    /** Starts SettingTool's menu load and waits up to ms for it; false when it did not come. */
    public boolean loadSettings(SettingTool tool, long ms) throws InterruptedException {
        settingsReady = new CountDownLatch(1);
        tool.init();
        return settingsReady.await(ms, TimeUnit.MILLISECONDS);
    }

    public void sendMessage(JSONObject msg) {
        AppLog.log(TAG, "sendMessage " + msg);
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("rtnMsg", msg.toString());
        context.sendBroadcast(intent);
    }

    public void sendMessage(int type) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(msg);
    }

    /** A file's size and thumbnail: name, thumburl, size. */
    public void onExtInfo(JSONObject info) {
        try {
            info.put("type", 52999);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(info);
    }

    public void onDbDownloadSucceeded() {
        sendMessage(52995);
    }

    public void onDbDownloadFailed() {
        sendMessage(52996);
    }

    /**
     * Asks the camera where the thumbnail of the file named by path's last part is, and hands the
     * answer to the file pool.
     */
    public void sendCmdGetThumbUrl(final String path) {
        post(new Runnable() {
            @Override
            public void run() {
                String name = path.substring(path.lastIndexOf('/') + 1);
                try {
                    JSONObject ans = command("thumb", "path", path);
                    FileDataPool pool = fileDataPool;
                    if (ans.optInt("rtn", -1) != 0 || pool == null) {
                        return;
                    }
                    if ("V3".equals(config.version)) {
                        pool.onThumbUrl(name, ans.getString("path"));
                    } else {
                        pool.putThumbUrl(name, ans.getString("path"));
                    }
                } catch (IOException | JSONException e) {
                    AppLog.log(TAG, "thumb " + path + " failed: " + e);
                }
            }
        });
    }
}
