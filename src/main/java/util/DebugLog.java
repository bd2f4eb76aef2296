/*
 * Writes a debug line to Log.d naming the calling method, but only if AppLog.enabled was true when
 * this class loaded, since the flag is copied once into a static field.
 */
package util;

import android.util.Log;

import core.AppLog;

public abstract class DebugLog
{
    private static boolean enabled = AppLog.enabled;

    public static void log(String tag, Object... args)
    {
        if (!enabled) return;

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        boolean lambdaFlag = false;
        for (StackTraceElement ste : elements)
        {
            if (ste.getMethodName().startsWith("lambda"))
            {
                lambdaFlag = true;
            }
        }
        // Frame 3 gives the method name, or frame 5 when any frame's method name starts with
        // lambda; the Log tag always uses frame 3's line number.
        int traceIndex = lambdaFlag ? 5 : 3;//通过lambda表达式调用log时，栈帧数量会不同
        String caller = elements[traceIndex].getMethodName();
        String className = "(" + tag + ".java:" + elements[3].getLineNumber() + ")";
        StringBuilder argsBuilder = new StringBuilder();
        for (Object arg : args)
        {
            argsBuilder.append(" ").append(arg).append(",");
        }
        if (args.length != 0)
            argsBuilder.deleteCharAt(argsBuilder.length() - 1);
        // Arguments 1 and x produce a message like run()[ 1, x], with the last comma removed.
        String msg = String.format("%s()[%s]", caller, argsBuilder);
        Log.d(className, msg);
    }
}
