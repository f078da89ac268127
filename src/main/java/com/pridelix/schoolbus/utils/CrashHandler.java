/*
 * Installs itself as the process default uncaught-exception handler and remembers the handler it
 * replaced. On a crash it writes the time, thread name and stack trace to a new crash log file in
 * Contant.CRASH_DIR. It then passes the exception to the remembered handler, so normal crash
 * handling still runs.
 */
package com.pridelix.schoolbus.utils;

import android.content.Context;
import android.util.Log;

import com.pridelix.schoolbus.common.Contant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理：把异常的时间和堆栈写入 Contant.CRASH_DIR 下的新文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls all get the one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 再次 init 时不能把自己当作原处理器，否则会无限递归
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Date date = new Date();
        File dir = new File(Contant.CRASH_DIR);
        dir.mkdirs();
        // The file name carries the crash time to the millisecond, so crashes in different
        // milliseconds get separate files.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(date) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date));
            writer.println("thread: " + t.getName());
            e.printStackTrace(writer);
        } catch (IOException ex) {
            Log.e(TAG, "uncaughtException: can not write " + file, ex);
        }
        // When init found no earlier handler, handling ends here once the file is written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
