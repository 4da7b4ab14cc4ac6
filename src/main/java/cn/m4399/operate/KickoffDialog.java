/*
 * Shows a single confirm dialog over the account provider's current activity. Its positive button
 * counts down once a second, and at zero the dialog dismisses, resets window params and turns
 * account verification off; tapping the button does the same earlier. A static flag, set after
 * show and cleared by the dismiss listener, blocks a second dialog while one is up. The countdown
 * starts in initViews and its pending ticks are removed in dismiss.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    /**
     * Static, so it guards across instances. It is set inside synchronized show and cleared by the
     * dismiss listener.
     */
    private static boolean shown;
    private final String account;
    private final int seconds;
    private KickoffCountdown countdown;

    public KickoffDialog(final Activity activity, String content, final String account,
                         int seconds) {

        super(activity, new AbsDialog.Builder().content(content).positive(
                account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowParamsFactory.reset(activity);
                        AccountActions.setVerifyEnabled(false);
                        dialog.dismiss();
                    }
                }));

        this.account = account;
        this.seconds = seconds;

        setOwnerActivity(activity);
    }

    static synchronized void show(String content, String account, int seconds) {
        // Keep a single dialog.
        Activity activity = AccountProvider.getInstance().getActivity();
        // Skips when the provider's activity is not alive or when a dialog is already up.
        if (!ActivityChecker.isAlive(activity) || shown) {
            return;
        }

        Dialog alert = new KickoffDialog(activity, content, account, seconds);
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = false;
            }
        });
        alert.show();

        // Set after show(). The class lock keeps two concurrent callers from both passing the
        // check.
        shown = true;
    }

    @Override
    public void dismiss() {
        // Stops pending ticks before dismissing, so no tick fires after the dialog is gone.
        countdown.stop();
        super.dismiss();
    }

    @Override
    protected void initViews() {
        // get views for countdown
        super.initViews();

        TextView positive = (TextView) findViewById(ResUtil.id("m4399_id_tv_positive"));
        // Created after super.initViews, because the positive button view must already exist.
        countdown = new KickoffCountdown(positive);
        countdown.start();
    }

    private class KickoffCountdown {
        private final TextView view;
        /**
         * Starts from the outer seconds value. With 3, the label shows 3, then 2 and 1 at
         * one-second steps, and the third tick reaches 0 and dismisses.
         */
        private int remaining;

        KickoffCountdown(TextView view) {
            this.view = view;
            this.remaining = seconds;
        }

        void start() {
            final int resId = ResUtil.stringId("m4399_ope_init_kickoff_fmt");
            view.setText(ResUtil.format(resId, account, remaining));

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remaining--;
                    if (remaining > 0) {
                        view.setText(ResUtil.format(resId, account, remaining));
                        // Re-posts this same runnable, chaining one tick per second.
                        view.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        dismiss();

                        // Uses the provider's current activity rather than the owner activity that
                        // the button handler resets.
                        WindowParamsFactory.reset(
                                AccountProvider.getInstance().getActivity());

                        AccountActions.setVerifyEnabled(false);
                    }
                }
            }, 1000);
        }

        void stop() {
            // getHandler returns null once the view is detached, and then nothing is removed.
            Handler h = view.getHandler();
            if (h != null) {
                h.removeCallbacksAndMessages(null);
            }
        }
    }

}
