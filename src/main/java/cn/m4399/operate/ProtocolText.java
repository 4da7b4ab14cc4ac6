/*
 * Describes a protocol text and the privacy links attached to it, given either as literal strings
 * or as resource ids resolved through ResUtil. TextSpec pairs a name with a resource id, LinkSpec
 * adds a url, and CarrierPrivacy works out its name and url on every call from MNC.current()
 * instead of from stored fields. checkOperatorPrivacy() reports whether any attached spec is a
 * CarrierPrivacy.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.ResUtil;

public class ProtocolText {
    public static class TextSpec {
        protected final String name;
        protected final int resId;

        /**
         * The int constructor formats the name from a resource and resolves the id; the String
         * constructor stores both as given.
         */
        public TextSpec(int res, int resId) {
            this.name = formatRes(res);
            this.resId = resolveResId(resId);
        }

        public TextSpec(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        public String getName() {
            return name;
        }
    }

    public static class LinkSpec extends TextSpec {

        protected final String url;

        public LinkSpec(int name, int resId, int url) {
            super(name, resId);
            this.url = formatRes(url);
        }

        public LinkSpec(String name, int resId, String url) {
            super(name, resId);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("Privacy{")
                    .append("name='")
                    .append(name)
                    .append('\'')
                    .append(", url='")
                    .append(url)
                    .append('\'')
                    .append('}')
                    .toString();
        }
    }

    public static class CarrierPrivacy extends LinkSpec {

        public CarrierPrivacy(int resId) {
            // The stored name and url are empty strings; the getters below ignore them.
            super("", resolveResId(resId), "");
        }

        @Override
        public String getName() {
            // The carrier's display name is itself formatted from a resource and then inserted
            // into the link-span format string.
            return formatRes(ResUtil.stringId("ct_account_fmt_link_privacy_span"),
                    formatRes(MNC.current().displayName()));
        }

        @Override
        public String getUrl() {
            return formatRes(MNC.current().privacyProtocol());
        }
    }

    private static String formatRes(int resId, Object... formatArgs) {
        return ResUtil.format(resId, formatArgs);
    }

    private static int resolveResId(int resId) {
        // An id of 0 stays 0 and is never passed to ResUtil.resolveId.
        return resId != 0 ? ResUtil.resolveId(resId) : 0;
    }

    private String name;
    private TextSpec[] privacies = new TextSpec[0];
    /**
     * Set only by the int constructor, where name stays null; under the String constructor type
     * stays 0.
     */
    private int type;

    public ProtocolText(String name, TextSpec... privacies) {
        this.name = name;

        // A null varargs array keeps the empty default, so getPrivacies never returns null.
        if (privacies == null) {
            return;
        }

        this.privacies = privacies;
    }

    public ProtocolText(int type, TextSpec... privacies) {
        this.type = type;

        if (privacies == null) {
            return;
        }

        this.privacies = privacies;
    }

    public int checkOperatorPrivacy() {
        // Returns 0 when there are no specs or when any spec is a CarrierPrivacy, and otherwise
        // the string id of the no-operator-privacy message. For example, specs {TextSpec,
        // LinkSpec} return that id, while an empty array returns 0.
        if (privacies.length == 0) {
            return 0;
        }
        for (TextSpec spec : privacies) {
            if (spec instanceof CarrierPrivacy) {
                return 0;
            }
        }
        return ResUtil.stringId("m4399_login_error_no_operator_privacy");
    }

    public String getName() {
        return name;
    }

    public TextSpec[] getPrivacies() {
        return privacies;
    }

    public int getType() {
        return type;
    }
}
