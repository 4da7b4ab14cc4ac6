/*
 * Foreground service that owns the screen recording and acts on the integer action in
 * EXTRA_ACTION. ACTION_START turns the stored capture consent into a MediaProjection, builds a
 * ScreenRecorder and marks the shared RecordContainer as preparing. ACTION_CHECK_STORAGE then runs
 * a storage check whose RecordStartCallback actually starts the MediaRecorder, so START has to
 * come first. ACTION_PAUSE and ACTION_STOP halt capture, and onDestroy does the final teardown,
 * reports the file and resets the state to idle. recorder, executor and storageInsufficient are
 * package-visible so the callback and the periodic task can use them.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RecordService extends Service {
    static final String EXTRA_ACTION = "RecordService.KEY_ACTION";
    static final int ACTION_START = 1;
    static final int ACTION_CHECK_STORAGE = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;
    private static final String EXTRA_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String EXTRA_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    /**
     * Id of the current foreground notification. It is picked at random in
     * startForegroundNotification and cancelled in onDestroy.
     */
    private static int NOTIFICATION_ID = 0;
    ScreenRecorder recorder;
    /**
     * When true, ACTION_STOP leaves the teardown to onDestroy, which then shows a dialog with the
     * free space.
     */
    boolean storageInsufficient;
    /**
     * Single-thread scheduler for the periodic storage checks. It is created on each ACTION_START
     * and shut down on pause, stop and destroy.
     */
    ScheduledThreadPoolExecutor executor;
    private NotificationManager notificationManager;
    private MediaProjection mediaProjection;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        // Still non-null only if ACTION_STOP did not release it already, for example when
        // storageInsufficient made stop skip the release.
        if (recorder != null) {
            String path = recorder.outputPath;
            recorder.release();
            recorder = null;

            mediaProjection.stop();
            mediaProjection = null;

            executor.shutdownNow();

            // Reports the finished file to the helper with 0 as the second argument, unless the
            // clip path's processRecording (state SAVING) already did.
            if (FileUtils.exists(path) && getController().state != RecordContainer.STATE_SAVING) {
                getController().storage.generateThumbnail(path, 0);
            }

            if (storageInsufficient) {
                // Runs 400 ms later through the container: it first hides the suspension, then
                // shows the dialog on the current activity.
                getController().postDelayed(() -> {
                    SuspensionManager.getInstance().hide();

                    // Shows the free bytes of the storage volume, or 0 when the recorded file
                    // cannot be found, wrapped in a font tag so Html.fromHtml colours it in the
                    // dialog.
                    String availableMemory = "<font color='#54ba3d'>"
                            + getController().storage
                            .formatSize(getController().storage.findFile(path) == null ? 0 :
                                    getController().storage.getStatFs().getAvailableBytes())
                            + "</font>";
                    showInsufficientStorageDialog(
                            AccountProvider.getInstance().currentActivity(),
                            getString(ResUtil.getStringId(
                                    "m4399_record_insufficient_storage_space_content"),
                                    availableMemory));
                }, 400);

            }
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            this.notificationManager = null;
        }

        // The state is reset however the service ended, including after a failed start.
        getController().state = RecordContainer.STATE_IDLE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system may pass when it restarts the service, carries no action
        // and is ignored.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int action = intent.getIntExtra(EXTRA_ACTION, -1);
        if (action == ACTION_START) {
            boolean ok = startRecording(intent);
            // The executor is created either way, but the state moves to STATE_PREPARING only when
            // a recorder was built.
            executor = new ScheduledThreadPoolExecutor(1);
            if (ok) {
                getController().state = RecordContainer.STATE_PREPARING;
            }
        } else if (action == ACTION_CHECK_STORAGE) {
            // The result of the check arrives in RecordStartCallback, which starts recording and
            // schedules the later checks.
            StorageChecker task = new StorageChecker();
            task.check(AccountProvider.getInstance().currentActivity(),
                    getController().storage.ensureVideoDir(),
                    new RecordStartCallback(this, task));
        } else if (action == ACTION_PAUSE) {
            // Detaching the surface stops frames from reaching the encoder before the
            // MediaRecorder is stopped, and the periodic checks end as well. Any failure,
            // including a null recorder, is only printed.
            try {
                recorder.virtualDisplay.setSurface(null);
                recorder.mediaRecorder.stop();
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == ACTION_STOP) {
            // With too little space left, onDestroy tears down and tells the free space.
            if (recorder != null && !storageInsufficient) {
                recorder.release();
                recorder = null;

                mediaProjection.stop();
                mediaProjection = null;

                executor.shutdownNow();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reuses an existing projection. Otherwise it builds one from the result code and data that
     * PermissionFragment received from the capture prompt and startRecordingService packed into
     * the intent.
     */
    private MediaProjection obtainProjection(Intent intent) {
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(EXTRA_PERMISSION_DATA);
            int resultCode = intent.getIntExtra(EXTRA_PERMISSION_CODE, -1);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        }
        return mediaProjection;
    }

    static void startRecordingService(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(EXTRA_PERMISSION_CODE, resultCode);
        intent.putExtra(EXTRA_PERMISSION_DATA, data);
        intent.putExtra(EXTRA_ACTION, ACTION_START);
        startServiceCompat(activity, intent);
    }

    /**
     * Runs at most once per service instance, guarded by notificationManager being null. The title
     * is the app label, or a fallback string if the label cannot be read.
     */
    private void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            CharSequence appName = getString(ResUtil.getStringId("m4399_record_ntf_title_fallback"));
            try {
                appName = getPackageManager().getApplicationLabel(
                        getApplicationInfo());
            } catch (Throwable ignore) {
                // Keep the fallback title.
            }

            // nextInt(8999) yields 0..8998, so the id falls between 4399 and 13397. On O and
            // later, the same number as text also serves as the channel id.
            NOTIFICATION_ID = new Random().nextInt(8999) + 4399;
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel_id = String.valueOf(NOTIFICATION_ID);
                notification = new Notification.Builder(this, channel_id)
                        .setSmallIcon(ResUtil.getDrawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(
                                getString(ResUtil.getStringId("m4399_record_ntf_content")))
                        .build();

                NotificationChannel channel = new NotificationChannel(channel_id, appName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            } else {
                notification = new Notification.Builder(this)
                        .setSmallIcon(ResUtil.getDrawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(
                                getString(ResUtil.getStringId("m4399_record_ntf_content")))
                        .build();
            }

            // Run service in foreground.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * On Android Q and later the service is started as a foreground service, which obliges it to
     * call startForeground soon after; startRecording does that as its first step.
     */
    static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The notification is posted before the projection is requested, because recent Android
     * versions give a projection only to an app running a foreground service. A missing projection
     * returns false before any recorder is built, and a build failure stops the service.
     */
    private boolean startRecording(Intent intent) {
        startForegroundNotification();
        MediaProjection mediaProjection = obtainProjection(intent);
        if (mediaProjection == null) {
            return false;
        }

        try {
            recorder = new ScreenRecorder(getApplicationContext())
                    .setConfig(getController().storage.buildConfig(true))
                    .setProjection(mediaProjection);
            // A recorder error shows a toast and logs the what and extra codes; it does not stop
            // the service.
            recorder.mediaRecorder.setOnErrorListener((MediaRecorder mr, int what, int extra) -> {
                AppUtils.toast(ResUtil.getStringId("m4399_record_msg_error_recording"));
                Logger.error(ResUtil.formatString(
                        ResUtil.getStringId("m4399_record_msg_cap_error_recording"),
                        new Object[]{what, extra}));
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return false;
        }
    }

    /**
     * Runs on the executor thread through StorageCheckTask. The verdict is OK when the video
     * directory has enough space, BAD otherwise.
     */
    void reportStorageCheck(StorageChecker task, ResultCallback<Void> callback) {
        // Storage is enough.
        if (task.isEnough(getController().storage.ensureVideoDir())) {
            callback.onResult(AlResult.OK);
        } else {
            callback.onResult(AlResult.BAD);
        }
    }

    /**
     * Dialog that cannot be cancelled, showing the free-space message rendered from HTML. Both the
     * continue button and the close icon just dismiss it.
     */
    private void showInsufficientStorageDialog(Activity activity, final String message) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .layout(ResUtil.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .positive(ResUtil.getStringId("m4399_record_insufficient_storage_space_positive_continue"),
                        (d, id) -> d.dismiss());
        new ActionDialog(activity, builder) {
            @Override
            protected void initContent() {
                setText(ResUtil.getViewId("m4399_record_id_check_content"),
                        Html.fromHtml(message));

                setTextRes(ResUtil.getViewId("m4399_record_id_check_tip"),
                        ResUtil.getStringId("m4399_record_insufficient_storage_space_tip"));

                setOnClick(ResUtil.getViewId("m4399_ope_id_ib_close"), v -> dismiss());
            }
        }.show();
    }

    /**
     * All recording state and storage helpers live in the RecordContainer singleton, which the
     * fragment and the callbacks share.
     */
    final RecordContainer getController() {
        return RecordContainer.getInstance();
    }
}
