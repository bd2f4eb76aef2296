/*
 * Checks that six logging entry points all write through android.util.Log, which ShadowLog
 * captures under Robolectric, once AppLog.enabled is set and the capture is cleared. The asserts
 * pin the formats: the first logger's tag begins with (Dbg.java:, built from its tag argument, and
 * its message ends with ()[ a, 1]. The error logger logs at ERROR level, the thumbnail logger's
 * message ends with [ c, 2], and AppLog passes its message unchanged.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggersTest {

    @Test
    public void everyLoggerWritesThroughAndroidLog() {
        AppLog.enabled = true;
        ShadowLog.clear();
        app.debuglog.DebugLogger.log("Dbg", "a", 1);
        app.errorlog.ErrorLogger.logError("Err", "b");
        app.tracelog.TraceLogger.trace("Trc");
        app.thumbnail.DebugLog.log("Thm", "c", 2);
        util.DebugLog.log("Utl", "d");
        AppLog.log("App", "e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Each call must add exactly one entry, in call order, for the index checks below to hold.
        assertEquals(6, logs.size());
        assertTrue(logs.get(0).tag, logs.get(0).tag.startsWith("(Dbg.java:"));
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith("()[ a, 1]"));
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(3).msg, logs.get(3).msg.endsWith("[ c, 2]"));
        assertEquals("e", logs.get(5).msg);
    }
}
