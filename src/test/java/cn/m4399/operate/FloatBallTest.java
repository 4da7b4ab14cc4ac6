/*
 * Robolectric tests of the floating ball that the SDK adds to the game activity's content after a
 * login, with its switch set on the stub server. The ball and its bubble are found among the
 * direct children of android.R.id.content, and the close area among the windows of the activity's
 * window manager. Touches are sent as single MotionEvents at given points. The bubble's tap areas
 * are read from private Rect fields after the bubble is drawn onto a bitmap, and the red dot from
 * a private field, both through reflection.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.support.ResUtil;
import stubs.server.UserCenterEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating ball the SDK shows over the game after a login: where the config turns it on, it
 * docks at the side, the player drags it to the other side or onto the close area, and a logout
 * takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest extends SdkTestSupport {
    /**
     * The one stub account every test logs in with.
     */
    static final String UID = "1001";

    @Test
    public void ballShowsDockedAfterLoginAndGoesWithLogout() throws Exception {
        // The ball is expected docked at x 0 with the close prompt in its bubble; logout removes
        // it from the content.
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        loggedIn();

        FloatBallView ball = ball();
        assertNotNull("no ball over the game", ball);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(0f, ball.getX(), 0f);
        BallPopView hint = bubble();
        assertEquals(ResUtil.getString("m4399_ope_fab_close_prompt"), hint.bubble.title);

        AccountActions.logout();
        idle();
        assertNull(ball());
    }

    @Test
    public void noBallWhereTheConfigTurnsItOff() throws Exception {
        // Without POP_ENABLED set on the server, no ball is added.
        loggedIn();
        assertNull(ball());
    }

    @Test
    public void draggedBallDocksAtTheNearestEdgeAndHidesOnTheCloseArea() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        loggedIn();
        FloatBallView ball = ball();
        int width = ((View) ball.getParent()).getWidth();

        // Dragging shows the close area; releasing near the right edge (width - 40) is expected to
        // dock the ball flush right, at width minus its size, and remove the close area.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 200);
        touch(ball, MotionEvent.ACTION_MOVE, width - 40, 220);
        CloseAreaView closeArea = closeArea();
        assertNotNull("no close area while dragging", closeArea);
        touch(ball, MotionEvent.ACTION_UP, width - 40, 220);
        assertEquals(width - ball.getSize(), ball.getX(), 0f);
        assertNull(closeArea());

        touch(ball, MotionEvent.ACTION_DOWN, width - 10, 220);
        touch(ball, MotionEvent.ACTION_MOVE, width / 2, 240);
        idle();
        closeArea = closeArea();
        // The ball moves down in 10-pixel steps until the close area reports it inside, stopping
        // at y 4000 at most; releasing then hides the ball (GONE) and removes the close area.
        for (int y = 240; y < 4000 && !closeArea.isInCloseArea(); y += 10) {
            touch(ball, MotionEvent.ACTION_MOVE, width / 2, y);
        }
        assertTrue(closeArea.isInCloseArea());
        touch(ball, MotionEvent.ACTION_UP, width / 2, 0);
        assertEquals(View.GONE, ball.getVisibility());
        assertNull(closeArea());
    }

    @Test
    public void couponDelayBubbleLinksToTheCouponPage() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        // A coupon delay of 150 is set for the player; after the close hint's next icon is tapped,
        // the bubble is expected to show the delay prompt with 2, and its link opens the coupon
        // page in a UserCenterDialog.
        server.userCenter.setCouponDelay(UID, 150);
        loggedIn();

        tap(bubble(), "nextRect");
        idleUntil(() -> bubble().bubble != null && bubble().bubble.message.contains("2"));
        assertEquals(ResUtil.format(ResUtil.stringId("m4399_ope_fab_delay_prompt"), 2), bubble().bubble.message);
        tap(bubble(), "lookRect");
        Dialog page = shownDialog();
        assertTrue(page instanceof UserCenterDialog);
        WebView webView = (WebView) page.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.userCenter.pageUrl("coupon"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void messageBubbleShowsTheRedDotAndLinksToTheComplaintList() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        // A waiting message is expected to show the message prompt and the red dot; its link opens
        // the complaint list with the uid appended and clears the dot.
        server.userCenter.sendMessage(UID, "m1");
        loggedIn();

        nextOnceQueued();
        assertEquals(ResUtil.getString("m4399_ope_fab_msg_prompt"), bubble().bubble.message);
        assertTrue(dot());
        tap(bubble(), "lookRect");
        Dialog complaints = shownDialog();
        assertTrue(complaints instanceof UserCenterHtmlDialog);
        WebView webView = (WebView) complaints.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.userCenter.pageUrl("complaints") + "?uid=" + UID, shadowOf(webView).getLastLoadedUrl());
        assertFalse(dot());
    }

    @Test
    public void noticeBubbleLinksToItsPageAndShowsOnce() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        // The notice's link starts a VIEW intent for its address; after a new process only the
        // close prompt shows and nothing waits behind it, so the notice shows once.
        server.userCenter.setNotice("20261213", "Maintenance", "The game rests at 02:00.", "https://m.api.example/notice.html");
        loggedIn();

        nextOnceQueued();
        assertEquals("Maintenance", bubble().bubble.title);
        tap(bubble(), "lookRect");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.api.example/notice.html", view.getDataString());

        newProcess();
        init("game-ball");
        waitHeard(1);
        idle(20);
        assertEquals(ResUtil.getString("m4399_ope_fab_close_prompt"), bubble().bubble.title);
        assertEquals(0, bubble().getCount());
    }

    // ---- helpers ----

    /** Player 1001 logs in from the intercept init shows. */
    void loggedIn() throws Exception {
        // The intercept shown by init is signed in as the player and closed.
        server.addAccount(UID, "Alice");
        init("game-ball");
        waitHeard(1);
        closed(logInFromIntercept(UID));
        idle();
    }

    /** The ball in the game activity's content, or null. */
    FloatBallView ball() {
        return child(FloatBallView.class);
    }

    /** The ball's bubble, or null. */
    BallPopView bubble() {
        return child(BallPopView.class);
    }

    private <T extends View> T child(Class<T> type) {
        // Only direct children are searched, and the first of the given type is returned.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** Once a bubble waits behind the close hint, the player taps the hint's icon for the next one. */
    void nextOnceQueued() throws Exception {
        // Waits until one bubble is queued, then taps the next icon to bring it up.
        idleUntil(() -> bubble().getCount() == 1);
        tap(bubble(), "nextRect");
    }

    /** Whether the ball shows its red dot. */
    boolean dot() {
        try {
            // Reflection failures become assertion errors, so the test fails instead of throwing a
            // checked exception.
            Field dot = FloatBallView.class.getDeclaredField("showDot");
            dot.setAccessible(true);
            return dot.getBoolean(ball());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player taps the middle of an area of the bubble as drawn: its "lookRect" link or its "nextRect" icon. */
    static void tap(BallPopView bubble, String area) throws Exception {
        // The bubble is drawn onto a bitmap of its own size first, as the areas are read as drawn;
        // a DOWN at the area's exact center counts as the tap.
        bubble.draw(new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888)));
        Field field = BallPopView.class.getDeclaredField(area);
        field.setAccessible(true);
        Rect rect = (Rect) field.get(bubble);
        touch(bubble, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY());
    }

    /** The close area's window, while it is up. */
    private CloseAreaView closeArea() {
        // Robolectric's shadow of the window manager lists the views added to it, which is where
        // the close area lives.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof CloseAreaView) {
                return (CloseAreaView) view;
            }
        }
        return null;
    }

    /** The player's finger on the ball, at this point of the screen. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
