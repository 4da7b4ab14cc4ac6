/*
 * Drives screen recording end to end under Robolectric, from the user center's menu through the
 * permission page, the capture consent, the recording service and the floating control, to the
 * videos kept in storage. Each test logs in, puts the recorder singletons back to a fresh state
 * and sets the free space, then walks the flow with the helpers here. Service commands are handed
 * over one at a time by deliverToService, and the first command builds the one service controller
 * that later commands reuse. Results are read from the recorder's state, the window manager's
 * views, toasts, dialogs and the stored video records.
 */
package cn.m4399.operate;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import cn.m4399.operate.video.record.container.PermissionFragment;
import cn.m4399.operate.video.record.container.RecordUtil;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.lang.reflect.Proxy;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.ffmpeg.FfmpegLoader;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.container.RecordService;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import stubs.server.VideoEditEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in player records the screen from the user center's way in: the menu, the permission
 * steps, the recording under the floating control and the stored video. The device's answers
 * (microphone grant, screen-capture consent, free space, the encoder's output and the video's
 * metadata) are set here as the device would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest extends SdkTestSupport {
    /**
     * Built on the first command a test delivers and reused for every later one, so fields the
     * service keeps between commands (such as its executor) stay in place; JUnit makes a new test
     * instance per test, so this starts null each time.
     */
    private ServiceController<RecordService> service;
    /**
     * The storage stats in freeSpace are keyed by this path, so it has to be set before freeSpace
     * is first called.
     */
    private String videoDir;

    @Before
    public void logIn() throws Exception {
        server.addAccount("2001", "Rae");
        init("game-record");
        waitHeard(1);
        closed(logInFromIntercept("2001"));
        Application app = RuntimeEnvironment.getApplication();
        // Code that reads AppContext's static context gets this test's application instead of one
        // left from an earlier test.
        ReflectionHelpers.setStaticField(AppContext.class, "context", app);
        // A new process: the recorder's state is new, on this device's storage.
        RecordContainer container = RecordContainer.getInstance();
        // The container is a process-wide singleton that outlives each test, so its storage, state
        // and watcher go back to a fresh start here; without this, a recording left by one test
        // would carry into the next.
        ReflectionHelpers.setField(container, "storage", new VideoStorage());
        ReflectionHelpers.setField(container, "state", RecordContainer.STATE_IDLE);
        ReflectionHelpers.setField(container, "watcher", null);
        // The suspension manager is also a singleton; dropping its view reference keeps a control
        // from an earlier test's window out of this one.
        ReflectionHelpers.setField(SuspensionManager.getInstance(), "suspensionView", null);
        videoDir = new File(app.getExternalFilesDir(null), "op_video").getPath();
        // 2L << 30 is 2 GiB, which freeSpace turns into 524288 free blocks of 4096 bytes, enough
        // for a recording to start; low-space tests lower it afterwards.
        freeSpace(2L << 30);
    }

    /** The game's process ends: the control leaves the game's window and stops following the player. */
    @After
    public void leave() {
        // Removes the floating control from the window so control() in the next test finds nothing
        // left over.
        SuspensionManager.getInstance().hide();
        // Without this the manager stays registered for account changes, and logins or logouts in
        // later tests would still reach it.
        AccountProvider.getInstance().unregister(SuspensionManager.getInstance());
    }

    private void freeSpace(long bytes) {
        // Arguments are the total, free and available block counts at 4096 bytes a block, with the
        // total 1000 blocks larger than what is free; for example 10L << 20 bytes gives 2560 free
        // and available blocks and 3560 in all.
        ShadowStatFs.registerStats(videoDir, (int) (bytes / 4096) + 1000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** The system's consent answer: the projection token a granted capture carries. */
    private static Intent consent() {
        // The projection's binder; asBinder on the proxy returns it, so binder and interface point
        // at each other.
        Binder token = new Binder();
        // A dynamic proxy answers every IMediaProjection call with no real capture: true for
        // boolean results, 0 for int results and null for everything else, including void methods.
        IInterface projection = (IInterface) Proxy.newProxyInstance(ScreenRecordTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // With the interface attached, queryLocalInterface on this token returns the proxy for the
        // IMediaProjection descriptor, so asInterface on the token gets the proxy back with no
        // IPC.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        // The extra under which the platform reads a granted projection's binder from the consent
        // result.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    /**
     * Polls up to 300 rounds, idling the main looper between rounds, and searches the shown
     * dialogs newest first; the first dialog that is still showing and holds the id wins, so a
     * reopened menu is found rather than an older, dismissed one. After 300 empty rounds it fails
     * the test.
     */
    private View menuView(String id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int d = dialogs.size() - 1; d >= 0; d--) {
                if (dialogs.get(d).isShowing() && dialogs.get(d).findViewById(ResUtil.id(id)) != null) {
                    return dialogs.get(d).findViewById(ResUtil.id(id));
                }
            }
            idle();
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The service the SDK started gets its next command, as the system hands it on. */
    private void deliverToService() throws InterruptedException {
        // Each getNextStartedService call consumes one start intent, so each call to this helper
        // handles exactly one command in the order the SDK sent them; it gives up after 300 idle
        // rounds.
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            idle();
        }
        assertNotNull("no service command", intent);
        // The service is created only once, from the first intent, and later intents are delivered
        // to that same instance, as the system does for a running service.
        if (service == null) {
            service = Robolectric.buildService(RecordService.class, intent).create();
        }
        // Flags 0 and start id 1 on every command.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Opens the menu from the user center's way in (the guide the first time) and takes an entrance. */
    private OperateActivity openEntrance(String entrance) throws Exception {
        ScreenRecorder.start(activity);
        // A guide shows only the first time, so tapping through it is conditional and the helper
        // works on later visits too.
        if (helpShown()) {
            tap("Got it");
        }
        menuView(entrance).performClick();
        return startedPage();
    }

    /**
     * Treats the latest dialog as the guide when it is showing but lacks the menu's entrance row;
     * with no dialog, or a dismissed one, it returns false.
     */
    private static boolean helpShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(ResUtil.id("m4399_record_id_ll_entrance")) == null;
    }

    /** Opens the menu the first time, takes an entrance and gives the permissions. */
    private OperateActivity consented(String entrance) throws Exception {
        OperateActivity page = openEntrance(entrance);
        // The microphone is granted before the permission page's button is tapped, so that page
        // finds it granted and goes on to ask for screen capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Got it");
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull("no screen capture consent asked", capture);
        // The page's capture request is answered with RESULT_OK and the projection token from
        // consent().
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, consent());
        return page;
    }

    /** Opens the menu, takes an entrance, gives the permissions, and the recording starts. */
    private OperateActivity startRecording(String entrance) throws Exception {
        // Two commands must follow consent, one before and one after the page closes; if either
        // never comes, deliverToService fails with "no service command".
        OperateActivity page = consented(entrance);
        deliverToService();
        closed(page);
        deliverToService();
        // Lets the main looper run the work queued by the second command, such as adding the
        // floating control.
        idle(5);
        return page;
    }

    /**
     * The floating control is the window-manager view of class SuspensionController other than the
     * activity's decor view; null means the control has been taken away, which several tests
     * check.
     */
    private View control() {
        View decor = activity.getWindow().getDecorView();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view != decor && view.getClass().getSimpleName().equals("SuspensionController")) {
                return view;
            }
        }
        return null;
    }

    /**
     * A down and an up 50 ms apart at the same point, y = 10; x picks the half of the control that
     * is hit, and the tests use 4 or 5 for the left and width minus 4 for the right.
     */
    private static void tapAt(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * The encoder writes the video (one frame a second, in the ffmpeg stand-in's format); the
     * device then reads its length and frames from it.
     */
    private static String encoded(long durationMs) throws Exception {
        // The file the recorder writes to; its content is written at one frame per second, so
        // 45000 ms gives 45 frames and 12000 ms gives 12.
        String path = RecordContainer.getInstance().storage.prepareVideoFile(false);
        VideoEditTest.video(new File(path), (int) (durationMs / 1000));
        DataSource source = DataSource.toDataSource(path);
        // The metadata retriever's shadow answers for this data source only, so the duration and
        // frame registered here are what the SDK reads when it saves the video.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        // A frame at time 0, from which the stored video's thumbnail is made.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        return path;
    }

    @Test
    public void recordsTheScreenUntilThePlayerStopsIt() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        assertEquals(RecordContainer.STATE_RECORDING, RecordContainer.getInstance().getState());
        View control = control();
        assertNotNull("the floating control shows", control);
        String path = encoded(12000);

        // On a plain recording, a tap on the left part stops it and brings back a page with a
        // message view.
        tapAt(control, 5);
        assertNotNull(menuView("m4399_component_stub_msg_view"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        // Robolectric does not destroy a stopped service by itself; destroying it runs the
        // service's teardown, after which the video record is stored.
        service.destroy();
        idleUntil(() -> RecordContainer.getInstance().storage.getMyVideoRecords().length > 0);

        VideoRecord[] videos = RecordContainer.getInstance().storage.getMyVideoRecords();
        assertEquals(1, videos.length);
        assertEquals(path, videos[0].getPath());
        // The stored duration comes from the registered metadata (12000 ms), and the thumbnail
        // file comes from the frame at time 0.
        assertEquals(12000, videos[0].getDuration());
        assertTrue(new File(videos[0].getThumbnailPath()).length() > 0);
        assertEquals(RecordContainer.STATE_IDLE, RecordContainer.getInstance().getState());
    }

    /** The device kept the ffmpeg library from an earlier download, as the loader stores it. */
    private void keepFfmpeg() throws Exception {
        ((AtomicBoolean) ReflectionHelpers.getStaticField(FfmpegLoader.class, "soLoaded")).set(false);
        // With the ABI set, the loader picks the arm64-v8a library, whose name this copy matches.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        byte[] library = Files.readAllBytes(VideoEditEndpoints.libraryFile().toPath());
        String md5 = VideoEditEndpoints.md5(library);
        File dir = new File(new File(activity.getFilesDir(), AccountProvider.STORAGE_DIR), "ffmpeg");
        dir.mkdirs();
        // The file name joins the ABI and the MD5 of the library bytes, in a directory named
        // ffmpeg under the account storage directory of the app's files dir.
        File copy = new File(dir, "ffmpeg_arm64-v8a_" + md5 + ".so");
        Files.write(copy.toPath(), library);
        // The stored path and MD5 match the copy just written, so the loader can use it without a
        // download.
        Prefs.putString("ffmpeg_so_path", copy.getPath());
        Prefs.putString("ffmpeg_so_md5", md5);
    }

    /**
     * Reads the records again on every call, so the idleUntil lambdas see records stored while the
     * looper runs.
     */
    private static VideoRecord[] myVideos() {
        return RecordContainer.getInstance().storage.getMyVideoRecords();
    }

    @Test
    public void clipRecordingKeepsTheLastSecondsOfALongerRecording() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        assertEquals(RecordContainer.STATE_RECORDING, RecordContainer.getInstance().getState());
        String source = encoded(45000);

        // A tap on the right edge of the clip control keeps the last seconds of the recording.
        tapAt(control(), control().getWidth() - 4);
        idleUntil(() -> myVideos().length > 0);

        assertEquals(1, myVideos().length);
        VideoRecord clip = myVideos()[0];
        // 45000 ms of source gives a 30000 ms clip, the default clip length.
        assertEquals(30000, clip.getDuration());
        List<String> frames = VideoEditTest.frames(new File(clip.getPath()));
        assertEquals(30, frames.size());
        // Source frames run from 0 to 44, so the last 30 start at frame 15.
        assertEquals("0:frame 15", frames.get(0));
        // The full-length source file is removed once the clip is made.
        assertFalse(new File(source).exists());
    }

    @Test
    public void clipRecordingKeepsAShorterRecordingWhole() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        String source = encoded(20000);

        tapAt(control(), control().getWidth() - 4);
        idleUntil(() -> myVideos().length > 0);

        // 20000 ms is under the 30 s clip length, so the record points at the source file itself,
        // with all 20 frames.
        assertEquals(source, myVideos()[0].getPath());
        assertEquals(20000, myVideos()[0].getDuration());
        assertEquals(20, VideoEditTest.frames(new File(source)).size());
    }

    private static String textOf(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theMenuComesAfterTheGuideOnTheFirstVisitOnly() throws Exception {
        ScreenRecorder.start(activity);
        // The first visit shows the guide titled "Screen recording" before the menu.
        assertEquals("Screen recording", text(shownDialog(), "m4399_id_tv_title"));
        tap("Got it");
        View clip = menuView("m4399_record_id_entrance_edit");
        assertEquals("Clip recording 30s",
                textOf(clip.findViewById(ResUtil.id("m4399_id_record_menu_entrance_tv_title"))));
        View myVideos = menuView("m4399_ope_id_record_menu_my_video");
        // No stored videos yet, so the count reads 0, and the settings row shows the default 30 s
        // clip.
        assertEquals("0", textOf(myVideos.findViewById(ResUtil.id("m4399_record_id_menu_prompt"))));
        View settings = menuView("m4399_ope_id_record_menu_set");
        assertEquals("Clip 30s", textOf(settings.findViewById(ResUtil.id("m4399_record_id_menu_prompt"))));
        ShadowDialog.getLatestDialog().dismiss();

        ScreenRecorder.start(activity);
        // On the second visit the menu's entrance row shows at once, with no guide.
        assertNotNull(shownDialog().findViewById(ResUtil.id("m4399_record_id_ll_entrance")));
        assertTrue(ScreenRecorder.isSupported());
    }

    @Test
    public void settingsKeepTheClipLengthAndTheMicrophoneSwitch() throws Exception {
        ScreenRecorder.start(activity);
        tap("Got it");
        // The row takes a tap half a second after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menuView("m4399_ope_id_record_menu_set").performClick();
        GridView durations = (GridView) menuView("m4399_record_setting_durations");
        // A GridView makes its child views only after measure and layout, so without these
        // getChildAt(2) would return null.
        durations.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        durations.layout(0, 0, 400, 200);
        assertEquals(0, durations.getCheckedItemPosition());
        // Position 2 of the durations list, which is saved below as 120 seconds; position 0 was
        // checked before, the 30 s default.
        durations.performItemClick(durations.getChildAt(2), 2, 2);
        // A second layout rebinds the children so the new selection shows on the item's container.
        durations.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        durations.layout(0, 0, 400, 200);
        assertTrue(durations.getChildAt(2).findViewById(ResUtil.id("m4399_item_view_container")).isSelected());
        // Turns the microphone off, which buildConfig then reads as no audio.
        menuView("m4399_record_id_micro_switch").performClick();
        menuView("m4399_id_record_setting_quit").performClick();

        assertEquals(120, RecordUtil.getDurationSeconds());
        assertFalse(RecordUtil.isVoiceOn());
        assertFalse(RecordContainer.getInstance().storage.buildConfig(false).audio);
        // The microphone switch is each player's own.
        UserModel me = AccountProvider.getInstance().getUser();
        // A second user with a different id; while that user is current the switch reads as on,
        // and it reads off again once the first user is back.
        UserModel other = new UserModel();
        other.uid = "2002";
        other.state = "state-2002";
        AccountProvider.getInstance().saveUser(other);
        assertTrue(RecordUtil.isVoiceOn());
        AccountProvider.getInstance().saveUser(me);
        assertFalse(RecordUtil.isVoiceOn());
        // The menu, back in front, shows the new length.
        View settings = menuView("m4399_ope_id_record_menu_set");
        // Giving the menu window focus again makes the menu refresh its rows, so the prompt reads
        // the new length.
        settings.getRootView().dispatchWindowFocusChanged(true);
        assertEquals("Clip 120s", textOf(settings.findViewById(ResUtil.id("m4399_record_id_menu_prompt"))));
    }

    @Test
    public void quittingFromTheMenuStopsTheRecordingAndTakesTheControlAway() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        // Opening the menu while recording offers a quit row, which asks for confirmation before
        // stopping.
        ScreenRecorder.start(activity);
        menuView("m4399_id_record_menu_quit").performClick();
        assertEquals("Quit recording?", text(shownDialog("Quit"), "m4399_id_tv_dialog_title"));
        tap("Quit");

        // After the confirmation the control is gone and a stop was sent to the service.
        assertEquals(null, control());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void refusedMicrophoneBringsNoRecording() throws Exception {
        OperateActivity page = openEntrance("m4399_record_id_entrance_recording");
        // With the rationale flag set, the refusal is one that can still be asked again, so the
        // page only finishes; nothing is sent to the service.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        tap("Got it");
        answerPermission(page, PackageManager.PERMISSION_DENIED);

        assertTrue(page.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void microphoneRefusedForGoodLeadsToTheAppSettings() throws Exception {
        OperateActivity page = openEntrance("m4399_record_id_entrance_recording");
        tap("Got it");
        // Without the rationale flag, a denial counts as refused for good, and a dialog leads to
        // the app's settings instead.
        answerPermission(page, PackageManager.PERMISSION_DENIED);

        Dialog settings = shownDialog();
        ViewGroup rows = (ViewGroup) settings.findViewById(ResUtil.id("m4399_record_permission_item"));
        // Only the microphone is missing, so the dialog lists just one row.
        assertEquals(1, rows.getChildCount());
        assertEquals("Microphone", textOf(rows.getChildAt(0).findViewById(ResUtil.id("m4399_record_id_micro_title"))));
        rows.getChildAt(0).performClick();
        // A tap on the row opens the app details settings for this package, for a result.
        Intent appSettings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + page.getPackageName(), appSettings.getDataString());
    }

    private static void answerPermission(OperateActivity page, int grant) {
        // Robolectric records permission requests without answering them, so the result is fed to
        // the page by hand, after checking the first permission asked for is the microphone.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    @Test
    public void refusedScreenCaptureBringsNoRecording() throws Exception {
        OperateActivity page = openEntrance("m4399_record_id_entrance_recording");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Got it");
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        // A cancelled consent carries no data; the page finishes, no command goes to the service
        // and the recorder stays idle.
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        assertTrue(page.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(RecordContainer.STATE_IDLE, RecordContainer.getInstance().getState());
    }

    @Test
    public void tooLittleSpaceAtTheStartRecordsNothing() throws Exception {
        // 10L << 20 is 10 MiB; the commands are still sent, but the recorder goes back to idle
        // with a toast and no control is added.
        freeSpace(10L << 20);
        startRecording("m4399_record_id_entrance_recording");

        assertEquals(RecordContainer.STATE_IDLE, RecordContainer.getInstance().getState());
        assertNull(control());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough storage space"));
    }

    @Test
    public void spaceRunningOutDuringTheRecordingStopsItAndTellsTheFreeSpace() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        String path = encoded(8000);
        freeSpace(10L << 20);
        // Five minutes on, the service's storage check runs.
        ScheduledThreadPoolExecutor checks = ReflectionHelpers.getField(service.get(), "executor");
        ((Runnable) checks.getQueue().peek()).run();
        // The storage check runs off the main thread's order, so the test waits until the control
        // has been removed.
        idleUntil(() -> control() == null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        // Gives the main looper a second to show the dialog after the service is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog dialog = shownDialog("OK");
        // The message gives the free space, 10 from the 10 MiB set above, and the recording made
        // so far is kept.
        assertTrue(text(dialog, "m4399_record_id_check_content").startsWith("Not enough storage space: 10."));
        idleUntil(() -> myVideos().length > 0);
        assertEquals(path, myVideos()[0].getPath());
    }

    @Test
    public void spaceRunningOutDuringAClipRecordingAlsoTellsTheFreeSpace() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        String path = encoded(8000);
        freeSpace(10L << 20);
        ScheduledThreadPoolExecutor checks = ReflectionHelpers.getField(service.get(), "executor");
        ((Runnable) checks.getQueue().peek()).run();
        idleUntil(() -> control() == null);
        // The clip path pauses the recorder, then stops the service.
        deliverToService();
        // 300 ms between the two commands, the gap the clip path needs before the second one is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        deliverToService();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog dialog = shownDialog("OK");
        assertTrue(text(dialog, "m4399_record_id_check_content").startsWith("Not enough storage space: 10."));
        idleUntil(() -> myVideos().length > 0);
        // Only one record is stored, the partly recorded source.
        assertEquals(1, myVideos().length);
        assertEquals(path, myVideos()[0].getPath());
    }

    @Test
    public void belowAndroidOTheServiceGoesToTheForegroundWithItsNotification() throws Exception {
        consented("m4399_record_id_entrance_recording");
        // The service starts on a device's Android 7.1.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only while the first command is handled, and restored in finally so
        // the rest of the test and later tests see the real value even if delivery fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            deliverToService();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Below Android O the service shows its foreground notification, whose text is checked
        // here.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Recording the screen", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startingAgainFromTheMenuWhileRecordingKeepsOneTimer() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        // The control's timer before a second start, to compare after the restart.
        ScheduledExecutorService timer = ReflectionHelpers.getField(control(), "timer");
        // The control's time starts again with one timer.
        OperateActivity page = openEntrance("m4399_record_id_entrance_recording");
        // The microphone was granted during the first start, so this time the page goes straight
        // to the capture consent.
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, consent());
        deliverToService();
        closed(page);
        deliverToService();
        idle(5);

        assertEquals(RecordContainer.STATE_RECORDING, RecordContainer.getInstance().getState());
        // Restarting shuts the old timer and puts a new, running one on the control, so only the
        // new one keeps time.
        assertTrue(timer.isShutdown());
        assertFalse(((ScheduledExecutorService) ReflectionHelpers.getField(control(), "timer")).isShutdown());
    }

    @Test
    public void theGameLeavingWhileTheClipLibraryLoadsBringsNoControl() throws Exception {
        keepFfmpeg();
        OperateActivity page = consented("m4399_record_id_entrance_edit");
        deliverToService();
        // Back in the game, the library loads; the player leaves the game meanwhile.
        closed(page);
        // The game's activity finishes before the second command, so no control is added to a
        // window that is going away.
        activity.finish();
        deliverToService();

        assertNull(control());
    }

    @Test
    public void theClipBubbleIsNotShownOverAGameThatLeftMeanwhile() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        encoded(10000);
        tapAt(control(), control().getWidth() - 4);
        // The bubble is due 3 s after the clip; the player leaves the game before.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.getClass().getSimpleName().equals("ClipSuccessDialog"));
        }
    }

    @Test
    public void leavingTheGameStopsTheRecordingAndKeepsIt() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        String path = encoded(5000);
        // Pausing the game stops the recording, shows a toast, removes the control and sends a
        // stop to the service; the video is stored once the service is destroyed.
        game.pause();

        assertEquals("The recording stopped and was saved", ShadowToast.getTextOfLatestToast());
        assertNull(control());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        idleUntil(() -> myVideos().length > 0);
        assertEquals(path, myVideos()[0].getPath());
    }

    @Test
    public void theLeftHalfOfTheClipControlEndsTheRecordingWithoutKeepingIt() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        String source = encoded(10000);
        // On the clip control, the left half ends the recording without saving: the source file is
        // deleted and the menu comes back.
        tapAt(control(), 4);

        assertNull(control());
        assertFalse(new File(source).exists());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertNotNull(menuView("m4399_record_id_entrance_edit"));
    }

    @Test
    public void afterSavingTheControlRecordsAgainOnTheRightAndLeavesOnTheLeft() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        encoded(3000);
        tapAt(control(), 5);
        service.destroy();
        // Consumes the activity started when the recording stopped, so the next check sees only
        // what the right-hand tap starts.
        shadowOf(activity).getNextStartedActivity();

        tapAt(control(), control().getWidth() - 4);
        Intent again = shadowOf(activity).getNextStartedActivity();
        // After saving, the right half starts recording again, through a page that opens with the
        // permission fragment.
        assertEquals(PermissionFragment.class.getName(), again.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        // The left half now takes the control away and brings back the menu.
        tapAt(control(), 4);
        assertNull(control());
        assertNotNull(menuView("m4399_record_id_entrance_recording"));
    }

    @Test
    public void theControlFollowsTheFingerAndSnapsToTheNearerEdge() throws Exception {
        startRecording("m4399_record_id_entrance_recording");
        View control = control();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) control.getLayoutParams();
        int width = activity.getWindow().getDecorView().getWidth();
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger went down at x = 10, so moving it to half the width plus 60 puts the control
        // at half the width plus 50: the control keeps the same offset from the finger.
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, width / 2f + 60, 90, 0));
        assertEquals(width / 2 + 50, params.x);
        int y = params.y;
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, width / 2f + 60, 90, 0));
        // One second lets the snap finish after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The control ended right of the middle, so it snaps flush to the right edge (width minus
        // its own width) with y unchanged, and the recording goes on.
        assertEquals(width - control.getWidth(), params.x);
        assertEquals(y, params.y);
        assertEquals(RecordContainer.STATE_RECORDING, RecordContainer.getInstance().getState());
    }

    @Test
    public void theFirstClipRecordingShowsTheTipOnceAndASwitchOfPlayerEndsTheRecording() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        // The first clip recording shows a tip window next to the control.
        View tip = tip();
        assertNotNull(tip);
        assertEquals("Tap the right half of the control to keep the last 30 seconds",
                textOf(tip.findViewById(ResUtil.id("m4399_record_fab_pop_content"))));
        // A tap on the control removes the tip.
        tapAt(control(), 20);
        assertNull(tip());

        // Logging out is a switch of player, which takes the control away and stops the service.
        AccountProvider.getInstance().logout();
        assertNull(control());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    private View tip() {
        // Finds the tip as any window-manager view holding the tip's content view; null once the
        // tip is gone.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view.findViewById(ResUtil.id("m4399_record_fab_pop_content")) != null) {
                return view;
            }
        }
        return null;
    }
}
