/*
 * Static logging front end where every `d`, `e`, `v` and `i` overload ends in the private
 * `log(level, tag, text)`. Logcat output depends on `bOutLog`, which starts false. File output
 * depends on `bSaveLog`: each line is stamped with the time and the calling file, line, class and
 * method, then appended to a fixed file. While saving is off, only the latest message is kept in
 * `mPreLogs`. `startSaveLogs` turns saving on and writes that message first.
 */
package com.quamemex.screencap.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * Default tag for the overloads that take no tag.
     */
    private static final String TAG = "Drongscreen";

    /**
     * Private and never set in this class, so logcat output happens only if its initial value is
     * changed.
     */
    private static boolean bOutLog = false;
    public static boolean bSaveLog = false;

    /**
     * Holds only the single most recent message, prefixed "<<<<<< ", while saving is off; each
     * call overwrites it.
     */
    private static String mPreLogs = "";

    /**
     * The flag is set before `d` is called, so the banner line, which carries the last pending
     * message, is itself written to the file.
     */
    public static void startSaveLogs(){
        bSaveLog = true;
        d(TAG, "=========="+ "handleException"+ "============"+ mPreLogs);
    }

    public static void d(String tag, String log) {
        log(Log.DEBUG, tag, log);
    }

    /**
     * The `int` overloads turn the number into text by concatenation, so 42 becomes "42".
     */
    public static void d(String tag, int log) {
        d(tag, ""+ log);
    }

    /**
     * The `bOut` variants drop the message when `bOut` is false, giving each call site its own
     * switch.
     */
    public static void d(String tag, String log, boolean bOut) {
        if (bOut) {
            d(tag, log);
        }
    }
    public static void d(String tag, int log, boolean bOut) {
        if (bOut) {
            d(tag, log);
        }
    }

    public static void d(String log, boolean bOut) {
        if (bOut) {
            d(log);
        }
    }

    public static void d(int log, boolean bOut) {
        if (bOut) {
            d(log);
        }
    }

    public static void d(String log) {
        d(TAG, log);
    }

    public static void d(int log) {
        d(TAG, ""+ log);
    }




    /**
     * The `e` overloads mirror `d` at `ERROR` level; `v` and `i` below do the same at `VERBOSE`
     * and `INFO`.
     */
    public static void e(String tag, String log) {
        log(Log.ERROR, tag, log);
    }

    public static void e(String tag, int log) {
        e(tag, ""+ log);
    }

    public static void e(String tag, String log, boolean bOut) {
        if (bOut) {
            e(tag, log);
        }
    }
    public static void e(String tag, int log, boolean bOut) {
        if (bOut) {
            e(tag, log);
        }
    }

    public static void e(String log, boolean bOut) {
        if (bOut) {
            e(log);
        }
    }

    public static void e(int log, boolean bOut) {
        if (bOut) {
            e(log);
        }
    }

    public static void e(String log) {
        e(TAG, log);
    }

    public static void e(int log) {
        e(TAG, ""+ log);
    }





    public static void v(String tag, String log) {
        log(Log.VERBOSE, tag, log);
    }

    public static void v(String tag, int log) {
        v(tag, ""+ log);
    }

    public static void v(String tag, String log, boolean bOut) {
        if (bOut) {
            v(tag, log);
        }
    }
    public static void v(String tag, int log, boolean bOut) {
        if (bOut) {
            v(tag, log);
        }
    }

    public static void v(String log, boolean bOut) {
        if (bOut) {
            v(log);
        }
    }

    public static void v(int log, boolean bOut) {
        if (bOut) {
            v(log);
        }
    }

    public static void v(String log) {
        v(TAG, log);
    }

    public static void v(int log) {
        v(TAG, ""+ log);
    }




    public static void i(String tag, String log) {
        log(Log.INFO, tag, log);
    }

    public static void i(String tag, int log) {
        i(tag, ""+ log);
    }

    public static void i(String tag, String log, boolean bOut) {
        if (bOut) {
            i(tag, log);
        }
    }
    public static void i(String tag, int log, boolean bOut) {
        if (bOut) {
            i(tag, log);
        }
    }

    public static void i(String log, boolean bOut) {
        if (bOut) {
            i(log);
        }
    }

    public static void i(int log, boolean bOut) {
        if (bOut) {
            i(log);
        }
    }

    public static void i(String log) {
        i(TAG, log);
    }

    public static void i(int log) {
        i(TAG, ""+ log);
    }




    /**
     * The public overloads in this class pass only `DEBUG`, `ERROR`, `VERBOSE` or `INFO` here.
     */
    private static void log(int level, String tag, String log) {
        if (bOutLog) {
            switch (level) {
                case Log.DEBUG:
                    Log.d(tag, log);
                    break;
                case Log.ERROR:
                    Log.e(tag, log);
                    break;
                case Log.INFO:
                    Log.i(tag, log);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, log);
                    break;
                case Log.WARN:
                    Log.w(tag, log);
                    break;
                default:
                    Log.d(tag, log);
            }
        }

        if (bSaveLog) {
            String logInfo = "";

            try{
                // The loop takes the first frame whose method is not named `log`, `e`, `d`, `v` or
                // `i`. For example, `Session.onConnectFail` calls `e(String)`, which calls `e(tag,
                // log)`, which calls `log`; the frames `log`, `e` and `e` are skipped and
                // `onConnectFail` is chosen. A caller whose own method has one of those names is
                // skipped as well. If every frame matches, `stack[0]` stays.
                StackTraceElement[] stack = new Throwable().getStackTrace();
                StackTraceElement ste = stack[0];
                // 跳过日志方法本身的栈帧
                for (StackTraceElement aStack : stack) {
                    if (!aStack.getMethodName().equals("log") && !aStack.getMethodName().equals("e")
                            && !aStack.getMethodName().equals("d") && !aStack.getMethodName().equals("v")
                            && !aStack.getMethodName().equals("i")) {
                        ste = aStack;
                        break;
                    }
                }
                String sClassName = ste.getClassName();
                String sMethodName = ste.getMethodName();
                int iLine = ste.getLineNumber();
                String sFileName = ste.getFileName();

                // class名称的简
                int iPos = sClassName.lastIndexOf(".");
                String sTmpClassName = sClassName;
                // Strips the package, so "com.quamemex.screencap.Session" becomes "Session"; a
                // name without a dot is kept whole.
                if (iPos > 0) {
                    sTmpClassName = sClassName.substring(iPos + 1);
                }

                // 简化日期的格
                //   yyyy     表示四位数的年
                //   yy        表示两位数的年
                //   MM        表示两位数的月
                //   dd        表示两位数的日
                //   HH        表示两位数的时
                //   mm        表示两位数的分
                //   ss        表示两位数的秒
                //   SS        表示两位数的毫秒
                SimpleDateFormat df = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss:SSS]");
                String sTime = df.format(new Date());
                // The result looks like "[time][Session.java:168 Session::onConnectFail] text".
                logInfo = sTime + "[" + sFileName + ":" + iLine + " " + sTmpClassName + "::" + sMethodName + "] " + log;
                // end of log information
            }catch(Exception ex){
                // 如果发生异常时
                ex.printStackTrace();
                // If anything fails, the bare message is saved without the prefix.
                logInfo = log;
            }
            // The newline is added here, because `saveLog` writes the bytes exactly as given.
            saveLog(logInfo + "\n");
        }else{
            mPreLogs = "<<<<<< " + log;
        }
    }

    /**
     * Opens the file in append mode on each call and closes it through try-with-resources. Text is
     * encoded in the default charset. Exceptions are printed and swallowed, so a write failure
     * does not reach the logging caller.
     */
    public static void saveLog(String log){
        try{
            File file = new File("/sdcard/Drongscreen.log");
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                byte[] bytes = log.getBytes();
                fos.write(bytes);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
