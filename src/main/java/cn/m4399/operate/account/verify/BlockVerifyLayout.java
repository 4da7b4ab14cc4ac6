/*
 * Hosts the slide-puzzle view: a seek bar drives the block's horizontal offset inside a
 * BlockContainer, and releasing it scales that offset to a 544-wide range and passes it to the
 * BlockVerifyListener. startLoading and showPuzzle switch between the loading placeholder and the
 * puzzle, turning touch off and back on. reset returns the slider to its default position and then
 * asks the listener for a new puzzle. A three-second countdown can take the place of the refresh
 * control and is cancelled when the view leaves the window.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener, BlockSeekBar.OnSlideListener {

    private BlockVerifyListener listener;
    private final BlockSeekBar seekBar;
    private final BlockContainer container;
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final int defaultProgress;
    /**
     * Ticks once a second for 3 s; integer division floors the remaining time, so 2400 ms left
     * shows "2". The refresh control stays hidden until onFinish, so it cannot be clicked during
     * the countdown.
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

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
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
        // Only the refresh spinner registers this class as its click listener, and its clicks
        // count as user refreshes (true).
        if (v.getId() == ResUtil.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops ticks from touching the text view after the layout has been
        // removed.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = LayoutInflater.from(getContext())
                .inflate(ResUtil.layout("m4399_ope_verify_block_layout"), this);

        seekBar = view.findViewById(ResUtil.id("m4399_seek_captcha_bar"));
        container = view.findViewById(ResUtil.id("m4399_seek_captcha_view"));
        loadingView = view.findViewById(ResUtil.id("m4399_seek_captcha_loading_view"));
        refreshView = view.findViewById(ResUtil.id("m4399_seek_captcha_refresh_progress"));
        countdownText = view.findViewById(ResUtil.id("m4399_seek_captcha_refresh_countdown"));
        refreshView.setOnClickListener(this);

        CaptchaTexts.load("sdk_captcha_captcha", new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> alResult) {
                ((TextView) view.findViewById(ResUtil.id("m4399_seek_captcha_title"))).setText(alResult.data());
            }
        });

        // The block is one twelfth of container.getW(): with getW() at 600 this gives 50 px
        // blocks, a default progress of 30 and a seek bar maximum of 550, so at full travel the
        // block's right edge meets the container's edge.
        final int blockSize = container.getW() / 12;
        container.setBlockSize(blockSize);
        defaultProgress = blockSize - 20;
        seekBar.setMax(container.getW() - blockSize);
        seekBar.setProgress(defaultProgress);
        seekBar.setListener(this);
    }

    @Override
    public void onSlide(int progress) {
        container.setBlockOffset(progress);
    }

    public void startLoading() {
        loadingView.setVisibility(VISIBLE);
        container.setVisibility(INVISIBLE);
        // Progress drops to 0 and touch stays off until showPuzzle puts the slider back at
        // defaultProgress and enables it.
        seekBar.resetProgress(0);
        seekBar.setTouchable(false);
    }

    /**
     * Multiplies before dividing so integer division keeps precision: an offset of 300 in a
     * container where getW() is 600 gives 300 * 544 / 600 = 272.
     */
    @Override
    public void onRelease() {
        // Map the indicated progress's to image width.
        int xWidth = (container.getOffset() * 544) / container.getW();

        // Invoke listener to verify.
        if (listener != null) {
            listener.onProgress(xWidth);
        }
    }

    @Override
    public void onSlideStart() {
    }

    /**
     * The seek bar either glides or jumps back to defaultProgress; in both cases the container
     * reset callback then asks the listener for a fresh puzzle with userTriggered false.
     */
    public void reset(boolean withAnimation) {
        if (withAnimation) {
            seekBar.animateProgress(defaultProgress);
        } else {
            seekBar.resetProgress(defaultProgress);
        }

        container.reset(new BlockContainer.OnResetListener() {

            @Override
            public void onReset() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    /**
     * Both bitmaps are scaled to the container height so block and background share one scale, and
     * only the background gets 6 dp rounded corners. The scaled bitmaps replace the fields of data
     * in place.
     */
    public void showPuzzle(BlockImages data) {
        loadingView.setVisibility(INVISIBLE);
        container.setVisibility(VISIBLE);
        // Resize image
        data.background = BitmapUtils.roundCorners(BitmapUtils.scaleToHeight(data.background, container.getH()), ResUtil.dpToPx(6.0F) /* rounded corner */);
        data.block = BitmapUtils.scaleToHeight(data.block, container.getH());

        container.setBlocks(data);
        seekBar.setProgress(defaultProgress);
        seekBar.setTouchable(true);
    }

    public void setListener(BlockVerifyListener listener) {
        this.listener = listener;
    }

    public interface BlockVerifyListener {

        /**
         * Receives the offset already scaled to the 544-wide range.
         */
        void onProgress(int x);

        /**
         * True for a click on the refresh spinner, false for the reload that follows reset.
         */
        void onRefresh(boolean userTriggered);
    }
}
