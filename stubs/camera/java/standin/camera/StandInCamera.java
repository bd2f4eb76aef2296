package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN: not the real camera. A plain HTTP server on 127.0.0.1 that plays a Wi-Fi action
 * camera over a folder that plays its memory card (/mnt/extsd). It keeps the camera's state (mode,
 * menu values, recording and capture, card and battery), answers GET /cmd?op=NAME&key=value with
 * JSON, serves card files only in its family's URL form, /file/media/mnt/extsd/PATH (V316 family)
 * or /PATH (V3), and builds the card's media database when it is asked for it. Recording and
 * photos copy its sample files; a V316-family video gets its thumbnail (.thm) and a smaller
 * companion video (.sec) in DCIM/.thumb.
 */
public class StandInCamera {

    /** Where the camera keeps its media databases, relative to the card. */
    static final String DB_V316 = "DCIM/.db/media.db";
    static final String DB_V3 = "media.db";
    static final String DB_V3_DIR = "db/media.db";
    static final String[] MEDIA_DIRS = {"DCIM/100MEDIA", "DCIM/101MEDIA", "DCIM/102MEDIA"};
    static final String[] THUMB_SUFFIX = {"a", "b", "c"};

    private final File card;
    private final File sample;
    private final String version;
    private HttpServer server;
    private ExecutorService executor;

    private int mode = 0;
    private int modeRecord = 0;
    private int modeCapture = 4;
    private long recordStart = -1;
    private long captureStart = -1;
    private boolean cardIn = true;
    private long cardTotal = 8L * 1024 * 1024 * 1024;
    private int battery = 80;
    private boolean stream = false;
    private int seq = 0;
    private final Map<String, Integer> values = new LinkedHashMap<>();

    /**
     * @param card the folder that plays the memory card
     * @param sample the folder with video.mp4, photo.jpg, thumb.jpg and thumb.bmp that new files copy
     * @param version the firmware family that info reports: V3, V316, V316_V3H3 or v553
     */
    public StandInCamera(File card, File sample, String version) {
        this.card = card;
        this.sample = sample;
        this.version = version;
    }

    /** Usage: StandInCamera CARD_DIR PORT [VERSION]; the sample folder sits beside the card. */
    public static void main(String[] args) throws IOException {
        File card = new File(args[0]).getAbsoluteFile();
        StandInCamera camera = new StandInCamera(card, new File(card.getParentFile(), "sample"),
                args.length > 2 ? args[2] : "V316");
        System.out.println("stand-in camera on 127.0.0.1:" + camera.start(Integer.parseInt(args[1])));
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized void pullCard() {
        cardIn = false;
    }

    public synchronized void insertCard() {
        cardIn = true;
    }

    /** The card's size in bytes; a size below what the card holds plus a video makes it full. */
    public synchronized void setCardSize(long total) {
        cardTotal = total;
    }

    /** -2 no battery, -1 charging, else percent. */
    public synchronized void setBattery(int level) {
        battery = level;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getValue(String tag) {
        return values.getOrDefault(tag, 0);
    }

    public synchronized boolean isRecording() {
        return recordStart >= 0;
    }

    public synchronized boolean isStreaming() {
        return stream;
    }

    /** The card's media files, as card paths, oldest first. */
    public synchronized List<String> mediaFiles() {
        List<String> all = new ArrayList<>();
        if ("V3".equals(version)) {
            all.addAll(list("video"));
            all.addAll(list("photo"));
        } else {
            for (String dir : MEDIA_DIRS) {
                all.addAll(list(dir));
            }
        }
        all.sort((a, b) -> name(a).compareTo(name(b)));
        return all;
    }

    private List<String> list(String dir) {
        List<String> files = new ArrayList<>();
        String[] names = new File(card, dir).list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                if (!n.startsWith(".") && new File(card, dir + "/" + n).isFile()) {
                    files.add(dir + "/" + n);
                }
            }
        }
        return files;
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static boolean isVideo(String path) {
        return path.toLowerCase().endsWith(".mp4");
    }

    /** Where the camera keeps the thumbnail of a card file, as a card path. */
    String thumbOf(String path) {
        String n = name(path);
        if ("V3".equals(version)) {
            return isVideo(path) ? "video/.thumb/" + n.substring(0, n.lastIndexOf('.')) + ".bmp" : path;
        }
        if (isVideo(path)) {
            return "DCIM/.thumb/" + n.replace(".mp4", ".thm");
        }
        for (int i = 0; i < MEDIA_DIRS.length; i++) {
            if (path.startsWith(MEDIA_DIRS[i] + "/")) {
                return "DCIM/.thumb/" + n.replace(".jpg", THUMB_SUFFIX[i] + ".thm");
            }
        }
        return "DCIM/.thumb/" + n.replace(".jpg", ".thm");
    }

    /** A card path from a device path. */
    static String cardPath(String path) {
        path = path.replaceFirst("^/+", "");
        if (path.startsWith("mnt/extsd/")) {
            path = path.substring("mnt/extsd/".length());
        }
        return path;
    }

    /**
     * The card path that a file URL names in this family's form: /PATH (V3) or
     * /file/media/mnt/extsd/PATH (V316 family); null for any other form. Repeated slashes count
     * as one, as in most HTTP servers.
     */
    private String servedPath(String urlPath) {
        String prefix = "V3".equals(version) ? "/" : "/file/media/mnt/extsd/";
        urlPath = urlPath.replaceAll("/{2,}", "/");
        return urlPath.startsWith(prefix) ? urlPath.substring(prefix.length()) : null;
    }

    /** The card path of the media file at a device path, or of that name; null when there is none. */
    private String find(String pathOrName) {
        List<String> files = mediaFiles();
        String path = cardPath(pathOrName);
        if (files.contains(path)) {
            return path;
        }
        for (String p : files) {
            if (name(p).equals(name(path))) {
                return p;
            }
        }
        return null;
    }

    private String devicePath(String cardPath) {
        return ("V3".equals(version) ? "/" : "/mnt/extsd/") + cardPath;
    }

    private synchronized long used() {
        long used = 0;
        for (String p : mediaFiles()) {
            used += new File(card, p).length();
            used += new File(card, thumbOf(p)).length();
        }
        return used;
    }

    /** Writes a new video or photo, copied from the sample, with its thumbnail; returns its card path. */
    public synchronized String newFile(boolean video) throws IOException {
        String stamp = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date()) + String.format("_%03d", seq++);
        String path;
        if ("V3".equals(version)) {
            path = video ? "video/" + stamp + ".MP4" : "photo/" + stamp + ".jpg";
        } else {
            path = "DCIM/100MEDIA/" + stamp + (video ? ".mp4" : ".jpg");
        }
        copy(new File(sample, video ? "video.mp4" : "photo.jpg"), path);
        String thumb = thumbOf(path);
        if (!thumb.equals(path)) {
            copy(new File(sample, thumb.endsWith(".bmp") ? "thumb.bmp" : "thumb.jpg"), thumb);
        }
        if (video && thumb.endsWith(".thm")) {
            // the V316 family keeps a small companion video (.sec) beside a video's thumbnail
            copy(new File(sample, "sec.mp4"), thumb.replace(".thm", ".sec"));
        }
        return path;
    }

    private void copy(File from, String to) throws IOException {
        File target = new File(card, to);
        target.getParentFile().mkdirs();
        Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cmd")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String body;
                synchronized (this) {
                    body = toJson(command(q.getOrDefault("op", ""), q));
                }
                reply(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                String cardPath = servedPath(path);
                if (cardPath == null) {
                    reply(ex, 404, new byte[0], "text/plain");
                    return;
                }
                if (cardPath.equals(DB_V316) || cardPath.equals(DB_V3) || cardPath.equals(DB_V3_DIR)) {
                    buildDatabase(cardPath);
                }
                File f = new File(card, cardPath);
                if (f.isFile()) {
                    reply(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                } else {
                    reply(ex, 404, new byte[0], "text/plain");
                }
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private Map<String, Object> command(String op, Map<String, String> q) throws IOException {
        Map<String, Object> ans = new LinkedHashMap<>();
        int rtn = 0;
        boolean busy = recordStart >= 0 || captureStart >= 0;
        long now = System.currentTimeMillis();
        switch (op) {
            case "info":
                ans.put("version", version);
                ans.put("product_type", "X1");
                ans.put("db_mode", "");
                break;
            case "status":
                long total = cardIn ? cardTotal : 0;
                ans.put("mode", mode);
                ans.put("mode_record", modeRecord);
                ans.put("mode_capture", modeCapture);
                ans.put("recording", recordStart >= 0);
                ans.put("capturing", captureStart >= 0);
                ans.put("record_time", recordStart >= 0 ? (now - recordStart) / 1000 : 0);
                ans.put("capture_time", captureStart >= 0 ? (now - captureStart) / 1000 : 0);
                ans.put("tf_total", total);
                ans.put("tf_left", cardIn ? Math.max(0, total - used()) : 0);
                ans.put("values", new LinkedHashMap<>(values));
                break;
            case "mode":
                int m = Integer.parseInt(q.get("value"));
                if (busy) {
                    rtn = -11;
                } else if (m < 0 || m > 7) {
                    rtn = -1;
                } else {
                    mode = m;
                    if (m < 4) modeRecord = m; else modeCapture = m;
                }
                break;
            case "set":
                values.put(q.get("tag"), Integer.parseInt(q.get("value")));
                break;
            case "launch":
                if (busy) {
                    rtn = -11;
                } else if (!cardIn) {
                    rtn = -13;
                } else if (cardTotal - used() < new File(sample, "video.mp4").length()) {
                    rtn = -14;
                } else if (mode < 4) {
                    recordStart = now;
                } else if (mode == 4) {
                    ans.put("path", devicePath(newFile(false)));
                } else {
                    captureStart = now;
                }
                break;
            case "abort":
                if (recordStart >= 0) {
                    recordStart = -1;
                    ans.put("path", devicePath(newFile(true)));
                } else if (captureStart >= 0) {
                    captureStart = -1;
                    ans.put("path", devicePath(newFile(false)));
                }
                break;
            case "battery":
                ans.put("battery", battery);
                break;
            case "delete":
                String target = find(q.getOrDefault("path", ""));
                if (target == null || !new File(card, target).delete()) {
                    rtn = -1;
                } else {
                    new File(card, thumbOf(target)).delete();
                    new File(card, thumbOf(target).replace(".thm", ".sec")).delete();
                }
                break;
            case "thumb":
                String file = find(q.getOrDefault("path", ""));
                if (file == null) {
                    rtn = -1;
                } else {
                    ans.put("path", devicePath(thumbOf(file)));
                }
                break;
            case "stream":
                stream = "1".equals(q.get("value"));
                break;
            default:
                rtn = -1;
        }
        ans.put("rtn", rtn);
        return ans;
    }

    /** Writes the card's media database where it was asked for, from the card as it is now. */
    private synchronized void buildDatabase(String cardPath) throws IOException, SQLException {
        File db = new File(card, cardPath);
        db.getParentFile().mkdirs();
        db.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             Statement st = c.createStatement()) {
            if (cardPath.equals(DB_V316)) {
                for (int i = 0; i < MEDIA_DIRS.length; i++) {
                    List<String> files = list(MEDIA_DIRS[i]);
                    if (files.isEmpty()) continue;
                    String table = "MediaFile" + (100 + i);
                    st.execute("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, time INTEGER, path TEXT)");
                    try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + table + " (time, path) VALUES (?, ?)")) {
                        for (String p : files) {
                            ins.setLong(1, new File(card, p).lastModified() / 1000);
                            ins.setString(2, devicePath(p));
                            ins.executeUpdate();
                        }
                    }
                }
            } else {
                st.execute("CREATE TABLE files (id INTEGER PRIMARY KEY, path TEXT, type TEXT, time INTEGER)");
                try (PreparedStatement ins = c.prepareStatement("INSERT INTO files (path, type, time) VALUES (?, ?, ?)")) {
                    int time = 0;
                    for (String p : mediaFiles()) {
                        ins.setString(1, p);
                        ins.setString(2, isVideo(p) ? "video" : "photo");
                        ins.setInt(3, time++);
                        ins.executeUpdate();
                    }
                }
            }
        }
    }

    /** JSON of maps, strings, numbers and booleans. */
    static String toJson(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof String) {
            return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(o);
    }
}
