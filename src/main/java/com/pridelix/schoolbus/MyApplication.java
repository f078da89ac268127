/*
 * Process-wide setup that runs when the application starts. It initializes the Baidu map SDK,
 * JPush in debug mode, the CrashHandler and Bugly crash reporting, then creates a shared cached
 * thread pool. It also replaces the default font with a bundled asset when the device language
 * code is "my". Other code reaches the pool through the static getter and setter. getProcessName
 * reads the process name from /proc so that crash uploads can be limited by process.
 */
package com.pridelix.schoolbus;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.pridelix.schoolbus.utils.CrashHandler;
import com.pridelix.schoolbus.utils.TypefaceUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
	private static final String TAG = "JIGUANG-Example";
	private static ExecutorService MultiExecutorService;
	@Override

	public void onCreate() {
		Log.d(TAG, "[ExampleApplication] onCreate");
		super.onCreate();
	//在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(this);

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		CrashHandler.getInstance().init(this);
		// Crash reports are uploaded only from the main process
		Context context = getApplicationContext();
		String packageName = context.getPackageName();
		String processName = getProcessName(android.os.Process.myPid());
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		// getProcessName returns null when /proc cannot be read, and that case is also allowed to
		// upload.
		strategy.setUploadProcess(processName == null || processName.equals(packageName));
		CrashReport.initCrashReport(context,"<BUGLY_APP_ID>",true,strategy);

		// A cached pool creates threads on demand and reuses idle ones, with no upper bound on
		// their number.
		MultiExecutorService = Executors.newCachedThreadPool();

		setBurmaFont();
	}

	public static ExecutorService getMultiExecutorService(){
		return MultiExecutorService;
	}

	/**
	 * Replaces the shared pool; the previous one is not shut down here.
	 */
	public static void setMultiExecutorService(ExecutorService mMultiExecutorService){
		MultiExecutorService=mMultiExecutorService;
	}

	private void setBurmaFont(){
		Configuration config = getResources().getConfiguration();
		String language = config.locale.getLanguage();
        if("my".equals(language)){
            TypefaceUtil.replaceSystemDefaultFont(this,"fonts/Zawgyi.ttf");
        }
	}
    /**
     * Reads the process name from /proc/&lt;pid&gt;/cmdline, or returns null on failure.
     */
    private static String getProcessName(int pID) {
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pID + "/"  + "cmdline"));
            // cmdline holds the name followed by NUL bytes; trim strips them, since it removes
            // every leading and trailing character up to U+0020.
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only after an exception, returning whatever was read before it, which is null if
        // the read itself failed.
        return processName;
    }
}
