/*
 * Adds a progress bar and a percent label to an ActionDialog. max and progress live in fields, so
 * the setters can run before initView has found the bar. Each update helper skips the bar while it
 * is still null, and initView pushes the stored values once the bar exists.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.ResUtil;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private ProgressBar progressBar;
    private int max = 100;
    private int progress = 0;

    public ProgressBarDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    private void updateMax() {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    private void updateProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void updateText() {
        int value = 0;
        if (max == 0) {
            value = 100;
        } else {
            // Rounded percent: progress 2500 of max 10000 gives 25. A max of 0 shows 100 instead
            // of dividing by zero.
            value = Math.round(progress * 100f / max);
        }
        setText(ResUtil.id("m4399_ope_id_tv_progress"), String.format(Locale.CHINA, "%d", value) + "%");
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        updateMax();
        updateText();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateProgress();
        updateText();
    }

    @Override
    protected void initView() {
        // From here on, the update helpers reach the bar; before this, only the fields changed.
        progressBar = (ProgressBar) findViewById(ResUtil.id("m4399_ope_id_pb_progress"));

        updateMax();
        updateProgress();
        updateText();
    }
}
