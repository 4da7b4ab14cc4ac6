/*
 * Parses the authentication index response into the values that drive the authentication dialog: a
 * mapped status, texts, buttons and a dialog type. isSuccess checks the HTTP code and body, and
 * parse fills this instance's fields in place from the same JSON. Buttons come from nested JSON
 * objects, and a complex button can carry up to two typed links that AuthDialog later hands to
 * AuthStep. DialogFactory reads the dialogType chosen in parse to pick the dialog class.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseParser {
    // Dialog types:
    // auditing, single close button  |------ 1
    // unary main button              |------ 2
    // and   first step & second step |------ 3
    // or    main button + other link |------ 4
    static final int TYPE_AUDITING = 1;
    static final int TYPE_UNARY = 2;
    static final int TYPE_AND = 3;
    static final int TYPE_OR = 4;
    static final int TYPE_DEFAULT = TYPE_OR;

    /**
     * status holds the mapped code from mapStatus (50, 51 or 54), not the raw API value;
     * dialogType holds one of the TYPE_ constants.
     */
    int dialogType, status;
    String title, content, tips;
    /**
     * mainButton is the first entry of config.buttons; otherLink is an optional second action
     * whose presence forces TYPE_OR.
     */
    ComplexButton mainButton, otherLink;
    /**
     * Each stays null when its JSON object is absent, and the dialog hides the matching view; a
     * non-null skipButton also makes the dialog cancelable through hasSkipButton.
     */
    ButtonInfo skipButton, closeButton;

    /**
     * Returns null for a null object so callers can test whether the button exists; a missing name
     * or func becomes an empty string through optString.
     */
    ButtonInfo parseButton(JSONObject object) {
        ButtonInfo button = null;
        if (object != null) {
            button = new ButtonInfo();
            button.name = object.optString("name");
            button.func = object.optString("func");
        }
        return button;
    }

    /**
     * Like parseButton, but for a func other than "close" it also reads the url array: element 0
     * becomes firstLink, element 1 becomes secondLink, and later elements are ignored. Example: a
     * url array with one entry sets only firstLink, so hasSecondLink returns false.
     */
    ComplexButton parseComplexButton(JSONObject object) {
        ComplexButton button = null;
        if (object != null) {
            button = new ComplexButton();
            button.name = object.optString("name");
            button.func = object.optString("func");
            // A close button carries no links, so its url array is not read even if it is present.
            if (!"close".equals(button.func)) {
                JSONArray links = object.optJSONArray("url");
                if (links != null) {
                    int linksCount = links.length();
                    if (linksCount > 0) {
                        JSONObject first = links.optJSONObject(0);
                        button.firstLink = new UrlLink(
                                first.optString("type"), first.optString("value"));
                    }
                    if (linksCount > 1) {
                        JSONObject second = links.optJSONObject(1);
                        button.secondLink = new UrlLink(
                                second.optString("type"), second.optString("value"));
                    }
                }
            }
        }
        return button;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // A success needs HTTP 200 and a body that the validator checks for 200 in "code" and for
        // a "result" entry.
        return statusCode == 200
                && new ResponseValidator()
                .expect(200, "code")
                .require("result")
                .validate(json);
    }

    @Override
    public void parse(JSONObject json) {
        // The status is mapped first because the type choice below compares against the mapped
        // value 54, not the raw API value.
        this.status = mapStatus(json.optInt("status"));

        // Without "config" the type stays TYPE_OR and mainButton stays null, which the controller
        // reports as missing config.
        this.dialogType = TYPE_DEFAULT;

        JSONObject conf = json.optJSONObject("config");
        if (conf != null) {
            this.title = conf.optString("title");
            this.content = conf.optString("content");
            this.tips = conf.optString("tips");

            this.skipButton = parseButton(conf.optJSONObject("btn_skip"));
            this.otherLink = parseComplexButton(conf.optJSONObject("other_link"));
            this.closeButton = parseButton(conf.optJSONObject("btn_x"));

            // Only the first element of buttons is used; a missing or empty array leaves
            // mainButton null.
            JSONArray buttons = conf.optJSONArray("buttons");
            if (buttons != null) {
                this.mainButton = parseComplexButton(buttons.optJSONObject(0));
            }

            // Later checks override in order: auditing gives TYPE_AUDITING or TYPE_OR, a second
            // link gives TYPE_AND, and an other link always gives TYPE_OR.
            this.dialogType = TYPE_UNARY; // Default is TYPE_UNARY ...
            // Example: raw status 2 maps to 54; a close main button with no other link then ends
            // as TYPE_AUDITING, while a main button with another func and a second link first
            // becomes TYPE_OR and then TYPE_AND.
            if (mainButton != null) {
                // Auditing status
                if (this.status == 54) {
                    if (mainButton.isClose()) {
                        this.dialogType = TYPE_AUDITING;
                    } else {
                        this.dialogType = TYPE_OR;
                    }
                }
                if (this.mainButton.hasSecondLink()) {
                    this.dialogType = TYPE_AND;
                }
            }
            if (this.otherLink != null) {
                this.dialogType = TYPE_OR;
            }
        }
    }

    /**
     * AuthDialog passes this to its builder's cancelable option.
     */
    boolean hasSkipButton() {
        return this.skipButton != null;
    }

    /**
     * Maps API status 1 to 50 and 2 to 54; every other value, including a missing status that
     * optInt reads as 0, maps to 51.
     */
    private int mapStatus(int apiStatus) {
        if (apiStatus == 1) {
            return 50;
        } else if (apiStatus == 2) {
            return 54;
        }
        return 51;
    }

    static class ButtonInfo {
        String name, func;
    }

    static class ComplexButton extends ButtonInfo {
        UrlLink firstLink, secondLink;
        String type;

        boolean hasSecondLink() {
            return this.secondLink != null;
        }

        /**
         * TextUtils.equals treats a null func as not close.
         */
        boolean isClose() {
            return TextUtils.equals(this.func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * type selects the runner in AuthStep.createStep, and value is the URL that the runner opens.
     */
    static class UrlLink {
        String type, value;

        public UrlLink(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
