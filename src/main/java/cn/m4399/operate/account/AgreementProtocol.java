/*
 * Decides whether to show an agreement notice before login, shows it in ProtocolDialog and reports
 * acceptance to the server. checkAgreement skips the network when the stored version equals the
 * config's protocol version. Otherwise it posts to the notice URL and shows the dialog on success,
 * or reports OK on failure so the flow continues. Accepting stores the version, clears
 * keyNeedAgree and calls submitAgreement. Network failures there set retryPending, and retryNotice
 * resends the stored version up to three times. The static retry fields are shared by every caller
 * in the process.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;

import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementProtocol {
    private static final String noticeUrl =
            "https://m.api.example/openapiv2/protocol-notice.html";
    /**
     * Prefs key that is true once an agreement dialog has been built and stays true until its "ok"
     * action runs.
     */
    public static final String keyNeedAgree = "key_need_agree";
    /**
     * Prefs key holding the last protocol version the user accepted or declined.
     */
    static final String keyAuthAgreement = "key_auth_agreement_protocol";
    private static final String agreeUrl = "https://m.api.example/openapiv2/protocol-agree.html";
    /**
     * Set when a submit fails with a network error and cleared on a successful submit; retryNotice
     * reads it.
     */
    private static boolean retryPending;
    /**
     * Counts retries started by retryNotice and is never reset, so at most three retries run per
     * process.
     */
    private static int retryCount;

    static void checkAgreement(final Activity activity, final ResultCallback<Void> callback) {
        AccountProvider ap = AccountProvider.getInstance();
        final String previous = Prefs.getString(keyAuthAgreement, "");
        // Requires config and config.protocol to be non-null.
        final String now = ap.getConfig().protocol.version;
        // An empty stored value always triggers a fetch. For example, stored "3" with current "3"
        // returns OK with no request, while stored "3" with current "4" fetches the notice.
        if (!TextUtils.isEmpty(previous) && previous.equals(now)) {
            callback.onResult(AlResult.OK);
            return;
        }

        final HashMap<String, String> forms = new HashMap<>();
        forms.put("device", ap.getDevice());
        forms.put("type", "1");
        // Sends the previously stored version (empty on first run), not the current config
        // version.
        forms.put("protocol", previous);
        HttpClient.create().url(noticeUrl)
                .form(forms).fetch(AgreementInfo.class, new ResultCallback<AgreementInfo>() {
            @Override
            public void onResult(AlResult<AgreementInfo> result) {
                if (result.success()) {
                    new ProtocolDialog(activity, result.data(), callback).show();
                } else {
                    // A failed notice fetch is reported as OK and nothing is stored, so the next
                    // check fetches again.
                    callback.onResult(AlResult.OK);
                }
            }
        });
    }

    static void submitAgreement(String now) {
        final HashMap<String, String> form = new HashMap<>();
        AccountProvider ap = AccountProvider.getInstance();
        form.put("device", ap.getDevice());
        form.put("protocol", now);
        // The uid is read from the current user at send time.
        form.put("uid", AccountProvider.getInstance().getUser().uid);

        HttpClient.create().url(agreeUrl).form(form).send(new ResultCallback<EmptyResponse>() {
            @Override
            public void onResult(AlResult<EmptyResponse> result) {
                if (result.success()) {
                    // Only a success clears the pending flag; a failure that is not a network
                    // error leaves retryPending unchanged.
                    retryPending = false;
                } else if (result.isNetworkError()) {
                    retryPending = true;
                    // Retries chain only after retryNotice has already run once (retryCount > 0).
                    // A first failed submit just marks the retry as pending until retryNotice is
                    // called.
                    if (retryCount > 0) {
                        retryNotice();
                    }
                }
            }
        });
    }

    /**
     * With retryCount 0, a call sends and sets the count to 1. Each later network failure chains
     * another retry until the count reaches 3, so three retries run at most. The count rises
     * before the async reply arrives.
     */
    static void retryNotice() {
        if (retryPending && retryCount < 3) {
            String previous = Prefs.getString(keyAuthAgreement, "");
            submitAgreement(previous);
            retryCount++;
        }
    }

    /**
     * Same layout, link handling and button actions as AgreementDialog, but fed by AgreementInfo
     * from the notice request and used by checkAgreement.
     */
    private static class ProtocolDialog extends ActionDialog implements ResultCallback<String> {
        private final AgreementInfo info;

        private ProtocolDialog(final Activity activity, final AgreementInfo agreement,
                               final ResultCallback<Void> callback) {
            super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_ope_account_agreement_dialog"))
                    .width(ResUtil.getDimen("m4399_dialog_width_medium"))
                    .leftButton(TextUtils.isEmpty(agreement.leftText) ? null : Html.fromHtml(agreement.leftText),
                            new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonClick(agreement.leftAction, dialog, callback);
                        }
                    }).rightButton(TextUtils.isEmpty(agreement.rightText) ? null : Html.fromHtml(agreement.rightText),
                            new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleButtonClick(agreement.rightAction, dialog, callback);
                        }
                    })
                    .width(ResUtil.getDimen("m4399_dialog_width_medium")));
            setOwnerActivity(activity);
            info = agreement;
            // Marks consent as needed as soon as the dialog is built; only the "ok" action clears
            // it.
            Prefs.putBoolean(keyNeedAgree, true);
        }

        private static void handleButtonClick(String action, DialogInterface dialog,
                                              ResultCallback<Void> callback) {
            switch (action) {
                case "ok":
                    // A failed check leaves the dialog open and shows a toast, so the user can tap
                    // again.
                    if (!ActivityChecker.canProceed()) {
                        AppUtils.showToast(ResUtil.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    Prefs.putString(keyAuthAgreement, AccountProvider.getInstance().getConfig().protocol.version);
                    Prefs.putBoolean(keyNeedAgree, false);

                    // Unlike AgreementDialog, the version is saved and submitted before the
                    // callback is told OK.
                    submitAgreement(AccountProvider.getInstance().getConfig().protocol.version);

                    callback.onResult(AlResult.OK);
                    break;
                case "cancel":
                    // Do not check the agreement
                    dialog.dismiss();
                    // Declining stores the version, so checkAgreement returns OK for it next time
                    // without the dialog, while keyNeedAgree stays true.
                    Prefs.putString(keyAuthAgreement, AccountProvider.getInstance().getConfig().protocol.version);
                    callback.onResult(new AlResult<Void>(1,
                            false, ResUtil.getString("m4399_ope_account_login_disagreement")));
                    break;
                case "kill_process":
                    // Exit now
                    dialog.dismiss();
                    // Code 5 asks the caller to quit; nothing is stored, so the next check fetches
                    // the notice again.
                    callback.onResult(new AlResult<Void>(5, false,
                            ResUtil.getString("m4399_ope_quit_game")));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void initView() {
            final MaxHeightScrollView msv = (MaxHeightScrollView) findViewById(
                    ResUtil.getId("m4399_ope_id_msv_read"));
            // 70dp in pixels at the current density, for example 210 px at density 3.
            msv.setMaxHeight((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, ResUtil.getResources().getDisplayMetrics()));

            final AlignTextView tvTitle = (AlignTextView) findViewById(
                    ResUtil.getId("m4399_ope_id_atv_title"));
            final AlignTextView tvContent = (AlignTextView) findViewById(
                    ResUtil.getId("m4399_ope_id_atv_content"));
            final AlignTextView tvRead = (AlignTextView) findViewById(
                    ResUtil.getId("m4399_ope_id_atv_read"));
            tvTitle.setContent(info.title, ResUtil.getColor("m4399_ope_color_333333"), 4.5f, 16);
            tvContent.setContent(info.content, ResUtil.getColor("m4399_ope_color_333333"), 4, 14);
            tvRead.setContent(info.read, ResUtil.getColor("m4399_ope_color_666666"), 4, 10);
            // Tapped link labels in all three views come back to onResult below.
            tvTitle.setOnALabelClick(this);
            tvContent.setOnALabelClick(this);
            tvRead.setOnALabelClick(this);
        }

        @Override
        public void onResult(final AlResult<String> result) {
            LinkHandler.open(getOwnerActivity(), this, result.data());
        }
    }

    /**
     * Filled from the notice response after isSuccess accepts it. Button texts default to empty,
     * so a missing button gets a null label in ProtocolDialog.
     */
    static class AgreementInfo implements ResponseParser {
        String title;
        String content;
        String read;
        String rightText = "";
        String rightAction;
        String leftText = "";
        String leftAction;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Validation is delegated to ResponseValidator with an expected 200 under "code" and a
            // required "result" key.
            return new ResponseValidator().expect(200, "code").require("result").validate(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            read = json.optString("read");

            JSONArray buttons = json.optJSONArray("buttons");
            if (null != buttons) {
                // With two or more entries, the first fills the left button, the second fills the
                // right, and the rest are ignored. With exactly one entry, it fills the right
                // button, and the left keeps empty text and a null action.
                if (buttons.length() > 1) {
                    JSONObject ok = buttons.optJSONObject(0);
                    JSONObject cancel = buttons.optJSONObject(1);
                    leftText = ok.optString("name");
                    leftAction = ok.optString("func");
                    rightText = cancel.optString("name");
                    rightAction = cancel.optString("func");
                } else if (buttons.length() > 0) {
                    JSONObject cancel = buttons.optJSONObject(0);
                    rightText = cancel.optString("name");
                    rightAction = cancel.optString("func");
                }
            }
        }
    }
}
