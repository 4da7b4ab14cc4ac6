package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.m4399.operate.provider.AccountProvider;

import java.util.LinkedList;

/**
 * Shows the floating ball in the game activity's content: the player drags it, it docks half
 * hidden at the nearest side edge and fades; dropped on the {@link CloseAreaView} it hides; a tap
 * goes to the {@link PopupBuilders.ClickCallback}. Bubbles ({@link BallPopView}) pop from it one
 * at a time, in the order they come.
 */
class FloatBallController implements ActivityLayoutObserver.ActivityListener {
    /**
     * A bubble with autoDismiss moves on to the next one after 5 s.
     */
    private static final long AUTO_DISMISS_MS = 5000;

    private final int iconStyle;
    private Activity activity;
    private ViewGroup content;
    private FloatBall ball;
    private Bubble bubble;
    private CloseAreaView closeArea;
    private ActivityLayoutObserver observer;
    private final LinkedList<Task> tasks = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int touchSlop;
    /**
     * showBubble() removes any pending run before posting, so at most one timer is pending.
     */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            nextBubble();
        }
    };
    private PopupBuilders.ClickCallback listener;
    private int width;
    private int height;
    /** FloatBallView.DIRECTION_LEFT or DIRECTION_RIGHT: the edge the ball docks at. */
    private int side;
    private float ballY;
    /**
     * Kept so that a ball rebuilt in another activity shows the same dot.
     */
    private boolean dot;
    /**
     * Set only by hideViews(true); cleared only by showViews().
     */
    private boolean closedByUser;
    private boolean passThrough;
    private boolean resumePending;
    /**
     * Cleared by showBall(). While set, startTracking() and a return from the background keep the
     * ball hidden.
     */
    private boolean coveredByUserCenter;
    private float downX, downY, startX, startY;
    private boolean dragging;

    /** The builder's offsetY carries the position's ordinal (0 left, 1 right), offsetX the icon style. */
    FloatBallController(PopupBuilders.OffsetBuilder builder) {
        // Any offsetY other than 1 docks the ball on the left.
        side = builder.offsetY == 1 ? FloatBallView.DIRECTION_RIGHT : FloatBallView.DIRECTION_LEFT;
        iconStyle = builder.offsetX;
        attach(builder.activity);
        // Starts a third of the way down. attach() must run first because it sets height.
        ballY = height / 3f;
    }

    /** Builds the ball, its bubble and close area in the activity's content. */
    private void attach(Activity activity) {
        this.activity = activity;
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        ball = FloatBallView.builder(activity).setIconSet(iconStyle).build();
        ball.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onBallTouched(event);
                // The ball consumes the touch unless pass-through is on.
                return !passThrough;
            }
        });
        bubble = new Bubble();
        closeArea = new CloseAreaView(activity);
        observer = new ActivityLayoutObserver(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Content that has not been laid out yet reports 0; the screen size stands in until
        // onSizeChanged gives the real size.
        width = content.getWidth() > 0 ? content.getWidth() : WindowHelper.getScreenSize(activity).first;
        height = content.getHeight() > 0 ? content.getHeight() : WindowHelper.getScreenSize(activity).second;
    }

    void setListener(PopupBuilders.ClickCallback listener) {
        this.listener = listener;
    }

    /** Puts the ball (and the bubble waiting) in the activity and follows the activity. */
    void startTracking() {
        observer.register(this);
        // Added only once, so a later call only re-registers, redocks and reshows.
        if (ball.getParent() == null) {
            content.addView(ball, new FrameLayout.LayoutParams(ball.getSize(), ball.getSize()));
            // Starts at 0x0; placeBubble() sizes it once there is a bubble to show.
            content.addView(bubble, new FrameLayout.LayoutParams(0, 0));
        }
        ball.setVisibility(closedByUser || coveredByUserCenter ? View.GONE : View.VISIBLE);
        dock();
        showBubble();
    }

    /** Takes the ball, its bubbles and the close area away for good. */
    void pauseAll() {
        detach();
        // The queue is cleared only here, not in detach(), so queued bubbles survive a move to
        // another activity.
        tasks.clear();
    }

    private void detach() {
        observer.unregister();
        // Drops the pending auto-dismiss so it cannot advance the queue after the views are gone.
        handler.removeCallbacksAndMessages(null);
        closeArea.hide();
        content.removeView(ball);
        content.removeView(bubble);
    }

    /** Hides the ball and its bubble; by the player (dropped on the close area) it stays hidden. */
    void hideViews(boolean byUser) {
        // |= keeps a hide by the player from being undone by a later hide that was not by the
        // player.
        closedByUser |= byUser;
        ball.setVisibility(View.GONE);
        bubble.setVisibility(View.GONE);
    }

    /** Brings the ball back, also after the player hid it. */
    void showViews() {
        closedByUser = false;
        showBall();
    }

    /** Brings the ball back unless the player hid it. */
    void showBall() {
        if (closedByUser) {
            return;
        }
        coveredByUserCenter = false;
        ball.setVisibility(View.VISIBLE);
        dock();
        showBubble();
    }

    boolean isBallVisible() {
        return ball.getParent() != null && ball.getVisibility() == View.VISIBLE;
    }

    /** Whether the player dropped the ball on the close area. */
    boolean isClosedByUser() {
        return closedByUser;
    }

    void resetMenu() {
        showViews();
    }

    /** The ball comes back when the game's activity starts again. */
    void markResumePending() {
        resumePending = true;
    }

    /** The user center covers the game: the ball stays hidden until it is shown again. */
    void markCoveredByUserCenter() {
        coveredByUserCenter = true;
    }

    /** True lets the player's touches pass through the ball to the game; false makes the ball take them. */
    void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    /** Shows or clears the red dot telling of something unread. */
    void setShowDot(boolean dot) {
        this.dot = dot;
        ball.setShowDot(dot);
    }

    /** Queues a bubble; a tap on its link calls the callback. */
    void updateTask(PopupBuilders.DialogOptions options, PopupBuilders.DismissCallback callback) {
        tasks.add(new Task(options, callback));
        // Only the head of the queue is shown. A task that queues behind it only redraws the
        // waiting count.
        if (tasks.size() == 1) {
            showBubble();
        } else {
            bubble.invalidate();
        }
    }

    void updateTaskOnly(PopupBuilders.DialogOptions options) {
        updateTask(options, null);
    }

    void onBallTouched(MotionEvent event) {
        if (passThrough) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = ball.getX();
                startY = ball.getY();
                dragging = false;
                // Full, opaque and unchecked while held, which undoes the docked look that dock()
                // sets.
                ball.setProgress(0, 0f);
                ball.setDrawAlpha(255);
                ball.setChecked(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Only a move past the system touch slop counts as a drag, so a shaky tap stays a
                // tap.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    bubble.setVisibility(View.GONE);
                    closeArea.show();
                }
                if (dragging) {
                    ball.setX(startX + dx);
                    ball.setY(startY + dy);
                    closeArea.updateHoverState((int) event.getRawX(), (int) event.getRawY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    boolean dropped = closeArea.isInCloseArea();
                    closeArea.hide();
                    if (dropped) {
                        // The ball stays where it was dropped; ballY keeps the last docked height.
                        hideViews(true);
                        return;
                    }
                    // Docks on the side the ball's centre is on. E.g. with width 1080, a centre at
                    // 500 goes left and one at 600 goes right.
                    side = ball.getX() + ball.getSize() / 2f < width / 2f
                            ? FloatBallView.DIRECTION_LEFT : FloatBallView.DIRECTION_RIGHT;
                    ballY = ball.getY();
                    dock();
                    showBubble();
                } else {
                    dock();
                    // A cancelled touch redocks the ball but does not count as a click.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                        listener.onConfirm();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Each layout of the content reports its size, changed or not.
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        closeArea.onSizeChanged(width, height);
        dock();
    }

    /** The game's activity went to the background (false) or came back (true). */
    @Override
    public void onVisibilityChanged(boolean visible, boolean fromLifecycle) {
        // Back from the background, the ball returns unless the user center covers it; showBall()
        // also keeps it hidden if the player hid it.
        if (fromLifecycle && visible && !coveredByUserCenter) {
            showBall();
        } else if (fromLifecycle && !visible) {
            ball.setVisibility(View.GONE);
            bubble.setVisibility(View.GONE);
        }
        dock();
    }

    @Override
    public void onStarted(Activity activity) {
        if (resumePending) {
            resumePending = false;
            showViews();
        }
    }

    @Override
    public void onStopped(Activity activity) {
        closeArea.hide();
    }

    /** The ball's activity is gone: the ball goes on in the activity in front, if there is one. */
    @Override
    public void onDestroyed(Activity activity) {
        Activity front = AccountProvider.getInstance().getActivity();
        // With no other live activity to move to, the ball is removed along with its queue.
        if (front == null || front == activity || front.isFinishing()) {
            pauseAll();
            return;
        }
        detach();
        attach(front);
        // The newly built view starts without the dot; the kept flag restores it.
        ball.setShowDot(dot);
        startTracking();
    }

    /** Puts the ball at its side edge, half hidden and faded. */
    private void dock() {
        int size = ball.getSize();
        // Clamped inside the content. E.g. with height 1920 and a ball of 150, ballY stays within
        // 0..1770.
        ballY = Math.max(0, Math.min(ballY, height - size));
        ball.setX(side == FloatBallView.DIRECTION_LEFT ? 0 : width - size);
        ball.setY(ballY);
        ball.direction = side;
        ball.setProgress(0, 1f);
        // Half alpha marks the ball as idle; ACTION_DOWN restores 255.
        ball.setDrawAlpha(128);
        ball.setChecked(true);
        placeBubble();
    }

    private void showBubble() {
        handler.removeCallbacks(autoDismiss);
        Task task = tasks.peek();
        if (task == null) {
            // Cleared so that placeBubble() skips the empty bubble.
            bubble.bubble = null;
            bubble.setVisibility(View.GONE);
            return;
        }
        BallPopView.layoutTip(task.options, bubble.style.dimens);
        BallPopView.layoutText(task.options, bubble.paint, bubble.style.dimens);
        bubble.bubble = task.options;
        final PopupBuilders.DismissCallback callback = task.callback;
        // With a callback, the queue advances before the caller hears the dismiss. Without one,
        // the bubble gets no listener.
        bubble.setListener(callback == null ? null : new PopupBuilders.DismissCallback() {
            @Override
            public void onDismiss() {
                nextBubble();
                callback.onDismiss();
            }
        });
        // While the ball is hidden the bubble stays hidden too, but its task stays queued.
        bubble.setVisibility(isBallVisible() ? View.VISIBLE : View.GONE);
        placeBubble();
        if (task.options.autoDismiss) {
            handler.postDelayed(autoDismiss, AUTO_DISMISS_MS);
        }
    }

    private void nextBubble() {
        // poll() on an empty queue returns null, so this is harmless when nothing is queued.
        tasks.poll();
        showBubble();
    }

    /** Beside the ball's visible half, the arrow pointing at it. */
    private void placeBubble() {
        if (bubble.bubble == null || bubble.getParent() == null) {
            return;
        }
        boolean left = side == FloatBallView.DIRECTION_LEFT;
        // 1 when the ball is on the left, 2 when it is on the right.
        bubble.layout.setSide(left ? 1 : 2, bubble.style.dimens.arrowWidth);
        bubble.layout.setOffset(0f, 0.5f);
        int bubbleWidth = bubble.style.dimens.maxWidth;
        int bubbleHeight = bubble.computeHeight();
        ViewGroup.LayoutParams params = bubble.getLayoutParams();
        // The params are set only when the size changes, since setLayoutParams() asks for a new
        // layout.
        if (params.width != bubbleWidth || params.height != bubbleHeight) {
            params.width = bubbleWidth;
            params.height = bubbleHeight;
            bubble.setLayoutParams(params);
        }
        int half = ball.getSize() / 2;
        // Starts from the ball's middle. E.g. ball 150, width 1080 and a bubble 400 wide on the
        // right: x = 1080 - 75 - 400 = 605.
        bubble.setX(left ? half : width - half - bubbleWidth);
        // Centred vertically on the ball: the ball's middle minus half the bubble's height.
        bubble.setY(ballY + half - bubbleHeight / 2f);
    }

    private static class Task {
        final PopupBuilders.DialogOptions options;
        final PopupBuilders.DismissCallback callback;

        Task(PopupBuilders.DialogOptions options, PopupBuilders.DismissCallback callback) {
            this.options = options;
            this.callback = callback;
        }
    }

    /** The bubble: counts the bubbles waiting behind it; its delete and next areas show the next one. */
    private class Bubble extends BallPopView {
        Bubble() {
            super(activity, BallPopView.newBuilder(activity).getStyle());
        }

        @Override
        boolean isTipMode() {
            // A lone bubble is shown as a tip, with no count.
            return getCount() == 0;
        }

        @Override
        int getCount() {
            // Counts the bubbles waiting behind the shown one; 0 when the queue holds one bubble
            // or none.
            return Math.max(0, tasks.size() - 1);
        }

        @Override
        boolean hasDelete() {
            return true;
        }

        @Override
        void onBubbleClick(boolean isNext) {
            // Either area advances the queue to the next bubble.
            nextBubble();
        }

        @Override
        void onDeleteClick(boolean isNext) {
            nextBubble();
        }
    }
}
