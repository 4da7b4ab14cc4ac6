/*
 * Tests the recorded-videos pages reached from the recording menu, and the publish dialog, with a
 * fresh VideoStorage per test and recordings made by recorded, which writes a video file,
 * registers its duration and first frame with Robolectric's media retriever and stores it as a
 * video or a draft. openMyVideos opens the list page and keeps it in page, which grid, pageView
 * and itemText read, so it must run first. Publishing goes through publish and choose; install
 * puts receiving apps into the shadow package manager so the SDK's intents resolve, and the
 * publish callback's results collect in published.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.record.videolist.DraftsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in player's recorded videos: the lists of my videos and drafts from the recording menu,
 * deleting some, publishing one to the game box, QQ or WeChat, and marking one a draft. The other
 * apps are installed here (or left out) as a device would have them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest extends SdkTestSupport {
    /**
     * Receives each result the publish callback hands back; tests wait for it to become non-empty
     * and read element 0.
     */
    private final List<AlResult<Void>> published = new ArrayList<>();
    /**
     * The page openMyVideos started; null until then.
     */
    private OperateActivity page;

    /**
     * Logs account 3001 in, points AppContext's static context at the application, gives the
     * recording container a new VideoStorage so no recordings carry over from an earlier test, and
     * empties FileProvider's static cache so content URIs for publishing are built for this test's
     * storage folder.
     */
    @Before
    public void logIn() throws Exception {
        server.addAccount("3001", "Kim");
        init("game-video");
        waitHeard(1);
        closed(logInFromIntercept("3001"));
        ReflectionHelpers.setStaticField(AppContext.class, "context", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(RecordContainer.getInstance(), "storage", new VideoStorage());
        // The device's external storage holds the app's folder (Android/data/<package>/...).
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(external.getParentFile().getParentFile().getParentFile().toPath());
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void leave() {
        // Clears the dialogs Robolectric tracks, so shownDialog and the latest dialog in the next
        // test can't return this test's dialogs.
        ShadowDialog.reset();
    }

    private static VideoStorage storage() {
        return RecordContainer.getInstance().storage;
    }

    /** A finished recording of the given length, stored as the recording stores it (type 0 or 1). */
    private String recorded(int seconds, boolean draft) throws Exception {
        // The file is written first and its metadata registered with the shadow retriever, the
        // duration in milliseconds (12 seconds gives "12000") and a 32×18 frame, so the storage
        // can read length and thumbnail from it.
        String path = storage().prepareVideoFile(true);
        VideoEditTest.video(new File(path), seconds);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        // Storing finishes asynchronously, so the combined count of both lists is taken first; the
        // wait below ends once either list has grown.
        int before = storage().getMyVideoRecords().length + storage().getDraftRecords().length;
        // Setting a share URL files the video as a draft; generating its thumbnail files it under
        // my videos, as aMarkedVideoIsADraft and myVideosAndDraftsShowTheStoredRecordings check.
        if (draft) {
            VideoRecordFacade.setShareUrl(path);
        } else {
            storage().generateThumbnail(path, 0);
        }
        idleUntil(() -> storage().getMyVideoRecords().length + storage().getDraftRecords().length > before);
        // A short pause between recordings; the tests rely on the lists showing the newer
        // recording first.
        Thread.sleep(5);
        return path;
    }

    private OperateActivity openMyVideos() throws Exception {
        // Starts the recorder, dismisses its "Got it" guide and opens My videos from the menu
        // dialog; the started page is kept in page for the helpers.
        ScreenRecorder.start(activity);
        tap("Got it");
        // The row takes a tap half a second after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shownDialog().findViewById(ResUtil.id("m4399_ope_id_record_menu_my_video")).performClick();
        page = startedPage();
        idle(3);
        return page;
    }

    private GridView grid() {
        // Looked up in the fragment currently shown, so after switching to drafts these helpers
        // refer to the drafts grid.
        return (GridView) fragmentOf(page).getView().findViewById(ResUtil.id("m4399_record_video_grid_videos"));
    }

    private View pageView(String id) {
        return fragmentOf(page).getView().findViewById(ResUtil.id(id));
    }

    private String itemText(int position, String id) {
        return ((TextView) grid().getChildAt(position).findViewById(ResUtil.id(id))).getText().toString();
    }

    @Test
    public void myVideosAndDraftsShowTheStoredRecordings() throws Exception {
        // Two videos and a draft; the list shows the newer one first, so the 65-second video sits
        // at 0 as "01:05" and the 12-second one at 1 as "00:12".
        recorded(12, false);
        recorded(65, false);
        recorded(8, true);
        openMyVideos();

        assertEquals(2, grid().getChildCount());
        assertEquals("01:05", itemText(0, "m4399_record_video_item_duration"));
        assertEquals("00:12", itemText(1, "m4399_record_video_item_duration"));
        assertNotNull(((ImageView) grid().getChildAt(0).findViewById(ResUtil.id("m4399_record_video_thumbnail"))).getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, pageView("m4399_record_id_nav_tv_drafts").getVisibility());

        pageView("m4399_record_id_nav_tv_drafts").performClick();
        idle(3);
        assertTrue(fragmentOf(page) instanceof DraftsFragment);
        assertEquals(1, grid().getChildCount());
        assertEquals("00:08", itemText(0, "m4399_record_video_item_duration"));
        // The draft row shows its duration and an edit time in the pattern yyyy-MM-dd HH:mm:ss.
        assertTrue(itemText(0, "m4399_record_drafts_item_edit_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void emptyListsOfferNothingToEdit() throws Exception {
        openMyVideos();

        // With no recordings the empty view shows, and neither the edit tab nor, after a clock
        // second, the drafts tab takes taps.
        assertEquals(0, grid().getChildCount());
        assertEquals(View.VISIBLE, pageView("m4399_record_video_empty_content").getVisibility());
        assertFalse(pageView("m4399_record_id_nav_tv_edit").isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(pageView("m4399_record_id_nav_tv_drafts").isClickable());
    }

    @Test
    public void selectedVideosAreDeletedOnceConfirmed() throws Exception {
        String older = recorded(12, false);
        String newer = recorded(20, false);
        openMyVideos();
        pageView("m4399_record_id_nav_tv_edit").performClick();
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(ResUtil.id("m4399_record_video_indicator")).getVisibility());
        // Select all marks both, "Delete (2)"; tapping position 1, the older video, unmarks it,
        // leaving only the newer one counted.
        pageView("m4399_record_video_all_select").performClick();
        assertEquals("Delete (2)", ((TextView) pageView("m4399_ope_record_video_delete")).getText().toString());
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        assertEquals("Delete (1)", ((TextView) pageView("m4399_ope_record_video_delete")).getText().toString());

        // The first delete is cancelled from its dialog and both records stay.
        pageView("m4399_ope_record_video_delete").performClick();
        tap("取消");
        assertEquals(2, storage().getMyVideoRecords().length);

        // Confirming removes the newer video's file and record and keeps the older one, and the
        // grid's adapter follows with one item.
        pageView("m4399_ope_record_video_delete").performClick();
        assertEquals("Delete videos", text(shownDialog("Delete"), "m4399_id_tv_title"));
        tap("Delete");
        idle(2);
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        assertEquals(1, storage().getMyVideoRecords().length);
        assertEquals(older, storage().getMyVideoRecords()[0].getPath());
        assertEquals(1, grid().getAdapter().getCount());
    }

    private String deleteText() {
        return ((TextView) pageView("m4399_ope_record_video_delete")).getText().toString();
    }

    /** The page goes to the back and comes to the front again, and its refresh runs. */
    private void pageBack() {
        // Pausing and resuming the page makes it refresh its list; one clock second lets the
        // refresh run.
        pageController.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aVideoMovedToTheDraftsLeavesTheListWithItsMark() throws Exception {
        recorded(12, false);
        String moved = recorded(20, false);
        recorded(30, false);
        openMyVideos();
        // The game marks one of them a draft while the list is open.
        VideoRecordFacade.setShareUrl(moved);
        idleUntil(() -> storage().getDraftRecords().length == 1);
        pageBack();

        assertEquals(2, grid().getAdapter().getCount());
        pageView("m4399_record_id_nav_tv_edit").performClick();
        pageView("m4399_record_video_all_select").performClick();
        assertEquals("Delete (2)", deleteText());
    }

    @Test
    public void aDraftPublishedToQqLeavesTheDrafts() throws Exception {
        // QQ is installed with an ACTION_SEND activity so the share intent resolves.
        install("com.tencent.mobileqq", "8.0", "com.tencent.mobileqq.activity.JumpActivity", Intent.ACTION_SEND);
        String draft = recorded(12, true);
        openMyVideos();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pageView("m4399_record_id_nav_tv_drafts").performClick();
        idle(3);
        assertEquals(1, grid().getAdapter().getCount());

        // The player publishes the draft from the editor over the list.
        choose(publish(draft), 1);
        idleUntil(() -> !published.isEmpty());
        pageBack();

        assertNull(storage().findByPath(draft));
        assertEquals(0, grid().getAdapter().getCount());
    }

    @Test
    public void aVideoThatJoinsTheListIsNotDeletedForAnother() throws Exception {
        String older = recorded(12, false);
        String marked = recorded(20, false);
        openMyVideos();
        pageView("m4399_record_id_nav_tv_edit").performClick();
        // Marks position 0, the 20-second video. The 30-second recording made next goes to the top
        // after the refresh, so the mark must follow the video, not the position: the count stays
        // 1 and only the marked file is deleted.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        // A recording is stored while the list is away (a clip trimmed late, the editor's copy).
        String joined = recorded(30, false);
        pageBack();

        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("Delete (1)", deleteText());
        pageView("m4399_ope_record_video_delete").performClick();
        tap("Delete");
        idle(2);
        assertFalse(new File(marked).exists());
        assertTrue(new File(joined).exists());
        assertTrue(new File(older).exists());
    }

    @Test
    public void marksOffScreenAreClearedWhenEditingAgain() throws Exception {
        // 18 recordings, enough that scrolling to the last moves the first one off screen, as
        // asserted below.
        for (int i = 0; i < 18; i++) {
            recorded(10 + i, false);
        }
        openMyVideos();
        // The player marks the first, leaves edit mode, scrolls down and edits again.
        View edit = pageView("m4399_record_id_nav_tv_edit");
        edit.performClick();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertEquals("Delete (1)", deleteText());
        // Leaving edit mode, scrolling to position 17 and entering edit mode again must clear the
        // mark on position 0 though its view is no longer shown: the button reads "Delete" without
        // a count.
        edit.performClick();
        grid().setSelection(17);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(grid().getFirstVisiblePosition() > 0);

        edit.performClick();
        assertEquals("Delete", deleteText());
    }

    @Test
    public void tappingAVideoOpensItInTheEditor() throws Exception {
        String path = recorded(12, false);
        openMyVideos();
        // Tapping outside edit mode starts the editor activity with VideoEditFragment as its entry
        // fragment and the video's path as input.
        grid().performItemClick(grid().getChildAt(0), 0, 0);

        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals("cn.m4399.operate.video.edit.ui.VideoEditFragment", editor.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        assertEquals(path, editor.getStringExtra(VideoEditFragment.INPUT_KEY));
    }

    @Test
    public void aMarkedVideoIsADraft() throws Exception {
        // A draft keeps its path and its duration in milliseconds, 9 seconds giving 9000, and does
        // not appear under my videos.
        String path = recorded(9, true);

        VideoRecord[] drafts = storage().getDraftRecords();
        assertEquals(1, drafts.length);
        assertEquals(path, drafts[0].getPath());
        assertEquals(9000, drafts[0].getDuration());
        assertEquals(0, storage().getMyVideoRecords().length);
    }

    // ---- publishing ----

    private static ShadowPackageManager packages() {
        return shadowOf(AppContext.getContext().getPackageManager());
    }

    private static void install(String packageName, String version, String activity, String action) {
        // Installs a package with one activity answering the action in the default category; an
        // implicit intent passed to startActivity only resolves to activities that declare
        // CATEGORY_DEFAULT.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        packages().installPackage(info);
        ComponentName component = new ComponentName(packageName, activity);
        packages().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(component, filter);
    }

    private static void installGameBox(String version) {
        // The game box receives videos through its router action.
        install("com.m4399.gamecenter", version, "com.m4399.gamecenter.RouterActivity",
                "com.m4399.gamecenter.action.ROUTER");
    }

    private Dialog publish(String path) throws InterruptedException {
        // Opens the publish dialog for the path; the callback's result is added to published.
        VideoRecordFacade.startRecord(activity, path, published::add);
        return shownDialog();
    }

    /** Taps the channel; returns the toast it shows at once, if any. */
    private String choose(Dialog dialog, int channel) throws InterruptedException {
        GridView channels = (GridView) dialog.findViewById(ResUtil.id("m4399_ope_share_gv_channel"));
        // The channel grid has no size in the test; measuring and laying it out at 600×200 makes
        // it create the child views that performItemClick needs.
        channels.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        channels.layout(0, 0, 600, 200);
        // The toast is reset before the tap and read before idling, so it is the one the tap
        // showed at once, or null if none.
        ShadowToast.reset();
        channels.performItemClick(channels.getChildAt(channel), channel, channel);
        String toast = ShadowToast.getTextOfLatestToast();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return toast;
    }

    @Test
    public void aVideoGoesToTheGameBoxPublishPage() throws Exception {
        // 6.8.0 takes the video: channel 0 starts the box's router with the publish route, a
        // content URI from FileProvider and the duration in whole seconds, 12.
        installGameBox("6.8.0");
        String path = recorded(12, false);
        Dialog dialog = publish(path);
        assertNotNull(((ImageView) dialog.findViewById(ResUtil.id("m4399_ope_share_iv_pic"))).getDrawable());
        choose(dialog, 0);
        idleUntil(() -> !published.isEmpty());

        assertTrue(published.get(0).success());
        Intent box = shadowOf(activity).getNextStartedActivity();
        assertEquals("playervideo/publish", box.getStringExtra("routerUrl"));
        assertEquals("com.m4399.gamecenter", box.getPackage());
        Uri video = Uri.parse(box.getStringExtra("video_path"));
        assertEquals("content", video.getScheme());
        assertEquals(12, box.getIntExtra("video_duration", 0));
        // A video of My videos stays there after it is published.
        assertNotNull(storage().findByPath(path));
    }

    @Test
    public void aGameBoxOfATwoDigitVersionGetsTheVideo() throws Exception {
        // 6.10.0 must count as newer than 6.6.0, which anOldGameBoxIsOpenedWithoutTheVideo treats
        // as old; comparing the text would put "6.10.0" below "6.6.0", since '1' sorts before '6'.
        installGameBox("6.10.0");
        choose(publish(recorded(12, false)), 0);
        idleUntil(() -> !published.isEmpty());

        Intent box = shadowOf(activity).getNextStartedActivity();
        assertEquals("playervideo/publish", box.getStringExtra("routerUrl"));
        assertEquals("content", Uri.parse(box.getStringExtra("video_path")).getScheme());
    }

    @Test
    public void aVideoShorterThanTheGameBoxTakesIsNotPublished() throws Exception {
        installGameBox("6.8.0");
        // The server's minimum of 30 seconds refuses the 12-second video with a toast naming the
        // game, and nothing is published or started.
        server.video.setMinSeconds(30);
        Dialog dialog = publish(recorded(12, false));
        choose(dialog, 0);
        idleUntil(() -> ShadowToast.showedToast("Videos of game-video need 30 seconds at least"));

        assertTrue(ShadowToast.showedToast("Videos of game-video need 30 seconds at least"));
        assertTrue(published.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anOldGameBoxIsOpenedWithoutTheVideo() throws Exception {
        installGameBox("6.6.0");
        // The old box is opened by its launcher activity, so a MAIN and LAUNCHER entry is added
        // for it; publishing then reports nothing and the home activity is what starts.
        ComponentName home = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.HomeActivity");
        packages().addActivityIfNotPresent(home);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(home, main);
        Dialog dialog = publish(recorded(12, false));
        choose(dialog, 0);
        idle(3);

        assertTrue(published.isEmpty());
        Intent box = shadowOf(activity).getNextStartedActivity();
        assertEquals(home, box.getComponent());
    }

    @Test
    public void aNewVideoSharedToQqLeavesNoRecord() throws Exception {
        install("com.tencent.mobileqq", "8.0", "com.tencent.mobileqq.activity.JumpActivity", Intent.ACTION_SEND);
        String path = recorded(12, false);
        // The record is removed first, so the video has none when it is shared, as with a new
        // recording.
        storage().deleteByPath(path);
        Dialog dialog = publish(path);
        choose(dialog, 1);
        // The first wait ends on either a record showing up or the result arriving; after a clock
        // second and the result, the final assertion requires that no record was left behind.
        idleUntil(() -> storage().findByPath(path) != null || !published.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> !published.isEmpty());

        assertTrue(published.get(0).success());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertNull(storage().findByPath(path));
    }

    @Test
    public void absentAppsAndNoNetworkAreTold() throws Exception {
        Dialog dialog = publish(recorded(12, false));
        // Without QQ or WeChat installed, channels 1 and 2 only toast; with no active network,
        // channel 0 toasts the no-connection message.
        assertEquals("Install QQ to share the video", choose(dialog, 1));
        assertEquals("Install WeChat to share the video", choose(dialog, 2));

        ConnectivityManager connectivity = (ConnectivityManager) AppContext.getContext().getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ResUtil.getString(ResUtil.string("m4399_network_error_no_connection")), choose(dialog, 0));
        assertTrue(published.isEmpty());
        // Nothing is published until the dialog is closed, which hands back one failed result.
        dialog.findViewById(ResUtil.id("m4399_ope_share_iv_close")).performClick();
        assertFalse(published.get(0).success());
    }
}
