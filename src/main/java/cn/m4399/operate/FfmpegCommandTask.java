package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One ffmpeg command run on a ClipEngine. Its listener hears, on the main thread, the start, a
 * progress estimated every 100 ms from the config (the work, getWork(), done at the speed
 * getSpeed() per ms) and the result; a cancelled task ends with an error.
 */
public class FfmpegCommandTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long PROGRESS_PERIOD_MS = 100;

    public interface ProgressConfig {
        /** The work done per ms. */
        float getSpeed();

        /** The work to do. */
        float getWork();
    }

    private final String[] commands;
    private final ProgressConfig config;
    /**
     * Written by cancel() and read inside a main-thread post; volatile makes the write visible
     * there.
     */
    private volatile boolean cancelled;
    private long startTime;

    public FfmpegCommandTask(String[] commands, ProgressConfig config) {
        this.commands = commands;
        this.config = config;
    }

    public FfmpegCommandTask runCommand(ClipEngine engine, final ProgressListener<ClipResult> listener) {
        final Runnable progress = new Runnable() {
            @Override
            public void run() {
                // Expected run time in ms. E.g. work 3000 at speed 1.5 per ms gives 2000 ms, so
                // after 500 ms progress is 0.25.
                float expected = config.getWork() / config.getSpeed();
                float done = (SystemClock.elapsedRealtime() - startTime) / expected;
                // Capped at 0.99: the estimate alone never reports the task as done.
                listener.onProgress(done < 0.99f ? done : 0.99f);
                // Reposts itself every 100 ms until the result removes it.
                MAIN.postDelayed(this, PROGRESS_PERIOD_MS);
            }
        };
        // Set before the first tick is posted, because the tick reads it.
        startTime = SystemClock.elapsedRealtime();
        listener.onStart();
        MAIN.postDelayed(progress, PROGRESS_PERIOD_MS);
        engine.submit(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                Throwable error = null;
                // Stays -1 when the command threw, so the result's code is -1 in that case.
                int code = -1;
                try {
                    code = ClipEngine.run(commands);
                } catch (Throwable tr) {
                    error = tr;
                }
                final ClipResult result = new ClipResult(code, System.currentTimeMillis() - begin,
                        code == 0 ? "OK" : "ffmpeg exit code " + code);
                final Throwable failure = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the ticks first, so no progress is reported after the end.
                        MAIN.removeCallbacks(progress);
                        // A cancel takes precedence over both the exit code and any throwable.
                        if (cancelled) {
                            listener.onError(new InterruptedException("cancelled"));
                        } else if (failure != null) {
                            listener.onError(failure);
                        } else {
                            listener.onSuccess(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    /** Stops the command; the listener then hears an error. */
    public void cancel() {
        cancelled = true;
        try {
            ClipEngine.cancel();
        } catch (UnsatisfiedLinkError e) {
            // The library is not loaded, so nothing runs.
        }
    }
}
