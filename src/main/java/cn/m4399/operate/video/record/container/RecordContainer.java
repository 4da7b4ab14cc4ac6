/*
 * Singleton that holds the recording state (idle, preparing, recording, saving) and drives
 * RecordService through action extras. requestStart opens a translucent permission screen and
 * registers ActivityWatcher once; the package-visible state field is also moved by the watcher,
 * DynamicLoadCallback and the menu. stopRecord either processes the file and later stops the
 * service (dynamic-load mode) or tears down through finishRecord. processRecording reads the video
 * length, reports stats, and then either writes a thumbnail or schedules a trim down to the
 * configured duration. All delayed work goes through one main-looper Handler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.StoragePermissionChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.SystemInfo;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.LifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordContainer {

    public static final int STATE_IDLE = 1;
    static final int STATE_PREPARING = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_SAVING = 4;

    private static final RecordContainer INSTANCE = new RecordContainer();
    /**
     * Bound to the main looper, so every postDelayed action, including trims and service intents,
     * runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final VideoStorage storage = new VideoStorage();

    /**
     * True when recording was started from the edit entry. It decides whether a resume loads
     * ffmpeg first, how the floating control is shown, and which path stopRecord takes.
     */
    boolean dynamicLoad;
    int state = STATE_IDLE;
    /**
     * Assigned only by requestStart while null, and cleared only by finishRecord while the state
     * is recording.
     */
    private LifecycleAdapter watcher;

    private RecordContainer() {
    }

    public static RecordContainer getInstance() {
        return INSTANCE;
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isSupported() {
        // requestStart returns early with no feedback below API level 21.
        return SystemInfo.sdkInt >= 21;
    }

    /**
     * Shows the floating control, then sends ACTION_START before ACTION_CHECK_STORAGE to the same
     * service; the extra is overwritten between the two sends.
     */
    public void startRecord(Activity activity) {
        SuspensionManager.getInstance().show(true);
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.EXTRA_ACTION, RecordService.ACTION_START);
        RecordService.startServiceCompat(activity, intent);

        // 开始录制任务
        intent.putExtra(RecordService.EXTRA_ACTION, RecordService.ACTION_CHECK_STORAGE);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * 延迟一小段时间后启动录制
     */
    final void startDelayed(final Activity activity) {
        // Posting with a 10 ms delay lets the calling lifecycle callback return before the control
        // is shown and the service is asked to check storage. Unlike startRecord, ACTION_START is
        // not sent here.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(dynamicLoad);
                // 开始录制任务
                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra(RecordService.EXTRA_ACTION, RecordService.ACTION_CHECK_STORAGE);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    public void stopRecord(final Activity activity) {
        // Only an active recording is saved; in any other state the call just hides the floating
        // control.
        if (state == STATE_RECORDING) {
            // Dynamic-load mode pauses and processes the file now and sends ACTION_STOP 200 ms
            // later. The normal mode goes through finishRecord, which unregisters the watcher and
            // stops the service right away.
            if (dynamicLoad) {
                // 处理录制好的视频
                processRecording(activity, storage.prepareVideoFile(false));

                // 稍后再停止录屏服务
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 停止录制任务
                        Intent intent = new Intent(activity, RecordService.class);
                        intent.putExtra(RecordService.EXTRA_ACTION, RecordService.ACTION_STOP);
                        RecordService.startServiceCompat(activity, intent);
                    }
                }, 200);
            } else {
                finishRecord(activity, false);
            }
            // The interrupt-save toast appears in both branches.
            AppUtils.showToast(ResUtil.stringId("m4399_record_suspension_interrupt_save"));
        }

        SuspensionManager.getInstance().hide();
    }

    /**
     * 存储授权完成后再显示录制菜单
     *
     * @param activity 检查的实例
     */
    public void showMenuAfterCheck(final Activity activity) {
        // The menu opens only when the storage check on the video directory succeeds; on failure
        // nothing is shown.
        new StoragePermissionChecker().check(activity, storage.ensureVideoDir(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    RecordHelper.showMenu(activity);
                }
            }
        });
    }

    /**
     * 展示视频发布窗口
     *
     * @param activity 上下文
     * @param video    视频文件
     * @param callback 发布回调
     */
    public void showPublishDialog(Activity activity, String video, ResultCallback<Void> callback) {
        PublishDialog.open(activity, video, callback);
    }

    /**
     * 标记视频状态
     *
     * @param path 视频 path
     */
    public void markStatus(String path) {
        // Uses the thumbnail routine with status 1, whereas processRecording passes 0 and a
        // finished trim passes 2.
        storage.generateThumbnail(path, 1);
    }

    public boolean isFirstEnter() {
        // Reads the first-entry flag without consuming it.
        return HelpDialog.consumeFirstEnter(false);
    }

    /**
     * 开始录制的统一入口
     */
    public void requestStart(Activity activity, boolean fromEditor, boolean auth) {
        if (!isSupported()) {
            return;
        }
        // auth forces idle, so a start is accepted whatever state an earlier session left; without
        // it, only idle or saving may start.
        if (auth) {
            state = STATE_IDLE;
        }
        if (state != STATE_IDLE && state != STATE_SAVING) {
            return;
        }

        // Read later by ActivityWatcher on resume to choose between loading ffmpeg and a direct
        // delayed start.
        dynamicLoad = fromEditor;
        // Opens the permission fragment in a translucent OperateActivity on top of the caller; the
        // watcher acts when the passed activity resumes in the preparing state.
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME",
                ResUtil.styleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(intent);

        // Only the first request registers a watcher, bound to that activity; later requests keep
        // it, even from another activity, until finishRecord clears it.
        if (watcher == null) {
            registerWatcher(activity);
        }
    }

    /**
     * 完成录制
     *
     * @param activity    当前的 Activity 实例
     * @param deleteVideo 是否删除视频
     */
    public void finishRecord(Activity activity, boolean deleteVideo) {
        // The file is deleted before the state check, so deletion happens in any state.
        if (deleteVideo) {
            FileUtils.delete(storage.prepareVideoFile(false));
        }

        // Teardown runs only while recording: the watcher is removed so the next requestStart
        // registers a fresh one, and the service is stopped.
        if (state == STATE_RECORDING) {
            if (watcher != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(watcher);
                watcher = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    /**
     * 录制结束后，需要检查是否需要修剪视频，并保存缩略图。
     *
     * @param activity 当前的 Activity 实例
     * @param path     视频的路径
     */
    public void processRecording(final Activity activity, final String path) {
        // Set to saving first, so a pause arriving during processing makes ActivityWatcher hide
        // the control and reset to idle instead of stopping again.
        state = STATE_SAVING;
        // 停止录制界面
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.EXTRA_ACTION, RecordService.ACTION_PAUSE);
        RecordService.startServiceCompat(activity, intent);

        // Waits 100 ms after the pause action before reading the file's metadata.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stays 0 if anything in the retriever block throws, including a missing file or a
                // null duration string; then nothing is reported, trimmed or thumbnailed.
                long duration = 0;
                // 检查录制的视频时长，超过指定时长则修剪
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    String string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(string);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (duration <= 0) {
                    return;
                }

                // 统计(录制) 开始
                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(duration));
                    StatsReporter.report(74, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 检查后剪切
                long maxMillis = RecordUtil.getDurationSeconds() * 1000L;
                if (duration > maxMillis) {
                    scheduleTrim(path, duration - maxMillis, maxMillis);
                } else {
                    storage.generateThumbnail(path, 0);
                }
                // 统计(录制) 结束
                try {
                    // The second report reuses the same JSON object, overwriting duration with the
                    // kept length capped at maxMillis.
                    String videoDuration = duration > maxMillis ? String.valueOf(maxMillis) : String.valueOf(duration);
                    data.put("duration", videoDuration);
                    StatsReporter.report(75, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void postDelayed(Runnable action, long millis) {
        handler.postDelayed(action, millis);
    }

    private void registerWatcher(Activity activity) {
        watcher = new ActivityWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(watcher);
    }

    /**
     * 修剪视频
     *
     * @param srcPath     原视频的位置
     * @param startOffset 视频片段的起始位置(毫秒)
     * @param footage     从开始位置起，截取的片段长度(毫秒)
     */
    private void scheduleTrim(String srcPath, long startOffset, long footage) {
        String newPath = storage.createVideoPath();
        // The trim starts one second later on the main looper and writes to a new path from
        // createVideoPath; the source is deleted only after a successful trim.
        postDelayed(new TrimTask(this, srcPath, startOffset, footage, newPath), 1000);
    }

}
