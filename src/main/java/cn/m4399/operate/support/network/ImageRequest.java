/*
 * Downloads an image with retries and shows it in an AllowSameURLNetworkImageView. into()
 * registers the request with the view, which cancels that view's previous request, then starts a
 * thread that downloads. The result is handed back to the main thread through MAIN, where deliver
 * either calls onError or chains the transformers. The volatile flag set by cancel() stops further
 * attempts and keeps a late result from reaching the view.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * Loads an image into an {@link AllowSameURLNetworkImageView}: downloads it on a background thread
 * (to the server HttpClient sends requests to), trying up to the given number of times, then on
 * the main thread passes it through the transformers and shows what they give, or calls the error
 * callback. A cancelled request delivers nothing.
 */
public class ImageRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Turns the downloaded image into the drawable shown. */
    public interface Transformer {
        Drawable transform(BitmapDrawable drawable);
    }

    /**
     * With zero or fewer attempts nothing is downloaded and the error callback runs.
     */
    private final int attempts;
    private String url;
    private Transformer[] transformers = new Transformer[0];
    private ResultCallback<Void> onError;
    /**
     * Written by cancel() on any thread and read by the download thread, hence volatile.
     */
    private volatile boolean cancelled;

    private ImageRequest(int attempts) {
        this.attempts = attempts;
    }

    public static ImageRequest create(int attempts) {
        return new ImageRequest(attempts);
    }

    public ImageRequest load(String url) {
        this.url = url;
        return this;
    }

    public ImageRequest transformers(Transformer[] transformers) {
        this.transformers = transformers;
        return this;
    }

    public ImageRequest onError(ResultCallback<Void> onError) {
        this.onError = onError;
        return this;
    }

    public void cancel() {
        cancelled = true;
    }

    public void into(final AllowSameURLNetworkImageView view) {
        // Registering first cancels the view's earlier request, so its late image is dropped in
        // deliver.
        view.setRequest(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(view, bitmap);
                    }
                });
            }
        }).start();
    }

    private Bitmap download() {
        // A stream that decodes to no bitmap counts as a failed attempt and is tried again, like
        // an exception.
        for (int i = 0; i < attempts && !cancelled; i++) {
            try {
                HttpURLConnection connection = Method.GET.openConnection(HttpClient.getInstance().resolve(url));
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                Logger.warn("Image %s not loaded: %s", url, e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void deliver(AllowSameURLNetworkImageView view, Bitmap bitmap) {
        // Checked again on the main thread, since cancel may come after the download finished.
        if (cancelled) {
            return;
        }
        if (bitmap == null) {
            if (onError != null) {
                onError.onResult(AlResult.BAD);
            }
            return;
        }
        Drawable drawable = new BitmapDrawable(ResUtil.getResources(), bitmap);
        // Transformers run in order, each on the previous one's result cast to BitmapDrawable, so
        // every transformer before the last must return a BitmapDrawable.
        for (Transformer transformer : transformers) {
            drawable = transformer.transform((BitmapDrawable) drawable);
        }
        view.setImageDrawable(drawable);
    }
}
