/*
 * Tests the on-demand loading of the ffmpeg library and the video editor for a signed-in player.
 * Before each test, logIn signs in, points AppContext at the application, clears FfmpegLoader's
 * loaded flag and sets the CPU ABI to arm64-v8a. Editor tests write a 10-second video in a small
 * frame format and register its duration, a thumbnail and the free space through Robolectric
 * shadows. They then share the video to open the editor activity and drag the range handles,
 * publish, or leave. Results are read from the server's request log, the publish dialog, toasts,
 * Prefs, the frames in the output file and the draft storage.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.ffmpeg.FfmpegLoader;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.edit.ui.VideoEditSeekBarView;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;
import stubs.server.PlatformServer;
import stubs.server.VideoEditEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in player's video editor: the ffmpeg library loaded on demand and a video trimmed with it. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditTest extends SdkTestSupport {
    /**
     * Each result passed to the load callback, in order; an empty list means the loader has not
     * answered yet.
     */
    private final List<AlResult<Void>> loads = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        server.addAccount("1001", "Ann");
        init("game-edit");
        waitHeard(1);
        closed(logInFromIntercept("1001"));
        // Points AppContext at the application so code that reads it in these tests has a context.
        ReflectionHelpers.setStaticField(AppContext.class, "context", RuntimeEnvironment.getApplication());
        // A new process: no ffmpeg library is loaded yet.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(FfmpegLoader.class, "soLoaded")).set(false);
        // An ABI the loader has a library for; tests that need an unsupported one override it.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
    }

    /** The device kept a copy of the library from an earlier download, as the loader stores one. */
    private File keepLibrary(String md5) throws IOException {
        // The kept library goes under the SDK's storage directory in the files dir, named with the
        // ABI and the given md5. Prefs record that path and md5 for the loader to check.
        File dir = new File(new File(activity.getFilesDir(), AccountProvider.STORAGE_DIR), "ffmpeg");
        dir.mkdirs();
        File library = new File(dir, "ffmpeg_arm64-v8a_" + md5 + ".so");
        Files.copy(VideoEditEndpoints.libraryFile().toPath(), library.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Prefs.putString("ffmpeg_so_path", library.getPath());
        Prefs.putString("ffmpeg_so_md5", md5);
        return library;
    }

    private static String libraryMd5() throws IOException {
        // The real digest of the library file the server hands out, so a kept copy under this md5
        // matches.
        return VideoEditEndpoints.md5(Files.readAllBytes(VideoEditEndpoints.libraryFile().toPath()));
    }

    private void load() throws InterruptedException {
        // Loads through the helper with the first flag set and collects each result in loads.
        new FfmpegDynamicLoadHelper(activity).load(true, loads::add);
    }

    private int abiRequests() {
        int count = 0;
        for (PlatformServer.Request request : server.received()) {
            // Counts only library requests with type 3, so other calls to the same endpoint are
            // not counted.
            if (request.path.endsWith("abiLoad-get.html") && "3".equals(request.param("type"))) {
                count++;
            }
        }
        return count;
    }

    /** A video in the ffmpeg stand-in's format: one frame a second, its payload naming its second. */
    static File video(File file, int seconds) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < seconds; i++) {
                byte[] payload = ("frame " + i).getBytes("UTF-8");
                // Each frame is an 8-byte little-endian header, its time in ms and its payload
                // length, followed by the payload. For i = 2 that is 2000, 7, then the bytes of
                // "frame 2"; 10 seconds give 10 frames.
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(i * 1000).putInt(payload.length).array());
                out.write(payload);
            }
        }
        return file;
    }

    /** The frames of a video in the stand-in's format, as "time:payload". */
    static List<String> frames(File file) throws IOException {
        List<String> frames = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[8];
            // Reading stops when fewer than 8 header bytes remain, which ends the loop at end of
            // file.
            while (in.read(header) == 8) {
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int time = buffer.getInt();
                byte[] payload = new byte[buffer.getInt()];
                in.readFully(payload);
                frames.add(time + ":" + new String(payload, "UTF-8"));
            }
        }
        return frames;
    }

    @Test
    public void unsupportedAbiFailsAtOnceWithoutAsking() throws Exception {
        // On x86_64 the load fails at once with one result carrying the SDK's message, and the
        // server receives no library request.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        load();

        assertEquals(1, loads.size());
        assertFalse(loads.get(0).success());
        assertEquals("当前设备不支持视频编辑", loads.get(0).message());
        assertEquals(0, abiRequests());
    }

    @Test
    public void aStoredLibraryWithAWrongMd5IsNotLoaded() throws Exception {
        // The recorded md5 does not match the kept file's digest, so the copy must not be loaded.
        keepLibrary("0123456789abcdef0123456789abcdef");
        load();
        // Closing the loader's dialog ends the load with a failure; the loaded flag stays false.
        tap("关闭");

        assertFalse(loads.get(0).success());
        assertFalse(((AtomicBoolean) ReflectionHelpers.getStaticField(FfmpegLoader.class, "soLoaded")).get());
    }

    // ---- the editor ----

    private OperateActivity page;
    private File input;
    private File output;

    /**
     * The player opens a 10 s recording in the editor, on a device that kept the ffmpeg library
     * and has the room asked (MB free): the player and the filmstrip answer as the device would.
     */
    private void openEditor(int freeMb) throws Exception {
        // Keeps a copy under its true md5, so the editor opens with a library it can load.
        keepLibrary(libraryMd5());
        openEditorWithoutLibrary(freeMb);
    }

    private void openEditorWithoutLibrary(int freeMb) throws Exception {
        File dir = new File(activity.getFilesDir(), "op_video");
        dir.mkdirs();
        input = video(new File(dir, "1000.mp4"), 10);
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make 1 MiB. For 20 that is
        // 20,971,520 bytes, which the toast shows as 20.97 MB.
        ShadowStatFs.registerStats(dir, freeMb * 256, freeMb * 256, freeMb * 256);
        // The recording is registered as 10000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaMetadataRetriever.addFrame(input.getPath(), 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // Sharing the recording opens the editor activity on it.
        ShareUtil.share(activity, input.getPath(), "my video");
        page = startedPage();
        // The clip's target path is taken from the fragment's arguments, so tests can check it
        // without knowing how it is built.
        output = new File(fragmentOf(page).getArguments().getString("output"));
        // The clip's duration is registered in advance as 5834 ms, which is 7222 - 1388, the range
        // the tests drag to.
        ShadowMediaMetadataRetriever.addMetadata(output.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5834");
        SurfaceView surface = page.findViewById(ResUtil.id("m4399_ope_id_sv_video"));
        // The test creates the surface itself, because the player waits for it before it can show
        // the video.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Ready once the time text shows the full 10 s length.
        idleUntil(() -> timeText().endsWith("/00:10"));
    }

    private String timeText() {
        return ((TextView) page.findViewById(ResUtil.id("m4399_ope_id_tv_time_text"))).getText().toString();
    }

    private VideoEditSeekBarView seekBar() {
        return page.findViewById(ResUtil.id("m4399_ope_id_sb_seek_bar"));
    }

    /** The player drags a handle of the range by dx pixels. */
    private void drag(String handle, float dx) throws InterruptedException {
        View view = page.findViewById(ResUtil.id(handle));
        long now = SystemClock.uptimeMillis();
        // All three events use one timestamp; down at x 100, then move and up at 100 + dx.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 0, 0));
        idle(3);
    }

    private void click(String id) {
        page.findViewById(ResUtil.id(id)).performClick();
    }

    @Test
    public void withoutAStoredLibraryTheRetryDialogAsksAgainAndClosingItClosesTheEditor() throws Exception {
        // With no kept library, the retry dialog sends a second library request; closing it
        // finishes the editor.
        openEditorWithoutLibrary(500);
        tap("重试");
        idleUntil(() -> abiRequests() == 2);
        tap("关闭");

        assertEquals(2, abiRequests());
        idleUntil(page::isFinishing);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theEditorPlaysTheVideoAndTheHandlesChooseTheRange() throws Exception {
        openEditor(500);
        assertEquals("00:00/00:10", timeText());
        // The platform's answer is not signed with the key the SDK embeds: the stored library was loaded.
        assertEquals(1, abiRequests());
        AtomicBoolean soLoaded = ReflectionHelpers.getStaticField(FfmpegLoader.class, "soLoaded");
        idleUntil(soLoaded::get);
        assertTrue(soLoaded.get());
        // Unedited, the video itself is published at once.
        click("m4399_ope_id_btn_publish");
        assertEquals(input.getPath(), published());
        publishDialog().findViewById(ResUtil.id("m4399_ope_share_iv_close")).performClick();
        assertFalse(output.exists());

        View play = page.findViewById(ResUtil.id("m4399_ope_id_ibtn_play"));

        // Each tap on the video toggles playback, which hides and then shows the play button.
        click("m4399_ope_id_fl_video");
        assertEquals(View.INVISIBLE, play.getVisibility());
        click("m4399_ope_id_fl_video");
        assertEquals(View.VISIBLE, play.getVisibility());

        // Moving the end handle in by a quarter of the bar's width gives an end of 7222 ms; moving
        // the start in by an eighth gives 1388 ms.
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        assertEquals(7222, seekBar().getEndTime());
        assertEquals("00:07/00:07", timeText());
        drag("m4399_ope_id_fl_slider_start", seekBar().getWidth() / 8f);
        assertEquals(1388, seekBar().getStartTime());
        // The time text then covers the 5834 ms range, shown as 00:06.
        assertEquals("00:00/00:06", timeText());
        // The player follows the line to the new start, paused.
        MediaPlayer player = ReflectionHelpers.getField(fragmentOf(page), "mediaPlayer");
        assertEquals(1388, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playingFromTheRangeEndStartsAtTheRangeStartAndStopsAtItsEnd() throws Exception {
        openEditor(500);
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        MediaPlayer player = ReflectionHelpers.getField(fragmentOf(page), "mediaPlayer");
        // After the end drag the player sits at the range end.
        assertEquals(7222, player.getCurrentPosition());
        // A seek takes the device a moment.
        shadowOf(player).setSeekDelay(50);

        // At the range end, play starts again from the range start, and the line follows it.
        click("m4399_ope_id_fl_video");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertEquals(player.getCurrentPosition(), seekBar().getCurrentTime(), 60);
        // It pauses at the range end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(player.isPlaying());
        // Within 40 ms of the range end, since playback stops on a later looper tick.
        assertEquals(7222, player.getCurrentPosition(), 40);
    }

    /** The showing dialog whose view has this id. */
    private Dialog dialogWith(String id) throws InterruptedException {
        // Same polling as the start-up tests, but it fails the test instead of returning null.
        for (int i = 0; i < 300; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(ResUtil.id(id)) != null) {
                    return dialog;
                }
            }
            idle();
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The video the publish dialog shows, once it shows; null when it shows none. */
    private String published() throws InterruptedException {
        idleUntil(() -> publishDialog() != null);
        // The shown path is read from PublishDialog's static videoPath.
        return publishDialog() == null ? null : ReflectionHelpers.getStaticField(PublishDialog.class, "videoPath");
    }

    private static Dialog publishDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The publish dialog is recognised by its channel grid.
            if (dialog.isShowing() && dialog.findViewById(ResUtil.id("m4399_ope_share_gv_channel")) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void publishingAnEditedVideoClipsTheRangeOnceAndPublishesTheClip() throws Exception {
        openEditor(500);
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        drag("m4399_ope_id_fl_slider_start", seekBar().getWidth() / 8f);
        click("m4399_ope_id_btn_publish");

        assertEquals(output.getPath(), published());
        // The range 1388 ms to 7222 ms, its times from the range's start.
        assertEquals("[612:frame 2, 1612:frame 3, 2612:frame 4, 3612:frame 5, 4612:frame 6, 5612:frame 7]", frames(output).toString());
        // A clip records its speed in Prefs; the assertion only needs it to be positive.
        assertTrue(Prefs.getFloat("video_edit_fun_speed_clip", 0) > 0);
        // The player closes the publish dialog and publishes again: the same range is not clipped again.
        publishDialog().findViewById(ResUtil.id("m4399_ope_share_iv_close")).performClick();
        // The clip is deleted before the second publish, so a file that reappears would mean the
        // range was clipped again.
        output.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click("m4399_ope_id_btn_publish");
        assertEquals(output.getPath(), published());
        assertFalse(output.exists());
    }

    @Test
    public void aClipThatFailsToastsAndOneCancelledDoesNotAndNeitherPublishes() throws Exception {
        openEditor(500);
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        click("m4399_ope_id_btn_publish");
        // Cancelling the clip's progress dialog closes it without a toast.
        Dialog clip = dialogWith("m4399_ope_id_btn_cancel");
        clip.findViewById(ResUtil.id("m4399_ope_id_btn_cancel")).performClick();
        idleUntil(() -> !clip.isShowing());
        assertFalse(clip.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Half a second passes before the next publish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Not a video the engine can read: the clip fails.
        Files.write(input.toPath(), "not a video".getBytes("UTF-8"));
        click("m4399_ope_id_btn_publish");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("视频剪辑失败", ShadowToast.getTextOfLatestToast());
        assertNull(publishDialog());
    }

    @Test
    public void withoutRoomForTheClipNothingIsClipped() throws Exception {
        // With 20 MB free the clip is refused before it starts: a toast with the free space, no
        // output and no publish dialog.
        openEditor(20);
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        click("m4399_ope_id_btn_publish");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Not enough storage space: 20.97 MB free", ShadowToast.getTextOfLatestToast());
        assertFalse(output.exists());
        assertNull(publishDialog());
    }

    @Test
    public void leavingWithEditsAsksThenSavesTheClip() throws Exception {
        openEditor(500);
        drag("m4399_ope_id_fl_slider_end", -seekBar().getWidth() / 4f);
        page.onBackPressed();
        // The close button keeps the player in the editor.
        dialogWith("m4399_ope_id_ib_close").findViewById(ResUtil.id("m4399_ope_id_ib_close")).performClick();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // Saving clips the range 0 to 7222 ms, which keeps frames 0 to 7, eight in all, and stores
        // the clip with type 1.
        tap("保存");
        idleUntil(page::isFinishing);

        assertEquals(8, frames(output).size());
        // The clip is kept as a draft.
        VideoStorage storage = RecordContainer.getInstance().storage;
        idleUntil(() -> storage.findByPath(output.getPath()) != null);
        assertEquals(1, storage.findByPath(output.getPath()).getType());
    }

    @Test
    public void leavingWithoutEditsOrDiscardingThemClosesWithoutClipping() throws Exception {
        openEditor(500);
        // With no edits, back finishes the editor at once, with no prompt.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        closed(page);
        openEditor(500);
        drag("m4399_ope_id_fl_slider_start", seekBar().getWidth() / 8f);
        page.onBackPressed();
        // Discarding the edits finishes without writing the clip.
        tap("不保存");
        assertTrue(page.isFinishing());
        assertFalse(output.exists());
    }

    private int tipsRequests() {
        int count = 0;
        for (PlatformServer.Request request : server.received()) {
            // Counts tips requests over the whole test, across both editor opens.
            count += request.path.endsWith("videoEdit-tips.html") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void tipsShowUntilThePlayerConfirmsThem() throws Exception {
        openEditor(500);
        View tips = page.findViewById(ResUtil.id("m4399_ope_id_fl_tips"));
        idleUntil(() -> tips.getVisibility() == View.VISIBLE);
        // The tip text ends with the signed-in player's name.
        assertEquals("Drag the two handles to keep a part of the video, Ann",
                ((TextView) page.findViewById(ResUtil.id("m4399_ope_id_tv_tips_text"))).getText().toString());
        click("m4399_ope_id_btn_tips_ok");
        assertEquals(View.GONE, tips.getVisibility());

        page.onBackPressed();
        closed(page);
        // Once confirmed, the tips stay hidden on the next open, and the server is asked for them
        // only once.
        openEditor(500);
        idle(5);
        assertEquals(View.GONE, page.findViewById(ResUtil.id("m4399_ope_id_fl_tips")).getVisibility());
        assertEquals(1, tipsRequests());
    }

}
