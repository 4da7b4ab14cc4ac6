/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.sdk): the auth page's
 * setting, the app's layout the page shows and the ids of its number, login button, privacy check
 * box and privacy text.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public final int layoutId;
    public final int numberId;
    public final int loginId;
    public final int checkBoxId;
    public final int privacyId;

    private AuthPageConfig(Builder builder) {
        layoutId = builder.layoutId;
        numberId = builder.numberId;
        loginId = builder.loginId;
        checkBoxId = builder.checkBoxId;
        privacyId = builder.privacyId;
    }

    public static class Builder {
        private int layoutId;
        private int numberId;
        private int loginId;
        private int checkBoxId;
        private int privacyId;

        public Builder setAuthActivityLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int numberId, int loginId, int checkBoxId, int privacyId) {
            this.numberId = numberId;
            this.loginId = loginId;
            this.checkBoxId = checkBoxId;
            this.privacyId = privacyId;
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
