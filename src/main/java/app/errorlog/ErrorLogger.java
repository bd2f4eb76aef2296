/*
 * Logs at error level the calling method's name and its arguments, under a tag made of tagPrefix
 * and a stack line number. AppLog.enabled is copied once at class load, so later changes to it
 * have no effect here.
 */
package app.errorlog;

import android.util.Log;

import core.AppLog;

public abstract class ErrorLogger {

    private static boolean enabled = AppLog.enabled;


  public static void logError(String tagPrefix, Object... objs) {
    if (!enabled) {
      return;
    }
    boolean selfDefined = false;
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    for (StackTraceElement e : stackTrace) {
      if (e.getMethodName().startsWith("lambda")) {
        selfDefined = true;
      }
    }

    StackTraceElement element = null;
    if (!selfDefined)
      element = stackTrace[3];
    else
      element = stackTrace[5];

    String tag = "(" + tagPrefix + ".java:" + stackTrace[3].getLineNumber() + ")";

    // Each argument adds " value," and the last comma is removed, so ("a", 5) logs "run()[ a, 5]"
    // and no arguments log "run()[]".
    StringBuilder params = new StringBuilder();
    for (Object o : objs) {
      params.append(" ").append(o).append(",");
    }
    if (objs.length != 0) {
      params.deleteCharAt(params.length() - 1);
    }

    Log.e(tag, element.getMethodName() + "()[" + params + "]");
  }
}
