/*
 * Exercises LaunchActions, GameBoxLauncher and GameBoxManager against the stub server. Most tests
 * init first with the intercept switch off. Actions are built locally by `action`, which runs a
 * JSON object through LaunchParams.parse. They are then run directly with runAction, queued with
 * startAction, or queried from the server and resumed later. Each action type returns its own code
 * and sends the server a stat request to /c.jpg carrying the action key, which `counted` checks
 * after polling. Downloads are observed through DownloadTracker.tasks and the shadow
 * DownloadManager.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.PlatformServer.map;

/** The launch actions the server names by key, and the Game Box pages with their download. */
@RunWith(RobolectricTestRunner.class)
public class StartupActionsTest extends SdkTestSupport {

    /** Whether the stats service heard this event with data naming the key. */
    private boolean counted(int event, String key) {
        // Scans every request the server has received, so an event from an earlier action in the
        // same test also counts. Both the event number and a data field containing "key":"<key>"
        // must match.
        return server.received().stream().anyMatch(r -> r.path.equals("/c.jpg")
                && r.param("event").equals(String.valueOf(event)) && r.param("data").contains("\"key\":\"" + key + "\""));
    }

    /**
     * Querying an unknown key answers 3, and querying the configured gift key answers 0. Resuming
     * a key with no queried action returns 37, while resuming gift shows its toast, returns 36 and
     * sends event 50 with the key.
     */
    @Test
    public void queriedActionRunsWhenTheGameResumesIt() throws Exception {
        server.setSwitch("intercept.enabled", false);
        server.startup.setAction("gift", "toast", map("prompt", "Your gift is waiting"), "", null);
        init("game-actions");
        waitHeard(1);
        List<String> answers = new ArrayList<>();
        LaunchActions.queryAction("missing", (code, message) -> answers.add("missing " + code));
        // Each query answers asynchronously. Waiting for the first answer before sending the
        // second keeps the order in answers fixed for the string comparison.
        idleUntil(() -> answers.size() == 1);
        LaunchActions.queryAction("gift", (code, message) -> answers.add("gift " + code));
        idleUntil(() -> answers.size() == 2);
        assertEquals("[missing 3, gift 0]", answers.toString());

        assertEquals(37, LaunchActions.resumeAction("other", null));
        assertEquals(36, LaunchActions.resumeAction("gift", null));
        assertEquals("Your gift is waiting", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> counted(50, "gift"));
        assertTrue(counted(50, "gift"));
    }

    private static LaunchActions.LaunchParams action(String key, String type, Map<String, Object> args,
                                                     String fallbackType, Map<String, Object> fallbackArgs) {
        // The JSON has the field names the parser reads. The null args and fallback args that some
        // tests pass go in through the same map.
        LaunchActions.LaunchParams params = new LaunchActions.LaunchParams();
        params.parse(new JSONObject(map("key", key, "action_type", type, "action_args", args,
                "fallback_type", fallbackType, "fallback_args", fallbackArgs)));
        return params;
    }

    /**
     * Each type gives a code and a stat event: popup gives 35 and event 49, inner_link gives 32
     * and event 46, outer_link gives 33 and event 47. inner_link loads its url into a dialog's
     * WebView, and outer_link starts ACTION_VIEW on the url.
     */
    @Test
    public void eachActionTypeRunsWithItsCodeAndMark() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-actions");
        waitHeard(1);
        assertEquals(35, LaunchActions.runAction(activity, action("news", "popup",
                map("title", "News", "prompt", "Servers open at ten", "positive_text", "Fine", "negative_text", "Close"), "", null)));
        // The dialog that tap acted on is returned, so its message can still be read after the
        // positive button is pressed.
        assertEquals("Servers open at ten", text(tap("Fine"), "m4399_id_tv_message"));

        String page = server.origin() + "/startup/pages/event.html";
        assertEquals(32, LaunchActions.runAction(activity, action("event", "inner_link",
                map("title", "Event", "url", page, "orientation", "follow_game"), "", null)));
        WebView web = (WebView) shownDialog().findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        assertEquals(33, LaunchActions.runAction(activity, action("site", "outer_link", map("url", page), "", null)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        idleUntil(() -> counted(49, "news") && counted(46, "event") && counted(47, "site"));
        assertTrue(counted(49, "news") && counted(46, "event") && counted(47, "site"));
    }

    /**
     * A download action with null args, queued through startAction, still shows a dialog titled
     * from the loaded config. Accepting it starts the config's box apk download, shows the running
     * toast and sends event 48.
     */
    @Test
    public void startedDownloadWithoutArgsTakesTheLoadedConfig() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-actions");
        waitHeard(1);
        LaunchActions.startAction(activity, action("later", "download", null, "", null));
        Dialog ask = shownDialog("Download");
        assertEquals("Get the Game Box", text(ask, "m4399_id_tv_title"));
        tap("Download");
        assertEquals(ResUtil.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());
        // DownloadTracker keys its tasks by download URL.
        assertTrue(DownloadTracker.tasks.containsKey(server.origin() + "/download/gamebox.apk"));
        idleUntil(() -> server.received().stream().anyMatch(r -> r.param("event").equals("48")));
        assertTrue(server.received().stream().anyMatch(r -> r.param("event").equals("48")));
    }

    /** The Game Box app of this version, with an activity for the router action. */
    private void installBox(String version) {
        // versionName is what the box actions compare against min_box_version.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(box);
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.RouterActivity");
        packages.addActivityIfNotPresent(router);
        // The router filter lets an implicit ACTION_ROUTER intent resolve to this activity, and
        // CATEGORY_DEFAULT is needed for that match.
        IntentFilter filter = new IntentFilter(GameBoxLauncher.ACTION_ROUTER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(router, filter);
    }

    /**
     * With no box installed, a box action runs its fallback: outer_link returns 33 and opens the
     * page, while a box fallback fails too and returns 37 with nothing started. Box 8.1 against a
     * minimum of 8.0 starts the router with the extra's fields and the client id, returning 31.
     * Box 10.2 against 9.0 also passes, so versions are compared as numbers: as text, "10.2" would
     * sort below "9.0".
     */
    @Test
    public void boxActionOpensTheBoxOrFallsBack() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-actions");
        waitHeard(1);
        String page = server.origin() + "/startup/pages/forum.html";
        Map<String, Object> open = map("action", GameBoxLauncher.ACTION_ROUTER, "package", "com.m4399.gamecenter",
                "min_box_version", "8.0", "extra", map("routerUrl", "forum", "forum_id", 12));
        assertEquals(33, LaunchActions.runAction(activity, action("forum", "box", open, "outer_link", map("url", page))));
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(37, LaunchActions.runAction(activity, action("forum", "box", open, "box", open)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        installBox("8.1");
        assertEquals(31, LaunchActions.runAction(activity, action("forum", "box", open, "outer_link", map("url", page))));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameBoxLauncher.ACTION_ROUTER, started.getAction());
        // forum_id arrives as an int extra because the extra map holds it as an int.
        assertEquals(12, started.getIntExtra("forum_id", 0));
        assertEquals("client-game-actions", started.getStringExtra("client_id"));

        installBox("10.2");
        Map<String, Object> newer = map("action", GameBoxLauncher.ACTION_ROUTER, "package", "com.m4399.gamecenter",
                "min_box_version", "9.0", "extra", map("routerUrl", "forum", "forum_id", 12));
        assertEquals(31, LaunchActions.runAction(activity, action("forum", "box", newer, "outer_link", map("url", page))));
        assertEquals(GameBoxLauncher.ACTION_ROUTER, shadowOf(activity).getNextStartedActivity().getAction());
        idleUntil(() -> counted(45, "forum"));
        assertTrue(counted(45, "forum"));
    }

    /**
     * The action's url is a server address, yet the task and its DownloadManager request both use
     * /download/box-9.apk, so the SDK resolves the address before downloading. Running the same
     * action again only shows the running toast, and the request count stays 1. Event 48 is sent
     * with the key.
     */
    @Test
    public void downloadActionFollowsTheAddressThenAsksBeforeItDownloads() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-actions");
        waitHeard(1);
        LaunchActions.LaunchParams get = action("get", "download", map("url", server.origin() + "/startup/download/box-9",
                "title", "Get the box", "prompt", "The Game Box keeps your gifts.", "positive_text", "Download", "negative_text", "Later"), "", null);
        assertEquals(34, LaunchActions.runAction(activity, get));
        Dialog ask = shownDialog("Download");
        assertEquals("Get the box", text(ask, "m4399_id_tv_title"));
        tap("Download");
        String file = server.origin() + "/download/box-9.apk";
        DownloadTask task = DownloadTracker.tasks.get(file);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse(file), shadowOf(shadowOf(downloads).getRequest(task.downloadId)).getUri());

        // No new dialog is expected on the second run, so the wait is for the running toast with
        // the first dialog closed.
        LaunchActions.runAction(activity, get);
        idleUntil(() -> ResUtil.getString("m4399_download_toast_running").equals(ShadowToast.getTextOfLatestToast()) && !ask.isShowing());
        assertEquals(ResUtil.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        idleUntil(() -> counted(48, "get"));
        assertTrue(counted(48, "get"));
    }

    @Test
    public void gameBoxAskedForBeforeInitOpensNothing() throws Exception {
        // A new process: no SDK config has brought the Game Box part yet.
        Field config = GameBoxManager.class.getDeclaredField("config");
        // Passing a null target to set works only because config is a static field.
        config.setAccessible(true);
        config.set(null, null);
        OperateCenter.getInstance().startGameBox(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * With an html url set, the strategy launch loads that page in a dialog's WebView. Without the
     * url and without the box, it offers a download, which Later closes, and its callback has
     * added nothing by then. After box 8.1 is installed, the callback reports success once and the
     * router starts with tab extra 1.
     */
    @Test
    public void boxPageOpensInTheAppElseAsHtmlElseOffersTheDownload() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-box-pages");
        waitHeard(1);
        List<String> results = new ArrayList<>();
        String page = server.origin() + "/startup/pages/strategy.html";
        new GameBoxLauncher().useGameBoxStrategy().setHtmlUrl(page).launchGameBox(activity);
        WebView web = (WebView) shownDialog().findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        shownDialog().dismiss();

        new GameBoxLauncher().useGameBoxStrategy().startGameBox(activity, result -> results.add("strategy " + result.success()));
        Dialog download = shownDialog("Download");
        assertEquals("Game Box", text(download, "m4399_id_tv_title"));
        tap("Later");

        installBox("8.1");
        new GameBoxLauncher().useGameBoxStrategy().startGameBox(activity, result -> results.add("strategy " + result.success()));
        assertEquals("[strategy true]", results.toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameBoxLauncher.ACTION_ROUTER, started.getAction());
        assertEquals(1, started.getIntExtra("com.m4399.gamecenter.tab.current.item", -1));
    }

    /**
     * Shows the box download starting once and later offering the install. A second launch while
     * the download runs only toasts running. A launch after completion toasts success, and the
     * request count stays 1 throughout.
     */
    @Test
    public void boxDownloadRunsOnceThenOffersTheInstall() throws Exception {
        server.setSwitch("intercept.enabled", false);
        init("game-box-download");
        waitHeard(1);
        String file = server.origin() + "/download/gamebox.apk";
        // GameBoxManager's config fills only after init, so the test polls until its download URL
        // is the expected one before launching.
        idleUntil(() -> file.equals(GameBoxManager.getConfig().downloadUrl));
        Context app = AppContext.getContext();
        // The receiver init registers lives in the process's first application: this test's process registers it again.
        DownloadTracker.registerCompleteReceiver(app);
        new GameBoxManager().launchDefault(activity, false);
        tap("Download");
        assertEquals(ResUtil.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadTask task = DownloadTracker.tasks.get(file);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(task.downloadId));
        // The reset ensures that the toast checked next comes from the second launch.
        ShadowToast.reset();
        new GameBoxManager().launchDefault(activity, false);
        assertEquals(ResUtil.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());

        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        // Writes a small non-empty file at the request's destination, standing where the finished
        // download would be.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Lets the completion receiver handle the broadcast before the next launch.
        idle(2);
        // The installer answers ACTION_VIEW for file: URIs of the apk MIME type, and it is
        // registered before the third launch so an install intent can resolve.
        ComponentName installer = new ComponentName("android.installer", "android.installer.InstallActivity");
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("file");
        install.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, install);
        new GameBoxManager().launchDefault(activity, false);
        assertEquals(ResUtil.getString("m4399_download_toast_success"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
