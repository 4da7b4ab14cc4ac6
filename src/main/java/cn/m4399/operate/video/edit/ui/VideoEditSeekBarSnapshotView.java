/*
 * Draws a horizontal strip of video thumbnails and fills it in from a thread pool. restart, which
 * needs setPath and setRange first, cancels any running loader, builds a pool if none is live, and
 * starts a new FrameLoader. The loader reads the first frame on the calling thread to size the
 * strip, then splits the frame slots among threadCount pool tasks. Each task writes its scaled
 * frames into a shared list and calls postInvalidate, and onDraw paints whichever slots are filled
 * so far. Detaching cancels the loader and stops the pool.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditSeekBarSnapshotView extends View {
    /**
     * Pool size, and also the number of stripes the frame slots are split into; with 4 cores this
     * is 6.
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors() + 2;

    private final Paint paint = new Paint();
    /**
     * Replaced by restart and cleared on detach, both synchronized, while onDraw reads it without
     * locking.
     */
    private FrameLoader loader;
    private String path;
    private int startMs;
    private int endMs;
    private ExecutorService executor;

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public VideoEditSeekBarSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditSeekBarSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stored only; takes effect at the next restart, and a range whose end is zero or less loads
     * nothing.
     */
    public void setRange(int startMs, int endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local so the whole pass draws one loader even if restart or detach
        // swaps the field meanwhile.
        FrameLoader loader = this.loader;
        if (loader == null) {
            return;
        }
        float x = 0;
        for (Bitmap b : loader.frames) {
            if (b != null) {
                canvas.drawBitmap(b, x, 0, paint);
            }

            // x advances for empty slots too, so each frame lands at its own index times
            // frameWidth.
            x += loader.frameWidth;
        }
    }

    /** The retriever's release declares an IOException on the SDK this builds against. */
    private static void release(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (java.io.IOException ignored) {
            // Nothing is left to free.
        }
    }

    public void setPath(String path) {
        this.path = path;
        // Clears the range, so setRange must be called again before restart loads anything.
        this.setRange(0, 0);
    }

    public synchronized void restart() {
        if (loader != null) {
            loader.cancel();
        }

        // Detach shuts the pool down and nulls it, so a restart after reattaching builds a fresh
        // one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadCount);
        }

        // The loader captures path and range now; later setPath or setRange calls affect only the
        // next restart.
        loader = new FrameLoader(this.path, startMs, endMs, threadCount, executor);
        loader.start();
    }

    private class FrameLoader {
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * One slot per frame index, null until loaded; the copy-on-write list lets pool threads
         * set slots while onDraw iterates a consistent snapshot.
         */
        private final List<Bitmap> frames = new CopyOnWriteArrayList<>();

        private final String path;
        private final long startUs;
        private final long endUs;
        private final int threadCount;
        private final ExecutorService executor;

        private float frameWidth;
        private float frameHeight;

        private int frameCount;
        private long frameIntervalUs;

        public FrameLoader(String path, int startMs, int endMs, int threadCount, ExecutorService executor) {
            this.path = path;
            this.startUs = toMicros(startMs);
            this.endUs = toMicros(endMs);
            this.executor = executor;
            this.threadCount = threadCount;
        }

        /**
         * Only raises a flag; tasks check it before each frame, so a decode in progress still
         * finishes into this loader's list.
         */
        public void cancel() {
            cancelled.set(true);
        }

        private void submitTasks() {
            // Pre-filling with nulls sizes the list so tasks can set any index directly, in
            // whatever order they finish.
            frames.clear();
            Bitmap[] placeholders = new Bitmap[frameCount];
            Arrays.fill(placeholders, null);
            frames.addAll(Arrays.asList(placeholders));

            // One task per thread, each loading every threadCount-th frame.
            for (int thread = 0; thread < threadCount; thread++) {
                // Example with frameCount 10 and threadCount 4: 10/4*4 is 8, so threads 0 and 1
                // end at 8 and 9, while 10 and 11 step back to 6 and 7; thread 0 loads 0, 4, 8 and
                // thread 3 loads 3, 7. When frameCount is below threadCount, the stepped-back end
                // is negative and that task loads nothing.
                int swipe = frameCount / threadCount * threadCount + thread;
                // Last frame index of this thread's stripe, kept inside the list.
                swipe = swipe >= frameCount ? swipe - threadCount : swipe;
                final int start = thread;
                final int end = swipe;

                // Parallel task.
                executor.submit(new Runnable() {
                    public void run() {
                        loadFrames(start, end, threadCount);
                    }
                });
            }
        }

        public void start() {
            // compareAndSet makes start run at most once. When endUs is 0 or less, nothing is
            // submitted and the frame list stays empty, so nothing is drawn.
            if (!started.compareAndSet(false, true) || endUs <= 0) {
                return;
            }
            initFrameSize();
            submitTasks();
        }

        private void initFrameSize() {
            // Grab size of frame.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            Bitmap snapshot = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            release(mmr);
            // With no first frame there is no frame size: no frames are loaded.
            if (snapshot == null) {
                return;
            }

            // Frames fill the view's height; the count is one more than fit whole, then the width
            // shrinks so exactly frameCount frames span the view. Example: view 1000x100 and video
            // 1920x1080 give a width near 177.8, 5 whole fits, count 6, final width near 166.7.
            float frameHeight = getHeight();
            float scale = frameHeight / snapshot.getHeight();
            float frameWidth = snapshot.getWidth() * scale;
            int frameCount = (int) (getWidth() / frameWidth) + 1;
            frameWidth = getWidth() / (float) frameCount;
            snapshot.recycle();

            this.frameCount = frameCount;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            // The interval is computed with float division and then truncated. Example: endUs
            // 10000 and 4 frames give 2500 per frame, and frame i is taken at startUs + i * 2500.
            this.frameIntervalUs = (long) (endUs / (float) frameCount);
        }

        /**
         * The matrix scales each axis separately, so the result has exactly the requested width
         * and height.
         */
        private Bitmap scaleBitmap(Bitmap image, float widthToScale, float heightToScale) {
            Matrix matrix = new Matrix();
            matrix.setScale(widthToScale / image.getWidth(), heightToScale / image.getHeight());
            return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }

        private void loadFrames(int start, int end, int threadCount) {
            // Each task opens and releases its own retriever for its stripe.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            for (int swipe = start; !cancelled.get() && swipe <= end; swipe += threadCount) {
                Bitmap snapshot = mmr.getFrameAtTime(startUs + swipe * frameIntervalUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A frame the retriever cannot decode stays an empty slot.
                if (snapshot != null) {
                    snapshot = scaleBitmap(snapshot, frameWidth, frameHeight);
                }
                frames.set(swipe, snapshot);
                // Runs on a pool thread; postInvalidate queues the redraw for the UI thread.
                postInvalidate();
            }
            release(mmr);
        }

        private long toMicros(int ms) {
            // The long literal widens before multiplying, so large millisecond values do not
            // overflow int.
            return ms * 1000L;
        }
    }
}
