/*
 * Sends anti-addiction heartbeats that carry the player's play duration, checks each response's
 * signature, and turns the response code into controller actions. Those actions are scheduling the
 * next beat, showing limit, remind, popup, countdown, recheck or pending notices, or logging out.
 * Token, uid, interval, retry count, held pending notice and the alert and recheck flags persist
 * between calls, and reset clears most of them. Failed or unverified responses go through the
 * configured retry policy, which can show a dialog whose buttons retry, end the session or close
 * the dialog. Play time saved in DurationCache is resent once the first token arrives.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PendingNotice;
import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.account.ResultStatus;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SafetyCheck;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private final static String HEARTBEAT_URL = "https://service.example/online/heartbeat";
    private final AntiController controller;
    /**
     * Starts from the configured value, is replaced by any positive interval the server returns,
     * and goes back to the configured value after a signature failure.
     */
    int interval = provider().config().antiConfig.interval;
    /**
     * Set when a limit, remind or popup notice is shown. While it is set, the pending notice is
     * held instead of shown, and flushPending clears it.
     */
    boolean hasAlert;
    /**
     * Empty means no token is held. The token is sent only when useToken is set, and it is cleared
     * on code 402, on a uid change and by reset.
     */
    private String token = "";
    /**
     * Stays -1 until updateUid reads a non-empty uid.
     */
    private long uid = -1;
    /**
     * Counts failed responses up to maxRetry and is zeroed by any code handleCode treats as
     * success.
     */
    private int retryCount;
    private PendingNotice pendingData;
    /**
     * Makes code 202 get handled once until reset.
     */
    private boolean rechecked;
    /**
     * user, useToken and callback keep the last request's arguments so the "retry" button can
     * repeat it.
     */
    private UserModel user;
    private boolean useToken;
    /**
     * The last retry dialog; the next handleCode call dismisses it.
     */
    private ConfirmDismissDialog dialog;
    boolean dialogShowing;
    private ResultCallback<PhoneBindModel> callback;

    HeartbeatManager(AntiController controller) {
        this.controller = controller;
    }

    private AccountProvider provider() {
        return AccountProvider.getInstance();
    }

    void startHeartbeat(UserModel user, boolean useToken,
                        boolean retry, ResultCallback<PhoneBindModel> callback) {
        requestHeartbeat(user, useToken, retry, callback);
    }

    /**
     * interval and retryCount are left as they are.
     */
    void reset() {
        token = "";
        //将uid恢复为默认值
        uid = -1;
        hasAlert = false;
        pendingData = null;
        rechecked = false;
    }

    String getUidString() {
        //对于发生初始化后一直未登录的情况，直接返回-1作为uid.
        return String.valueOf(uid);
    }

    /**
     * Returns true only when the current user has a non-empty uid that differs from the stored
     * one, for example stored -1 and current "123". A second call with "123" returns false.
     * Long.parseLong throws on a non-numeric uid.
     */
    boolean updateUid() {
        String oldUid = String.valueOf(uid);
        String newUid = provider().currentUser().uid;
        Logger.debug("olduid=%s,newUID=%s", oldUid, newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }

        long changedUid = Long.parseLong(newUid);
        if (uid != changedUid) {
            uid = changedUid;
            // The held token belonged to the previous uid, so it is dropped.
            token = "";

            return true;
        }
        return false;
    }

    private void resetController() {
        // Only asks the controller to schedule the next heartbeat.
        controller.scheduleNext();
    }

    void refreshHeartbeat() {
        // Token-based beat with no retry flag and no callback.
        requestHeartbeat(provider().currentUser(), true, false, null);
    }

    void sendHeartbeat(UserModel user, ResultCallback<PhoneBindModel> callback) {
        // Sends no token and marks the request as a retry, so a failure shows the retry dialog at
        // once.
        requestHeartbeat(user, false, true, callback);
    }

    private void requestHeartbeat(final UserModel user, final boolean useToken,
            final boolean retry, final ResultCallback<PhoneBindModel> callback) {
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            // Without a config nothing is sent and the callback is never called.
            return;
        }

        // Stored for the "retry" button in the retry dialog.
        this.user = user;
        this.useToken = useToken;
        this.callback = callback;

        HttpClient.create().url(HEARTBEAT_URL)
                .param("token", useToken ? token : "")
                .param("gid", config.getGameKey())
                .param("uid", user.uid)
                .param("duration", "" + controller.getDuration())
                .param("version", "2")
                .param("sdk_version", AccountProvider.sdkVersion())
                .param("ptid", provider().config().antiConfig.ptid)
                .param("rich_text_tip", "1")
                .param("access_token", user.accessToken)
                .execute(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // When the safety check reports abnormal, a warning dialog with a quit
                        // button is shown and the game session ends. Neither the callback nor the
                        // scheduler is called.
                        if (SafetyCheck.isAbnormal()) {
                            new ConfirmDialog(provider().activity(),
                                    new AbsDialog.Builder()
                                            .title(ResUtil.getString("m4399_ope_warning"))
                                            .negative(
                                                    ResUtil.getString("m4399_ope_quit_game"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            IdentityVerifier.exit(
                                                                    provider()
                                                                            .activity());
                                                        }
                                                    }),
                                    ResUtil.getString("m4399_ope_anti_error")).show();
                            provider().gameSession().end();
                            return;
                        }

                        EmptyResponse response = result.data();
                        // A response with no data is treated like a signature failure, with
                        // networkFailed false.
                        if (response == null) {
                            handleSignFailure(retry);
                            return;
                        }

                        JSONObject json = response.json();
                        String sign = json.optString("sign");
                        // An unsigned response is accepted only when the config does not require a
                        // signature.
                        if (TextUtils.isEmpty(sign)) {
                            if (provider().config().antiConfig.signRequired) {
                                handleSignFailure(retry);
                            } else {
                                handleResult(result.success(), json);
                            }
                            return;
                        }

                        // Newlines and tabs are removed before the sign pair is cut out, so the
                        // digest covers the body without them.
                        String body = response.body().replaceAll("\n", "").replaceAll("\t", "");

                        //去掉sign字段后拼接密钥计算签名
                        if (body.startsWith("{\"sign") || body.contains(",\"sign")) {
                            // The pair runs from its leading brace or comma through the signature
                            // value and its closing quote. For {"code":200,"sign":"ab"} the text
                            // ,"sign":"ab" is removed, which leaves {"code":200}.
                            int signIdx = body.startsWith("{\"sign") ? 0 : body.indexOf(",\"sign");
                            body = body.replace(
                                    body.substring(signIdx, body.indexOf(sign + "\"") + (sign + "\"")
                                            .length()),
                                    "");
                        } else {
                            // A sign value that is not found as a JSON key in either of these
                            // forms fails verification.
                            handleSignFailure(retry);
                            return;
                        }
                        // The expected signature is the digest of the stripped body followed by
                        // the configured key, and it must equal the received sign exactly.
                        String mysign = Crypto.digest(body + provider().config().antiConfig.signKey);

                        if (sign.equals(mysign)) {
                            handleResult(result.success(), json);
                        } else {
                            handleSignFailure(retry);
                        }
                    }
                });
    }

    private void handleResult(boolean success, JSONObject json) {
        PhoneBindModel info = new PhoneBindModel();
        JSONObject jsonData = json.optJSONObject("result");
        // With no "result" object, nothing further happens: no callback, no scheduling and no
        // retry handling.
        if (jsonData == null) {
            return;
        }

        // message defaults to "success" and code defaults to 0 when missing.
        String message = json.optString("message", "success");
        int code = json.optInt("code");
        info.parse(jsonData);
        AlResult<PhoneBindModel> result = new AlResult<>(
                new AlResult<PhoneBindModel>(code, success, message), info);

        if (callback != null) {
            // The caller sees the result before onHeartbeatResult acts on it.
            callback.onResult(result);
        }

        onHeartbeatResult(result);
        // suppressAlert is passed as networkFailed, so when it is true an unknown code does not
        // lead to the retry dialog unless the policy is disabled.
        handleCode(info.suppressAlert, false, code);
    }

    private void handleSignFailure(boolean retry) {
        // Code 3 is not among handleCode's success codes, so it always reaches showAlert.
        AlResult<PhoneBindModel> result = new AlResult<>(3, false,
                ResUtil.getString("m4399_ope_anti_sign_validate_failure"));

        if (callback != null) {
            callback.onResult(result);
        }
        //sign验证失败时，间隔恢复到默认值
        interval = provider().config().antiConfig.interval;
        handleCode(false, retry, result.code());
    }

    /**
     * 处理暂存的数据，并结束本次处理
     */
    void flushPending(Map<String, Object> extraParams) {
        hasAlert = false;
        if (pendingData != null) {
            controller.submitPending(pendingData, extraParams);
        }
        pendingData = null;
        controller.onHandled();
    }

    private void handleData(PhoneBindModel info) {
        // First path: some notice is present, a pending notice exists and no token is held. Only
        // the first present notice, in the order limit, remind, popup, countdown, is shown, and
        // the pending notice is held for flushPending. For example, with limit and popup both
        // present, only the limit is shown.
        if ((info.limitNotice != null || info.remindNotice != null || info.popupNotice != null
                || info.countdownNotice != null)
                && info.pendingNotice != null && token.isEmpty()) {
            pendingData = info.pendingNotice;
            if (info.limitNotice != null) {
                hasAlert = true;
                controller.showLimit(info.limitNotice, info.extras);
            } else if (info.remindNotice != null) {
                hasAlert = true;
                controller.showRemind(info.remindNotice, info.extras);
            } else if (info.popupNotice != null) {
                hasAlert = true;
                controller.showPopup(info.popupNotice, info.extras);
            } else {
                // A countdown shown on this path does not set hasAlert.
                controller.showCountdown(info.countdownNotice, info.extras);
            }
            // With a countdown, no next heartbeat is scheduled here.
            if (info.countdownNotice == null) {
                resetController();
            }
            return;
        }

        // Second path: every present notice is shown.
        if (info.limitNotice != null) {
            hasAlert = true;
            controller.showLimit(info.limitNotice, info.extras);
        }
        if (info.remindNotice != null) {
            hasAlert = true;
            controller.showRemind(info.remindNotice, info.extras);
        }
        if (info.popupNotice != null) {
            hasAlert = true;
            controller.showPopup(info.popupNotice, info.extras);
        }
        if (info.countdownNotice == null) {
            resetController();
        } else {
            controller.showCountdown(info.countdownNotice, info.extras);
        }

        // A countdown alone sets no alert, so the pending notice is shown at once and the round
        // ends. After a limit, remind or popup, the pending notice is held instead.
        if (hasAlert) {
            pendingData = info.pendingNotice;
        } else {
            if (info.pendingNotice != null) {
                controller.showPending(info.pendingNotice, info.extras);
            }
            controller.onHandled();
        }
    }

    /**
     * Resends cached play time with the current token. The callback clears the cache on a reply
     * and adds the duration back on a network error. For example, with a cached 120, the save at
     * the end of onHeartbeatResult writes 0, and a network error on the resend then restores 0 +
     * 120.
     */
    private void sendDuration(final int duration) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }

        HttpClient.create().url(HEARTBEAT_URL)
                .param("token", token)
                .param("gid", config.getGameKey())
                .param("uid", user.uid)
                .param("duration", "" + duration)
                .param("version", "2")
                .param("sdk_version", AccountProvider.sdkVersion())
                .param("ptid", provider().config().antiConfig.ptid)
                .param("access_token", user.accessToken)
                .executeFor(PhoneBindModel.class, new ResultCallback<PhoneBindModel>() {
                    @Override
                    public void onResult(AlResult<PhoneBindModel> result) {
                        // A resend that did not reach the server keeps its play time in the cache.
                        DurationCache.save(getUidString(), result.isNetworkError()
                                ? DurationCache.load(getUidString()) + duration : 0);
                    }
                });
    }

    private void onHeartbeatResult(AlResult<PhoneBindModel> result) {
        final PhoneBindModel info = result.data();

        //save token
        if (info != null && !TextUtils.isEmpty(info.token)) {
            // Cached duration is only resent while no token is held yet, with the new token.
            int cachedDuration = DurationCache.load(getUidString());

            //还没有token且有缓存的时长时，补发缓存的时长
            if (TextUtils.isEmpty(token) && cachedDuration > 0) {
                // The token is assigned before sendDuration, because sendDuration reads the token
                // field.
                token = info.token;
                sendDuration(cachedDuration);
            }
            token = info.token;
        }

        //set interval
        if (info != null && info.interval > 0) {
            if (info.interval != interval) {
                // Logs the value before the update.
                Logger.debug("interval update =%s", interval);
                interval = info.interval;
            }
        }

        switch (result.code()) {
            case 200:
                controller.onHandled();
                resetController();
                break;
            // Code 402 only clears the token here and schedules nothing. Because 402 is not a
            // success code in handleCode, it also goes through the retry alert path.
            case 402:
                token = "";
                break;
            case 201:
                if (info == null) {
                    controller.onHandled();
                    resetController();
                    return;
                }
                handleData(info);
                break;
            case 203:
                // Code 203 with no data only schedules the next beat and skips onHandled and
                // onRejected.
                if (info == null) {
                    resetController();
                    return;
                }

                handleData(info);
                controller.onRejected();
                break;
            case 100:
                controller.logout();
                controller.onHandled();
                resetController();
                break;
            case 202:
                if (info == null) {
                    controller.onHandled();
                    resetController();
                    break;
                }

                //需要退出登录的限制提示优先处理
                if (info.limitNotice != null && info.limitNotice.needLogout) {
                    controller.logout();
                    controller.showLimit(info.limitNotice, info.extras);
                    hasAlert = true;
                    resetController();
                    break;
                }

                //只提示一次
                if (!rechecked) {
                    if (info.recheckNotice != null && info.recheckData != null) {
                        controller.showRecheck(info.recheckNotice, info.extras, info.recheckData,
                                info.recheckExtra);
                    }
                    handleData(info);
                    rechecked = true;
                }
                break;
            default:
                break;
        }

        // Runs for every result that reaches the end of the switch, including unknown codes. The
        // early returns for missing data skip it.
        DurationCache.save(getUidString(), 0);
    }

    private void handleCode(boolean networkFailed, boolean retry, int code) {
        // The flag is cleared at once, while ConfirmDismissDialog closes the window 800 ms later.
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }
        switch (code) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                retryCount = 0;
                break;
            default:
                showAlert(networkFailed, retry);
                break;
        }
    }

    private void showAlert(boolean networkFailed, boolean retry) {
        SdkConfig.RetryPolicy policy = provider().config().retryPolicy;
        // With retries disabled, the failure is reported through ResultStatus and no dialog is
        // shown.
        if (!policy.enabled) {
            ResultStatus.fail();
            return;
        }

        if (networkFailed) {
            return;
        }

        // The count stops at maxRetry. With maxRetry 3, the first two non-retry failures stay
        // silent, and the third and every later one show the dialog.
        if (retryCount < provider().config().retryPolicy.maxRetry) {
            retryCount += 1;
        }

        //重试次数达到上限，或本次为重试请求时，弹出提示窗口
        if (!(retry || retryCount == policy.maxRetry)) {
            return;
        }

        // The first button becomes the positive action and the second the negative. A null array
        // gives a dialog with no button texts or actions, and an empty array shows no dialog.
        SdkConfig.RetryPolicy.Button[] buttons = policy.buttons;
        if (buttons != null) {
            if (buttons.length > 1) {
                SdkConfig.RetryPolicy.Button one = buttons[0];
                SdkConfig.RetryPolicy.Button two = buttons[1];

                String positiveText = null;
                String negativeText = null;
                String positiveKey = null;
                String negativeKey = null;
                if (one != null) {
                    positiveText = one.text;
                    positiveKey = one.action;
                }
                if (two != null) {
                    negativeText = two.text;
                    negativeKey = two.action;
                }
                showConfirm(retry, positiveText, negativeText, positiveKey, negativeKey);
            } else if (buttons.length > 0) {
                SdkConfig.RetryPolicy.Button one = buttons[0];
                String positiveText = null;
                String positiveKey = null;
                if (one != null) {
                    positiveText = one.text;
                    positiveKey = one.action;
                }
                showConfirm(retry, positiveText, null, positiveKey, null);
            }
        } else {
            showConfirm(retry, null, null, null, null);
        }
    }

    /**
     * The dialog is kept in the dialog field so handleCode can dismiss it, and dialogShowing turns
     * true only when the window is actually shown.
     */
    private void showConfirm(final boolean retry, String positive, String negative,
            final String posKey,
            final String negKey) {
        SdkConfig.RetryPolicy policy = provider().config().retryPolicy;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(policy.cancelable)
                .positive(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClick(retry, posKey, dialog);
                    }
                })
                .negative(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClick(retry, negKey, dialog);
                    }
                });
        dialog = new ConfirmDismissDialog(provider().activity(), builder, policy.message);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
    }

    /**
     * "retry" repeats the stored request with the original retry flag. "kill_process" ends the
     * session and exits. "exit_popup" closes the dialog. Any other action does nothing.
     */
    private void onButtonClick(final boolean retry, String action, DialogInterface dialog) {
        switch (action) {
            case "retry":
                requestHeartbeat(user, useToken, retry, callback);
                break;
            case "kill_process":
                provider().gameSession().end();
                IdentityVerifier.exit(provider().activity());
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Delays its dismissal by 800 ms on the calling thread's Looper.
     */
    private static class ConfirmDismissDialog extends ConfirmDialog {
        public ConfirmDismissDialog(Activity context, AbsDialog.Builder builder, CharSequence message) {
            super(context, builder, message);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConfirmDismissDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
