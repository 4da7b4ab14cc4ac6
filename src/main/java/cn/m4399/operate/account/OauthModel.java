/*
 * Parses an oauth response into one of several shapes, chosen by its code. isSuccess runs first:
 * it stores the code and message, passes the whole content to the phone-binding config parser and
 * accepts nine codes. parse then fills only the fields that belong to that code. Callers branch on
 * the same stored code through needSync, needVerify and userValid, so parse only makes sense after
 * isSuccess.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Model for Oauth result, may contain verify info.
 */
public class OauthModel implements ResponseParser, Serializable {

    /**
     * Codes 101, 103 and 104 ask for verification, 102 and 10219 ask for account sync, and 200 and
     * 100 mean a usable user.
     */
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_NEED_SYNC_BOX = 10219;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;

    // Common
    int code;
    String message;

    /**
     * Never null after parse, even for codes that carry no user data.
     */
    public UserModel userModel;

    // TwiceVerify
    VerifyModel verifyModel;

    // SyncAccountVerify
    SyncUiModel syncUiModel;

    // GameBox SMS
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int httpCode, JSONObject content) {
        code = content.optInt("code");
        message = content.optString("message");

        // The bind-phone config is read from every response before the code is checked, so it is
        // updated even when the response is rejected.
        LoginBindPhone.parseConfig(content);

        // Any other code, including a missing one that optInt reads as 0, makes the response a
        // failure.
        return code == 200
                || code == 100
                || code == CODE_NEED_VERIFY_TWICE
                || code == CODE_NEED_SYNC_WAP
                || code == CODE_NEED_SYNC_BOX
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT
                || code == 607
                || code == 608;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    public boolean needVerify() {
        return code == CODE_NEED_VERIFY_TWICE
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT;
    }

    public boolean userValid() {
        return code == 200 || code == 100;
    }

    @Override
    public void parse(JSONObject content) {
        // A fresh user model is created for every code; for 103, 104, 607 and 608 it stays
        // unfilled.
        userModel = new UserModel();
        switch (code) {
            case 200:
                userModel.parse(content);
                break;
            case 100:
                userModel.parse(content);
                break;
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
                // Sync codes read the user from a nested user object and the dialog texts from
                // config; a missing config leaves the sync model's fields null.
                final JSONObject user = content.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }

                syncUiModel = new SyncUiModel();
                final JSONObject config = content.optJSONObject("config");
                if (config != null) {
                    syncUiModel.parseConfig(config);
                }
                break;
            case CODE_NEED_VERIFY_TWICE:
                // User info for extracting the identity.
                final JSONObject verifyUser = content.optJSONObject("user");
                if (verifyUser != null) {
                    userModel.parse(verifyUser);
                }

                verifyModel = new VerifyModel();
                // The verify model receives both the content and the message stored in isSuccess.
                verifyModel.parse(content, message);
                break;
            case CODE_HIGH_RISK_ACCOUNT: // High RISK USER ACCOUNT.
            case CODE_FORBIDDEN_ACCOUNT: // FORBIDDEN USER ACCOUNT.
                verifyModel = new VerifyModel();
                verifyModel.parse(content, message);
                break;
            case 607:
            case 608: // Login urls
                // Missing keys become empty strings, since optString without a fallback returns
                // "".
                webMainUrl = content.optString("login_url");
                webBackupUrl = content.optString("login_url_backup");
                smsMainUrl = content.optString("login_url_phone");
                smsBackupUrl = content.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "OauthModel{, code=" + code + ", user=" + userModel
                + ", verifyModel=" + verifyModel + ", syncUiModel=" + syncUiModel
                + ", webMainUrl='" + webMainUrl + '\''
                + ", webBackupUrl='" + webBackupUrl + '\''
                + ", smsMainUrl='" + smsMainUrl + '\''
                + ", smsBackupUrl='" + smsBackupUrl + '\''
                + '}';
    }

    static class SyncUiModel implements Serializable {
        String title;
        String content;
        String account;
        String nickname;
        String confirmText;

        void parseConfig(JSONObject config) {
            // Missing text fields become empty strings.
            title = config.optString("title", "");
            content = config.optString("content", "");
            account = config.optString("account", "");
            nickname = config.optString("nickname", "");

            final JSONObject conf = config.optJSONObject("btn_ok");
            if (conf != null) {
                confirmText = conf.optString("name", "");
            }
            // Without a btn_ok object or with an empty name, the confirm label falls back to a
            // string resource.
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = ResUtil.getString(ResUtil.stringId("m4399_action_confirm"));
            }
        }

    }
}
