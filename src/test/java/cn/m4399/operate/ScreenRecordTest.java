package cn.m4399.operate;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
    private ServiceController<RecordService> service;
    private String videoDir;

    @Before
    public void logIn() throws Exception {
        server.addAccount("2001", "Rae");
        init("game-record");
        waitHeard(1);
        closed(logInFromIntercept("2001"));
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppContext.class, "context", app);
        // A new process: the recorder's state is new, on this device's storage.
        RecordContainer container = RecordContainer.getInstance();
        ReflectionHelpers.setField(container, "storage", new VideoStorage());
        ReflectionHelpers.setField(container, "state", RecordContainer.STATE_IDLE);
        ReflectionHelpers.setField(container, "watcher", null);
        ReflectionHelpers.setField(SuspensionManager.getInstance(), "suspensionView", null);
        videoDir = new File(app.getExternalFilesDir(null), "op_video").getPath();
        freeSpace(2L << 30);
    }

    private void freeSpace(long bytes) {
        ShadowStatFs.registerStats(videoDir, (int) (bytes / 4096) + 1000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** The system's consent answer: the projection token a granted capture carries. */
    private static Intent consent() {
        Binder token = new Binder();
        IInterface projection = (IInterface) Proxy.newProxyInstance(ScreenRecordTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    private View menuView(String id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(ResUtil.id(id)) != null) {
                return dialog.findViewById(ResUtil.id(id));
            }
            idle();
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The service the SDK started gets its next command, as the system hands it on. */
    private void deliverToService() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            idle();
        }
        assertNotNull("no service command", intent);
        if (service == null) {
            service = Robolectric.buildService(RecordService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Opens the menu from the user center's way in, takes an entrance and gives the permissions. */
    private OperateActivity startRecording(String entrance) throws Exception {
        ScreenRecorder.start(activity);
        tap("Got it");
        menuView(entrance).performClick();
        OperateActivity page = startedPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Got it");
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull("no screen capture consent asked", capture);
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, consent());
        deliverToService();
        closed(page);
        deliverToService();
        idle(5);
        return page;
    }

    private View control() {
        View decor = activity.getWindow().getDecorView();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view != decor && view.getClass().getSimpleName().equals("SuspensionController")) {
                return view;
            }
        }
        return null;
    }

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
        String path = RecordContainer.getInstance().storage.prepareVideoFile(false);
        VideoEditTest.video(new File(path), (int) (durationMs / 1000));
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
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

        tapAt(control, 5);
        assertNotNull(menuView("m4399_component_stub_msg_view"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        service.destroy();
        idleUntil(() -> RecordContainer.getInstance().storage.getAllRecords().length > 0);

        VideoRecord[] videos = RecordContainer.getInstance().storage.getAllRecords();
        assertEquals(1, videos.length);
        assertEquals(path, videos[0].getPath());
        assertEquals(12000, videos[0].getDuration());
        assertTrue(new File(videos[0].getThumbnailPath()).length() > 0);
        assertEquals(RecordContainer.STATE_IDLE, RecordContainer.getInstance().getState());
    }

    /** The device kept the ffmpeg library from an earlier download, as the loader stores it. */
    private void keepFfmpeg() throws Exception {
        ((AtomicBoolean) ReflectionHelpers.getStaticField(FfmpegLoader.class, "soLoaded")).set(false);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        byte[] library = Files.readAllBytes(VideoEditEndpoints.libraryFile().toPath());
        String md5 = VideoEditEndpoints.md5(library);
        File dir = new File(new File(activity.getFilesDir(), AccountProvider.STORAGE_DIR), "ffmpeg");
        dir.mkdirs();
        File copy = new File(dir, "ffmpeg_arm64-v8a_" + md5 + ".so");
        Files.write(copy.toPath(), library);
        Prefs.putString("ffmpeg_so_path", copy.getPath());
        Prefs.putString("ffmpeg_so_md5", md5);
    }

    private static VideoRecord[] myVideos() {
        return RecordContainer.getInstance().storage.getAllRecords();
    }

    @Test
    public void clipRecordingKeepsTheLastSecondsOfALongerRecording() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        assertEquals(RecordContainer.STATE_RECORDING, RecordContainer.getInstance().getState());
        String source = encoded(45000);

        tapAt(control(), control().getWidth() - 4);
        idleUntil(() -> myVideos().length > 0);

        assertEquals(1, myVideos().length);
        VideoRecord clip = myVideos()[0];
        assertEquals(30000, clip.getDuration());
        List<String> frames = VideoEditTest.frames(new File(clip.getPath()));
        assertEquals(30, frames.size());
        assertEquals("0:frame 15", frames.get(0));
        assertFalse(new File(source).exists());
    }

    @Test
    public void clipRecordingKeepsAShorterRecordingWhole() throws Exception {
        keepFfmpeg();
        startRecording("m4399_record_id_entrance_edit");
        String source = encoded(20000);

        tapAt(control(), control().getWidth() - 4);
        idleUntil(() -> myVideos().length > 0);

        assertEquals(source, myVideos()[0].getPath());
        assertEquals(20000, myVideos()[0].getDuration());
        assertEquals(20, VideoEditTest.frames(new File(source)).size());
    }
}
