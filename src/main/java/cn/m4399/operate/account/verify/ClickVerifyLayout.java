/*
 * Shows an image captcha with a tip bar: ClickVerifyView collects the points the user picks, and
 * this layout forwards them, along with clicks on the refresh spinner, to its ClickVerifyListener.
 * resetCaptcha puts up the loading placeholder and clears the tip. showCaptcha swaps in the
 * scaled, rounded image with the prompt text, and showFailed recolours the bar after a wrong
 * answer. A three-second countdown can stand in for the refresh control and is cancelled on
 * detach.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener,
        ClickVerifyView.OnSelectListener {
    private static final String EMPTY = "";

    private ClickVerifyListener listener;

    private final View loadingView;
    private final ClickVerifyView captchaView;
    private final TextView tipBar;
    private final TextView countdownText;
    private final LoadingView refreshView;
    /**
     * Ticks once a second for 3 s and shows the floored whole seconds left, for example "1" at
     * 1500 ms. The refresh control stays hidden, and so cannot be clicked, until onFinish shows it
     * again.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String time = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(time);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshView.setVisibility(VISIBLE);
        }
    };

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        countdownTimer.start();
    }

    public void stopCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    public void showRefreshing() {
        refreshView.start();
    }

    public void hideRefreshing() {
        refreshView.stop();
    }

    @Override
    public void onClick(View v) {
        // The refresh spinner uses the same id as in the slide layout; its clicks count as user
        // refreshes.
        if (v.getId() == ResUtil.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops ticks from updating the text view once the layout is off the window.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = LayoutInflater.from(getContext())
                .inflate(ResUtil.layout("m4399_ope_verify_click_layout"), this);

        loadingView = view.findViewById(ResUtil.id("m4399_click_captcha_loading_view"));
        refreshView = view.findViewById(ResUtil.id("m4399_seek_captcha_refresh_progress"));
        captchaView = view.findViewById(ResUtil.id("m4399_click_captcha_view"));
        countdownText = view.findViewById(ResUtil.id("m4399_seek_captcha_refresh_countdown"));
        tipBar = view.findViewById(ResUtil.id("m4399_click_captcha_bar"));

        captchaView.setListener(this);
        refreshView.setOnClickListener(this);

        CaptchaTexts.load("sdk_captcha_captcha", new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> alResult) {
                ((TextView) view.findViewById(ResUtil.id("m4399_seek_captcha_title"))).setText(alResult.data());
            }
        });

        // Starts in the loading state with an empty tip, before any captcha arrives.
        resetCaptcha();
    }

    /**
     * Restores the normal text colour and background, which showFailed may have replaced, before
     * the new prompt shows.
     */
    public void showCaptcha(Bitmap image, String contents) {
        loadingView.setVisibility(INVISIBLE);
        captchaView.setVisibility(VISIBLE);
        tipBar.setText(contents);
        tipBar.setTextColor(getResources().getColor(ResUtil.color("m4399_ope_color_333333")));
        tipBar.setBackgroundResource(ResUtil.drawable("m4399_ope_click_catpcha_text_bar_bg"));

        // Resize to layout height.
        image = BitmapUtils.scaleToHeight(image, captchaView.getHeight());

        Bitmap bitmap = BitmapUtils.roundCorners(image,
                ResUtil.dpToPx(5.0F) /* rounded corner */);

        captchaView.setImageBitmap(bitmap);
        captchaView.reset();
    }

    /**
     * Leaves the text colour unchanged; a white colour left by showFailed stays until the next
     * showCaptcha sets the dark colour again.
     */
    public void resetCaptcha() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        tipBar.setText(EMPTY);
        tipBar.setBackgroundResource(ResUtil.drawable("m4399_ope_click_catpcha_text_bar_bg"));
    }

    /**
     * White text on the failure background stays until resetCaptcha or showCaptcha swaps the
     * background back.
     */
    public void showFailed() {
        tipBar.setText(ResUtil.string("m4399_ope_verify_failed"));
        tipBar.setTextColor(Color.WHITE);
        tipBar.setBackgroundResource(ResUtil.drawable("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the points on unchanged; they are dropped if no listener has been set.
     */
    @Override
    public void onSelect(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onSelect(points);
        }
    }

    public interface ClickVerifyListener {

        void onSelect(List<Pair<Integer, Integer>> points);

        /**
         * True when the refresh spinner was clicked.
         */
        void onRefresh(boolean userTriggered);
    }
}
