package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ffmpeg commands on its own threads. The commands go to the native ffmpeg library that
 * FfmpegLoader downloads and loads; run and cancel are its entry points.
 */
public class ClipEngine {
    private final ExecutorService executor;

    public ClipEngine(int threads) {
        // Fixed pool: commands beyond the thread count wait in the queue, oldest first.
        executor = Executors.newFixedThreadPool(threads);
    }

    void submit(Runnable command) {
        executor.execute(command);
    }

    /** Releases the engine's threads; a command still running finishes. */
    public void release() {
        // After release, submit throws RejectedExecutionException; commands already queued still
        // run.
        executor.shutdown();
    }

    /** Runs an ffmpeg command line (without the program name); returns ffmpeg's exit code. */
    static native int run(String[] commands);

    /** Asks the command running now to stop; it then ends with exit code 255. */
    static native void cancel();
}
