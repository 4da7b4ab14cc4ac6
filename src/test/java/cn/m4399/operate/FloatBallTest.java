package cn.m4399.operate;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.m4399.operate.account.AccountActions;
import stubs.server.UserCenterEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The floating ball the SDK shows over the game after a login: where the config turns it on, it
 * docks at the side, the player drags it to the other side or onto the close area, and a logout
 * takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest extends SdkTestSupport {
    static final String UID = "1001";

    @Test
    public void ballShowsDockedAfterLoginAndGoesWithLogout() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        loggedIn();

        FloatBallView ball = ball();
        assertNotNull("no ball over the game", ball);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(0f, ball.getX(), 0f);
        BallPopView hint = bubble();
        assertEquals(ResUtil("m4399_ope_fab_close_prompt"), hint.bubble.title);

        AccountActions.logout();
        idle();
        assertNull(ball());
    }

    @Test
    public void noBallWhereTheConfigTurnsItOff() throws Exception {
        loggedIn();
        assertNull(ball());
    }

    @Test
    public void draggedBallDocksAtTheNearestEdgeAndHidesOnTheCloseArea() throws Exception {
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        loggedIn();
        FloatBallView ball = ball();
        int width = ((View) ball.getParent()).getWidth();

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
        for (int y = 240; y < 4000 && !closeArea.isInCloseArea(); y += 10) {
            touch(ball, MotionEvent.ACTION_MOVE, width / 2, y);
        }
        assertTrue(closeArea.isInCloseArea());
        touch(ball, MotionEvent.ACTION_UP, width / 2, 0);
        assertEquals(View.GONE, ball.getVisibility());
        assertNull(closeArea());
    }

    // ---- helpers ----

    /** Player 1001 logs in from the intercept init shows. */
    void loggedIn() throws Exception {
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
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** The close area's window, while it is up. */
    private CloseAreaView closeArea() {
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
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String ResUtil(String name) {
        return cn.m4399.operate.support.ResUtil.getString(name);
    }
}
