package cn.m4399.operate.recharge.channel;

import android.view.View;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/** What a pay page's confirm button does for its channel. */
public interface ChannelAction {
    /**
     * Runs on confirm. Some actions return without calling the callback, such as a blocked payment
     * or opening the next page.
     */
    void run(AbsActivity activity, View root, PayChannel session, ResultCallback<PayStatusStore> callback);
}
