/*
 * Each download call queues one DbHelper job on a single worker thread, so files are fetched one
 * at a time in call order. Cancellation is shared across threads through a concurrent set of
 * names: cancel adds a name, and the worker checks for it and removes it before starting and after
 * each chunk it reads. All listener callbacks run on the worker thread, and the listener is used
 * without a null check, so it must be set before the first download.
 */
package app.tracelog;

import com.weapons18.api.W18DLToolCallbackListener;

import core.AppLog;
import core.DeviceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files from the camera one after another on its own worker thread and reports each
 * step to the listener. A file is written under a ".part" name and renamed when complete.
 */
public class Downloader {

    private final String tag = "XFDownloader";
    private W18DLToolCallbackListener listener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public void setListener(W18DLToolCallbackListener listener) {
        this.listener = listener;
    }

    public void download(final DbHelper item) {
        // Clears an earlier cancel of the same name so the new request is not dropped at once; a
        // cancel sent before this call is forgotten.
        cancelled.remove(item.name);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                fetch(item);
            }
        });
    }

    /** Stops the named download, waiting or running; it ends in downloadCancelRtn. */
    public void cancel(String name) {
        cancelled.add(name);
    }

    private void fetch(DbHelper item) {
        // A cancel that arrives while the job waits in the queue ends it here, before
        // downloadStartRtn.
        if (cancelled.remove(item.name)) {
            listener.downloadCancelRtn(item.name);
            return;
        }
        listener.downloadStartRtn(item.name);
        File out = new File(item.getPath());
        // Bytes go to name.part, so the final name only ever holds a complete file.
        File part = new File(out.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            long started = System.currentTimeMillis();
            conn = (HttpURLConnection) new URL(DeviceContext.camUrl(item.url)).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLengthLong();
            long done = 0;
            out.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked after each read, so a cancel takes effect within one 64 KiB chunk
                    // and the partial file is removed.
                    if (cancelled.remove(item.name)) {
                        os.close();
                        part.delete();
                        listener.downloadCancelRtn(item.name);
                        return;
                    }
                    os.write(buf, 0, n);
                    done += n;
                    // No progress is reported when the length is unknown (-1) or zero; 32768 of
                    // 65536 bytes reports 50.0.
                    if (total > 0) {
                        listener.downloadProgressRtn(item.name, done * 100f / total);
                    }
                }
            }
            // Bytes per second over the whole request; 2000000 bytes in 500 ms gives 4000000, and
            // max(1, ...) avoids dividing by zero.
            listener.downloadSpeedRtn(item.name, done * 1000 / Math.max(1, System.currentTimeMillis() - started));
            out.delete();
            if (!part.renameTo(out)) {
                throw new IOException("cannot write " + out);
            }
            listener.downloadSuccessRtn(item.name, out.getPath());
        } catch (IOException e) {
            AppLog.log(tag, item.name + " failed: " + e);
            // Removes any partial file; a non-200 status fails before one is created.
            part.delete();
            listener.downloadFailRtn(item.name);
        } finally {
            // Runs after success, failure and a mid-stream cancel alike.
            if (conn != null) conn.disconnect();
        }
    }
}
