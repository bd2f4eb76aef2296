/*
 * Writes a debug log line naming the calling method and listing its arguments, tagged with a
 * source line number, unless logging was off when the class was loaded.
 */
package app.thumbnail;

import android.util.Log;

import core.AppLog;

public abstract class DebugLog {
	
	private static boolean enabled = AppLog.enabled;
	
	public static void log(String tag, Object...args) {
		if (!enabled) return;
		
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		int index;
        boolean isLambda = false;
        
        for (StackTraceElement ste : stes) {
            if (ste.getMethodName().startsWith("lambda")) {
                isLambda = true;
                break;
            }
        }
        // inside a lambda the calling method sits deeper in the stack
        index = isLambda ? 5 : 3;
        
		tag = "(" + tag + ".java:" + stes[3].getLineNumber() + ")";
		String msg = stes[index].getMethodName() + "()";
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			sb.append(" ").append(arg).append(",");
		}
		// For log("X", 1, "a") the builder holds " 1, a,", so dropping the trailing comma yields a
		// message like "caller()[ 1, a]".
		if (args.length != 0) sb.deleteCharAt(sb.length()-1);
		msg += "[" + sb + "]";
		Log.d(tag, msg);
	}
}
