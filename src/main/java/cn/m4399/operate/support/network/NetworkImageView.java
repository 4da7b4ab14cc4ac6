package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.m4399.operate.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An ImageView that shows an image from the network: {@link #load(String)} downloads it on a
 * background thread (to the server HttpClient sends requests to) and shows it on the main thread.
 */
public class NetworkImageView extends ImageView {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(final String url) {
        // Each call starts its own thread and nothing is cancelled. With two loads, the one that
        // finishes last shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = Method.GET.openConnection(HttpClient.getInstance().resolve(url));
                    InputStream in = connection.getInputStream();
                    // Null when the data is not an image, and setImageBitmap(null) then clears the
                    // view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                    // Views may only be changed on the main thread.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // Only I/O failures are caught here; the view keeps what it showed.
                    Logger.warn("Image %s not loaded: %s", url, e);
                }
            }
        }).start();
    }
}
