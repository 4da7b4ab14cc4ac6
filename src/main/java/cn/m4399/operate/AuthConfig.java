package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The carrier's auth page in a one-key login: the layout its style is read from (and its extension
 * view taken from), the title bar, the privacy text with the carrier's clause and the user
 * agreement, the extension view's click bindings and the params sent along with the token.
 */
public class AuthConfig {
    private final ClickBinding[] extension;
    private final Map<String, String> extraParams = new HashMap<>();

    /** A view of the extension (by id) and what a tap on it does. */
    public static class ClickBinding {
        public final int id;
        public final View.OnClickListener listener;

        public ClickBinding(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    public AuthConfig(ClickBinding... extension) {
        // Kept as passed. With no arguments this is an empty array.
        this.extension = extension;
        // The device id is read once, when the config is built.
        extraParams.put("device", AccountProvider.getInstance().deviceId());
    }

    public int getLayoutId() {
        return ResUtil.layout("m4399_ope_onekey_auth_page");
    }

    public int getTitleLayoutId() {
        return ResUtil.layout("m4399_ope_onekey_auth_title");
    }

    /** The player checks the privacy box on the carrier's page. */
    public boolean isPrivacyChecked() {
        return false;
    }

    public boolean finishOnFailure() {
        // True: the carrier's page closes when the login fails.
        return true;
    }

    public ProtocolText getProtocolText() {
        int linkColor = ResUtil.colorId("m4399_ope_color_primary");
        // The privacy text's placeholders are filled in this order: the carrier's clause, then the
        // user agreement link (see AuthViewInflater.buildViewConfig).
        return new ProtocolText(ResUtil.stringId("m4399_ope_onekey_privacy_text"),
                new ProtocolText.CarrierPrivacy(linkColor),
                new ProtocolText.LinkSpec(ResUtil.stringId("m4399_ope_onekey_user_protocol"), linkColor,
                        ResUtil.stringId("m4399_ope_onekey_user_protocol_url")));
    }

    public ClickBinding[] getExtension() {
        return extension;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }
}
