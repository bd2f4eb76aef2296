package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import core.DeviceContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.camera.StandInCamera;

/** A stand-in camera on a copy of the sample card, dv.host pointed at it, and the SDK's messages. */
public class CameraRig {

    public final File card;
    public final StandInCamera camera;
    public final int port;
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    public CameraRig(String version) throws IOException {
        card = Files.createTempDirectory("card").toFile();
        Path from = new File("stubs/camera/card").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = card.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        camera = new StandInCamera(card, new File("stubs/camera/sample"), version);
        port = camera.start(0);
        System.setProperty("dv.host", "127.0.0.1:" + port);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    messages.add(new JSONObject(intent.getStringExtra("rtnMsg")));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter(DeviceContext.ACTION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** A DeviceContext of this family working in a new folder. */
    public DeviceContext context(String version) throws IOException {
        DeviceContext ctx = new DeviceContext(RuntimeEnvironment.getApplication(),
                Files.createTempDirectory("work").toString());
        ctx.config.version = version;
        return ctx;
    }

    /** Connects the app's SDK to this camera. */
    public void connect() {
        com.weapons18.api.W18DVToolApi.connectDevice();
        if (await(8193) == null) throw new AssertionError("not connected");
    }

    /** Waits, running the main looper, for the first message of this type; null after 10 s. */
    public JSONObject await(int type) {
        List<JSONObject> all = await(type, 1);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Waits, running the main looper, until count messages of this type came or 10 s passed. */
    public List<JSONObject> await(int type, int count) {
        List<JSONObject> found = new java.util.ArrayList<>();
        for (int i = 0; i < 500 && (i == 0 || found.size() < count); i++) {
            sleep(i == 0 ? 0 : 20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            found.clear();
            for (JSONObject m : messages) {
                if (m.optInt("type") == type) found.add(m);
            }
        }
        return found;
    }

    /** Waits, running the main looper, until the condition holds; fails after 10 s. */
    public void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void stop() {
        camera.stop();
    }
}
