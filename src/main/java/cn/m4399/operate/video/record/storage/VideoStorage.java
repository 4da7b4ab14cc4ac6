/*
 * Keeps recorded videos as timestamp-named .mp4 files under op_video in the app's external files
 * directory, with a database row per video. Every database call holds one static lock, shared by
 * all instances and by the background thumbnail task, which grabs a frame, writes a JPEG next to
 * the video and saves the row. The remaining methods build paths and recorder settings and format
 * durations and sizes for display.
 */
package cn.m4399.operate.video.record.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.video.record.container.RecordUtil;
import cn.m4399.operate.video.record.container.ScreenRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoStorage {
    private static final String VIDEO_DIR_NAME = "op_video";
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String DB_NAME = "OpVideo.db";
    private static final String TABLE_NAME = "op_video";
    /**
     * Static so separate instances, each with its own VideoDatabase on the same database name,
     * still serialize their access.
     */
    private static final Object LOCK = new Object();

    private final String videoDir =
            FileUtils.join(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(), VIDEO_DIR_NAME);

    /**
     * Set by prepareVideoFile when it makes a new name, and returned when no new file is wanted.
     */
    private String lastVideoPath;
    private final VideoDatabase database = new VideoDatabase(DB_NAME, TABLE_NAME);

    /**
     * Only builds a name from the current milliseconds; unlike prepareVideoFile it creates neither
     * the directory nor the file.
     */
    public String createVideoPath() {
        return FileUtils.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    void saveRecord(VideoRecord record) {
        synchronized (LOCK) {
            database.save(record);
        }
    }

    public VideoRecord getLatestRecord() {
        synchronized (LOCK) {
            VideoRecord[] records = database.queryLatest();
            // The first of queryLatest's results, or null when it returns none.
            return records.length > 0 ? records[0] : null;
        }
    }

    public VideoRecord findByPath(String path) {
        synchronized (LOCK) {
            return database.findByPath(path);
        }
    }

    public void deleteByPath(String videoPath) {
        synchronized (LOCK) {
            database.deleteByPath(videoPath);
        }
    }

    public VideoRecord[] getDraftRecords() {
        synchronized (LOCK) {
            // Type 1 rows; ThumbnailTask saves the type it is given, except that 2 is stored as 0.
            return database.queryByType(1);
        }
    }

    public VideoRecord[] getMyVideoRecords() {
        synchronized (LOCK) {
            return database.queryByType(0);
        }
    }

    /**
     * The files go first, outside the lock; only the row removal, by the record's key, is locked.
     */
    public void deleteRecord(VideoRecord item) {
        FileUtils.delete(item.videoPath);
        FileUtils.delete(item.thumbPath);
        synchronized (LOCK) {
            database.deleteById(item.key);
        }
    }

    public boolean videoExists(VideoRecord record) {
        return new File(record.videoPath).exists();
    }

    public String ensureVideoDir() {
        // The mkdirs result is not checked; the path comes back either way.
        FileUtils.mkdirs(videoDir);
        return videoDir;
    }

    public String prepareVideoFile(boolean newVideo) {
        // 不需要新文件时，沿用上次的视频文件
        if (!newVideo)
            return lastVideoPath;

        boolean result = FileUtils.ensureDirs(videoDir);
        if (result) {
            lastVideoPath = FileUtils.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
            try {
                // createNewFile returns false when a file of that name exists, for example after
                // two calls within the same millisecond, and null is then returned.
                result = new File(lastVideoPath).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }

        if (result) {
            Logger.e("use video file: %s", lastVideoPath);
            return lastVideoPath;
        }

        return null;
    }

    public void generateThumbnail(String path, int type) {
        // AsyncTask takes one parameter type, so the type travels as a string and is parsed back;
        // the thread pool lets this run in parallel with other tasks. The call returns at once and
        // the record appears only when the task finishes.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                path, String.valueOf(type));
    }

    public String formatDuration(long d) {
        // 四舍五入，否则不整
        d = Math.round(d / 1000f);
        long seconds = d % 3600 % 60;
        long minutes = d % 3600 / 60;
        long hours = d / 3600;

        if (hours <= 0) {
            return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
        }

        return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
    }

    /** The video file, or null when it is not there. */
    public File findFile(String path) {
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /** The free and total space of the video directory's storage. */
    public StatFs getStatFs() {
        // ensureVideoDir runs first because StatFs needs a path that exists.
        return new StatFs(ensureVideoDir());
    }

    public String formatSize(long bytes) {
        return Formatter.formatFileSize(AppContext.getContext(), bytes);
    }

    /**
     * The recorder's settings: the screen's size and density, the microphone switch and the video
     * file, a new one when newVideo is true.
     */
    public ScreenRecorder.Config buildConfig(boolean newVideo) {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        ScreenRecorder.Config config = new ScreenRecorder.Config();
        // May be null when a new file could not be created, or when none was wanted and no earlier
        // call made one.
        config.outputPath = prepareVideoFile(newVideo);
        // Encoders take even sizes only.
        config.width = metrics.widthPixels & ~1;
        // For example 2341 becomes 2340; even values stay as they are.
        config.height = metrics.heightPixels & ~1;
        config.dpi = metrics.densityDpi;
        config.audio = RecordUtil.isVoiceOn();
        return config;
    }

    /** The title a shared video goes by: the game's name. */
    public String getVideoTitle() {
        Context context = AppContext.getContext();
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    /**
     * An inner class rather than a static one so it can call saveRecord on its storage.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int MAX_FRAME_TRIES = 5;
        private static final int FRAME_INTERVAL_US = 500000;

        public ThumbnailTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String path = params[0];
                retriever.setDataSource(path);

                int type = Integer.parseInt(params[1]);
                long duration;
                if (type == 2) {
                    // 类型 2 的时长取自录制计时，并按类型 0 保存
                    duration = RecordUtil.getDurationSeconds() * 1000L;
                    type = 0;
                } else {
                    // Metadata gives milliseconds; a missing value makes parseLong throw, and the
                    // catch below leaves the video without a record.
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // A zero or negative duration also saves nothing.
                if (duration <= 0)
                    return null;

                Bitmap thumb = null;
                int tries = 0;
                // Tries 0, 0.5, 1, 1.5 and 2 seconds in, stopping at the first frame returned;
                // after five misses thumb stays null and the record is saved without a thumbnail.
                while (tries < MAX_FRAME_TRIES &&
                        (thumb = retriever.getFrameAtTime(
                                FRAME_INTERVAL_US * tries, MediaMetadataRetriever.OPTION_CLOSEST)) == null) {
                    tries += 1;
                }

                saveThumbnail(path, duration, type, thumb);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        private void saveThumbnail(String path, long duration, int type, Bitmap thumb) {
            // 创建缩略图
            String thumbPath = "";
            if (thumb != null) {
                try {
                    // Example: .../op_video/123.mp4 becomes .../op_video/123-thumbnail.jpg;
                    // replace changes every occurrence of .mp4 in the path.
                    thumbPath = path.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File file = new File(thumbPath);
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.flush();
                    }

                    Logger.e("write thumbnail %s success", thumbPath);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Runs on the background thread, hence the locked saveRecord; the row carries the
            // current user's uid.
            saveRecord(new VideoRecord(path, thumbPath, duration, type,
                    AccountProvider.getInstance().getUser().uid));
        }
    }
}
