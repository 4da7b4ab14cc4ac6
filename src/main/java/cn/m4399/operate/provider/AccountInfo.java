package cn.m4399.operate.provider;

/**
 * What the user center page in the SDK's activity offers the logged-in player, from the SDK
 * config: logging in through the Game Box, the coupon page, the online service and the game's
 * circle (its forum).
 */
public class AccountInfo {
    public final GameBox gameBox = new GameBox();
    /**
     * The config's own page object, held by reference.
     */
    public final SdkConfig.Page coupon;
    public final Service service = new Service();
    public final Circle circle = new Circle();

    AccountInfo(SdkConfig config) {
        gameBox.loginEnabled = config.loginWindow.gameBoxEnabled;
        coupon = config.couponPage;
        service.url = config.userCenter.serviceUrl;
        // The service counts as enabled only when the config gives a non-empty address.
        service.enabled = !service.url.isEmpty();
        circle.gameId = config.box.forumsId;
    }

    public static class GameBox {
        public boolean loginEnabled;
    }

    public static class Service {
        public boolean enabled;
        public String url;
    }

    public static class Circle {
        public int gameId;
    }
}
