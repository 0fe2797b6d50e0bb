/*
 * Resolves a font URL to a Typeface through three tiers: an in-memory map keyed by URL, a
 * DiskLruCache in the app cache directory keyed by the Base64 form of the URL, and a network
 * download on the IO scheduler that fills the disk cache. Callers asking for the same URL while it
 * downloads are queued in callbackCache, and the result or error goes to all of them on the main
 * thread before the queue entry is removed. The disk cache is opened lazily on the first memory
 * miss and sized from the volume's total space.
 */
package com.tapsdk.billboard.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.tds.common.TapCommon;
import com.tds.common.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 字体缓存
 */
public class FontCacheUtil {
    /**
     * Bounds, in bytes, for the disk cache size; calculateDiskCacheSize clamps its estimate
     * between them.
     */
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final int MIN_DISK_CACHE_SIZE = 20 * 1024 * 1024;

    /**
     * Enum-held singleton: the instance is built when the enum class initialises, on the first
     * getInstance call.
     */
    enum Single {
        INSTANCE;
        /*
         * 单例变量
         */
        FontCacheUtil fontCacheUtil = new FontCacheUtil();
    }

    //磁盘字体存储 LruCache
    private DiskLruCache fontFileCache = null;

    //内存字体对象缓存
    private final HashMap<String, Typeface> fontCache = new HashMap<>();
    /**
     * URLs with a download in flight, each mapped to the callbacks waiting on it; the presence of
     * a key is what stops a second download for that URL.
     */
    private final HashMap<String, List<WeakReference<FontCallback>>> callbackCache = new HashMap<>();


    private FontCacheUtil() {
    }

    public static FontCacheUtil getInstance() {
        return Single.INSTANCE.fontCacheUtil;
    }

    /**
     * Answered on the calling thread for a memory or disk hit, otherwise on the main thread once
     * the download finishes.
     */
    public interface FontCallback {
        void onSuccess(Typeface typeface);

        void onFail(Throwable throwable);
    }

    /**
     * Empty URLs fail at once; a memory or disk hit answers immediately; a miss joins or starts a
     * download. While waiting, the callback is held only weakly, so the caller must keep its own
     * reference or the result is dropped.
     */
    public void getTypeFaceByFontUrl(String url, FontCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFail(new RuntimeException("invalid url"));
            }
            return;
        }

        Typeface typeface = fontCache.get(url);
        if (typeface != null) {
            if (callback != null) {
                callback.onSuccess(typeface);
            }
        } else {
            // Opens the disk cache only once; if opening fails, fontFileCache stays null and the
            // disk lookup below is skipped.
            initFontFileCache(TapCommon.getTapConfig().appContext);
            // URL-safe Base64 without wrapping turns the URL into a single token with no '/', '+'
            // or line breaks, used as the disk key and so as the file name.
            byte[] bytes = Base64.encode(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
            String encodeKey = new String(bytes);
            File localFontFile = null;
            if (fontFileCache != null) {
                try {
                    DiskLruCache.Value value = fontFileCache.get(encodeKey);
                    if (value != null) {
                        localFontFile = value.getFile(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The exists check covers a cache entry whose file has been removed from disk.
            if (localFontFile != null && localFontFile.exists()) {
                Typeface fontCreate = Typeface.createFromFile(localFontFile);
                fontCache.put(url, fontCreate);
                if (callback != null) {
                    callback.onSuccess(fontCreate);
                }
            } else {
                // A key here means a download for this URL is already running, so the callback
                // only joins its waiters.
                if (callbackCache.containsKey(url)) {
                    cacheCallback(url, callback);
                    //正在下载当中...
                    return;
                }
                // Registers before subscribing so later requests see the key; a null callback is
                // not registered and leaves no key behind.
                cacheCallback(url, callback);
                // The download and disk write run on Schedulers.io(); both handlers below run on
                // the Android main thread, where they touch the shared maps.
                Observable.create(new Observable.OnSubscribe<File>() {
                    @Override
                    public void call(Subscriber<? super File> subscriber) {
                        DiskLruCache.Editor editor = null;
                        try {
                            editor = fontFileCache.edit(encodeKey);
                            File outputFile = editor.getFile(0);
                            URL urlValue = new URL(url);
                            URLConnection conn = urlValue.openConnection();
                            // Connecting gives up after 3 seconds and reading after 60 seconds;
                            // either timeout reaches onError.
                            conn.setConnectTimeout(3000);
                            conn.setReadTimeout(60000);
                            InputStream input = conn.getInputStream();
                            IoUtil.copy(input, outputFile);
                            // Commit publishes the file under encodeKey; it is then read back
                            // through get so the emitted file is the cache's committed copy.
                            editor.commit();
                            File result = null;
                            DiskLruCache.Value value = fontFileCache.get(encodeKey);
                            if (value != null) {
                                result = value.getFile(0);
                            }
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        } finally {
                            if (editor != null) {
                                // After any failure before commit this discards the partial edit
                                // so no half-written entry stays; after commit it does nothing.
                                editor.abortUnlessCommitted();
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        Typeface createTypeface = null;
                        if (file != null && file.exists()) {
                            createTypeface = Typeface.createFromFile(file);
                            fontCache.put(url, createTypeface);
                        }

                        // Every waiter still reachable gets the same Typeface; removing the key
                        // afterwards lets a later request start fresh.
                        List<WeakReference<FontCallback>> callbacks = callbackCache.get(url);
                        if (callbacks != null && callbacks.size() > 0) {
                            for (WeakReference<FontCallback> callbackWeakReference : callbacks) {
                                if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                                    callbackWeakReference.get().onSuccess(createTypeface);
                                }
                            }
                            callbacks.clear();
                        }
                        callbackCache.remove(url);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failure is fanned out the same way, and removing the key lets the next
                        // request retry the download.
                        List<WeakReference<FontCallback>> callbacks = callbackCache.get(url);
                        if (callbacks != null && callbacks.size() > 0) {
                            for (WeakReference<FontCallback> callbackWeakReference : callbacks) {
                                if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                                    callbackWeakReference.get().onFail(throwable);
                                }
                            }
                            callbacks.clear();
                        }
                        callbackCache.remove(url);
                        TapBillboardLogger.e("marquee font download fail error = " + throwable.getMessage());
                    }
                });
            }
        }


    }

    /**
     * Appends a weak reference to the URL's waiter list, creating the list on first use; empty
     * URLs and null callbacks are ignored.
     */
    private void cacheCallback(String url, FontCallback callback) {
        if (!TextUtils.isEmpty(url) && callback != null) {
            List<WeakReference<FontCallback>> fontCallbacks = callbackCache.get(url);

            if (fontCallbacks == null) {
                fontCallbacks = new ArrayList<>();
            }

            fontCallbacks.add(new WeakReference<>(callback));
            callbackCache.put(url, fontCallbacks);
        }
    }

    private void initFontFileCache(Context context) {
        if (this.fontFileCache == null) {
            File fontFileCacheDir = new File(context.getCacheDir(), "billboard_font_cache");
            if (!fontFileCacheDir.exists()) {
                fontFileCacheDir.mkdirs();
            }
            long maxCacheSize = calculateDiskCacheSize(fontFileCacheDir);
            try {
                // App version 0 and one value per entry, which is why every lookup reads
                // getFile(0).
                this.fontFileCache = DiskLruCache.open(fontFileCacheDir, 0, 1, maxCacheSize);
            } catch (IOException e) {
                e.printStackTrace();
                this.fontFileCache = null;
            }
        }
    }

    /**
     * Takes 2% of the volume's total size, clamped to 20–50 MiB: a 1000 MiB volume gives 20 MiB,
     * 500 MiB gives 10 MiB raised to 20, and 64000 MiB gives 1280 MiB cut to 50. If StatFs throws
     * IllegalArgumentException, the 20 MiB minimum is used.
     */
    private long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Block count times block size is the volume's total capacity, not its free space.
            long available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }

        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

}
