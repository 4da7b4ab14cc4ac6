/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.sdk): what the app puts
 * on the auth page, the privacy text (the carrier's clause with the app's agreements) and the
 * toast for an unchecked privacy box.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthViewConfig {
    public final CharSequence privacyText;
    public final String uncheckedToast;

    private AuthViewConfig(Builder builder) {
        privacyText = builder.privacyText;
        uncheckedToast = builder.uncheckedToast;
    }

    public static class Builder {
        private CharSequence privacyText = "";
        private String uncheckedToast = "";

        public Builder setPrivacyText(CharSequence privacyText) {
            this.privacyText = privacyText;
            return this;
        }

        public Builder setPrivacyUncheckedToast(String toast) {
            this.uncheckedToast = toast;
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig(this);
        }
    }
}
