/*
 * Drives the login past its first page as the player, or as the other app where one is involved.
 * Tests start init, ask for auth with the recorder and agree to the agreement. They read the
 * reported codes and uids from results and the stub server's request log. gameBoxLogin chains
 * these steps for the captcha and refusal tests, whose outcome is set by flags on the server's
 * account. relayPage, puzzleDialog and the idle waits poll the main looper up to 300 times instead
 * of sleeping.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.verify.BlockContainer;
import cn.m4399.operate.account.verify.BlockVerifyLayout;
import cn.m4399.operate.account.verify.ClickVerifyLayout;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import stubs.server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login's further steps: the game box relay, the account sync, the captcha checks, the
 * real-name page and its id-card fields.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStepsTest extends SdkTestSupport {
    /**
     * Captcha request paths; requests() counts hits on them to tell a first load from a reload.
     */
    private static final String PUZZLE = "/openapiv2/captcha-puzzle.html";
    private static final String CLICK = "/openapiv2/captcha-click.html";
    private static final String IMAGE = "/openapiv2/oauth-captcha.html";
    /** The game box app is installed, with its login screen (another program: the test answers for it). */
    private static void installGameBox() {
        // The package, its login activity and an intent filter for the login action with the
        // default category are what let an implicit intent with that action resolve to the
        // activity, since startActivity only matches filters that carry the default category.
        ShadowPackageManager packages = shadowOf(AppContext.getContext().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.m4399.gamecenter";
        packages.installPackage(info);
        ComponentName login = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        packages.addActivityIfNotPresent(login);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.OAUTH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(login, filter);
    }

    /** The relay page the login opened (the started game box screens, recorded beside it, skipped). */
    private OperateActivity relayPage() throws InterruptedException {
        // Polls for up to 300 idle passes, taking at most one started intent off the game
        // activity's queue per pass, so intents for other screens such as the game box are dropped
        // and the loop goes on.
        for (int i = 0; i < 300; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && OperateActivity.class.getName().equals(intent.getComponent().getClassName())) {
                // The game screen is paused before the page is built from the recorded intent and
                // taken through setup, and the page's controller is kept in pageController for
                // later steps.
                game.pause();
                pageController = Robolectric.buildActivity(OperateActivity.class, intent).setup();
                return pageController.get();
            }
            idle();
        }
        throw new AssertionError("no relay page was started");
    }

    /** The relay page the login opened starts the game box's login screen, which answers so. */
    private OperateActivity gameBoxAnswers(int resultCode, Intent data) throws Exception {
        OperateActivity relay = relayPage();
        // Takes the page's startActivityForResult call and pins it to the login action and
        // package, then feeds the answer back through receiveResult, which reaches the page's
        // onActivityResult.
        ShadowActivity.IntentForResult login = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", login.intent.getAction());
        assertEquals("com.m4399.gamecenter", login.intent.getPackage());
        shadowOf(relay).receiveResult(login.intent, resultCode, data);
        return relay;
    }

    /** The player logs in through the game box, which hands back the player's refresh token. */
    private void gameBoxLogin(PlatformServer.Account player) throws Exception {
        // Goes from init through the agreement to the box's signed-in answer, so whatever follows
        // the refresh token (a captcha or a refusal) depends on the flags the calling test set on
        // the account.
        init("game-steps");
        waitHeard(1);
        installGameBox();
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        gameBoxAnswers(Activity.RESULT_OK, signedIn(player.uid, player.refreshToken));
    }

    private static Intent signedIn(String uid, String refreshToken) {
        // Extras of a sign-in answer; the udid is built from the uid, so uid 1001 gives
        // "udid-1001", and the account type is fixed.
        return new Intent().putExtra("udid", "udid-" + uid).putExtra("uid", uid)
                .putExtra("account_type", "4399").putExtra("refresh_token", refreshToken);
    }

    @Test
    public void gameBoxRelayCancelledRefusedThenLoggedIn() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        init("game-steps");
        waitHeard(1);
        installGameBox();
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        // A cancelled answer is reported as "18 " with an empty uid, and the relay page finishes.
        OperateActivity relay = gameBoxAnswers(Activity.RESULT_CANCELED, null);
        idleUntil(() -> results.size() == 1);
        assertEquals("18 ", results.get(0));
        assertTrue(relay.isFinishing());
        closed(relay);

        // No tap this time: after the first Agree the agreement is not asked again, so the relay
        // starts at once.
        AccountActions.requestAuth(activity, 10, recorder);
        // A refresh token the server never issued gives "25 "; the account's real token then logs
        // in as 1001.
        closed(gameBoxAnswers(Activity.RESULT_OK, signedIn("1001", "refresh-forged")));
        idleUntil(() -> results.size() == 2);
        assertEquals("25 ", results.get(1));

        AccountActions.requestAuth(activity, 10, recorder);
        relay = gameBoxAnswers(Activity.RESULT_OK, signedIn("1001", alice.refreshToken));
        idleUntil(() -> results.size() == 3);
        assertEquals("16 1001", results.get(2));
        assertEquals("1001", AccountActions.getCurrentUser().getUid());
        assertTrue(relay.isFinishing());
    }

    @Test
    public void gameBoxThatCannotStartOrFailsEndsTheLoginAndItsUidMayComeAsANumber() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        init("game-steps");
        waitHeard(1);
        PackageInfo oldBox = new PackageInfo();              // a game box without the login screen
        oldBox.packageName = "com.m4399.gamecenter";
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(oldBox);
        // With activity checks on, starting an intent that no installed activity resolves throws,
        // so the relay cannot open the box's login screen and the login ends with "25 ".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        OperateActivity relay = relayPage();
        idleUntil(() -> results.size() == 1);
        assertEquals("25 ", results.get(0));
        assertTrue(relay.isFinishing());
        closed(relay);

        installGameBox();
        AccountActions.requestAuth(activity, 10, recorder);
        // RESULT_FIRST_USER is neither OK nor cancelled; it is reported as "25 " like the failed
        // start, not as "18 ".
        relay = gameBoxAnswers(Activity.RESULT_FIRST_USER, null);
        idleUntil(() -> results.size() == 2);
        assertEquals("25 ", results.get(1));
        assertTrue(relay.isFinishing());
        closed(relay);

        AccountActions.requestAuth(activity, 10, recorder);
        // The uid extra is replaced by a long; the login still succeeds as 1001, and the device
        // JSON sent with the refresh request carries UID as the string "1001".
        gameBoxAnswers(Activity.RESULT_OK, signedIn("1001", alice.refreshToken).putExtra("uid", 1001L));
        idleUntil(() -> results.size() == 3);
        assertEquals("16 1001", results.get(2));
        // Keeps the device parameter of the last refresh request in the log; other requests leave
        // it unchanged.
        String device = null;
        for (PlatformServer.Request request : server.received()) {
            device = request.path.equals("/openapiv2/oauth-getinfobyrefresh.html") ? request.param("device") : device;
        }
        assertEquals("1001", new JSONObject(device).getString("UID"));
    }

    @Test
    public void playerConfirmsTheAccountSync() throws Exception {
        // syncPending stops the login at a sync prompt; Go on opens the sync dialog with the
        // account's nickname before the result arrives.
        server.addAccount("1001", "Alice").syncPending = true;
        init("game-steps");
        waitHeard(1);
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        signIn(startedPage(), "1001");

        Dialog sync = tap("Go on");
        assertEquals("Alice", text(sync, "m4399_ope_id_tv_sync_nickname"));
        idleUntil(() -> results.size() == 1);
        assertEquals("16 1001", results.get(0));
    }

    @Test
    public void webLoginAsksForTheWebCaptchaWhosePassLogsIn() throws Exception {
        // With captchaPending set to "2", the web login asks for the web captcha, which is loaded
        // into a dialog's native WebView from the stub server.
        server.addAccount("1001", "Alice").captchaPending = "2";
        init("game-steps");
        waitHeard(1);
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        signIn(startedPage(), "1001");

        WebView captcha = null;
        // Polls up to 300 idle passes until the latest dialog holds the captcha WebView.
        for (int i = 0; i < 300 && captcha == null; i++) {
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            captcha = latest == null ? null : latest.findViewById(ResUtil.id("m4399_native_webview"));
        }
        assertEquals(server.origin() + "/captcha/web.html", shadowOf(captcha).getLastLoadedUrl());
        // The test plays the page's script: it fetches the object registered as SmJsInterface and
        // calls its onSuccess with a passing JSON answer.
        Object page = shadowOf(captcha).getJavascriptInterface("SmJsInterface");
        Method passed = page.getClass().getMethod("onSuccess", String.class);
        // setAccessible lets invoke reach the public method even when the interface object's class
        // is not public.
        passed.setAccessible(true);
        passed.invoke(page, "{\"pass\":true}");
        idleUntil(() -> results.size() == 1);
        assertEquals("16 1001", results.get(0));
    }

    @Test
    public void idCardFieldsKeepTheirLengthsAChineseCharacterCountingTwo() throws Exception {
        init("game-steps");
        waitHeard(1);
        // Opens the real-name page directly with no login, so only the fields' input limits are
        // under test.
        NewBindIdCardFragment.launch(activity, "Real name", "Enter your id card.", null);
        OperateActivity form = startedPage();
        EditText name = form.findViewById(ResUtil.id("m4399_ope_id_et_real_name"));
        EditText card = form.findViewById(ResUtil.id("m4399_ope_id_et_id_card"));
        assertTrue(name instanceof IdCardNameEditText);

        // Text goes in through the field's InputConnection as a keyboard would send it, and
        // commitText returning false shows the whole chunk was refused.
        InputConnection nameInput = name.onCreateInputConnection(new EditorInfo());
        assertTrue(nameInput.commitText("欧阳", 1));
        assertTrue(nameInput.commitText("abcdefghijklmnopqrstuvwxyz", 1));      // 4 + 26 = 30
        // Each Chinese character counts as two, so the two characters and the 26 letters already
        // fill the 30-unit limit; one more letter is refused and a toast is shown.
        assertFalse(nameInput.commitText("a", 1));
        assertEquals("欧阳abcdefghijklmnopqrstuvwxyz", name.getText().toString());
        assertEquals("姓名最多15个汉字或30个字符", ShadowToast.getTextOfLatestToast());

        InputConnection cardInput = card.onCreateInputConnection(new EditorInfo());
        assertTrue(cardInput.commitText("11010519491231002", 1));
        // Seventeen digits plus "X5" would make 19, over the 18-digit limit, so that chunk is
        // refused whole; "X" alone reaches exactly 18 and is taken.
        assertFalse(cardInput.commitText("X5", 1));
        assertTrue(cardInput.commitText("X", 1));
        assertEquals("11010519491231002X", card.getText().toString());
        assertEquals("身份证号码最多18位", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteIntoTheNameFieldBeforeTheKeyboardOpensTakesTheText() throws Exception {
        init("game-steps");
        waitHeard(1);
        NewBindIdCardFragment.launch(activity, "Real name", "Enter your id card.", null);
        EditText name = startedPage().findViewById(ResUtil.id("m4399_ope_id_et_real_name"));
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("name", "欧阳"));

        // Paste goes through the context-menu handler with no InputConnection created first, and
        // the Chinese name on the clipboard is still taken.
        assertTrue(name.onTextContextMenuItem(android.R.id.paste));
        assertEquals("欧阳", name.getText().toString());
    }

    /**
     * Counts logged server requests whose path equals the given one; for example, 2 after a puzzle
     * is loaded and then reloaded once.
     */
    private int requests(String path) {
        int count = 0;
        for (PlatformServer.Request request : server.received()) {
            count += request.path.equals(path) ? 1 : 0;
        }
        return count;
    }

    /** The player lets the piece go at the picture's x (of 544 px): the slider's offset for it. */
    private static void slideTo(BlockVerifyLayout puzzle, int x) {
        BlockContainer picture = puzzle.findViewById(ResUtil.id("m4399_seek_captcha_view"));
        puzzle.onSlide(Math.round(x * picture.getW() / 544f));
        puzzle.onRelease();
    }

    /** The showing dialog that holds the slider puzzle, once there is one, or null. */
    private Dialog puzzleDialog() throws InterruptedException {
        // Scans every shown dialog on each of up to 300 idle passes, since other dialogs may be
        // open too; only a showing dialog that holds the puzzle layout counts.
        for (int i = 0; i < 300; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(ResUtil.id("m4399_block_captcha_layout")) != null) {
                    return dialog;
                }
            }
            idle();
        }
        return null;
    }

    @Test
    public void gameBoxRefreshAsksForTheSliderPuzzleWrongThenRight() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        // With captchaPending set to "1", the refresh after the box's answer asks for the slider
        // puzzle.
        alice.captchaPending = "1";
        gameBoxLogin(alice);

        idleUntil(() -> requests(PUZZLE) == 1);
        Dialog dialog = puzzleDialog();
        BlockVerifyLayout puzzle = dialog.findViewById(ResUtil.id("m4399_block_captcha_layout"));
        // Sixty px to the right of the gap fails the check and reloads the puzzle; 3 px off passes
        // and logs in.
        slideTo(puzzle, server.account.puzzleX() + 60);
        idleUntil(() -> requests(PUZZLE) == 2);       // a wrong place reloads the puzzle
        // Extra idle passes give a wrong result time to arrive before the test checks that results
        // is empty.
        idle(5);
        assertTrue(results.isEmpty());
        slideTo(puzzle, server.account.puzzleX() + 3);
        idleUntil(() -> results.size() == 1);
        assertEquals("16 1001", results.get(0));
        // Passing the puzzle closes its dialog as the login reports "16 1001".
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingTheSliderPuzzleEndsTheLogin() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        alice.captchaPending = "1";
        gameBoxLogin(alice);
        idleUntil(() -> requests(PUZZLE) == 1);
        // Cancelling the puzzle dialog reports "25 " and leaves no account logged in.
        puzzleDialog().cancel();
        idleUntil(() -> results.size() == 1);
        assertEquals("25 ", results.get(0));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
    }

    @Test
    public void forbiddenAccountEndsTheGameBoxLogin() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        // forbidden makes the server refuse the account after the box's answer, so the login ends
        // with "25 ".
        alice.forbidden = true;
        gameBoxLogin(alice);
        idleUntil(() -> results.size() == 1);
        assertEquals("25 ", results.get(0));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
    }

    /**
     * Shifts each letter's point by miss, right and up (x + miss, y - miss); for a letter at (100,
     * 50), miss 40 gives (140, 10) and miss 8 gives (108, 42).
     */
    private static List<Pair<Integer, Integer>> taps(int[][] letters, int miss) {
        List<Pair<Integer, Integer>> taps = new ArrayList<>();
        for (int[] letter : letters) {
            taps.add(Pair.create(letter[0] + miss, letter[1] - miss));
        }
        return taps;
    }

    @Test
    public void clickPointsMissedReloadThenTappedRightLogIn() throws Exception {
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        alice.captchaPending = "3";
        gameBoxLogin(alice);

        idleUntil(() -> requests(CLICK) == 1);
        idle(5);
        ClickVerifyLayout captcha = shownDialog().findViewById(ResUtil.id("m4399_click_captcha_layout"));
        // Taps 40 px off each letter fail the check and show the failed tip; later, taps 8 px off
        // pass.
        captcha.onSelect(taps(server.account.clickPoints(), 40));
        idleUntil(() -> requests("/openapiv2/captcha-click-check.html") == 1);
        TextView tip = captcha.findViewById(ResUtil.id("m4399_click_captcha_bar"));
        idleUntil(() -> ResUtil.getString("m4399_ope_verify_failed").equals(tip.getText().toString()));
        assertEquals(ResUtil.getString("m4399_ope_verify_failed"), tip.getText().toString());
        // The failed tip stays up before a new captcha loads; moving the main looper's clock on by
        // one second lets that delayed reload run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idleUntil(() -> requests(CLICK) == 2);           // a new captcha after the miss
        idle(5);
        captcha.onSelect(taps(server.account.clickPoints(), 8));
        idleUntil(() -> results.size() == 1);
        assertEquals("16 1001", results.get(0));
    }

    /** The game box refresh asks for the SMS to the player's phone: its dialog, once its picture came. */
    private Dialog smsDialog(String phone) throws Exception {
        // captchaPending "4" with a phone bound to 1001 makes the refresh ask for the SMS check,
        // whose dialog waits for a picture from the image captcha path.
        PlatformServer.Account alice = server.addAccount("1001", "Alice");
        alice.captchaPending = "4";
        server.account.bindPhone("1001", phone);
        gameBoxLogin(alice);
        idleUntil(() -> requests(IMAGE) == 1);
        idle(5);
        return shownDialog();
    }

    private static void send(Dialog sms, String code) {
        ((EditText) sms.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_editor"))).setText(code);
        sms.findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
    }

    @Test
    public void smsCaptchaWrongCodeReloadsThenTheSentSmsLogsIn() throws Exception {
        Dialog sms = smsDialog("13800138000");
        // "NONE" is not the picture's code: the picture is reloaded, a toast says the code is
        // wrong, and nothing is reported.
        send(sms, "NONE");
        idleUntil(() -> requests(IMAGE) == 2);           // a wrong code reloads the picture
        idle(5);
        assertEquals("wrong captcha code", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        // The right image code sends the SMS, which logs in as 1001 and closes the dialog.
        send(sms, server.account.imageCode());
        idleUntil(() -> results.size() == 1);
        assertEquals("16 1001", results.get(0));
        assertFalse(sms.isShowing());
    }

    @Test
    public void smsToANumberThatIsNoMobileEndsTheLogin() throws Exception {
        // A bound number of five digits is refused even with the right image code, so the dialog
        // closes with the phone-number error toast and "25 ".
        Dialog sms = smsDialog("12345");
        send(sms, server.account.imageCode());
        idleUntil(() -> results.size() == 1);
        assertEquals(ResUtil.getString("m4399_ope_verify_sms_phone_number_err_text"), ShadowToast.getTextOfLatestToast());
        assertEquals("25 ", results.get(0));
        assertFalse(sms.isShowing());
    }
}
