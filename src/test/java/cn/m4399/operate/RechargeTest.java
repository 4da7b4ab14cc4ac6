/*
 * Tests the pay flow for logged-in account 1001: open has the game call RechargeManager.recharge
 * and builds the pay page from the intent it starts, after which helpers tap chips, pick channels
 * or coupons in dialogs and press confirm, and statusOf waits for the status page. Servers answer
 * on their own threads in real time, so runUntil alternates sleeping with advancing the main
 * looper's clock. The order listener writes into told, checked for order updates and the last
 * finish code, and the pay server's orders and balances are read back to confirm what was charged.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.inquire.InquiryResolver;
import cn.m4399.operate.recharge.inquire.InquiryTask;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ResUtil;
import stubs.server.RechargeEndpoints;

import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /**
     * Controller of the last pay page opened, used to pause and resume it.
     */
    private ActivityController<RechargeActivity> pay;

    private final RechargeManager.OrderListener listener = new RechargeManager.OrderListener() {
        @Override
        public void onOrderUpdated(PayChannel order) {
            // Status numbers seen in these tests: 0 after a confirmed payment and 2 for one still
            // processing.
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
        // The pay page starts asynchronously; the loop polls the activity's started intents up to
        // 300 times, idling between polls, and fails if none came.
        RechargeManager.getInstance().recharge(activity, order, listener);
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            intent = shadowOf(activity).getNextStartedActivity();
            idle();
        }
        assertNotNull("no pay page was started", intent);
        // setup runs the page through create, start and resume with the SDK's intent.
        pay = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        idle();
        return pay.get();
    }

    private static Fragment page(RechargeActivity activity) {
        // The fragment shown in the container; it changes as the page moves from channels to
        // inquiry, status, help or history.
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
        // At most 200 rounds, about 12 s of real time (200 × 60 ms) and 50 s of looper clock (200
        // × 250 ms). It returns without failing when done never holds, so callers assert
        // afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Taps the confirm button, after the button's guard against quick taps (2 s) is over. */
    private void confirm(RechargeActivity activity) {
        // Advancing the clock also runs any delayed work already posted on the main looper before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        page(activity).getView().findViewById(ResUtil.id("m4399_pay_tv_confirm")).performClick();
    }

    /** The status page shows; returns its title. */
    private String statusOf(RechargeActivity activity) throws InterruptedException {
        runUntil(() -> page(activity) instanceof PayStatusFragment);
        // Fails with the fragment's description when the status page did not appear.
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
        // An order of 6: three chips plus the "more" chip, the first one selected, and the page
        // shows the account's name.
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
    public void chipOfTwoChannelsOfOneRankShowsTheSecondOneSelected() throws Exception {
        // Channel 39 moved to rank 1 and made default changes the chips to Alipay, WeChat mini
        // program and Youbi, dropping WeChat, with the first chip selected.
        server.recharge.channel("39").put("rank", 1);
        server.recharge.defaultChannel = "39";
        RechargeActivity activity = open(new Order(6, "mark-m", "", false));

        ViewGroupChips chips = new ViewGroupChips(activity);
        assertEquals("[Alipay, WeChat mini program, Youbi, " + string("m4399_pay_channel_more") + "]", chips.names());
        assertTrue(chips.chip(0).isSelected());
    }

    @Test
    public void alipayPaidIsConfirmedByTheInquiryAndTheGameHearsIt() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-2", "Sword", false));
        // The next Alipay task answers 9000, which leads through the inquiry to success; without
        // answerNext, as in alipayCancelledByThePlayerEndsCancelled, the page ends cancelled.
        PayTask.answerNext("9000");
        confirm(activity);

        runUntil(() -> page(activity) instanceof InquiryFragment && !(page(activity) instanceof PayStatusFragment));
        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        RechargeEndpoints.PayOrder order = server.recharge.orders().get(0);
        assertTrue(order.paid);
        assertEquals(6, order.payable);
        // The listener hears status 0 with the order's serial, and on the way back to the game
        // finish code 0 with the success details.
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
        // A cancelled payment ends with finish code 1 and the cancelled details.
        assertEquals("finished 1 " + string("m4399_pay_status_cancelled_details"), told.get(told.size() - 1));
    }

    /** A logged-out player's page, resumed under another page, checks every 2 s only while it is resumed. */
    @Test
    public void loggedOutPageWaitingUnderAnotherPageStopsCheckingWhenPaused() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-o", "Sword", false));
        // Enabling verification logs the player out while the page is open.
        cn.m4399.operate.account.AccountActions.setVerifyEnabled(true);
        idle();
        // The running task reports another activity on top, so the page counts as under another
        // page.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, Activity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Five clock seconds resumed, then five paused; afterwards nothing is scheduled on the
        // main looper, so the 2-second check stopped with the pause.
        pay.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pay.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Opens "more channels" and picks the row; returns the dialog. */
    private Dialog pickMore(RechargeActivity activity, int row) throws InterruptedException {
        ViewGroupChips chips = new ViewGroupChips(activity);
        // Chip 3 is "more"; rows are built through the adapter because the dialog's list is not
        // laid out, and clicked with that view.
        chips.chip(3).performClick();
        Dialog dialog = shownDialog();
        ListView list = dialog.findViewById(ResUtil.id("m4399_pay_channel_rank_list"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        return dialog;
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void installWechat() {
        // A package with a signature; wechatMiniProgramWaitsForThePaymentAndEndsPaid gets past the
        // check that refuses in wechatNotInstalledIsRefusedBeforeSubmit.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0123")};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void youbiFromMoreChannelsFetchesTheBalanceThenPays() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-y", "Sword", false));
        server.recharge.setYoubi("1001", 20);

        // Row 0 of "more" is Youbi; the first pick fetches the balance and leaves the dialog open.
        Dialog more = pickMore(activity, 0);
        runUntil(() -> RechargeManager.getInstance().getYoubiBalance() == 20);
        assertTrue(more.isShowing());
        ListView list = more.findViewById(ResUtil.id("m4399_pay_channel_rank_list"));
        // Picked again with the balance known, Youbi closes the dialog and joins the chips before
        // "more"; paying 6 from 20 leaves 14.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertFalse(more.isShowing());
        assertEquals("[Alipay, WeChat, WeChat mini program, Youbi, " + string("m4399_pay_channel_more") + "]",
                new ViewGroupChips(activity).names());
        confirm(activity);

        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        assertEquals(14, server.recharge.youbiOf("1001"), 0);
        assertTrue(server.recharge.orders().get(0).paid);
    }

    @Test
    public void youbiCaptchaSkippedCancelsThePayment() throws Exception {
        server.recharge.setYoubi("1001", 20);
        RechargeActivity activity = open(new Order(6, "mark-c", "Sword", false));
        pickMore(activity, 0);
        // With a captcha demanded, cancelling its dialog cancels the payment with the evaded
        // message, and no order is created.
        server.recharge.askCaptcha("1001");
        confirm(activity);

        tap(string("m4399_action_cancel"));
        assertEquals(string("m4399_pay_status_cancelled"), statusOf(activity));
        assertEquals(string("m4399_pay_captcha_msg_evaded"), text(activity, "m4399_pay_status_message"));
        assertTrue(server.recharge.orders().isEmpty());
    }

    @Test
    public void youbiCaptchaAnsweredPays() throws Exception {
        server.recharge.setYoubi("1001", 20);
        RechargeActivity activity = open(new Order(6, "mark-d", "Sword", false));
        pickMore(activity, 0);
        // The code the server demands is typed into the captcha dialog and confirmed.
        String code = server.recharge.askCaptcha("1001");
        confirm(activity);

        Dialog captcha = shownDialog(string("m4399_action_confirm"));
        ((EditText) captcha.findViewById(ResUtil.id("m4399_pay_captcha_input"))).setText(code);
        tap(string("m4399_action_confirm"));
        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
    }

    @Test
    public void prepaidCardPaysOnItsDetailPageThroughTheCardPage() throws Exception {
        RechargeActivity activity = open(new Order(10, "mark-k", "Shield", false));
        // Row 1 of "more" is the prepaid card: the first confirm leads to the card detail page,
        // the second submits the card after the continue prompt.
        server.recharge.addCard("1234567890123456", "6543210987654321", 10);
        pickMore(activity, 1);
        assertEquals(string("m4399_pay_next_step"), text(activity, "m4399_pay_tv_confirm"));
        confirm(activity);
        idle();

        View detail = page(activity).getView();
        assertEquals("YiKaTong", ((TextView) detail.findViewById(ResUtil.id("m4399_nav_title"))).getText().toString());
        ((EditText) detail.findViewById(ResUtil.id("m4399_pay_card_serial"))).setText("1234567890123456");
        ((EditText) detail.findViewById(ResUtil.id("m4399_pay_card_code"))).setText("6543210987654321");
        confirm(activity);
        tap(string("m4399_action_goon"));

        Dialog payPage = null;
        // Waits up to 300 idle rounds for a dialog whose web view has loaded a URL, then fetches
        // that URL's JSON itself and sends the web view to its result.redirect, which completes
        // the payment and closes the dialog.
        for (int i = 0; i < 300 && (webView(payPage) == null || shadowOf(webView(payPage)).getLastLoadedUrl() == null); i++) {
            payPage = ShadowDialog.getLatestDialog();
            idle();
        }
        String redirect = new org.json.JSONObject(get(shadowOf(webView(payPage)).getLastLoadedUrl()))
                .getJSONObject("result").getString("redirect");
        navigate(webView(payPage), redirect);

        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        assertFalse(payPage.isShowing());
        assertTrue(server.recharge.orders().get(0).paid);
    }

    private static android.webkit.WebView webView(Dialog dialog) {
        // Null when there is no dialog yet, as in the first rounds of the loop above.
        return dialog == null ? null : (android.webkit.WebView) dialog.findViewById(ResUtil.id("m4399_native_webview"));
    }

    @Test
    public void carrierCardWithAWrongLengthIsRefusedBeforeSubmit() throws Exception {
        RechargeActivity activity = open(new Order(10, "mark-m", "Shield", false));
        pickMore(activity, 2);
        confirm(activity);
        idle();
        View detail = page(activity).getView();
        ((EditText) detail.findViewById(ResUtil.id("m4399_pay_card_serial"))).setText("123");
        ((EditText) detail.findViewById(ResUtil.id("m4399_pay_card_code"))).setText("456");
        confirm(activity);
        idle();

        // The short serial is refused on the client with a toast giving the required length, which
        // depends on the channel row 2 picked: 17 for 161, 15 for 162, 19 otherwise.
        assertTrue(lastToast(), lastToast().contains(String.valueOf(
                "161".equals(RechargeManager.getInstance().payChannel().getChannelId()) ? 17 : "162".equals(
                RechargeManager.getInstance().payChannel().getChannelId()) ? 15 : 19)));
        assertTrue(server.recharge.orders().isEmpty());
    }

    @Test
    public void wechatNotInstalledIsRefusedBeforeSubmit() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-w", "Sword", false));
        // Chip 1 is WeChat; without the app installed, confirm only toasts and no order reaches
        // the server.
        new ViewGroupChips(activity).chip(1).performClick();
        confirm(activity);
        idle();

        assertEquals(string("m4399_pay_impl_wechat_error_not_installed"), lastToast());
        assertTrue(server.recharge.orders().isEmpty());
    }

    @Test
    public void wechatMiniProgramWaitsForThePaymentAndEndsPaid() throws Exception {
        installWechat();
        RechargeActivity activity = open(new Order(6, "mark-p", "Sword", false));
        new ViewGroupChips(activity).chip(2).performClick();
        confirm(activity);

        // The page waits on the mini-program page until the server settles the order, then shows
        // success.
        runUntil(() -> page(activity) instanceof WechatMpFragment);
        server.recharge.settle(server.recharge.orders().get(0).no);
        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
    }

    @Test
    public void couponCoveringAllPaysNothing() throws Exception {
        // A coupon worth 10 on an order of 6 leaves 0 to pay; the order records the coupon and is
        // paid.
        server.recharge.addCoupon("1001", "c10", 10, 0);
        RechargeActivity activity = open(new Order(6, "mark-f", "Sword", false));
        assertEquals("0", text(activity, "m4399_pay_tv_payable_value"));
        confirm(activity);

        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        RechargeEndpoints.PayOrder order = server.recharge.orders().get(0);
        assertEquals(0, order.payable);
        assertEquals("c10", order.coupon);
        assertTrue(order.paid);
    }

    @Test
    public void noNetworkOnlyToasts() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-n", "Sword", false));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, confirm toasts and the channel page stays, with no order sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        confirm(activity);
        idle();

        assertEquals(string("m4399_network_error_no_connection"), lastToast());
        assertTrue(page(activity) instanceof ChannelFragment);
        assertTrue(server.recharge.orders().isEmpty());
    }

    @Test
    public void refusedSubmitFailsAndAPaidMarkPassesThe41Through() throws Exception {
        // The first submit is refused by the server: failed status with the server's message,
        // finish code 3.
        server.recharge.refusal = "pay closed";
        RechargeActivity activity = open(new Order(6, "mark-r", "Sword", false));
        confirm(activity);
        assertEquals(string("m4399_pay_status_failed"), statusOf(activity));
        assertEquals("pay closed", text(activity, "m4399_pay_status_message"));
        backToGame(activity);
        assertEquals("finished 3 pay closed", told.get(told.size() - 1));

        // The same mark is then paid once with 9000; a third order with that mark ends with finish
        // code 41.
        server.recharge.refusal = null;
        PayTask.answerNext("9000");
        RechargeActivity again = open(new Order(6, "mark-r", "Sword", false));
        confirm(again);
        statusOf(again);
        backToGame(again);
        RechargeActivity third = open(new Order(6, "mark-r", "Sword", false));
        confirm(third);
        statusOf(third);
        backToGame(third);
        assertTrue(told.get(told.size() - 1), told.get(told.size() - 1).startsWith("finished 41 "));
    }

    @Test
    public void answerWithoutTheChannelsDataFails() throws Exception {
        // The order answer lacks the channel data the page needs, which fails with the data-error
        // details.
        server.handle("/sdk_pay_order.php", request -> success(map("order", "P9")));
        RechargeActivity activity = open(new Order(6, "mark-t", "Sword", false));
        confirm(activity);

        assertEquals(string("m4399_pay_status_failed"), statusOf(activity));
        assertEquals(string("m4399_pay_status_failed_details_e_data"), text(activity, "m4399_pay_status_message"));
    }

    @Test
    public void alipayPendingRunsOutOfInquiriesAsProcessing() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-e", "Sword", false));
        // Alipay answering 8000 leaves the order processing: the listener hears status 2 and the
        // inquiries run out as processing.
        PayTask.answerNext("8000");
        confirm(activity);

        assertEquals(string("m4399_pay_status_processing"), statusOf(activity));
        assertTrue(told.contains("updated 2 " + server.recharge.orders().get(0).no));
    }

    @Test
    public void inquiryOutOfTriesEndsAsEachParserSays() throws Exception {
        open(new Order(6, "mark-i", "Sword", false));
        String url = server.origin() + "/sdk_pay_notify.php?ac=display&porder=" + "P-none";
        // The notify endpoint always answers upstat 0, so each two-try inquiry runs out; the
        // channel's parser decides the end code, 1 for channel 39 and 2 for 77 and 161.
        server.handle("/sdk_pay_notify.php", request -> map("code", 200, "stat", "success", "upstat", 0));
        List<String> ends = new ArrayList<>();
        for (String channel : new String[]{"39", "77", "161"}) {
            new InquiryTask(2, url, InquiryResolver.parserFor(channel),
                    (AlResult<Void> result) -> ends.add(channel + ":" + result.code())).poll();
            // Waits for this channel's result before starting the next, so results stay in channel
            // order.
            runUntil(() -> ends.size() == 3 || ends.stream().anyMatch(e -> e.startsWith(channel)));
        }
        assertEquals("[39:1, 77:2, 161:2]", ends.toString());
    }

    // ---- coupons, help, history and re-verification ----

    private String couponText(RechargeActivity activity) {
        return text(activity, "m4399_pay_coupon_name");
    }

    private void pickCoupon(RechargeActivity activity, int row) throws InterruptedException {
        // Opens the coupon picker and taps the row; tapping the selected coupon deselects it, as
        // couponPanelFollowsThePickAndTheChannel shows.
        page(activity).getView().findViewById(ResUtil.id("m4399_pay_coupon_content")).performClick();
        Dialog picker = shownDialog();
        ListView list = picker.findViewById(ResUtil.id("m4399_pay_coupon_list"));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    @Test
    public void couponPanelFollowsThePickAndTheChannel() throws Exception {
        server.recharge.addCoupon("1001", "c5", 5, 6);
        server.recharge.channel("55").put("coupon_rejected", true);
        RechargeActivity activity = open(new Order(10, "mark-q", "Sword", false));
        // The 5 coupon is picked on opening: 10 − 5 leaves 5 to pay.
        assertEquals(ResUtil.format(ResUtil.string("m4399_pay_coupon_selected"), 5), couponText(activity));
        assertEquals("5", text(activity, "m4399_pay_tv_payable_value"));

        // Tapping it in the picker deselects it: one coupon available, 10 to pay.
        pickCoupon(activity, 0);
        assertEquals(ResUtil.format(ResUtil.string("m4399_pay_coupon_available_fmt"), 1), couponText(activity));
        assertEquals("10", text(activity, "m4399_pay_tv_payable_value"));

        // Chip 2 shows the inapplicable state with the panel disabled, channel 55 having been set
        // to reject coupons; back on chip 0 the coupon is picked again and 5 is charged.
        new ViewGroupChips(activity).chip(2).performClick();
        assertEquals(string("m4399_pay_channel_state_coupon_inapplicable"), couponText(activity));
        assertFalse(page(activity).getView().findViewById(ResUtil.id("m4399_pay_coupon_content")).isEnabled());

        new ViewGroupChips(activity).chip(0).performClick();
        assertEquals(ResUtil.format(ResUtil.string("m4399_pay_coupon_selected"), 5), couponText(activity));
        PayTask.answerNext("9000");
        confirm(activity);
        assertEquals(string("m4399_pay_status_success"), statusOf(activity));
        assertEquals(5, server.recharge.orders().get(0).payable);
    }

    @Test
    public void couponPanelWithoutCouponsOrWithCouponsOff() throws Exception {
        RechargeActivity activity = open(new Order(10, "mark-z", "Sword", false));
        assertEquals(string("m4399_pay_coupon_none_available"), couponText(activity));
        backToGameFromPage(activity);

        // With coupons turned off on the server a held coupon is ignored: the panel shows the
        // disabled text and 10 stays payable.
        server.recharge.couponDisabled = true;
        server.recharge.addCoupon("1001", "c5", 5, 0);
        RechargeActivity off = open(new Order(10, "mark-z", "Sword", false));
        assertEquals(string("m4399_pay_coupon_disabled_bz_mode"), couponText(off));
        assertEquals("10", text(off, "m4399_pay_tv_payable_value"));
    }

    private void backToGameFromPage(RechargeActivity activity) throws InterruptedException {
        // Leaves from the channel page with back, where backToGame uses the status page's button.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void excessOrdersTakeACouponWhereTheChannelHasALargerAmount() throws Exception {
        server.recharge.addCoupon("1001", "c3", 3, 0);
        open(new Order(10, "mark-x", "Sword", false));
        // Whether a channel accepts the 3 coupon on an order of 10: channel 222 only when the
        // order's last argument is true, channel 77 with it false.
        cn.m4399.operate.recharge.coupon.CouponRule rule = RechargeManager.getInstance().getCouponProvider().find("c3");

        assertFalse(PayChannel.of(new Order(10, "", "", false)).isCouponUsableFor("222", rule));
        assertTrue(PayChannel.of(new Order(10, "", "", true)).isCouponUsableFor("222", rule));
        assertTrue(PayChannel.of(new Order(10, "", "", false)).isCouponUsableFor("77", rule));
    }

    @Test
    public void claimedCouponFromTheListIsPickedWhenTheListCloses() throws Exception {
        server.recharge.offerCoupon("new4", 4, 0);
        RechargeActivity activity = open(new Order(10, "mark-l", "Sword", false));
        View claim = page(activity).getView().findViewById(ResUtil.id("m4399_pay_coupon_claim"));
        // The claim button appears once the offer is loaded; claiming row 0 toasts, and closing
        // the list picks the new 4 coupon, leaving 10 − 4 = 6.
        runUntil(() -> claim.getVisibility() == View.VISIBLE);
        claim.performClick();
        Dialog list = shownDialog();
        ListView rows = list.findViewById(ResUtil.id("m4399_pay_coupon_list"));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        runUntil(() -> lastToast() != null);
        list.dismiss();

        runUntil(() -> "6".equals(text(activity, "m4399_pay_tv_payable_value")));
        assertEquals(ResUtil.format(ResUtil.string("m4399_pay_coupon_selected"), 4), couponText(activity));
    }

    @Test
    public void helpPageDialsTheHotlineCopiesTheQqAndLeadsToTheHistory() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-h", "Sword", false));
        // The first order is confirmed without an Alipay answer and ends cancelled, so the history
        // holds one cancelled record for the check below.
        confirm(activity);
        statusOf(activity);
        backToGame(activity);

        RechargeActivity again = open(new Order(6, "mark-h2", "Sword", false));
        // Help info loads asynchronously; the first navigation tool opens help once its channels
        // are known.
        runUntil(() -> !RechargeManager.getInstance().helpInfo().channels().isEmpty());
        ((android.view.ViewGroup) page(again).getView().findViewById(ResUtil.id("m4399_nav_tools"))).getChildAt(0).performClick();
        idle();
        assertEquals("400-000-0000" + string("m4399_pay_help_tel_forwarding") + "1", text(again, "m4399_pay_help_tel"));
        ListView channels = page(again).getView().findViewById(ResUtil.id("m4399_pay_help_channel_list"));
        View row = channels.getAdapter().getView(0, null, channels);
        assertEquals("Alipay pays at once", ((TextView) row.findViewById(ResUtil.id("m4399_rec_help_item_content"))).getText().toString());

        page(again).getView().findViewById(ResUtil.id("m4399_pay_help_tel")).performClick();
        Intent dial = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI joins the number and extension 1 with a comma.
        assertEquals("tel:400-000-0000,1", dial.getDataString());
        // Tapping the QQ row copies the number to the clipboard and toasts.
        page(again).getView().findViewById(ResUtil.id("m4399_pay_help_qq")).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(string("m4399_pay_help_qq_number"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("m4399_ope_copy_qq_success"), lastToast());

        ((android.view.ViewGroup) page(again).getView().findViewById(ResUtil.id("m4399_nav_tools"))).getChildAt(0).performClick();
        idle();
        // On the help page the first navigation tool leads to the history, with one cancelled
        // record for Sword.
        assertEquals(1, historyRows(again).getAdapter().getCount());
        View record = historyRows(again).getAdapter().getView(0, null, historyRows(again));
        assertEquals(string("m4399_pay_status_cancelled"), ((TextView) record.findViewById(ResUtil.id("m4399_pay_history_status"))).getText().toString());
        assertEquals("Sword", ((TextView) record.findViewById(ResUtil.id("m4399_pay_history_commodity"))).getText().toString());
    }

    private static ListView historyRows(RechargeActivity activity) {
        return page(activity).getView().findViewById(ResUtil.id("m4399_pay_history_list"));
    }

    @Test
    public void historyIsKeptOverARestartAndAKeptOrderIsAskedAgainAtStartUpUntilPaid() throws Exception {
        RechargeActivity activity = open(new Order(6, "mark-s", "Sword", false));
        PayTask.answerNext("8000");
        confirm(activity);
        // The order is left processing; a new process and init then find the player still logged
        // in ("init true 1001") and ask the server about the kept order's serial.
        assertEquals(string("m4399_pay_status_processing"), statusOf(activity));
        backToGame(activity);
        String serial = server.recharge.orders().get(0).no;

        newProcess();
        heard.clear();
        init("game-pay");
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));
        runUntil(() -> server.received().stream().anyMatch(r -> r.path.equals("/sdk_pay_notify.php")
                && serial.equals(r.param("porder"))));
        // The history survives the restart with one record, status 2 and that serial.
        assertEquals(1, RechargeManager.getInstance().getHistory().records().size());
        assertEquals(2, RechargeManager.getInstance().getHistory().records().get(0).status);
        assertEquals(serial, RechargeManager.getInstance().getHistory().records().get(0).serial);

        // Once the server settles it, the next start's inquiry turns the record to status 0
        // without calling the game's listener, so told stays empty.
        server.recharge.settle(serial);
        told.clear();
        newProcess();
        heard.clear();
        init("game-pay");
        waitHeard(1);
        runUntil(() -> RechargeManager.getInstance().getHistory().records().get(0).status == 0);
        assertEquals(0, RechargeManager.getInstance().getHistory().records().get(0).status);
        assertTrue(told.isEmpty());
    }

    /** The chips of the pay page. */
    private static class ViewGroupChips {
        /**
         * The chip container of the page shown when this was built; tests build a new one after
         * each chip change.
         */
        private final android.view.ViewGroup group;

        ViewGroupChips(RechargeActivity activity) {
            group = page(activity).getView().findViewById(ResUtil.id("m4399_pay_chip_group"));
        }

        View chip(int index) {
            return group.getChildAt(index);
        }

        String names() {
            // Names in child order, as the list's string form.
            List<String> names = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                View chip = group.getChildAt(i);
                TextView name = chip.findViewById(ResUtil.id("m4399_pay_chip_name"));
                // A chip without a name view is itself read as a TextView.
                names.add(name != null ? name.getText().toString() : ((TextView) chip).getText().toString());
            }
            return names.toString();
        }
    }
}
