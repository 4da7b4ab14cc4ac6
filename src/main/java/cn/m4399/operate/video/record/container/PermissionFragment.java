/*
 * Walks the user through microphone and screen-capture consent before a recording starts, as a
 * fragment with no view whose UI is dialogs on its host activity. onCreate shows a one-time guide
 * dialog per user, or goes straight on, and then checkAndRequestPermission either asks for
 * RECORD_AUDIO or opens the system screen-capture prompt; onRequestPermissionsResult and
 * onActivityResult carry the chain forward. A capture grant is handed to RecordService. A refusal,
 * a closed dialog or a cancelled prompt finishes the activity and brings back the floating
 * suspension. permanentlyDenied and dismissDelay carry state between these callbacks.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.SystemInfo;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * 录屏权限检查和引导
 */
public class PermissionFragment extends AbsFragment {
    /**
     * Request codes route the answers: 1 goes to onRequestPermissionsResult, while 2 and 3 come
     * back through onActivityResult.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;
    private static final int REQUEST_APP_SETTINGS = 3;
    private final String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Set to true when the system would show no rationale for RECORD_AUDIO. It is first read right
     * after the request is issued, then compared with a second reading once the answer arrives, to
     * tell a permanent refusal from a first one.
     */
    private boolean permanentlyDenied;
    /**
     * Each row is {title string id, description string id, icon drawable id} and is read by index
     * in addPermissionItem. Row 0 is audio and row 1 is video.
     */
    private final int[][] permissionItems = new int[][]{
            {
                    ResUtil.getStringId("m4399_record_permission_audio_title"),
                    ResUtil.getStringId("m4399_record_permission_audio_desc"),
                    ResUtil.getDrawableId("m4399_record_permission_audio")
            }, {
            ResUtil.getStringId("m4399_record_permission_video_title"),
            ResUtil.getStringId("m4399_record_permission_video_desc"),
            ResUtil.getDrawableId("m4399_record_permission_video")
    }
    };

    /**
     * Opens the system consent screen for screen capture. Its result code and data come back to
     * onActivityResult under REQUEST_SCREEN_CAPTURE, and RecordService needs both to obtain a
     * MediaProjection.
     */
    private void startScreenCapture(Activity activity) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(screenCaptureIntent, REQUEST_SCREEN_CAPTURE);
    }

    /**
     * If audio already works it goes straight to screen capture; otherwise it asks for
     * RECORD_AUDIO and the flow resumes in onRequestPermissionsResult. updatePermanentlyDenied
     * runs after requestPermissions returns but before the user answers, so it captures the
     * rationale state from before this request.
     */
    private void checkAndRequestPermission(Activity activity) {
        // State has changed.
        if (!ActivityChecker.isValid(activity)) {
            return;
        }

        // Permission is available, try next.
        if (canRecordAudio(activity)) {
            startScreenCapture(activity);
        } else {
            // Try open audio permission.
            requestPermissions(audioPermissions, REQUEST_AUDIO_PERMISSION);
        }

        // Maybe permanently denied if can't record audio.
        updatePermanentlyDenied(activity);
    }

    /**
     * Returns true when no rationale would be shown, and stores that result in permanentlyDenied
     * as a side effect.
     */
    private boolean updatePermanentlyDenied(Activity activity) {
        return permanentlyDenied = !ActivityCompat
                .shouldShowRequestPermissionRationale(activity, audioPermissions[0]);
    }

    /**
     * The guide appears only on the user's first visit. Its button continues with the normal
     * check, and its close icon abandons recording altogether.
     */
    private void showPermissionGuide(final Activity activity) {
        if (!isFirstEnter()) {
            // Just check permission outside.
            checkAndRequestPermission(activity);
            return;
        }

        //首次进入，显示引导页
        new ActionDialog(activity, new AbsDialog.Builder()
                .title(ResUtil.getStringId("m4399_record_permission_open_title"))
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .layout(ResUtil.getLayoutId("m4399_record_permission_set_dialog"))
                .positive(ResUtil.getStringId("m4399_record_suspension_pop_known"), (d, id) -> {
                    d.dismiss();
                    checkAndRequestPermission(activity);
                })) {
            @Override
            protected void initContent() {
                LinearLayout container = (LinearLayout) findViewById(
                        ResUtil.getViewId("m4399_record_permission_item"));
                for (int[] item : permissionItems) {
                    addPermissionItem(container, item, null, null);
                }
                setOnClick(ResUtil.getViewId("m4399_ope_id_iv_close"), v -> {
                    dismiss();
                    activity.finish();
                    // This activity is finishing, so the floating suspension is restored on
                    // whichever activity is current.
                    RecordHelper.showSuspension(AccountProvider.getInstance().currentActivity());
                });
            }
        }.show();
    }

    /**
     * The flag is kept per user, keyed by uid. The first call returns true and stores false at
     * once, so every later call returns false; because reading it has this side effect, this class
     * calls it only from showPermissionGuide.
     */
    private boolean isFirstEnter() {
        final String key = "key_first_enter_permission_" + AccountProvider.getInstance()
                .getUser().uid;
        final boolean result = Prefs.getBoolean(key, true);
        if (result) {
            Prefs.putBoolean(key, false);
        }
        return result;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (getActivity() == null) {
            return;
        }

        // When the display is rotated 270 degrees, the exit uses left-sliding animations instead
        // of the default transition.
        if (getActivity().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(ResUtil
                            .getAnimId("m4399_ope_support_slide_in_left"),
                    ResUtil.getAnimId("m4399_ope_support_slide_out_left"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Coming back from app settings with audio still denied shows the settings dialog again
        // and keeps the activity open. If audio was granted, control falls through to the branch
        // below.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (ActivityCompat.checkSelfPermission(getActivity(), audioPermissions[0])
                    != PackageManager.PERMISSION_GRANTED) {
                // Still denied.
                showPermissionSettingsDialog(activity);
                return;
            }
        }

        // Only an accepted capture prompt starts recording. Anything else, such as a cancel or a
        // return from settings, restores the suspension after dismissDelay ms unless it is already
        // running. The activity finishes in every case.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCREEN_CAPTURE) {
            RecordService.startRecordingService(activity, resultCode, data);
        } else if (!SuspensionManager.getInstance().isRunning()) {
            RecordContainer.getInstance().postDelayed(() -> {
                RecordHelper.showSuspension(AccountProvider.getInstance().currentActivity());
            }, dismissDelay);
        }
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionGuide(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
            final int[] grantResults) {
        if (requestCode != REQUEST_AUDIO_PERMISSION) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Granted only if there are results and all of them are granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // Permission is available, try next.
        if (granted && canRecordAudio(activity)) {
            // Reached only when every result is granted and canRecordAudio agrees. On devices
            // where that method probes the microphone, a grant alone is therefore not enough.
            startScreenCapture(activity);
            return;
        }

        // Settings are offered only when both readings say no rationale. Before the first request
        // the rationale is false, and after a plain refusal it becomes true, so a first refusal
        // ends at finish below. If it is still false after a refusal, the system will no longer
        // prompt.
        if (permanentlyDenied && updatePermanentlyDenied(activity)) {
            // Jump to settings, try again later.
            showPermissionSettingsDialog(activity);
            return;
        }

        // Give up finally, I am sad.
        activity.finish();
        RecordHelper.showSuspension(AccountProvider.getInstance().currentActivity());
    }

    /**
     * Delay in ms before onActivityResult restores the suspension. It is 0 until the settings
     * dialog sets it to 50.
     */
    private int dismissDelay;

    /**
     * Offers a path to the system app-details page for this package, and that result returns under
     * REQUEST_APP_SETTINGS. If audio already works, it skips the dialog and goes to screen capture
     * instead.
     */
    private void showPermissionSettingsDialog(Activity activity) {
        if (canRecordAudio(activity)) {
            startScreenCapture(activity);
            return;
        }

        new ActionDialog(activity, new AbsDialog.Builder()
                .title(ResUtil.getStringId("m4399_record_permission_open_title"))
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .layout(ResUtil.getLayoutId("m4399_record_permission_set_dialog"))) {
            @Override
            protected void initContent() {
                // Delay the follow-up work once the settings page returns.
                dismissDelay = 50;

                LinearLayout container = (LinearLayout) findViewById(
                        ResUtil.getViewId("m4399_record_permission_item"));

                // With two rows, length - 1 makes this loop run once, for i = 0. Only the audio
                // row gets a clickable entry, paired with audioPermissions[0], and the video row
                // is not shown in this dialog.
                for (int i = 0; i < permissionItems.length - 1; i++) {
                    addPermissionItem(container, permissionItems[i], audioPermissions[i], v -> {
                        dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_APP_SETTINGS);
                    });
                }

                setVisible(ResUtil.getViewId("m4399_record_set_margin"), true);

                setOnClick(ResUtil.getViewId("m4399_ope_id_iv_close"), v -> {
                    dismiss();
                    activity.finish();
                    RecordHelper.showSuspension(AccountProvider.getInstance().currentActivity());
                });
            }
        }.show();
    }

    /**
     * Below Android M, or on one specific device brand, it probes the microphone by opening a
     * 44100 Hz stereo 16-bit AudioRecord and checking that it reaches RECORDSTATE_RECORDING, then
     * frees the recorder. On other devices it uses the runtime permission check. Any exception
     * yields false.
     */
    private boolean canRecordAudio(Activity activity) {
        try {
            if (SystemInfo.sdkInt < Build.VERSION_CODES.M
                    || Build.BRAND.equalsIgnoreCase("blackshark")) {
                // Try to read PCM data.
                int bufferSizeInBytes = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSizeInBytes);
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                final boolean success = audioRecord.getRecordingState()
                        == AudioRecord.RECORDSTATE_RECORDING;
                // stop throws on a recorder that never started; release frees it either way.
                if (success) {
                    audioRecord.stop();
                }
                audioRecord.release();
                return success;
            } else {
                return ActivityCompat.checkSelfPermission(activity, audioPermissions[0])
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns no view, because the fragment exists only for its permission and activity-result
     * callbacks and shows its UI as dialogs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected int layoutId() {
        return 0;
    }

    @Override
    protected void initView() {
    }

    /**
     * Inflates one permissionItems row into container. With a listener, the row is clickable and
     * shows a switch tagged with the permission name, whose on or off drawable reflects
     * canRecordAudio at inflate time. Without a listener, the row only displays text and icon.
     */
    private void addPermissionItem(LinearLayout container, int[] data, String permission,
            View.OnClickListener l) {
        View item = AppContext.inflate(ResUtil.getLayoutId("m4399_record_permission_item"));
        container.addView(item);

        ((TextView) item.findViewById(ResUtil.getViewId("m4399_record_id_micro_title")))
                .setText(data[0]);
        ((TextView) item.findViewById(ResUtil.getViewId("m4399_record_id_micro_desc")))
                .setText(data[1]);
        ((ImageView) item.findViewById(ResUtil.getViewId("m4399_record_permission_iv_icon")))
                .setImageResource(data[2]);
        if (l != null) {
            item.setOnClickListener(l);

            ImageView sts = (ImageView) item
                    .findViewById(ResUtil.getViewId("m4399_record_id_micro_switch"));
            sts.setVisibility(View.VISIBLE);
            sts.setTag(permission);
            sts.setBackgroundResource(ResUtil
                    .getDrawableId(canRecordAudio(getActivity()) ?
                            "m4399_record_set_voice_switch_on"
                            : "m4399_record_sett_voice_switch_off"));
        } else {
            item.setClickable(false);
        }
    }
}
