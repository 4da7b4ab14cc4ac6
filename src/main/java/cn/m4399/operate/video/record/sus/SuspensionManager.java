/*
 * Singleton that owns the floating record button and its bubble tip for the current activity. show
 * builds the view through SuspensionView.build, starts it and registers as a user observer. Taps
 * come back through onAction, which maps each action code to RecordContainer calls and dialogs.
 * stop unregisters the watcher, detaches the listener and hides both windows. A null
 * suspensionView means nothing is running, and show on a running view only restarts its timer or
 * rotation.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ShareUtil;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

public class SuspensionManager implements SuspensionController.SuspensionListener, Observer {

    /**
     * These are the codes SuspensionView.requestClip puts in its results.
     */
    static final int ACTION_FINISH = 1;

    static final int ACTION_CLIP_SUCCESS = 2;

    static final int ACTION_SAVE_CONFIRM = 3;

    static final int ACTION_CANCEL = 4;

    private static final SuspensionManager INSTANCE = new SuspensionManager();

    private SuspensionController suspensionView;

    private BubbleTip bubbleTip;

    /**
     * Needs the suspensionView and bubbleTip set by show. The window params attach and the watcher
     * registration run on every call. The view is shown only when it is not already showing, and
     * the tip only in clip-only mode.
     */
    private void start(boolean showBubbleTip) {
        WindowParamsFactory.attach(AccountProvider.getInstance().getActivity());
        AccountProvider.getInstance().getWatcher().register();

        if (!suspensionView.isShowing()) {
            if (showBubbleTip) {
                bubbleTip.showIfFirstEnter();
            }
            suspensionView.setListener(this);
            suspensionView.show();
        }
    }

    /**
     * With no view, only the watcher is unregistered; bubbleTip is kept, but its window is hidden.
     */
    private void stop() {
        if (AccountProvider.getInstance().isInitialized()) {
            AccountProvider.getInstance().getWatcher().unregister();
        }
        if (suspensionView != null) {
            suspensionView.setListener(null);
            suspensionView.hide();
            bubbleTip.hide();
            suspensionView = null;
        }
    }

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    public void show(boolean clipOnly) {
        if (suspensionView == null) {
            Activity activity = AccountProvider.getInstance().getActivity();
            if (ActivityChecker.isAlive(activity)) {
                // Clears any watcher registration left from earlier before new views are built.
                stop();

                suspensionView = new SuspensionView(activity, new SuspensionView.SuspensionModel(), clipOnly)
                        .build();
                bubbleTip = new BubbleTip(activity);
            }
            // With no alive activity there is no view to show.
            if (suspensionView != null) {
                start(clipOnly);
            }
            // Register user state observer.
            AccountProvider.getInstance().addUserObserver(this);
        } else {
            // Ensure state of the FAB.
            if (clipOnly) {
                // A running view keeps its state: clip mode restarts the rotation, and record mode
                // restarts the timer from zero.
                suspensionView.startRotation();
            } else {
                suspensionView.reset();
            }
        }
    }

    public boolean isRunning() {
        return suspensionView != null && suspensionView.isShowing();
    }

    public RecordContainer getRecorder() {
        return RecordContainer.getInstance();
    }

    /**
     * On user change, clean the local data.
     *
     * @param observable the Observable
     * @param data       data
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only UserModel payloads stop recording; other notifications are ignored.
        if (data instanceof UserModel) {
            getRecorder().stopRecord(AccountProvider.getInstance().getActivity());
        }
    }

    @Override
    public void onAction(int action, String tag) {
        RecordContainer recorder = getRecorder();
        Activity activity = AccountProvider.getInstance().getActivity();

        switch (action) {
            case ACTION_CLIP_SUCCESS:
                // Clip successfully.
                ClipSuccessDialog.showDelayed(activity);
                recorder.processRecording(activity, tag);
                break;
            case ACTION_SAVE_CONFIRM:
                // The save dialog opens before finishRecord(activity, false) runs.
                showSaveDialog(activity, tag);
                recorder.finishRecord(activity, false);
                break;
            case ACTION_FINISH:
                // Only the tag "true" finishes recording before the button is torn down and the
                // menu check runs.
                if ("true".equals(tag)) {
                    recorder.finishRecord(activity, true);
                }
                stop();

                recorder.showMenuAfterCheck(activity);
                break;
            case ACTION_CANCEL:
                // requestClip produces this action when the container is not recording.
                recorder.requestStart(activity, false, false);
                break;
        }
    }

    public void hide() {
        stop();
    }

    @Override
    public void onDismissTip() {
        // stop clears suspensionView but keeps bubbleTip, so a tip dismissed after stop is left
        // alone.
        if (suspensionView != null) {
            bubbleTip.hide();
        }
    }

    private void showSaveDialog(Activity activity, final String duration) {
        // The duration is wrapped in a green font tag, and the formatted title is parsed with
        // Html.fromHtml.
        String text = "<font color='#54ba3d'>" + duration + "</font>";
        SaveConfirmDialog confirmDialog = new SaveConfirmDialog(activity, new AbsDialog.Builder()
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .layout(ResUtil.layoutId("m4399_record_sus_confirm_success_dialog"))
                .title(Html.fromHtml(ResUtil.format(ResUtil.stringId("m4399_record_suspension_dialog_title"),
                        new Object[]{text})))
                .positive(ResUtil.stringId("m4399_record_suspension_dialog_btn_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .negative(ResUtil.stringId("m4399_record_suspension_dialog_btn_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The negative button closes the dialog, then shares the prepared
                                // video file with its title.
                                ShareUtil.share(AccountProvider.getInstance().getActivity(),
                                        INSTANCE.getRecorder().storage.prepareVideoFile(false),
                                        INSTANCE.getRecorder().storage.getVideoTitle());
                            }
                        }), ResUtil.stringId("m4399_record_suspension_dialog_msg_save"));

        confirmDialog.show();
    }

    /**
     * Reads its message string once in the constructor and shows it in the stub message view.
     */
    private static class SaveConfirmDialog extends ActionDialog {
        private final CharSequence message;

        public SaveConfirmDialog(Activity activity, AbsDialog.Builder builder, int msgResId) {
            super(activity, builder);
            message = activity.getString(msgResId);
        }

        @Override
        protected void initView() {
            ((TextView) findViewById(ResUtil.viewId("m4399_component_stub_msg_view")))
                    .setText(message);
            setOnClick(ResUtil.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
