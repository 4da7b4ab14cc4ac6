/*
 * Base dialog for the authentication flow, shared by the dialog types in DialogFactory. It shows
 * the configured message, tips, main button, close icon and skip button, and it lets subclasses
 * start the first and second AuthStep runners for a button's links. Outside events can also end
 * it: a user model change reported by AccountProvider, a broadcast that matches
 * WindowParamsFactory's filter, or a newer dialog's broadcast on LOGIC_ACTION. finishAuth reports
 * a result to the listener at most once and then dismisses; dismiss alone, as repeatReceiver uses
 * it, reports nothing.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;

import java.util.Observable;
import java.util.Observer;

class AuthDialog extends ActionDialog {
    // Broadcast action used to dismiss an older logic dialog of this game
    private static final String LOGIC_ACTION = "cm.m4399.operate.LogicDialog."
            + OperateCenter.getInstance().getConfig().getGameKey();
    /*
     Cancel the authentication when the user model changes.
    */
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof UserModel) {
                // Setting cancelled before finishing makes later useFirstStep and useSecondStep
                // calls return without starting a step.
                cancelled = true;
                finishWithResId(56,
                        ResUtil.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };
    /**
     * Registered in the constructor with WindowParamsFactory's filter; any matching broadcast ends
     * the dialog with 55.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are swallowed so that a failure while finishing cannot escape the
            // broadcast callback.
            try {
                finishWithResId(55,
                        ResUtil.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Registered only in show. It dismisses without calling the listener, so the caller of a
     * replaced dialog gets no result from that dialog.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.info("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable e) {
            }

        }
    };
    /**
     * Set only by the user model observer; it blocks new steps but does not stop a step that is
     * already running.
     */
    private boolean cancelled;
    /**
     * Each runner is created on first use and then reused on later clicks, so its running flag can
     * block a repeated start; both are cleared once a result is reported.
     */
    private AuthStep.AuthStepRunner firstStep, secondStep;

    AuthConfig config;
    OpeResultListener listener;

    /**
     * The observer and finishReceiver are registered here, before show, so they remain registered
     * until dismiss runs.
     */
    public AuthDialog(Activity activity, AuthConfig config,
                      final OpeResultListener listener) {
        super(activity, new AbsDialog.Builder()
                .title(config.title)
                .width(ResUtil.getDimen("m4399_dialog_width_304"))
                .cancelable(config.hasSkipButton())
                .layout(ResUtil.getLayoutId("m4399_ope_auth_logic_dialog")));
        // Touches outside the dialog do not close it; whether the back key cancels it is set by
        // the builder's cancelable option above.
        setCanceledOnTouchOutside(false);
        this.config = config;
        this.listener = listener;
        // The owner activity is used later to unregister receivers, send the broadcast and start
        // steps, so it has to be set here.
        setOwnerActivity(activity);

        Logger.debug("///=== user LogicDialog: %s", getClass().getName());

        AccountProvider.getInstance().register(stateObserver);

        activity.registerReceiver(finishReceiver, WindowParamsFactory.createIntentFilter());
    }

    /**
     * When config has a close button the icon is shown, and a tap calls deny; subclasses can
     * override deny, and the auditing dialog reports 54 instead of 52.
     */
    private void bindCloseButton() {
        boolean show = config.closeButton != null;
        ImageView closeTip = (ImageView)
                findViewById(ResUtil.getId("m4399_ope_auth_logic_close_btn"));
        if (show) {
            closeTip.setVisibility(View.VISIBLE);
            closeTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deny();
                }
            });
        } else {
            closeTip.setVisibility(View.GONE);
        }
    }

    /**
     * A tap records the current auth state in AuthController.skippedStates before finishing with
     * 53, so later authenticate calls for that state return 53 without a request.
     */
    private void bindSkipButton() {
        bindButton(ResUtil.getId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setButtonListener(ResUtil.getId("m4399_ope_auth_logic_skip_btn"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AuthController.skippedStates.add(AccountProvider.getInstance().getAuthInfo().state);
                        finishAuth(53, ResUtil.getString(
                                ResUtil.getStringId("m4399_ope_auth_logic_skip")));
                    }
                });
    }

    /**
     * Tips are rendered as HTML; the view is hidden when the tips are empty or null, and a layout
     * without the view is ignored.
     */
    private void bindTipView() {
        final TextView tips =
                (TextView) findViewById(ResUtil.getId("m4399_ope_auth_logic_tip_tv"));
        if (tips != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tips.setVisibility(View.VISIBLE);
                tips.setText(Html.fromHtml(config.tips));
            } else {
                tips.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Matches only LOGIC_ACTION for this game key, the same action that show broadcasts.
     */
    private static IntentFilter createRepeatFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGIC_ACTION);
        return filter;
    }

    protected void finishWithResId(int code, int resId) {
        finishAuth(code, ResUtil.getString(resId));
    }

    @Override
    public void dismiss() {
        // Both finishAuth and repeatReceiver end here, so the observer and both receivers are
        // released whichever way the dialog closes.
        AccountProvider.getInstance().unregister(stateObserver);
        try {
            getOwnerActivity().unregisterReceiver(finishReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable e) {
            // Catch:
            // java.lang.IllegalArgumentException:
            // Receiver not registered: android.content.BroadcastReceiver...
        }
        super.dismiss();
    }

    @Override
    protected void initView() {
        // Requires a non-null mainButton because its name labels the main button; AuthController
        // builds the dialog only when one exists. A link tapped in the message is opened by
        // LinkHandler in the owner activity.
        AlignTextView message = (AlignTextView)
                findViewById(ResUtil.getId("m4399_ope_auth_logic_msg_tv"));
        message.setContent(config.content,
                ResUtil.getColor("m4399_ope_color_de000000"), 3f, 14);
        message.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> r) {
                LinkHandler.open(getOwnerActivity(), this, r.data());
            }
        });

        setButtonText(ResUtil.getId("m4399_ope_auth_logic_main_btn"),
                config.mainButton.name);

        bindTipView();
        bindCloseButton();
        bindSkipButton();
    }

    protected void deny() {
        finishWithResId(52,
                ResUtil.getStringId("m4399_ope_auth_logic_deny"));
    }

    /**
     * Used when a step link is missing or its type has no runner; the dialog ends with 57.
     */
    protected final void showStepError() {
        finishWithResId(57,
                ResUtil.getStringId("m4399_ope_auth_logic_error_step"));
    }

    @Override
    public void show() {
        super.show();
        /*
          Dismiss any older logic dialog, then listen for newer ones.
         */
        try {
            // Errors from sending or registering are ignored, and the dialog stays shown either
            // way.
            getOwnerActivity().sendBroadcast(new Intent(LOGIC_ACTION));
            getOwnerActivity().registerReceiver(repeatReceiver, createRepeatFilter());
        } catch (Throwable e) {
        }
    }

    protected void finishAuth(int resultCode, String message) {
        Logger.debug("===== Authenticate finished with result: %d, %s",
                resultCode, message);
        // The listener is cleared after its first call, so a second finishAuth, for example from a
        // broadcast after a step result, only dismisses. Dropping the runners lets a new dialog
        // start with fresh ones.
        if (listener != null) {
            listener.onResult(resultCode, message);
            firstStep = null;
            secondStep = null;
            listener = null;
        }
        dismiss();
    }

    /**
     * Returns silently after cancellation; otherwise a null link or a link type with no runner
     * ends the dialog with 57. The runner is built from the first link passed in and then reused,
     * so a later call whose link has another type still uses that first runner, but with the new
     * link's URL.
     */
    void useSecondStep(AuthConfig.UrlLink nextStep,
                       OpeResultListener listener) {
        if (cancelled) {
            return;
        }
        if (nextStep == null) {
            showStepError();
            return;
        }
        if (secondStep == null) {
            secondStep = AuthStep.createStep(nextStep);
        }
        Logger.debug(
                "///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
        if (secondStep != null) {
            secondStep.start(getOwnerActivity(), nextStep.value,
                    listener);
        } else {
            showStepError();
        }
    }

    /**
     * Same as useSecondStep but with its own runner slot, so AndDialog can keep a phone runner and
     * an ID card runner at the same time.
     */
    void useFirstStep(AuthConfig.UrlLink nextStep,
                      OpeResultListener listener) {
        if (cancelled) {
            return;
        }
        if (nextStep == null) {
            showStepError();
            return;
        }
        if (firstStep == null) {
            firstStep = AuthStep.createStep(nextStep);
        }
        Logger.debug(
                "///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
        if (firstStep != null) {
            firstStep.start(getOwnerActivity(), nextStep.value,
                    listener);
        } else {
            showStepError();
        }
    }

    /**
     * Shows the view with the button's name when info exists and hides it otherwise; a missing
     * view is ignored.
     */
    void bindButton(int resId, AuthConfig.ButtonInfo info) {
        TextView tv = (TextView) findViewById(resId);
        if (tv != null) {
            if (info != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(info.name);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }
}
