package core;

import android.content.Context;
import android.content.Intent;

import app.tracelog.Downloader;

import datapool.FileDataPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

    /** Where the menu files downloaded from the camera are kept. */
    public class Paths {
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

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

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
                    if ("v553".equals(config.version)) {
                        pool.putThumbUrl(name, ans.getString("path"));
                    } else {
                        pool.onThumbUrl(name, ans.getString("path"));
                    }
                } catch (IOException | JSONException e) {
                    AppLog.log(TAG, "thumb " + path + " failed: " + e);
                }
            }
        });
    }
}
