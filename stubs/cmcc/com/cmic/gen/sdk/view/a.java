/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): the auth page's theme config
 * (GenAuthThemeConfig) and its builder {@link b}. The stand-in page (GenLoginAuthActivity) is built
 * from the values the page needs: the number's text, the login button, the privacy check box and
 * text with its links, the toast for an unchecked box, the title bar, the extension view and the
 * login click listener. The other values are kept as given.
 */
package com.cmic.gen.sdk.view;

import android.view.View;

public class a {
    final b values;

    a(b values) {
        this.values = values;
    }

    public static class b {
        boolean statusBarLight, navigationHidden, statusBarDark;
        int theme, statusBarColor;
        int numberSize, numberColor, numberOffsetY, numberOffsetYBottom;
        boolean numberBold;
        int loginTextColor, loginOffsetY, loginOffsetYBottom, loginWidth, loginHeight, loginMarginLeft, loginMarginRight;
        String loginBackground, loginText;
        int loginTextSize;
        String checkedImage, uncheckedImage;
        int checkBoxWidth, checkBoxHeight;
        boolean privacyChecked;
        String privacyText;
        String[] privacyLinks = new String[8];
        int privacySize, privacyColor, privacyOperatorColor, privacyBaseColor, privacyClauseColor;
        int privacyMarginLeft, privacyMarginRight, privacyOffsetY, privacyOffsetYBottom;
        boolean privacyBookMark, privacyCenter, privacyAnimation;
        String uncheckedToast;
        int titleLayout, titleSize, titleColor;
        String titleReturnId;
        f clickListener;
        View extendView;

        public b e(boolean light) { statusBarLight = light; return this; }

        public b b(boolean hidden) { navigationHidden = hidden; return this; }

        public b p(int theme) { this.theme = theme; return this; }

        public b b(int color, boolean dark) { statusBarColor = color; statusBarDark = dark; return this; }

        public b a(int size, boolean bold) { numberSize = size; numberBold = bold; return this; }

        public b l(int color) { numberColor = color; return this; }

        public b k(int offsetY) { numberOffsetY = offsetY; return this; }

        public b j(int offsetY) { numberOffsetYBottom = offsetY; return this; }

        public b f(int color) { loginTextColor = color; return this; }

        public b c(String background) { loginBackground = background; return this; }

        /**
         * This stub drops bold; the SDK's builder applies it to the login button text.
         */
        public b a(String text, int color, int size, boolean bold) {
            loginText = text;
            loginTextColor = color;
            loginTextSize = size;
            return this;
        }

        public b e(int offsetY) { loginOffsetY = offsetY; return this; }

        public b d(int offsetY) { loginOffsetYBottom = offsetY; return this; }

        public b d(int width, int height) { loginWidth = width; loginHeight = height; return this; }

        public b e(int left, int right) { loginMarginLeft = left; loginMarginRight = right; return this; }

        public b b(String checked) { checkedImage = checked; return this; }

        public b f(String unchecked) { uncheckedImage = unchecked; return this; }

        public b a(String checked, String unchecked, int width, int height) {
            checkedImage = checked;
            uncheckedImage = unchecked;
            checkBoxWidth = width;
            checkBoxHeight = height;
            return this;
        }

        public b d(boolean checked) { privacyChecked = checked; return this; }

        /** The privacy text and up to four clauses, each a name and its address. */
        public b a(String text, String n1, String u1, String n2, String u2, String n3, String u3,
                   String n4, String u4) {
            privacyText = text;
            privacyLinks = new String[]{n1, u1, n2, u2, n3, u3, n4, u4};
            return this;
        }

        public b a(int size, int color, int operatorColor, boolean bookMark, boolean center) {
            privacySize = size;
            privacyColor = color;
            privacyOperatorColor = operatorColor;
            privacyBookMark = bookMark;
            privacyCenter = center;
            return this;
        }

        public b c(int baseColor, int clauseColor) { privacyBaseColor = baseColor; privacyClauseColor = clauseColor; return this; }

        public b f(int left, int right) { privacyMarginLeft = left; privacyMarginRight = right; return this; }

        public b o(int offsetY) { privacyOffsetY = offsetY; return this; }

        public b c(int offsetY) { privacyOffsetYBottom = offsetY; return this; }

        public b a(String toast) { uncheckedToast = toast; return this; }

        public b c(boolean animation) { privacyAnimation = animation; return this; }

        public b a(int layout, String returnId) { titleLayout = layout; titleReturnId = returnId; return this; }

        public b i(int size) { titleSize = size; return this; }

        public b h(int color) { titleColor = color; return this; }

        public b a(f listener) { clickListener = listener; return this; }

        public b a(View view) { extendView = view; return this; }

        public a a() {
            return new a(this);
        }
    }
}
