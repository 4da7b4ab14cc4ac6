/*
 * Parses the server's login-container configuration from JSON into public fields. isSuccess
 * accepts a response only when its code is 200 and its result is non-empty. parse then fills the
 * scalar fields with defaults. It always creates each nested config object and fills it only when
 * that JSON part is present, so callers get non-null nested objects after parse.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录展示容器 控件配置信息
 */
public class LoginPageConfig implements ResponseParser {
    // 容器样式类型
    public int type;
    // 是否互斥
    public boolean exclusive;
    // 容器标题
    public String title;
    // 容器内容
    public String content;
    // 容器ID
    public String id;
    // 点击事件
    public String funcName;
    /**
     * Order value from the sort key, 0 when missing.
     */
    public int sort;
    // 点击事件参数
    public String childFunc;
    /**
     * Used when the transparency key is missing or empty; parse replaces it otherwise.
     */
    public float transparency = 0.6f;
    public LinkConfig link;
    public LinkConfig authLink;
    public SwitchAccountConfig switchAccount;
    public ButtonConfig button;
    public WidgetConfig closeButton;

    // 错误提示
    public String errTips;
    public int errTipsIcon;
    public String tips;
    public LawConfig law;

    @Override
    public boolean isSuccess(int status, JSONObject resultJson) {
        return new ResponseValidator()
                .expect(200, "code")
                .nonEmpty("result")
                .validate(resultJson);
    }

    @Override
    public void parse(JSONObject result) {
        // Only only_first equal to 1 sets exclusive. Any other value, or a missing key, leaves it
        // false.
        exclusive = result.optInt("only_first") == 1;
        // Keys read without an explicit fallback give an empty string when missing.
        id = result.optString("id");
        childFunc = result.optString("child_func");
        title = result.optString("title");
        funcName = result.optString("funcname");
        content = result.optString("content");
        tips = result.optString("tips", "");
        sort = result.optInt("sort", 0);
        type = result.optInt("type", 0);
        errTipsIcon = result.optInt("err_tips_icon", 0);
        errTips = result.optString("err_tips", "");

        link = new LinkConfig();
        JSONObject linkJson = result.optJSONObject("link");
        if (linkJson != null) {
            link.parse(linkJson);
        }

        authLink = new LinkConfig();
        // The auth link is read from the aut_link key.
        JSONObject authLinkJson = result.optJSONObject("aut_link");
        if (authLinkJson != null) {
            authLink.parse(authLinkJson);
        }

        String transparencyStr = result.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // Parsed from a string, so "0.8" gives 0.8f.
            transparency = Float.parseFloat(transparencyStr);
        }

        closeButton = new WidgetConfig();
        JSONObject closeButtonJson = result.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }

        button = new ButtonConfig();
        JSONArray buttonsJson = result.optJSONArray("buttons");
        if (buttonsJson != null) {
            // Only the first element of buttons is used. An empty array yields a null object,
            // which ButtonConfig.parse ignores, leaving its fields null.
            button.parse(buttonsJson.optJSONObject(0));
        }

        switchAccount = new SwitchAccountConfig();
        JSONObject switchAccountButtonJson = result.optJSONObject("switch_account_button");
        if (switchAccountButtonJson != null) {
            switchAccount.parse(switchAccountButtonJson);
        }

        law = new LawConfig();
        JSONObject lawJson = result.optJSONObject("law_content");
        if (lawJson != null) {
            law.parse(lawJson);
        }
    }

    public static class SwitchAccountConfig extends WidgetConfig {
        public boolean show;

        @Override
        public void parse(JSONObject data) {
            // A null object leaves show false and the widget fields unset.
            if (data == null) {
                return;
            }

            super.parse(data);
            // optBoolean gives false when the key is missing.
            show = data.optBoolean("show");
        }
    }

    public static class ButtonConfig {
        // 按钮文本
        public String name;
        // 按钮点击事件
        public String func;
        public String popupId;
        public String url;

        void parse(JSONObject buttonsJson) {
            if (buttonsJson == null) {
                return;
            }
            name = buttonsJson.optString("name");
            func = buttonsJson.optString("func");
            // popup_id and url default to empty strings explicitly, while name and func rely on
            // optString's own empty default.
            popupId = buttonsJson.optString("popup_id", "");
            url = buttonsJson.optString("url", "");
        }
    }

    /**
     * <pre>
     *  "law_content": {
     *   "content": "",
     *   "title": "",
     *   "url": "",
     *   "link_txt": ""
     *  }
     *  </pre>
     */
    public static class LawConfig {
        // 协议内容
        public String content;
        // 协议标题
        public String title;
        // 协议链接
        public String url;
        // 链接文本
        public String linkTxt;

        /**
         * Every field defaults to an empty string. It is called only from the outer parse, and
         * only with a non-null object.
         */
        private void parse(JSONObject data) {
            if (data == null) {
                return;
            }

            content = data.optString("content", "");
            title = data.optString("title", "");
            url = data.optString("url", "");
            linkTxt = data.optString("link_txt", "");
        }
    }
}
