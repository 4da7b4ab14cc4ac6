package cn.m4399.operate.recharge;

import cn.m4399.operate.component.OperateActivity;

/** The pay pages' activity: when it closes, the game hears how the payment ended. */
public class RechargeActivity extends OperateActivity {
    @Override
    public void finish() {
        super.finish();
        // Every finish, reportError's included, tells the game at most once, since onPageClosed
        // clears pageOpen.
        RechargeManager.getInstance().onPageClosed();
    }
}
