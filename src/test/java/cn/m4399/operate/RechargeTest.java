package cn.m4399.operate;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ResUtil;
import stubs.server.RechargeEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in player pays a game order on the pay page the game opens, with each channel, against
 * the pay server stand-in and the Alipay stand-in; the game hears the order's progress and the
 * page's last status.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends SdkTestSupport {
    /** What the game's order listener heard: "updated <status> <order>" and "finished <code> <message>". */
    private final List<String> told = new ArrayList<>();
    private ActivityController<RechargeActivity> pay;

    private final RechargeManager.OrderListener listener = new RechargeManager.OrderListener() {
        @Override
        public void onOrderUpdated(PayChannel order) {
            told.add("updated " + order.getStatus() + " " + order.getSerial());
        }

        @Override
        public void onRechargeFinished(int code, String message, PayChannel order) {
            told.add("finished " + code + " " + message);
        }
    };

    @Before
    public void logIn() throws Exception {
        server.addAccount("1001", "Ann");
        init("game-pay");
        waitHeard(1);
        closed(logInFromIntercept("1001"));
    }

    /** The game opens the pay page for its order; returns the page once it shows. */
    private RechargeActivity open(Order order) throws Exception {
        RechargeManager.getInstance().recharge(activity, order, listener);
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            intent = shadowOf(activity).getNextStartedActivity();
            idle();
        }
        assertNotNull("no pay page was started", intent);
        pay = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        idle();
        return pay.get();
    }

    private static Fragment page(RechargeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(ResUtil.id("m4399_ope_id_fragment_container"));
    }

    private static String text(RechargeActivity activity, String id) {
        return ((TextView) page(activity).getView().findViewById(ResUtil.id(id))).getText().toString();
    }

    private static String string(String name) {
        return ResUtil.getString(ResUtil.string(name));
    }

    /** Runs the main looper and its clock, while the servers answer in real time, until done. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Taps the confirm button, after the button's guard against quick taps (2 s) is over. */
    private void confirm(RechargeActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        page(activity).getView().findViewById(ResUtil.id("m4399_pay_tv_confirm")).performClick();
    }

    /** The status page shows; returns its title. */
    private String statusOf(RechargeActivity activity) throws InterruptedException {
        runUntil(() -> page(activity) instanceof PayStatusFragment);
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof PayStatusFragment);
        return text(activity, "m4399_pay_status_title");
    }

    /** The player goes back to the game from the status page. */
    private void backToGame(RechargeActivity activity) throws InterruptedException {
        page(activity).getView().findViewById(ResUtil.id("m4399_pay_status_back")).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payPageShowsTheOrderAndTheChannels() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-1", "", false));

        assertTrue(page(activity) instanceof ChannelFragment);
        assertEquals("6", text(activity, "m4399_pay_tv_payable_value"));
        assertEquals("60", text(activity, "m4399_pay_status_order_commodity"));
        assertEquals("Ann", text(activity, "m4399_pay_tv_user_name"));
        assertEquals(string("m4399_pay_confirm"), text(activity, "m4399_pay_tv_confirm"));
        ViewGroupChips chips = new ViewGroupChips(activity);
        assertEquals("[Alipay, WeChat, WeChat mini program, " + string("m4399_pay_channel_more") + "]", chips.names());
        assertTrue(chips.chip(0).isSelected());
    }

    @Test
    public void alipayPaidIsConfirmedByTheInquiryAndTheGameHearsIt() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-2", "Sword", false));
        PayTask.answerNext("9000");
        confirm(activity);

        runUntil(() -> page(activity) instanceof InquiryFragment && !(page(activity) instanceof PayStatusFragment));
        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        RechargeEndpoints.PayOrder order = server.recharge.orders().get(0);
        assertTrue(order.paid);
        assertEquals(6, order.payable);
        assertTrue(told.contains("updated 0 " + order.no));
        backToGame(activity);
        assertEquals("finished 0 " + string("m4399_pay_status_success_details"), told.get(told.size() - 1));
    }

    @Test
    public void alipayCancelledByThePlayerEndsCancelled() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-3", "Sword", false));
        confirm(activity);

        assertEquals(string("m4399_pay_status_cancelled"), statusOf(activity));
        assertTrue(!server.recharge.orders().get(0).paid);
        backToGame(activity);
        assertEquals("finished 1 " + string("m4399_pay_status_cancelled_details"), told.get(told.size() - 1));
    }

    /** The chips of the pay page. */
    private static class ViewGroupChips {
        private final android.view.ViewGroup group;

        ViewGroupChips(RechargeActivity activity) {
            group = page(activity).getView().findViewById(ResUtil.id("m4399_pay_chip_group"));
        }

        View chip(int index) {
            return group.getChildAt(index);
        }

        String names() {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                View chip = group.getChildAt(i);
                TextView name = chip.findViewById(ResUtil.id("m4399_pay_chip_name"));
                names.add(name != null ? name.getText().toString() : ((TextView) chip).getText().toString());
            }
            return names.toString();
        }
    }
}
