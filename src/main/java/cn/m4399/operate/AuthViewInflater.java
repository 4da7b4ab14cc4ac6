package cn.m4399.operate;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.support.ResUtil;

/**
 * The China Telecom auth page in the app's layout: the page setting names the layout and its
 * views, the view config carries the privacy text, the carrier's clause and the app's agreements
 * as links. inflated tells whether the layout has the views the page needs.
 */
class AuthViewInflater {
    boolean inflated;
    private final LayoutInflater inflater;

    AuthViewInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    AuthPageConfig buildSetting(AuthConfig config) {
        // The four ids in the order setAuthActivityViewIds takes them: masked number, login
        // button, privacy checkbox, privacy text.
        int[] ids = {ResUtil.id("ct_account_insensitive_phone"), ResUtil.id("ct_account_login_btn"),
                ResUtil.id("ct_auth_privacy_checkbox"), ResUtil.id("ct_auth_privacy_text")};
        // This inflated view is only checked, never passed on. The page gets the layout id.
        View page = inflater.inflate(config.getLayoutId(), null);
        inflated = true;
        for (int id : ids) {
            // inflated stays true only if all four views are found in the layout.
            inflated &= page.findViewById(id) != null;
        }
        return new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getLayoutId())
                .setAuthActivityViewIds(ids[0], ids[1], ids[2], ids[3])
                .build();
    }

    AuthViewConfig buildViewConfig(AuthConfig config) {
        ProtocolText text = config.getProtocolText();
        ProtocolText.TextSpec[] privacies = text.getPrivacies();
        String[] links = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            ProtocolText.TextSpec spec = privacies[i];
            // Link specs become HTML anchors for Html.fromHtml, others plain text. Example: name
            // "Terms" with url u gives <a href="u">Terms</a>.
            links[i] = spec instanceof ProtocolText.LinkSpec
                    ? "<a href=\"" + ((ProtocolText.LinkSpec) spec).getUrl() + "\">" + spec.getName() + "</a>"
                    : spec.getName();
        }
        // A name is a format string filled positionally with the links, e.g. "Read %1$s and %2$s".
        // Without one, the text's type goes to ResUtil.formatString with the same links.
        String html = text.getName() != null ? String.format(text.getName(), (Object[]) links)
                : ResUtil.formatString(text.getType(), links);
        return new AuthViewConfig.Builder()
                .setPrivacyText(Html.fromHtml(html))
                .setPrivacyUncheckedToast(ResUtil.getString("umcsdk_privacy_unchecked_toast"))
                .build();
    }
}
