/*
 * Builds an intent for a page of the external box app (package com.m4399.gamecenter) and opens it,
 * falling back to web content when the intent can't be used. Each use* method fills launchIntent
 * and often also fallbackPage and dialogTitle, so the last such call before launching decides the
 * target. The intent builders read game ids, the user's uid and access token, the client id and
 * the device id from AccountProvider at the time they are called. launchGameBox runs on the UI
 * thread and tries three things in order: the resolvable intent, then the HTML dialog for htmlUrl,
 * then the fallback page through GameBoxManager. GameBoxManager's config must already be parsed,
 * because the constructor and several use* methods read it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * GameBox Launcher, for opening various GameBox pages:
 * <ul>
 * <li>If the GameBox intent can be resolved, open the GameBox;</li>
 * <li>Otherwise, if a HTML url is set, use the HTML dialog page;</li>
 * <li>Otherwise, open the GameBox fallback page.</li>
 * </ul>
 */
public class GameBoxLauncher {

    /**
     * Actions for pages that are opened by their own action rather than through ACTION_ROUTER with
     * a routerUrl extra.
     */
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";

    /**
     * 跳转表单
     */
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";

    /**
     * 跳转授权页面
     */
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";

    /**
     * 切换用户
     */
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";

    /**
     * 游戏详情页
     */
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";

    /**
     * 分享
     */
    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    // Indicate which index of tab page selected.
    private static final int TAB_HOME = 0;
    private static final int TAB_TOOLS = 1;
    /**
     * Tab indexes sent as the current tab item; the value 3 is also sent as the publish source in
     * buildPostPublishIntent and is the tab chosen by useTab3.
     */
    private static final int TAB_GIFT_PUBLISH_FROM = 3;
    private static final int TAB_MINE = 4;

    /**
     * Page handed to GameBoxManager when neither the intent nor htmlUrl can be used; it starts as
     * the config's default URL.
     */
    private String fallbackPage;
    /**
     * Title for the HTML dialog, set by some use* methods or by setDialogTitle; it may stay null.
     */
    private CharSequence dialogTitle;
    /**
     * The HTML-dialog branch of launchGameBox runs only when this field is non-empty, and only
     * setHtmlUrl sets it.
     */
    private String htmlUrl;
    /**
     * Null until a use* method runs, or when the box package has no launch intent; launching then
     * goes straight to the HTML or fallback branch.
     */
    private Intent launchIntent;
    /**
     * Selects between the HTML display modes; the tool flag is checked first, so it wins when both
     * flags are true.
     */
    private boolean useHtmlOrientation;
    private boolean useToolHtmlDialog;

    public GameBoxLauncher() {
        // GameBoxManager.parseConfig must have stored a config before construction, since
        // getConfig() returns null until then and reading defaultUrl would throw.
        fallbackPage = GameBoxManager.getConfig().defaultUrl;
    }

    /**
     * Open the game details page of the current game.
     *
     * @return The GameBoxLauncher
     * @see #setHtmlUrl(String)
     */
    public GameBoxLauncher useGameDetails() {
        // The game id is sent here as a string extra, unlike the int game_id used by the router
        // intents.
        launchIntent = buildGameDetailsIntent(String.valueOf(sdkContext().gameConfig().box.gameId));
        return this;
    }

    /**
     * Customize the HTML url for opening with HTML dialog.
     *
     * @param url The HTML url
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher setHtmlUrl(String url) {
        this.htmlUrl = url;
        return this;
    }

    /**
     * Open the strategy tab of the game detail page.
     *
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useGameBoxStrategy() {
        // Sets the title, the fallback page and the tab together, so every launch branch targets
        // the strategy content.
        dialogTitle = ResUtil.toText(ResUtil.getString("m4399_ope_game_box_strategy"));
        fallbackPage = GameBoxManager.getConfig().strategyUrl;
        // Tab 1 of the current game's detail page, opened through the router action.
        launchIntent = buildTabIntent(TAB_TOOLS);
        return this;
    }

    /**
     * Open the GameBox vip page.
     *
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useVipPage() {
        // fallbackPage is left unchanged, so an unresolvable intent opens the default page or
        // whatever an earlier call chose.
        launchIntent = buildVipIntent();
        return this;
    }

    /**
     * Open the home tab of the game detail page.
     *
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useGameBoxHome() {
        fallbackPage = GameBoxManager.getConfig().homeUrl;
        launchIntent = buildTabIntent(TAB_HOME);
        return this;
    }

    /**
     * Go to the mine tab of the game detail page.
     *
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useGameBoxMine() {
        fallbackPage = GameBoxManager.getConfig().userCenterUrl;
        launchIntent = buildTabIntent(TAB_MINE);
        return this;
    }

    private Intent buildGameDetailsIntent(String gameId) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", AccountProvider.getInstance().deviceId());
        return intent;
    }

    /**
     * 跳转到详情发帖页
     */
    private Intent buildPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        // Setting the package means the intent can only be handled inside the box app.
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // 攻略圈id
        try {
            // Only the circle id read is guarded; if it throws, the intent is still built and
            // returned without that extra.
            intent.putExtra("intent.extra.gamehub.id", sdkContext().gameConfig().box.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 游戏论坛id
        intent.putExtra("intent.extra.game.forums.id", sdkContext().gameConfig().box.forumsId);
        // 帖子类型：true-问答 false-帖子
        intent.putExtra("intent.extra.is.selected.qa", true);
        // 来源
        intent.putExtra("intent.extra.gamehub.publish.from", TAB_GIFT_PUBLISH_FROM);

        return intent;
    }

    /**
     * use gift
     *
     * @param giftId gift id
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useGift(int giftId) {
        // The gift intent sets no package, unlike most router intents here, and fallbackPage is
        // not changed.
        launchIntent = buildGiftIntent(giftId);
        return this;
    }

    /**
     * use url
     *
     * @param url url
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useUrl(String url) {
        // No package is set, so the URL goes to whichever app handles viewing it once the intent
        // is resolvable.
        launchIntent = buildViewIntent(url);
        return this;
    }

    /**
     * Go to the home tab of the game detail page of the given game.
     *
     * @param gameId The game id
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useForumTab(int gameId) {
        // Like useGameBoxHome, but for the given game id instead of the current game's.
        fallbackPage = GameBoxManager.getConfig().homeUrl;
        launchIntent = buildGameTabIntent(TAB_HOME, gameId);
        return this;
    }

    /**
     * Open game forum
     */
    public GameBoxLauncher useGameForum() {
        dialogTitle = ResUtil.toText(ResUtil.getString("m4399_ope_game_box_game_forum"));
        fallbackPage = GameBoxManager.getConfig().forumUrl;
        // The forums intent carries the current user's uid and access token, plus the game ids, as
        // plain extras.
        launchIntent = buildForumsIntent();
        return this;
    }

    /**
     * 跳转微窝
     * @param imagePath 分享图片路径
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useZonePublish(String imagePath) {
        // fallbackPage keeps its previous value, and the image path is passed on exactly as given.
        launchIntent = buildZonePublishIntent(imagePath);
        return this;
    }

    /**
     * 以跳转表单方式跳转到发帖页
     */
    public GameBoxLauncher usePostPublish() {
        launchIntent = buildPostPublishIntent();
        fallbackPage = GameBoxManager.getConfig().postPublishUrl;
        return this;
    }

    private Intent buildGiftIntent(int giftId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);

        return intent;
    }

    /**
     * go to post detail
     *
     * @param threadId post id
     * @param forumsId forums id
     * @param from     打开来源，为空时不携带
     * @return GameBoxLauncher
     */
    public GameBoxLauncher usePostDetail(int threadId, int forumsId, String from) {
        fallbackPage = GameBoxManager.getConfig().forumUrl;
        launchIntent = buildPostDetailIntent(threadId, forumsId, from);
        return this;
    }

    /**
     * Whether to open the HTML page with {@link HtmlOrientation} instead of the full screen dialog.
     *
     * @param isLandscape Use the orientation dialog if {@code true}.
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher setHtmlOrientation(boolean isLandscape) {
        // True only chooses the HtmlOrientation dialog. The value is ignored when useToolWebview
        // has set the tool flag, and it has no effect while htmlUrl is empty.
        this.useHtmlOrientation = isLandscape;
        return this;
    }

    /**
     * 跳转到创作者中心
     */
    public GameBoxLauncher useCreatorCenter() {
        launchIntent = buildCreatorIntent();
        return this;
    }

    /**
     * 跳转到游戏的话题详情
     */
    public GameBoxLauncher useZoneTopic() {
        fallbackPage = GameBoxManager.getConfig().forumUrl;
        launchIntent = buildZoneTopicIntent();
        return this;
    }

    /**
     * 打开活动详情.
     *
     * @param landingPageId  广量后台配置获得的链接id
     * @param landingPageUrl 广量后台配置获得的链接
     * @return The GameBoxLauncher
     */
    public GameBoxLauncher useActivityDetail(int landingPageId, String landingPageUrl) {
        // fallbackPage is not changed, so an unresolvable activity link ends on the default page
        // or a previously chosen one.
        launchIntent = buildActivityDetailIntent(landingPageId, landingPageUrl);
        return this;
    }

    /**
     * Launch the GameBox by launchIntent. If intent is not valid, open the HTML
     * dialog page or the fallback page.
     *
     * @see #launchGameBoxDefault(Activity)
     */
    public void launchGameBox(final Activity activity) {
        // Every branch starts activities or shows views, so the whole decision runs on the UI
        // thread. The fields are read when the runnable executes, not when launchGameBox is
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Open the GameBox app
                if (launchIntent != null && ActivityChecker.canResolve(launchIntent)) {
                    // The result is discarded; failures are already shown in a toast and reported
                    // inside startGameBoxIntent.
                    startGameBoxIntent(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> alResult) {
                        }
                    });
                    // Called with false even when startGameBoxIntent reports BAD, because only
                    // resolvability is checked here.
                    onHtmlShown(false);
                    return;
                }

                // Open the HTML page in dialog.
                if (!TextUtils.isEmpty(htmlUrl)) {
                    // Tool mode and orientation mode both open HtmlOrientation and differ only in
                    // the parameter key they pass.
                    if (useToolHtmlDialog) {
                        HtmlOrientation.openWithLandscapeParam(activity, dialogTitle,
                                htmlUrl, "toolHtmlDialogOrientation");
                    } else if (useHtmlOrientation) {
                        HtmlOrientation.openWithLandscapeParam(activity, dialogTitle,
                                htmlUrl, "htmlDialogOrientation");
                    } else {
                        new HtmlFullScreenDialog(activity, htmlUrl,
                                new AbsDialog.Builder().title(dialogTitle))
                                .show();
                    }
                    // Tells subclasses that an HTML dialog was shown instead of the app; the
                    // fallback branch below calls no hook.
                    onHtmlShown(true);
                    return;
                }

                // Open the specific GameBox fallback page
                new GameBoxManager().launchGameBoxPage(activity, fallbackPage, false);
            }
        });
    }

    /**
     * Set dialog title when open the HTML page.
     * <p>This title will be used for the HTML dialog.</p>
     *
     * @param title The page title
     * @return Builder
     */
    public GameBoxLauncher setDialogTitle(CharSequence title) {
        this.dialogTitle = title;
        return this;
    }

    /**
     * use gift page
     *
     * @param action The GameBox intent action
     * @return GameBoxLauncher
     */
    public GameBoxLauncher useGiftPage(String action) {
        // A GAME_DETAILS action only adds a warning toast; the intent is still built and can be
        // launched. A null action throws here.
        if (action.contains("GAME_DETAILS")) {
            AppUtils.showToast(ResUtil.getString("m4399_ope_game_box_no_gift"));
        }
        dialogTitle = ResUtil.toText(ResUtil.getString("m4399_ope_game_box_gift"));
        fallbackPage = GameBoxManager.getConfig().userCenterUrl;
        // buildActionIntent adds the shared credential extras to whatever action it is given.
        launchIntent = buildActionIntent(action);
        return this;
    }

    /**
     * Open GameBox page with the prepared intent.
     * If the intent can't be resolved, open the fallback page.
     *
     * @param activity The Activity
     * @param callback The callback result handler
     */
    public void startGameBox(Activity activity, ResultCallback<Void> callback) {
        // Unlike launchGameBox, this runs on the calling thread and never shows the HTML dialog,
        // and on the fallback path the callback is never invoked.
        if (launchIntent != null && ActivityChecker.canResolve(launchIntent)) {
            startGameBoxIntent(activity, callback);
        } else {
            new GameBoxManager().launchGameBoxPage(activity, fallbackPage, false);
        }
    }

    private Intent buildTabIntent(int index) {
        // Targets the current game; buildGameTabIntent takes an explicit id for other games.
        return buildGameTabIntent(index, sdkContext().gameConfig().box.gameId);
    }

    private Intent buildGameTabIntent(int index, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        // 游戏id
        intent.putExtra("game_id", gameId);
        // 当前选中的 tab 位置
        intent.putExtra("com.m4399.gamecenter.tab.current.item", index);

        return intent;
    }

    private Intent buildPostDetailIntent(int threadId, int forumsId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");

        // @param   thread Id
        intent.putExtra("intent.extra.gamehub.post.id", threadId);
        // @param   forums Id
        intent.putExtra("intent.extra.gamehub.forums.id", forumsId);

        // from is attached only when allNotEmpty accepts it; otherwise the intent carries no
        // source key.
        if (DateFormatter.allNotEmpty(new CharSequence[]{from})) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }
        return intent;
    }

    private Intent buildActivityDetailIntent(int landingPageId, String landingPageUrl) {
        String url = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
                landingPageId, URLEncoder.encode(landingPageUrl));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent buildForumsIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", sdkContext().gameConfig().box.circleId);
        intent.putExtra("forums_id", sdkContext().gameConfig().box.forumsId);
        intent.putExtra("uid", sdkContext().currentUser().uid);
        intent.putExtra("access_token", sdkContext().currentUser().accessToken);
        intent.putExtra("game_id", sdkContext().gameConfig().box.gameId);
        intent.putExtra("device_id", AccountProvider.getInstance().deviceId());
        intent.putExtra("client_id", sdkContext().gameConfig().game.clientId);

        return intent;
    }

    private AccountProvider sdkContext() {
        // The builders read ids and credentials when they are called, so a later user switch does
        // not change a launchIntent that was already built.
        return AccountProvider.getInstance();
    }

    private Intent buildVipIntent() {
        // The vip and creator intents send the same source and credential extras and differ only
        // in routerUrl.
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        // 框架相关
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", sdkContext().currentUser().accessToken);
        intent.putExtra("uid", sdkContext().currentUser().uid);
        intent.putExtra("client_id", sdkContext().gameConfig().game.clientId);
        return intent;
    }

    private Intent buildCreatorIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        // 框架相关
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", sdkContext().currentUser().accessToken);
        intent.putExtra("uid", sdkContext().currentUser().uid);
        intent.putExtra("client_id", sdkContext().gameConfig().game.clientId);
        return intent;
    }

    /**
     * The coupon page receives the full set of credential extras plus the coupon id; useCoupon
     * pairs it with the coupon fallback page.
     */
    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", sdkContext().gameConfig().game.clientId);
        intent.putExtra("game_id", sdkContext().gameConfig().box.gameId);
        intent.putExtra("uid", sdkContext().currentUser().uid);
        intent.putExtra("access_token", sdkContext().currentUser().accessToken);
        intent.putExtra("device_id", AccountProvider.getInstance().deviceId());
        intent.putExtra("coupon_id", couponId);

        return intent;
    }

    private Intent buildViewIntent(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private Intent buildToolWebIntent(int id, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // An id of -1 means no tool id and a null title omits the title extra; the url extra is
        // always sent, even when it is null.
        if (id != -1) {
            // 工具ID（id和url不为同时不存在）
            intent.putExtra("intent.extra.game.tool.id", id);
        }
        if (title != null) {
            // 工具名称（id和url不为同时不存在）
            intent.putExtra("intent.extra.webview.title", title);
        }
        // 工具url（id和url不为同时不存在）
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    /**
     * The caller supplies the icon and the video file details, while the game id, name, circle id
     * and forum id come from the current game config.
     */
    private Intent buildVideoPublishIntent(String gameIcon, String videoPath, String videoCoverPath, long videoSize, int videoDuration) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        /**
         * 游戏ID，数值型
         */
        intent.putExtra("intent.extra.game.id", sdkContext().gameConfig().box.gameId);
        /**
         * 游戏名称
         */
        intent.putExtra("intent.extra.game.name", sdkContext().gameConfig().game.gameName);
        /**
         * 游戏图标，字符串型
         */
        intent.putExtra("intent.extra.game.icon", gameIcon);
        /**
         * 游戏站圈子ID，数值型
         */
        intent.putExtra("intent.extra.gamehub.id", sdkContext().gameConfig().box.circleId);
        /**
         * 游戏论坛ID，数值型
         */
        intent.putExtra("intent.extra.game.forums.id", sdkContext().gameConfig().box.forumsId);
        /**
         * 设置是否可以贡献攻略
         */
        intent.putExtra("intent.extra.show.contribute", true);
        /**
         * 视频保存路径
         */
        intent.putExtra("video_path", videoPath);
        /**
         * 视频封面保存路径
         */
        intent.putExtra("video_cover", videoCoverPath);
        /**
         * 视频大小
         */
        intent.putExtra("video_size", videoSize);
        /**
         * 视频时长
         */
        intent.putExtra("video_duration", videoDuration);
        /**
         * 发布完成后跳回的页面
         */
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    private Intent buildZonePublishIntent(String shareImgPath) {
        // Opened by its own action inside the box package, not through the router.
        Intent intent = new Intent(GameBoxLauncher.ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", sdkContext().currentUser().uid);
        intent.putExtra("game_id", sdkContext().gameConfig().box.gameId);
        intent.putExtra("client_id", sdkContext().gameConfig().game.clientId);
        intent.putExtra("access_token", sdkContext().currentUser().accessToken);
        intent.putExtra("device_id", AccountProvider.getInstance().deviceId());
        intent.putExtra("share_img_path", shareImgPath);
        return intent;
    }

    private Intent buildZoneTopicIntent() {
        // Carries only the game id and sets no package.
        Intent intent = new Intent(GameBoxLauncher.ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", sdkContext().gameConfig().box.gameId);
        return intent;
    }

    public static boolean isGameBoxInstalled(String action) {
        // Delegates to ActivityChecker.hasAction with the box package, so the answer depends on
        // the action that is passed.
        return ActivityChecker.hasAction(action, "com.m4399.gamecenter");
    }

    /** Open the game details page of the given game. */
    public GameBoxLauncher gameId(int gameId) {
        // Same as useGameDetails but for any game id; fallbackPage stays unchanged.
        launchIntent = buildGameDetailsIntent(String.valueOf(gameId));
        return this;
    }

    public GameBoxLauncher useTab3() {
        // Selects tab index 3 of the current game's detail page.
        launchIntent = buildTabIntent(TAB_GIFT_PUBLISH_FROM);
        return this;
    }

    public GameBoxLauncher useCoupon(String couponId) {
        launchIntent = buildCouponIntent(couponId);
        fallbackPage = GameBoxManager.getConfig().couponUrl;
        return this;
    }

    public GameBoxLauncher useToolWebview(int id, String title, String url) {
        // The flag stays set for this launcher and only affects how htmlUrl is shown when the
        // intent can't be resolved.
        useToolHtmlDialog = true;
        launchIntent = buildToolWebIntent(id, title, url);
        return this;
    }

    public GameBoxLauncher usePlayerVideo(String gameIcon, String videoPath, String videoCoverPath, long videoSize, int videoDuration) {
        launchIntent = buildVideoPublishIntent(gameIcon, videoPath, videoCoverPath, videoSize, videoDuration);
        return this;
    }

    /**
     * Empty hook for subclasses, called only from launchGameBox.
     */
    protected void onHtmlShown(boolean dialog) {
    }

    /**
     * Open the GameBox app by package of GameBox with checking the intent
     * availability.
     */
    public void launchGameBoxDefault(Activity activity) {
        fallbackPage = GameBoxManager.getConfig().launchUrl;
        // getLaunchIntentForPackage returns null when the package has no launch activity or is not
        // installed, so launchGameBox then falls through to htmlUrl or the launch fallback page.
        launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage("com.m4399.gamecenter");

        launchGameBox(activity);
    }

    private Intent buildActionIntent(String action) {
        Intent targetIntent = new Intent(action);
        targetIntent.setPackage("com.m4399.gamecenter");
        targetIntent.putExtra("client_id", sdkContext().gameConfig().game.clientId);
        targetIntent.putExtra("game_id", sdkContext().gameConfig().box.gameId);
        targetIntent.putExtra("uid", sdkContext().currentUser().uid);
        targetIntent.putExtra("access_token", sdkContext().currentUser().accessToken);
        targetIntent.putExtra("device_id", AccountProvider.getInstance().deviceId());
        return targetIntent;
    }

    private void startGameBoxIntent(Activity activity, ResultCallback<Void> callback) {
        Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]", launchIntent.getAction(),
                launchIntent.getExtras());
        try {
            // When isAlive rejects the activity, nothing is started and the callback receives BAD.
            if (ActivityChecker.isAlive(activity)) {
                activity.startActivity(launchIntent);
                final AppContext.Transition animationIn = AppContext.transition();
                // Applies the SDK's configured transition right after starting the activity, as
                // overridePendingTransition expects.
                activity.overridePendingTransition(animationIn.enterAnim, animationIn.exitAnim);

                callback.onResult(AlResult.OK);
            } else {
                AppUtils.showToast(ResUtil.getString("m4399_ope_game_box_start_error"));
                Logger.warn("page error, retry later");
                callback.onResult(AlResult.BAD);
            }
        } catch (Exception e) {
            AppUtils.showToast(ResUtil.getString("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            // Any exception from starting the activity is reported together with the intent and
            // the calling activity's class name.
            new ErrorReporter().event("operate.gamebox.launch_app")
                    .intent(launchIntent)
                    .exception(e)
                    .source(activity.getClass().getSimpleName())
                    .report();
            callback.onResult(AlResult.BAD);
        }
    }
}
