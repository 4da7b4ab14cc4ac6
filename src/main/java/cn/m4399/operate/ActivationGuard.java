/*
 * Gates play on a server-side activation check and keeps the player in dialogs until it passes.
 * Control enters through onDismiss, which sends the check request. handleCheckResult then does one
 * of three things: it reports success to the callback; it shows a confirm dialog that links out
 * and waits for the activity to resume with the local checks passing; or it shows an intercept
 * dialog whose countdown runs the check again. The cancelled flag, set by cancel, is shared by all
 * these paths and stops further dialogs and the result callback once it is set.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.LifecycleAdapter;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查玩家激活状态，未允许时弹出拦截弹窗。
 */
public class ActivationGuard implements ActivationStep {
    private final Activity activity;
    private final ResultCallback<Void> callback;
    private AbsDialog activationDialog;
    private AbsDialog confirmDialog;
    /**
     * Set only by cancel and never cleared. Each later dialog or result step checks it, so a
     * response that arrives after cancel is dropped.
     */
    private boolean cancelled;

    ActivationGuard(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Sends the device id and the current user's state, the same two params as the check request.
     * Its result callback is empty, so the outcome does not change the flow.
     */
    private void reportActivated() {
        RequestLauncher.of(activity, new RequestFactory<ActivatedResult>() {
            @Override
            public void perform(ResultCallback<ActivatedResult> callback) {
                Map<String, String> params = new HashMap<>();
                params.put("device", AccountProvider.instance().deviceId());
                params.put("state", AccountProvider.instance().currentUser().state);
                HttpClient.create().url("https://m.operate-api.example/openapiv2/dujia-activated.html").params(params)
                        .execute(ActivatedResult.class, callback);
            }
        }, new ResultCallback<ActivatedResult>() {
            @Override
            public void onResult(AlResult<ActivatedResult> result) {
            }
        }).start();
    }

    /**
     * Reached from handleCheckResult when the server allows play but asks for a check that
     * canAutoContinue does not yet pass.
     */
    private void showConfirmIfActive() {
        if (!cancelled) {
            showConfirmDialog();
        }
    }

    /**
     * True when the primary check passes, or when the service settings allow an alternative and
     * the alternative check passes. Since && binds tighter than ||, a passing alternative check
     * with allowAlternative false gives false unless the primary check passes.
     */
    private boolean canAutoContinue() {
        return ActivityChecker.checkPrimary()
                || AccountProvider.instance().config().serviceSettings.allowAlternative && ActivityChecker.checkAlternative();
    }

    /**
     * Dismisses and drops whichever dialogs are open, then sets cancelled so that requests and
     * lifecycle callbacks still in flight do nothing further.
     */
    @Override
    public void cancel() {
        if (null != activationDialog) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        cancelled = true;
    }

    /**
     * The success path: the activation report is sent first, then the callback gets AlResult.OK
     * unless cancelled.
     */
    private void finishActivation() {
        reportActivated();
        notifyResult(true);
    }

    private void tryShowIntercept(ActivationState state) {
        if (!cancelled) {
            showInterceptDialog(state);
        }
    }

    /**
     * The only place the outer callback is called. true maps to AlResult.OK and false to
     * AlResult.BAD; nothing is sent after cancel.
     */
    private void notifyResult(boolean success) {
        if (!cancelled) {
            callback.onResult(success ? AlResult.OK : AlResult.BAD);
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through the close button, the countdown or
     * cancel.
     */
    private void showInterceptDialog(final ActivationState state) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ea_activation_intercept_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_304"))
                .cancelable(false);

        activationDialog = new AbsDialog(activity, builder) {
            // Runs when the countdown expires. It closes the dialog and calls onDismiss, which
            // requests the check again, so the intercept can repeat until the server allows play.
            private final Runnable dismissTask = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    ActivationGuard.this.onDismiss();
                }
            };

            // Removing the pending task here keeps a dialog closed by the close button or by
            // cancel from triggering another check later.
            @Override
            public void dismiss() {
                super.dismiss();
                UiHandler.cancel(dismissTask);
            }

            @Override
            protected void initView() {
                TextView tvContent = (TextView) this.findViewById(ResUtil.id("m4399_ope_id_tv_message"));
                tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvContent.setText(state.getContent());

                // 设置按钮默认文案
                this.setViewText(ResUtil.id("m4399_ope_id_btn_ok"), state.getButtonName());

                // 处理点击事件
                // 关闭按钮点击
                this.setViewClick(ResUtil.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    // Closing gives up: AccountActions gets a fatal error with code 606, the
                    // dialog closes, and the callback receives a failure.
                    @Override
                    public void onClick(View v) {
                        AccountActions.handleFatalError(ActivationGuard.this.activity, 606, "");
                        dismiss();
                        ActivationGuard.this.notifyResult(false);
                    }
                });

                // 确定按钮点击
                this.setViewClick(ResUtil.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    // Only runs the landing action from the server's enter config. The dialog
                    // stays open and no check is re-run from this button.
                    @Override
                    public void onClick(View v) {
                        // 进入落地页
                        JSONObject enterConfig = state.getEnterConfig();
                        if (null != enterConfig) {
                            LaunchActions.LaunchParams params = new LaunchActions.LaunchParams();
                            params.parse(enterConfig);
                            LaunchActions.runAction(ActivationGuard.this.activity, params);
                        }
                    }
                });

                // 处理倒计时关闭
                Long countdown = state.getCountdown();
                // Countdown is null when the response had no countdown key, and then the dialog
                // never closes by itself. For example, a countdown of 5000 re-runs the check about
                // 5000 ms after initView.
                if (null != countdown) {
                    UiHandler.postDelayed(dismissTask, countdown);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Touches on the dialog go to the account touch recorder before normal handling.
                AccountProvider.instance().touchRecorder().onTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void initData() {
            }
        };
        activationDialog.show();
    }

    private void showConfirmDialog() {
        // The confirm dialog's message, button text and link target all come from the service
        // settings of the SDK config.
        final SdkConfig.ServiceSettings settings = AccountProvider.instance().config().serviceSettings;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .message(settings.message)
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .theme(ResUtil.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .positive(settings.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new GameBoxLauncher()
                                .setHtmlUrl("" + settings.url)
                                .setDialogTitle((CharSequence) ResUtil.getString(ResUtil.stringId("m4399_action_return")))
                                .setHtmlOrientation(true)
                                .launchGameBox(ActivationGuard.this.activity);
                    }
                });

        confirmDialog = new ConfirmDialog(activity, builder) {
            @Override
            protected void initView() {
                // Registered when the view is built. It watches for the guard's own activity
                // coming back from the linked page, and removes itself when that activity is
                // destroyed or once it has continued.
                ActivationGuard.this.activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
                    @Override
                    public void onActivityDestroyed(Activity check) {
                        if (ActivationGuard.this.activity == check) {
                            ActivationGuard.this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity check) {
                        // Continues only if the resumed activity is this guard's own, the guard
                        // was not cancelled and the checks now pass; otherwise nothing happens.
                        if (ActivationGuard.this.activity == check && !cancelled && canAutoContinue()) {
                            finishActivation();
                            // The report and the success result go out before the dialog closes.
                            // The listener then removes itself so that a later resume cannot
                            // finish a second time.
                            dismiss();
                            ActivationGuard.this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };
        confirmDialog.show();
    }

    /**
     * Entry to the check. It is called by the step flow and again by the intercept countdown, and
     * each call sends a fresh request.
     */
    @Override
    public void onDismiss() {
        requestCheck(new ResultCallback<ActivationState>() {
            @Override
            public void onResult(AlResult<ActivationState> result) {
                handleCheckResult(result.data());
            }
        });
    }

    /**
     * Sends the device id and current user state to the check endpoint and parses the body into
     * ActivationState. It is started through RequestLauncher.ofBlocking, while the report uses the
     * plain of.
     */
    private void requestCheck(ResultCallback<ActivationState> callback) {
        RequestLauncher.ofBlocking(activity, new RequestFactory<ActivationState>() {
            @Override
            public void perform(ResultCallback<ActivationState> callback) {
                Map<String, String> params = new HashMap<>();
                params.put("device", AccountProvider.instance().deviceId());
                params.put("state", AccountProvider.instance().currentUser().state);
                HttpClient.create().url("https://m.operate-api.example/openapiv2/dujia-check.html").params(params)
                        .execute(ActivationState.class, callback);
            }
        }, callback).start();
    }

    /**
     * Three outcomes. allow=false shows the intercept dialog. allow=true with need_check=true
     * while canAutoContinue is false shows the confirm dialog. Any other allowed case finishes at
     * once; for example, allow=true and need_check=true with the primary check passing finishes
     * with no dialog.
     */
    private void handleCheckResult(ActivationState state) {
        if (state.isAllowed()) {
            if (state.isNeedCheck() && !canAutoContinue()) {
                showConfirmIfActive();
            } else {
                finishActivation();
            }
        } else {
            tryShowIntercept(state);
        }
    }

    /**
     * 玩家激活状态
     */
    private static class ActivationState implements ResponseParser {

        /**
         * 是否允许游戏
         */
        private boolean allowed;

        /**
         * 是否需要继续检查（仅在允许时判断）
         */
        private boolean needCheck;

        /**
         * 弹窗内容
         */
        private String content;

        /**
         * 按钮文案
         */
        private String buttonName;

        /**
         * 按钮功能
         */
        private String buttonFunc;

        /**
         * 进入落地页的参数
         */
        private JSONObject enterConfig;

        /**
         * 弹窗倒计时（ms）
         */
        private Long countdown;

        public JSONObject getEnterConfig() {
            return enterConfig;
        }

        public String getButtonFunc() {
            return buttonFunc;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        /**
         * A response counts as successful when ResponseValidator finds 200 in its code field.
         * parse then reads the data of such responses.
         */
        @Override
        public boolean isSuccess(int code, JSONObject response) {
            return new ResponseValidator()
                    .expect(200, "code")
                    .validate(response);
        }

        @Override
        public void parse(JSONObject data) {
            // Missing flags read as false, so an empty data object means not allowed and leads to
            // the intercept dialog.
            allowed = data.optBoolean("allow", false);
            needCheck = data.optBoolean("need_check", false);

            Object configObj = data.opt("config");
            if (configObj instanceof JSONObject) {
                JSONObject config = (JSONObject) configObj;
                JSONArray buttons = config.optJSONArray("buttons");
                if (null != buttons) {
                    // Only the first button is read and any others are ignored. With no button,
                    // the name, func and enter config stay null, so the OK click runs no action.
                    JSONObject primaryButton = buttons.optJSONObject(0);
                    if (null != primaryButton) {
                        buttonName = primaryButton.optString("name");
                        buttonFunc = primaryButton.optString("func");
                        enterConfig = primaryButton.optJSONObject("enter");
                    }
                }

                // optString gives an empty string when the content key is missing; content stays
                // null only when config is not an object.
                content = config.optString("content");
            }

            // countdown stays null unless the key is present, which lets the dialog tell "no
            // countdown" apart from zero.
            if (data.has("countdown")) {
                countdown = data.optLong("countdown");
            }
        }
    }
}
