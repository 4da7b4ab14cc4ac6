/*
 * Builds the authentication dialog that matches AuthConfig.dialogType and connects its buttons to
 * steps. Each AuthDialog subclass sets its click listeners only after super.initView has bound the
 * shared views. The unary dialog runs the main button's first link, the AND dialog runs the first
 * link and then the second, the OR dialog runs either the main button's link or the other link,
 * and the auditing dialog only reports 54. In every final step, 50 and 54 finish the dialog, 55
 * leaves it open for another try, and any other code shows a toast.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.AppUtils;

class DialogFactory {

    /**
     * Returns the dialog without showing it, and AuthController calls show; a dialogType outside
     * the four constants gets a confirm dialog that reports 57.
     */
    static AbsDialog create(Activity activity, AuthConfig config,
                            final OpeResultListener listener) {
        int type = config.dialogType;
        AbsDialog dialog;
        if (type == AuthConfig.TYPE_AND) {
            dialog = new AndDialog(activity, config, listener);
        } else if (type == AuthConfig.TYPE_OR) {
            dialog = new OrDialog(activity, config, listener);
        } else if (type == AuthConfig.TYPE_UNARY) {
            dialog = new UnaryDialog(activity, config, listener);
        } else if (type == AuthConfig.TYPE_AUDITING) {
            dialog = new AuditingDialog(activity, config, listener);
        } else {
            dialog = createMissingConfigDialog(activity, listener);
        }
        return dialog;
    }

    /**
     * The result is sent from the dismiss listener, so the caller hears 57 only after the confirm
     * dialog closes.
     */
    private static AbsDialog createMissingConfigDialog(
            Activity activity, final OpeResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .message(ResUtil.getStringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(57,
                        ResUtil.getString(ResUtil.getStringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * Chosen when config has an other link, or for the auditing status when the main button is not
     * close and has no second link.
     */
    private static class OrDialog extends AuthDialog {
        public OrDialog(Activity activity, AuthConfig config,
                        OpeResultListener listener) {
            super(activity, config, listener);
        }

        /**
         * When an other link exists, the main button's top margin is set to 4 dp; this applies
         * only if its layout params support margins.
         */
        private void bindOtherButton() {
            bindButton(ResUtil.getId("m4399_ope_auth_logic_other_btn"),
                    config.otherLink);
            if (config.otherLink != null) {
                TextView main =
                        (TextView) findViewById(ResUtil.getId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams params = main.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams =
                            (ViewGroup.MarginLayoutParams) params;
                    marginParams.topMargin = ResUtil.dpToPx(4f);
                    main.setLayoutParams(marginParams);
                }
            }
            setButtonListener(ResUtil.getId("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The other link's firstLink goes through the second step slot, so it
                            // does not share a runner with the main button's link.
                            useSecondStep(config.otherLink.firstLink,
                                    createResultListener());
                        }
                    });
        }

        /**
         * 50 and 54 end the whole flow with that code; 55 leaves the dialog open so the user can
         * choose again; any other code, such as 51 or 57 from an ID card step, shows the message
         * as a toast and keeps the dialog open.
         */
        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int resultCode, String resultMessage) {
                    Logger.debug(
                            "///=== OrDialog AuthStep: %s, %s", resultCode, resultMessage);
                    if (resultCode == 50) {
                        finishAuth(resultCode, resultMessage);
                    } else if (resultCode == 54) {
                        finishAuth(resultCode, resultMessage);
                    } else if (resultCode == 55) {
                        // Take no action here
                    } else {
                        AppUtils.showToast(resultMessage);
                    }
                }
            };
        }

        @Override
        protected void initView() {
            super.initView();
            bindOtherButton();
            setButtonListener(ResUtil.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            useFirstStep(config.mainButton.firstLink,
                                    createResultListener());
                        }
                    });
        }
    }

    /**
     * Used when the main button has a second link; both steps have to report 50 before the flow
     * ends with 50.
     */
    private static class AndDialog extends AuthDialog {
        public AndDialog(Activity activity, AuthConfig config,
                         OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            setButtonListener(ResUtil.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            useFirstStep(config.mainButton.firstLink,
                                    new OpeResultListener() {
                                        @Override
                                        public void onResult(
                                                int resultCode, String resultMessage) {
                                            Logger.debug(
                                                    "///=== AndDialog AuthStep useFirstStep: %s, %s",
                                                    resultCode, resultMessage);
                                            // Only a 50 from the first step moves on to the second
                                            // link. Example: a phone step whose page sends code 2
                                            // gives 50 here, so an idcard second step starts; if
                                            // validateState is already 1 it answers 50 at once and
                                            // the dialog finishes.
                                            if (resultCode == 50) {
                                                useSecondStep(config.mainButton.secondLink,
                                                        new OpeResultListener() {
                                                            @Override
                                                            public void onResult(
                                                                    int resultCode, String resultMessage) {
                                                                Logger.debug(
                                                                        "///=== AndDialog AuthStep useSecondStep: %s, %s",
                                                                        resultCode, resultMessage);
                                                                if (resultCode == 50) {
                                                                    finishAuth(resultCode, resultMessage);
                                                                } else if (resultCode == 54) {
                                                                    finishAuth(resultCode, resultMessage);
                                                                } else if (resultCode == 55) {
                                                                    // Take no action here
                                                                } else {
                                                                    AppUtils.showToast(resultMessage);
                                                                }
                                                            }
                                                        });
                                            } else if (resultCode == 54) {
                                                finishAuth(54,
                                                        resultMessage);
                                            } else if (resultCode == 55) {
                                                // Take no action here
                                            } else {
                                                AppUtils.showToast(resultMessage);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Used when the main button has no second link and neither the auditing status nor an other
     * link applies, so a single step decides the result.
     */
    private static class UnaryDialog extends AuthDialog {
        public UnaryDialog(Activity activity, AuthConfig config,
                           OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            setButtonListener(ResUtil.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            useFirstStep(config.mainButton.firstLink,
                                    new OpeResultListener() {
                                        @Override
                                        public void onResult(int resultCode, String resultMessage) {
                                            Logger.debug(
                                                    "///=== UnaryDialog AuthStep firstStep: %s, %s",
                                                    resultCode, resultMessage);
                                            if (resultCode == 50) {
                                                finishAuth(resultCode, resultMessage);
                                            } else if (resultCode == 54) {
                                                finishAuth(resultCode, resultMessage);
                                            } else if (resultCode == 55) {
                                                // Take no action here
                                            } else {
                                                AppUtils.showToast(resultMessage);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Used for the auditing status with a close main button. The main button and the close icon
     * both end with 54, which AuthController passes to the caller without refetching because the
     * main button is close.
     */
    private static class AuditingDialog extends AuthDialog {
        public AuditingDialog(Activity activity, AuthConfig config,
                              OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            setButtonListener(ResUtil.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResId(54,
                                    ResUtil.getStringId("m4399_ope_auth_logic_auditing"));
                        }
                    });
        }

        /**
         * Overrides deny so the close icon reports 54 rather than 52.
         */
        @Override
        protected void deny() {
            finishWithResId(54,
                    ResUtil.getStringId("m4399_ope_auth_logic_auditing"));
        }
    }
}
