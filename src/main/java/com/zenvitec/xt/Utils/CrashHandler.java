/*
 * Records uncaught exceptions as log files and then passes them on. init stores the context and
 * installs the singleton as the process-wide default handler, keeping the previous default.
 * uncaughtException writes a header line and the stack trace, then calls that kept handler. init
 * must run before a crash so that the context is set.
 */
package com.zenvitec.xt.Utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to files/crash/crash-<time>.log in the app's folder, then hands it
 * on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Prevents a second init from storing this handler as its own predecessor, which would
        // make uncaughtException call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + LanUtil.getTime() + ".log")))) {
            writer.println("version " + LanUtil.packageCode(context) + ", Android " + Build.VERSION.RELEASE
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL + ", thread " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
