package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.m4399.operate.CountdownNotice;
import cn.m4399.operate.PendingNotice;
import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The anti-addiction side of a player's play session. It follows the logged-in user: the login's
 * first heartbeat ({@link #sendHeartbeat}) hands out a token, then a heartbeat goes every interval
 * with the play time since the last one; a logout stops it, another uid starts over. It shows the
 * notices and the countdown the answers bring, and logs the player out when they say so.
 */
public class AntiController implements Observer {
    /**
     * The manager calls back into this controller with the answers it handles.
     */
    private final HeartbeatManager heartbeat = new HeartbeatManager(this);
    /**
     * Beats and everything posted here run on the main thread, in post order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // The beat keeps its period when an answer does not come or is not handled; it
            // waits while a notice is up.
            scheduleNext();
            // While an alert is up the beat is skipped, but the schedule is not.
            if (!heartbeat.hasAlert) {
                heartbeat.startHeartbeat(AccountProvider.getInstance().currentUser(), true, false, unsent);
            }
        }
    };
    // A heartbeat that got no answer leaves the play time it reported in the DurationCache.
    private final ResultCallback<PhoneBindModel> unsent = new ResultCallback<PhoneBindModel>() {
        @Override
        public void onResult(AlResult<PhoneBindModel> result) {
            // No data means no answer. The time just reported is added to what the uid already has
            // cached, to be sent later.
            if (result.data() == null) {
                String uid = heartbeat.getUidString();
                // For example, 120 s cached and 60 s reported save 180.
                DurationCache.save(uid, DurationCache.load(uid) + reported);
            }
        }
    };
    // Where the play time not yet reported starts (elapsed realtime, ms); 0 while nobody plays
    private long countedSince;
    // The play time the last heartbeat reported, in seconds
    private int reported;
    private boolean started;

    public AntiController() {
        AccountProvider.getInstance().register(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        final UserModel user = (UserModel) arg;
        // A logout: the session stops and the heartbeat state is dropped.
        if (!user.isValid()) {
            end();
            heartbeat.reset();
        } else if (heartbeat.updateUid()) {
            end();
            // Play time counts from this login.
            countedSince = SystemClock.elapsedRealtime();
            // A login sends its first heartbeat itself; one that did not gets it here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when another user has logged in meanwhile, or the first heartbeat
                    // went.
                    if (user == AccountProvider.getInstance().currentUser() && !started) {
                        sendHeartbeat(user, null);
                    }
                }
            });
        }
    }

    /** The user's first heartbeat, without a token; the callback gets its answer. The period starts. */
    public void sendHeartbeat(UserModel user, ResultCallback<PhoneBindModel> callback) {
        // Must come before scheduleNext, which schedules nothing while started is false.
        started = true;
        scheduleNext();
        heartbeat.sendHeartbeat(user, callback);
    }

    /**
     * The next heartbeat, with the session's token, goes next on the main thread: after the
     * heartbeat answer being handled, whose callback runs before its token is stored.
     */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                heartbeat.refreshHeartbeat();
            }
        });
    }

    /** The play session ends: no more heartbeats, and the play time stops counting. */
    public void end() {
        // With countedSince at 0, getDuration reports 0 until a new login sets it.
        handler.removeCallbacks(beat);
        started = false;
        countedSince = 0;
    }

    /** The next heartbeat goes after the interval, while a player is logged in. */
    void scheduleNext() {
        handler.removeCallbacks(beat);
        // An interval of 0 or less schedules nothing.
        if (started && heartbeat.interval > 0) {
            // interval is in seconds: 300 gives a delay of 300000 ms.
            handler.postDelayed(beat, heartbeat.interval * 1000L);
        }
    }

    /** The play time, in seconds, since the last heartbeat. */
    int getDuration() {
        // Each call overwrites reported, which is also what the unsent callback saves.
        reported = 0;
        if (countedSince > 0) {
            // Only whole seconds count. For example, 65.7 s since countedSince reports 65.
            reported = (int) ((SystemClock.elapsedRealtime() - countedSince) / 1000);
            // Moves on by whole seconds only, so the 0.7 s remainder goes into the next report.
            countedSince += reported * 1000L;
        }
        return reported;
    }

    /** The answer's notices are all handled. */
    void onHandled() {
    }

    /** The platform refuses play now: the player is logged out. */
    void onRejected() {
        logout();
    }

    void logout() {
        AccountActions.setVerifyEnabled(true);
    }

    void showLimit(PendingNotice notice, Map<String, Object> extras) {
        showNotice(notice, extras, true);
    }

    void showRemind(PendingNotice notice, Map<String, Object> extras) {
        showNotice(notice, extras, true);
    }

    void showPopup(PendingNotice notice, Map<String, Object> extras) {
        showNotice(notice, extras, true);
    }

    void showPending(PendingNotice notice, Map<String, Object> extras) {
        // Not an alert: closing it hands nothing on.
        showNotice(notice, extras, false);
    }

    void submitPending(PendingNotice notice, Map<String, Object> extras) {
        showPending(notice, extras);
    }

    /**
     * The recheck's notice; its button opens the recheck page, and the notices held back are
     * handed on once the page reports the player's real name updated.
     */
    void showRecheck(PendingNotice notice, final Map<String, Object> extras, final String url, final String title) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        // Not cancelable: only its button or the close icon closes it, or ACTION_CLOSE.
        new NoticeDialog(activity, new AbsDialog.Builder().cancelable(false)
                .positive(buttonText(notice), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The notice is closed before the page opens, and coming back does not
                        // show it again.
                        dialog.dismiss();
                        ForeignFragment.open(activity, url, title, new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                // Pending notices are handed on whatever result the page gives.
                                heartbeat.flushPending(extras);
                            }
                        });
                    }
                }), notice.title, notice.content).show();
    }

    /** The countdown; when it ends the notice's action follows: a logout, or the next heartbeat. */
    void showCountdown(final CountdownNotice notice, Map<String, Object> extras) {
        // No heartbeat goes during the countdown. The period restarts when it ends.
        handler.removeCallbacks(beat);
        // An array, so the callback can reach the dialog built in the same statement.
        final CountdownDialog[] dialog = new CountdownDialog[1];
        dialog[0] = new CountdownDialog(AccountProvider.getInstance().getActivity(), notice, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                dialog[0].dismiss();
                if (CountdownNotice.ACTION_LOGOUT.equals(notice.action)) {
                    logout();
                } else {
                    // A beat at once, unless an alert is up. It also schedules the next.
                    beat.run();
                }
            }
        });
        dialog[0].show();
    }

    /**
     * A notice over the game. An alert (limit, remind, popup) hands the pending notice on once it
     * is closed.
     */
    private void showNotice(PendingNotice notice, final Map<String, Object> extras, boolean alert) {
        NoticeDialog dialog = new NoticeDialog(AccountProvider.getInstance().getActivity(),
                new AbsDialog.Builder().cancelable(false).positive(buttonText(notice), null),
                notice.title, notice.content);
        if (alert) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    heartbeat.flushPending(extras);
                }
            });
        }
        dialog.show();
    }

    private static String buttonText(PendingNotice notice) {
        // A null or empty button text falls back to the SDK's own.
        return TextUtils.isEmpty(notice.button) ? ResUtil.getString("m4399_ope_anti_notice_ok") : notice.button;
    }
}
