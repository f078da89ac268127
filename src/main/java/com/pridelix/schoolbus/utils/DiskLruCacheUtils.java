/*
 * Caches bitmaps in three layers: an in-memory LruCache sized in kilobytes, a DiskLruCache keyed
 * by the MD5 hex of the URL, and HTTP download on a three-thread pool. getBitmapFromMemCache and
 * getDiskCache only read. putCache downloads, writes to disk, decodes, stores in memory and calls
 * back on the main thread. open and close are counted, so the disk cache stays open until every
 * open has its close. Disk methods share the instance lock, and memory calls rely on LruCache's
 * own locking.
 */
package com.pridelix.schoolbus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存：内存（LruCache）、磁盘（DiskLruCache，key 为 url 的 md5）、网络下载。
 * 磁盘缓存按 open/close 次数计数，最后一次 close 才真正关闭；未 open 时磁盘读写为未命中/不做。
 */
public class DiskLruCacheUtils {
    private static final String TAG = "DiskLruCacheUtils";
    private static DiskLruCacheUtils instance;
    private DiskLruCache mDiskLruCache;
    /**
     * Counts open calls not yet matched by close; the disk cache is closed only when this returns
     * to 0.
     */
    private int mOpenCount;
    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * At most three downloads run at once; further putCache calls wait in the executor queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface CallBack<T> {
        void response(T result);
    }

    private DiskLruCacheUtils() {
        // 内存缓存用可用内存的 1/8，以 KB 计
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division makes a bitmap under 1 KB count as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized DiskLruCacheUtils getInstance() {
        if (instance == null) {
            instance = new DiskLruCacheUtils();
        }
        return instance;
    }

    public synchronized void open(Context context, String subDir, int maxBytes) {
        mOpenCount++;
        // A later open while the cache is already open only raises the count, and its subDir and
        // maxBytes are ignored.
        if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
            return;
        }
        File dir = new File(context.getCacheDir(), subDir);
        dir.mkdirs();
        try {
            // Uses one value per entry. On failure the error is logged and the disk layer stays
            // unavailable, but mOpenCount has already risen, so close calls still balance.
            mDiskLruCache = DiskLruCache.open(dir, 1, 1, maxBytes);
        } catch (IOException e) {
            Log.e(TAG, "open: " + dir, e);
        }
    }

    public synchronized void flush() {
        if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
            try {
                mDiskLruCache.flush();
            } catch (IOException e) {
                Log.e(TAG, "flush: ", e);
            }
        }
    }

    public synchronized void close() {
        // Example: two opens leave the count at 2. The first close drops it to 1 and returns, and
        // the second drops it to 0 and closes. With the count already 0, close still closes any
        // open cache.
        if (mOpenCount > 0 && --mOpenCount > 0) {
            return;
        }
        if (mDiskLruCache != null) {
            try {
                mDiskLruCache.close();
            } catch (IOException e) {
                Log.e(TAG, "close: ", e);
            }
            mDiskLruCache = null;
        }
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    public void addBitmapToCache(String url, Bitmap bitmap) {
        // An existing entry for the URL is kept, not replaced. Null bitmaps are skipped, since
        // LruCache rejects null values.
        if (bitmap != null && mMemoryCache.get(url) == null) {
            mMemoryCache.put(url, bitmap);
        }
    }

    /**
     * 从磁盘缓存读取，未命中或未打开时返回 null
     */
    public synchronized InputStream getDiskCache(String url) {
        if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
            return null;
        }
        // md5(url) gives a lowercase hex key that fits DiskLruCache's key rules, where a raw URL
        // would not. The try-with-resources closes the snapshot before the method returns.
        try (DiskLruCache.Snapshot snapshot = mDiskLruCache.get(md5(url))) {
            if (snapshot == null) {
                return null;
            }
            // 读入内存后关闭快照，调用方拿到的流不占文件句柄
            byte[] bytes = new byte[(int) snapshot.getLength(0)];
            // readFully fills the array to the entry's length and throws EOFException if the file
            // is shorter; the catch then treats that as a miss.
            new DataInputStream(snapshot.getInputStream(0)).readFully(bytes);
            return new ByteArrayInputStream(bytes);
        } catch (IOException e) {
            Log.e(TAG, "getDiskCache: ", e);
            return null;
        }
    }

    /**
     * 后台下载 url 存入磁盘和内存缓存，成功后在主线程回调图片
     */
    public void putCache(String url, CallBack<Bitmap> callBack) {
        // Download and disk write run off the main thread. If the download or the decode fails,
        // the task ends and callBack is not called.
        mExecutor.execute(() -> {
            byte[] bytes = download(url);
            if (bytes == null) {
                return;
            }
            // The raw bytes go to disk before decoding, so they are stored even when they later
            // fail to decode.
            writeDisk(url, bytes);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                addBitmapToCache(url, bitmap);
                // Posted to the main looper, so the callback can update views directly.
                mHandler.post(() -> callBack.response(bitmap));
            }
        });
    }

    private byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only 200 counts as success; any other code, such as 204 or 304, returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download: " + url + " -> " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "download: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Holds the instance lock, so close cannot run in the middle of a write. While it writes,
     * other disk calls on this instance wait.
     */
    private synchronized void writeDisk(String url, byte[] bytes) {
        if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
            return;
        }
        try {
            // edit returns null while another edit of the same key is in progress, and then this
            // write is skipped.
            DiskLruCache.Editor editor = mDiskLruCache.edit(md5(url));
            if (editor != null) {
                try {
                    try (OutputStream out = editor.newOutputStream(0)) {
                        out.write(bytes);
                    }
                    editor.commit();
                } finally {
                    // 写入出错时放弃这次编辑，免得该 key 一直处于编辑中
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "writeDisk: ", e);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 16-byte digest as positive, and %032x pads
            // leading zeros, so the key is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal hashCode of the text, which different URLs can
            // share.
            return String.valueOf(text.hashCode());
        }
    }
}
