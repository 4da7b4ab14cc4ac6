/*
 * Drives the share page against the stub server, with one logged-in player (uid 1001, key
 * game-share) set up before each test. openPage asks SharePresenter for the page and keeps the
 * started OperateActivity in `page`. Every grid helper reads `page`, so openPage must run before
 * names, tap, pictureShown or sharedToGameBox. The box app and the apps the channels need are
 * faked by installing packages in the shadow package manager. A share is seen as the intent the
 * page starts, and a refusal as a toast.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.share.SharePresenter;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in player shares the game from the share page: through the game box, as a picture, or saves the picture. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends SdkTestSupport {
    /**
     * This is the file name expected for the made picture, both in the SDK storage's pictures
     * folder and in the device's public pictures folder.
     */
    private static final String PICTURE = "game-share-1001.png";
    /**
     * Null until openPage sets it.
     */
    private OperateActivity page;

    @Before
    public void logIn() throws Exception {
        // Init must have answered before the intercept login is driven, and that login's page must
        // have closed.
        server.addAccount("1001", "Ann");
        init("game-share");
        waitHeard(1);
        closed(logInFromIntercept("1001"));
        // The SDK's files go where this test's device keeps them, as the FileProvider reads them.
        ReflectionHelpers.setStaticField(AppContext.class, "context", RuntimeEnvironment.getApplication());
    }

    private void openPage() throws Exception {
        SharePresenter.showShareDialog(activity);
        page = startedPage();
    }

    /**
     * Registers a package with only its name set, so it counts as installed but brings no
     * activities.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages().installPackage(info);
    }

    private static ShadowPackageManager packages() {
        return shadowOf(AppContext.getContext().getPackageManager());
    }

    /** The game box, with its share screen unless it is an old one. */
    private static void installGameBox(boolean canShare) {
        install("com.m4399.gamecenter");
        // An old box is installed without the share activity, so nothing answers the SHARE action.
        // The too-old test relies on that.
        if (canShare) {
            ComponentName share = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.ShareActivity");
            packages().addActivityIfNotPresent(share);
            // The filter lists CATEGORY_DEFAULT because Android adds that category to implicit
            // intents passed to startActivity, and a filter must list it to match.
            IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.SHARE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages().addIntentFilterForActivity(share, filter);
        }
    }

    private GridView grid(String id) {
        return (GridView) page.findViewById(ResUtil.id(id));
    }

    /**
     * Each cell is built through the adapter with no recycled view and its label is read. The list
     * therefore follows the adapter's current items, even for cells not laid out on screen.
     */
    private List<String> names(String gridId) {
        GridView grid = grid(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(ResUtil.id("m4399_ope_share_item_tv"))).getText().toString());
        }
        return names;
    }

    /**
     * Finds the position by label through names() and clicks it, passing that position as both
     * position and id and giving no view.
     */
    private void tap(String gridId, String name) {
        GridView grid = grid(gridId);
        int position = names(gridId).indexOf(name);
        grid.performItemClick(null, position, position);
    }

    /**
     * Runs pending work first so that an intent started after the tap is seen. It returns null
     * when nothing was started, which the refusal tests assert.
     */
    private Intent sharedToGameBox() throws InterruptedException {
        idle();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * The placeholder turning GONE marks the picture as loaded. Loading does not finish within the
     * tap, so tests poll this with idleUntil.
     */
    private boolean pictureShown() {
        return page.findViewById(ResUtil.id("m4399_ope_id_ll_placeholder")).getVisibility() == View.GONE;
    }

    /**
     * The reset keeps an older toast from being taken for this action's. The wait ends at the
     * first toast to appear, and its text is returned.
     */
    private String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * With the server's default channels, the internal grid holds four channels and the external
     * grid one action. Cancel finishes the page.
     */
    @Test
    public void sharePageShowsTheChannelsOfTheGameAndClosesOnCancel() throws Exception {
        openPage();

        assertEquals("Share game game-share with friends",
                ((TextView) page.findViewById(ResUtil.id("m4399_ope_id_tv_share_title"))).getText().toString());
        assertEquals("[WeChat, Moments, QQ, Qzone]", names("m4399_ope_id_gv_share_internal").toString());
        assertEquals("[Make picture]", names("m4399_ope_id_gv_share_external").toString());
        assertFalse(pictureShown());
        page.findViewById(ResUtil.id("m4399_ope_id_tv_share_cancel")).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * One call is made with the channels reset and another after the login has expired. Each gives
     * only the server's toast, and the last check confirms neither call started the page.
     */
    @Test
    public void nothingToShareOrNoLoginGivesTheServersMessageAndNoPage() throws Exception {
        server.share.setChannels("", "", "", "");
        assertEquals("Nothing to share yet", toastAfter(() -> SharePresenter.showShareDialog(activity)));
        server.expire("1001");
        assertEquals("Log in to share", toastAfter(() -> SharePresenter.showShareDialog(activity)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * With the box and the second cell's app installed, tapping that cell starts the box's SHARE
     * action and carries the player's login and the game as extras. The page finishes once the box
     * returns RESULT_OK.
     */
    @Test
    public void channelTapOpensTheGameBoxShareWithThePlayerAndClosesWhenItReturns() throws Exception {
        installGameBox(true);
        install("com.tencent.mm");
        openPage();

        tap("m4399_ope_id_gv_share_internal", "Moments");
        Intent share = sharedToGameBox();
        assertEquals("com.m4399.gamecenter.action.SHARE", share.getAction());
        assertEquals("com.m4399.gamecenter", share.getPackage());
        // The tapped cell's label is turned into this channel code, and content_type "game" marks
        // a game share rather than a picture.
        assertEquals("wxpyq", share.getStringExtra("to_channel"));
        assertEquals("game", share.getStringExtra("content_type"));
        assertEquals("{\"game_key\":\"game-share\",\"from\":\"1001\"}", share.getStringExtra("shareData"));
        assertEquals("1001", share.getStringExtra("uid"));
        assertEquals("token-1001", share.getStringExtra("access_token"));
        assertEquals("client-game-share", share.getStringExtra("client_id"));
        assertTrue(share.getStringExtra("device_id").contains("\"UID\":\"1001\""));

        // Delivers the box's result to the page as though the started intent had returned.
        shadowOf(page).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    /**
     * An installed box without the share activity makes the tap show an update dialog, and no
     * share intent is started.
     */
    @Test
    public void gameBoxTooOldToShareOffersItsUpdate() throws Exception {
        installGameBox(false);
        openPage();

        tap("m4399_ope_id_gv_share_internal", "Moments");
        assertEquals("Update the Game Box", text(shownDialog("Update"), "m4399_id_tv_title"));
        assertNull(sharedToGameBox());
    }

    /**
     * Neither channel app is installed here. Tapping the first and the fourth internal cells only
     * toasts the server's message for each, and no share intent is started.
     */
    @Test
    public void weChatOrQqAbsentGivesTheServersToastAndSharesNothing() throws Exception {
        installGameBox(true);
        openPage();

        assertEquals("WeChat is not installed", toastAfter(() -> tap("m4399_ope_id_gv_share_internal", "WeChat")));
        assertEquals("QQ is not installed", toastAfter(() -> tap("m4399_ope_id_gv_share_internal", "Qzone")));
        assertNull(sharedToGameBox());
    }

    /**
     * Make picture fills the image view, replaces the external action with Save picture and writes
     * the file into the SDK storage. Once a picture exists, an internal channel tap shares it as
     * content_type "image" with a FileProvider content URI that ends in the cached file's path.
     */
    @Test
    public void makingThePictureShowsAndCachesItAndSharesItAsAnImage() throws Exception {
        installGameBox(true);
        install("com.tencent.mobileqq");
        openPage();

        tap("m4399_ope_id_gv_share_external", "Make picture");
        idleUntil(this::pictureShown);
        assertTrue(pictureShown());
        assertNotNull(((android.widget.ImageView) page.findViewById(ResUtil.id("m4399_ope_id_niv"))).getDrawable());
        assertEquals("[Save picture]", names("m4399_ope_id_gv_share_external").toString());
        // storageDir resolves under the application context that logIn placed in AppContext.
        File cached = new File(AppContext.getInstance().storageDir(), "pictures/" + PICTURE);
        assertTrue(cached.length() > 0);

        tap("m4399_ope_id_gv_share_internal", "QQ");
        Intent share = sharedToGameBox();
        assertEquals("image", share.getStringExtra("content_type"));
        assertEquals("qq", share.getStringExtra("to_channel"));
        assertTrue(share.getStringExtra("image_uri").startsWith("content://cn.m4399.operate.operate.FileProvider/"));
        assertTrue(share.getStringExtra("image_uri").endsWith("/pictures/" + PICTURE));
    }

    /**
     * The login expires after the page is open, so the picture request fails. The toast is the
     * SDK's own string rather than a server message, the placeholder stays, and Make picture is
     * still offered.
     */
    @Test
    public void pictureThatFailsToLoadGivesTheToastAndKeepsTheGameChannels() throws Exception {
        openPage();
        server.expire("1001");

        assertEquals(ResUtil.getString("m4399_ope_share_pic_down_error"),
                toastAfter(() -> tap("m4399_ope_id_gv_share_external", "Make picture")));
        assertFalse(pictureShown());
        assertEquals("[Make picture]", names("m4399_ope_id_gv_share_external").toString());
    }

    /**
     * With channels set only in the third and fourth slots, the page loads the picture without any
     * tap. Advancing the main looper's clock by 300 ms lets work posted with a delay run before
     * polling.
     */
    @Test
    public void pictureOnlyShareLoadsThePictureByItselfAndSavesItToTheDevice() throws Exception {
        server.share.setChannels("", "", "wxhy", "save");
        openPage();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        idleUntil(this::pictureShown);
        assertTrue(pictureShown());

        assertEquals("Picture saved", toastAfter(() -> tap("m4399_ope_id_gv_share_external", "Save picture")));
        // Saving writes the file into the device's public Pictures folder under the same name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURE);
        assertTrue(saved.length() > 0);
    }

    /**
     * Save picture is tapped at once, before the picture this page loads by itself has arrived, so
     * the save fails with a toast.
     */
    @Test
    public void savingBeforeThePictureExistsFails() throws Exception {
        server.share.setChannels("", "", "wxhy", "save");
        openPage();

        assertEquals("Picture not saved", toastAfter(() -> tap("m4399_ope_id_gv_share_external", "Save picture")));
    }
}
