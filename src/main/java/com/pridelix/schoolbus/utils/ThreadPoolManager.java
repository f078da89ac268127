/*
 * Runs background work on two executors: a static single-thread executor shared by the whole
 * process, and a multi-thread pool owned by the one manager that getInstance hands out. Callers
 * submit work with executeSingle or multiExecute. They may drop still-queued pool tasks with
 * remove, and StopExecute ends both executors, after which getInstance builds a new manager and
 * pool.
 */
package com.pridelix.schoolbus.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

    private static ThreadPoolManager mInstance;
    private static ExecutorService mExecutorServiceSingle = newSingleExecutor();

    private static ExecutorService newSingleExecutor() {
        // One worker holds room for 128 waiting tasks. If another task arrives while the worker is
        // busy and the queue is full, DiscardOldestPolicy drops the longest-waiting task to admit
        // the new one.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,//TimeUnit.MILLISECONDS毫秒  0L超时时间
            new LinkedBlockingQueue<Runnable>(128), new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "Task #" + new AtomicInteger(1).getAndIncrement());
        }
    }, new ThreadPoolExecutor.DiscardOldestPolicy());
    }
    private long keepAliveTime = 1;
    private TimeUnit unit = TimeUnit.HOURS;
    private int corePoolSize = Runtime.getRuntime().availableProcessors() * 2 + 1; //得到可用的CPU的数量
    private int maximumPoolSize = 128;
    /**
     * The queue has no bound, so the pool never grows past corePoolSize (9 threads on 4 CPUs) and
     * extra tasks wait. AbortPolicy throws RejectedExecutionException once the pool is shut down.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
            new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(), new
                                                                 ThreadPoolExecutor.AbortPolicy());

    private ThreadPoolManager() {

    }

    public static ThreadPoolManager getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadPoolManager();
        }
        return mInstance;
    }


    /**
     * 单线程去执行任务
     */
    public static void executeSingle(Runnable runnable) {
        mExecutorServiceSingle.execute(runnable);
    }

    /**
     * 多线程去执行任务
     */
    public void multiExecute(Runnable runnable) {
        if (runnable == null) return;
        executor.execute(runnable);
    }

    /**
     * 拿到当前执行的线程池
     */
    public ThreadPoolExecutor getMultiExecute() {
        return executor;
    }

    /**
     * 删除队列中的任务
     */
    public void remove(Runnable runnable) {
        if (runnable == null) return;
        // Only tasks still waiting in the queue are removed, matched against the same Runnable
        // that was given to multiExecute. Running tasks carry on.
        executor.remove(runnable);
    }

    /**
     * 停止线程
     */
    public void StopExecute() {
        mExecutorServiceSingle.shutdownNow();
        // Later sign-ins in this process get a fresh single executor, as they get a fresh multi-thread pool.
        mExecutorServiceSingle = newSingleExecutor();
        // Running tasks are interrupted and queued ones dropped. Clearing mInstance afterwards
        // makes getInstance return a new manager, while code still holding this one keeps a
        // shut-down pool.
        executor.shutdownNow();
        mInstance = null;
    }
}
