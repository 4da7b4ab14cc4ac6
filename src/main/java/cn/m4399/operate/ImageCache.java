/*
 * Fetches image bytes over HTTP on one background thread that every ImageCache shares, so preloads
 * and downloads run one at a time in the order they were queued. A preload keeps the bytes in
 * memory under its URL, and a download writes them to a file. bitmap decodes the kept bytes when
 * its key is in the map and otherwise reads the file at that path, so it gives null until the
 * background task has finished.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.Method;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images before they are shown, on a background thread: {@link #preload(String)} keeps an
 * image in memory, {@link #download(String, String)} saves it to a file; {@link #bitmap(String)}
 * gives either.
 */
public class ImageCache {
    /**
     * Static, so one worker serves all instances, and tasks queued from any thread run strictly
     * one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Written on the worker thread and read by bitmap on the caller's thread, hence a concurrent
     * map; a second preload of the same URL replaces the earlier bytes.
     */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public void preload(final String url) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch has already been logged and leaves the map unchanged.
                byte[] image = fetch(url);
                if (image != null) {
                    images.put(url, image);
                }
            }
        });
    }

    public void download(final String localPath, final String url) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] image = fetch(url);
                if (image == null) {
                    return;
                }
                File file = new File(localPath);
                // Creates any missing parent directories; FileOutputStream then overwrites a file
                // already at the path.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(image);
                } catch (IOException e) {
                    Logger.warn("Image %s not saved: %s", localPath, e);
                }
            }
        });
    }

    /** The image kept for this local path (a preloaded image's URL or a downloaded file), or null. */
    public Bitmap bitmap(String localPath) {
        byte[] image = images.get(localPath);
        return image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : BitmapFactory.decodeFile(localPath);
    }

    private static byte[] fetch(String url) {
        try {
            HttpURLConnection connection = Method.GET.openConnection(HttpClient.getInstance().resolve(url));
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1, so a 10000-byte body takes
                // reads of 4096, 4096 and 1808.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                // Runs after try-with-resources has closed the stream, whether reading succeeded
                // or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.warn("Image %s not fetched: %s", url, e);
            return null;
        }
    }
}
