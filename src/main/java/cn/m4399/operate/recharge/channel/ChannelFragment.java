/*
 * Concrete payment page driven by its ChannelModel. The model supplies the layout id, the inflater
 * that fills the root view, and the action the confirm button runs, whose result goes to the
 * inherited handleResult. As a ChannelHost, the page rebuilds the model and rebinds the button
 * when a channel is selected.
 */
package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

public class ChannelFragment extends AbsPayFragment implements ChannelHost {

    @Override
    protected int getLayoutId() {
        return channel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();

        // Inflate channels, set listeners for the views, and set view events and logic
        channel.getInflater().inflate(activity, rootView, this);
        // Runs after the inflater, so the confirm button's text and listener come from the same
        // model.
        bindConfirmButton();

        StatsReporter.report(101);
    }

    protected void bindConfirmButton() {
        TextView confirm = (TextView) findView(ResUtil.id("m4399_pay_tv_confirm"));

        if (channel != null) {
            confirm.setText(channel.getButtonText());
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            // Avoid multiple clicks quickly, set time interval to be 2000ms
            long lastClickTime;

            @Override
            public void onClick(View v) {
                long current = SystemClock.elapsedRealtime();
                // lastClickTime is updated on every click, even ignored ones. For example, taps at
                // t, t+1500, t+3000 and t+5100 ms run only the first and the last, because the
                // t+3000 tap is measured from t+1500 and the t+5100 tap from t+3000.
                if (current - lastClickTime > 2000) {
                    // The model is read at click time because onChannelSelected may have replaced
                    // it since binding.
                    if (channel == null) {
                        return;
                    }
                    AbsActivity activity = (AbsActivity) getActivity();
                    channel.getAction().run(activity, rootView, session,
                            new ResultCallback<PayStatusStore>() {
                                @Override
                                public void onResult(AlResult<PayStatusStore> alResult) {
                                    handleResult(alResult);
                                }
                            });
                }
                lastClickTime = current;
            }
        });
    }

    @Override
    public void onChannelSelected(String channelId) {
        // Rebuilds the main-level model from the session's current channel id and rebinds the
        // confirm button, which gets a new listener with a fresh click timer.
        this.channel = new ChannelModelFactory().createChannel(session.getChannelId(), ChannelModelFactory.LEVEL_MAIN);

        bindConfirmButton();
    }
}
