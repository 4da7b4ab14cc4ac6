package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A clock that ticks every few seconds on the main thread and tells its tasks how long they have
 * run, until it is cancelled.
 */
public class TimeMachine {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final long stepSeconds;
    /**
     * A task may add or remove tasks from onTick. The running loop goes on over the list as it was
     * when the tick began.
     */
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is due before the tasks hear this one, so a task may cancel the clock.
            MAIN.postDelayed(this, stepSeconds * 1000);
            for (Task task : tasks) {
                // Progress grows only on ticks the task hears while it is added. With a step of 5,
                // it is 15 after three ticks.
                task.progress += stepSeconds;
                // Ticks come on the main thread, and isPause is always false here.
                task.onTick(false, stepSeconds, task.progress, task.duration);
            }
        }
    };

    /** @param stepSeconds the seconds between two ticks */
    public TimeMachine(long stepSeconds) {
        this.stepSeconds = stepSeconds;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public void removeTask(Task task) {
        tasks.remove(task);
    }

    public void start() {
        // Removing the tick first means calling start twice runs one chain, not two. The first
        // tick is a full step away.
        MAIN.removeCallbacks(tick);
        MAIN.postDelayed(tick, stepSeconds * 1000);
    }

    public void cancel() {
        // Tasks and their progress stay, so a later start goes on counting from where it was.
        MAIN.removeCallbacks(tick);
    }

    /** A task of the clock: it hears each tick with the seconds it has run (progress) and its duration. */
    public abstract static class Task {
        protected final long duration;
        private long progress;

        public Task(long duration) {
            this.duration = duration;
        }

        public abstract void onTick(boolean isPause, long step, long progress, long total);
    }
}
