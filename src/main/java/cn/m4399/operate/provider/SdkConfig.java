package cn.m4399.operate.provider;

import cn.m4399.operate.GameBoxConfig;
import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's remote config for this game, loaded at init by {@link AccountProvider#load}: which
 * start-up steps and features the server turns on, and the game's ids on the platform. Until a
 * load succeeds every part is present and switched off.
 */
public class SdkConfig implements ResponseParser {
    public String gameKey = "";
    public Feature upgrade = new Feature();
    public Notice notice = new Notice();
    public Feature recharge = new Feature();
    public Intercept intercept = new Intercept();
    public ServiceSettings serviceSettings = new ServiceSettings();
    public Feature padCheck = new Feature();
    public LoginWindow loginWindow = new LoginWindow();
    public Protocol protocol = new Protocol();
    public GameInfo game = new GameInfo();
    public Box box = new Box();
    public AccountSwitch accountSwitch = new AccountSwitch();
    /** The game box part, also kept by {@link GameBoxManager}; null until a load brings one. */
    public GameBoxConfig gameBox;
    public AntiConfig antiConfig = new AntiConfig();
    public RetryPolicy retryPolicy = new RetryPolicy();
    public UserCenter userCenter = new UserCenter();
    public Page couponPage = new Page();
    public Customer customer = new Customer();
    public ClientConfig onekey = new ClientConfig();
    public CouponConfig couponConfig = new CouponConfig();

    /** The coupons: the caption of the pay page's list of coupons to claim. */
    public static class CouponConfig {
        public String listOption = "";

        /**
         * A missing "list_option" gives an empty caption.
         */
        void parse(JSONObject json) {
            listOption = json.optString("list_option");
        }
    }

    /** A part that is only switched on or off. */
    public static class Feature {
        public boolean enabled;

        /**
         * A missing "enabled" reads as false, so the part stays off.
         */
        void parse(JSONObject json) {
            enabled = json.optBoolean("enabled");
        }
    }

    /**
     * The provider's service: on or off, and what the activation gate asks of a player whose
     * device fails its local checks (a message, and a button to a page in the Game Box).
     */
    public static class ServiceSettings extends Feature {
        public String message = "";
        public String buttonText = "";
        public String url = "";
        public boolean allowAlternative;

        @Override
        void parse(JSONObject json) {
            super.parse(json);
            message = json.optString("message");
            buttonText = json.optString("button_text");
            url = json.optString("url");
            allowAlternative = json.optBoolean("allow_alternative");
        }
    }

    /** The start-up notice: a page shown over the game before it goes on. */
    public static class Notice {
        public boolean enabled;
        public boolean popup;
        public String content = "";
        public String link = "";
        public boolean closable;

        /**
         * Each field missing from the answer reads as false or "".
         */
        void parse(JSONObject json) {
            enabled = json.optBoolean("enabled");
            popup = json.optBoolean("popup");
            content = json.optString("content");
            link = json.optString("link");
            closable = json.optBoolean("closable");
        }
    }

    /** The login intercept shown when nobody is logged in. */
    public static class Intercept {
        public boolean enabled;
        public boolean dismissOnUpdate;

        void parse(JSONObject json) {
            enabled = json.optBoolean("enabled");
            dismissOnUpdate = json.optBoolean("dismiss_on_update");
        }
    }

    /** Which way login and account switch go when the Game Box can do them. */
    public static class LoginWindow {
        public boolean preferGameBox;
        public boolean gameBoxEnabled;

        void parse(JSONObject json) {
            preferGameBox = json.optBoolean("prefer_game_box");
            gameBoxEnabled = json.optBoolean("game_box_enabled");
        }
    }

    /** The user agreement in force. */
    public static class Protocol {
        public String version = "";

        void parse(JSONObject json) {
            version = json.optString("version");
        }
    }

    /** The game's place in the Game Box. */
    public static class Box {
        public int gameId;
        public int boxId;
        public int forumsId;
        public int circleId;

        /**
         * An id missing from the answer reads as 0.
         */
        void parse(JSONObject json) {
            gameId = json.optInt("game_id");
            boxId = json.optInt("box_id");
            forumsId = json.optInt("forums_id");
            circleId = json.optInt("circle_id");
        }
    }

    public static class AccountSwitch {
        public boolean guideToBox;

        void parse(JSONObject json) {
            guideToBox = json.optBoolean("guide_to_box");
        }
    }

    /** The anti-addiction heartbeat: its period in seconds, the platform's id and how answers are signed. */
    public static class AntiConfig {
        public int interval;
        public String ptid = "";
        public boolean signRequired;
        public String signKey = "";

        void parse(JSONObject json) {
            interval = json.optInt("interval");
            ptid = json.optString("ptid");
            signRequired = json.optBoolean("sign_required");
            signKey = json.optString("sign_key");
        }
    }

    /** A page of the platform's web site. */
    public static class Page {
        public String url = "";

        void parse(JSONObject json) {
            url = json.optString("url");
        }
    }

    /** The user center page, and whether the floating ball that opens it shows after a login. */
    public static class UserCenter extends Page {
        public boolean popEnabled;
        /** The online service the page offers; empty for none. */
        public String serviceUrl = "";

        @Override
        void parse(JSONObject json) {
            super.parse(json);
            popEnabled = json.optBoolean("pop_enabled");
            serviceUrl = json.optString("service_url");
        }
    }

    /** Whether the game has the online customer service. */
    public static class Customer {
        public boolean registered;

        void parse(JSONObject json) {
            registered = json.optBoolean("registered");
        }
    }

    /** The dialog a failed heartbeat shows, after maxRetry failures or at once for a retried one. */
    public static class RetryPolicy {
        public boolean enabled;
        public int maxRetry;
        public boolean cancelable;
        /**
         * parse always stores a String here. A missing "message" gives "".
         */
        public CharSequence message = "";
        /**
         * This is null when the answer has no "buttons" array, and empty when the array is empty.
         */
        public Button[] buttons;

        /** A button of the dialog; its action is "retry", "kill_process" or "exit_popup". */
        public static class Button {
            public String text;
            public String action;
        }

        void parse(JSONObject json) {
            enabled = json.optBoolean("enabled");
            // A missing "max_retry" reads as 0.
            maxRetry = json.optInt("max_retry");
            cancelable = json.optBoolean("cancelable");
            message = json.optString("message");
            JSONArray array = json.optJSONArray("buttons");
            // A missing "buttons" array leaves buttons null and skips the loop.
            buttons = array == null ? null : new Button[array.length()];
            for (int i = 0; buttons != null && i < buttons.length; i++) {
                JSONObject item = array.optJSONObject(i);
                buttons[i] = new Button();
                buttons[i].text = item.optString("text");
                buttons[i].action = item.optString("action");
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // A "code" in the body overrides the HTTP status. HTTP 200 with a body code of 500 fails.
        // A body with no "code" falls back to the HTTP status.
        return body.optInt("code", code) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Every part is read through part(). A part that is missing or is not an object sets its
        // fields back to "", false or 0 and does not keep values from an earlier load.
        gameKey = json.optString("game_key");
        upgrade.parse(part(json, "upgrade"));
        notice.parse(part(json, "notice"));
        recharge.parse(part(json, "recharge"));
        intercept.parse(part(json, "intercept"));
        serviceSettings.parse(part(json, "service_settings"));
        padCheck.parse(part(json, "pad_check"));
        loginWindow.parse(part(json, "login_window"));
        protocol.parse(part(json, "protocol"));
        game.parse(part(json, "game"));
        box.parse(part(json, "box"));
        accountSwitch.parse(part(json, "account_switch"));
        antiConfig.parse(part(json, "anti"));
        retryPolicy.parse(part(json, "retry_policy"));
        userCenter.parse(part(json, "user_center"));
        couponPage.parse(part(json, "coupon_page"));
        customer.parse(part(json, "customer"));
        onekey.parse(part(json, "onekey"));
        couponConfig.parse(part(json, "coupon"));
        // "game_box" is passed on as found and may be null. It does not go through part().
        new GameBoxManager().parseConfig(json.optJSONObject("game_box"));
        // This is read after parseConfig, so it holds what the manager kept from this load.
        gameBox = GameBoxManager.getConfig();
        if (gameBox != null) {
            // The download URL is resolved only when a game box config exists.
            new GameBoxManager().resolveDownloadUrl();
        }
    }

    /**
     * The part parsers never get null. A missing or non-object part becomes an empty object, which
     * reads as the defaults.
     */
    private static JSONObject part(JSONObject json, String name) {
        JSONObject part = json.optJSONObject(name);
        return part != null ? part : new JSONObject();
    }
}
