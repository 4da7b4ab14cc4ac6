/*
 * Opens the coupon list dialog when its view is clicked, filling it with the coupons from a
 * completed load result. It first reports a stats event, then shows the dialog. It then has the
 * owning inflater attach a dismiss listener, so that closing the list refreshes the coupons and
 * the order on the same root view.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;

class CouponDialogOpener implements View.OnClickListener {
    final CouponLoadCallback loader;
    final AlResult<CouponLoader.Result> result;

    CouponDialogOpener(CouponLoadCallback loader, AlResult<CouponLoader.Result> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void onClick(View view) {
        // Event 41 is reported on every click, before the dialog opens.
        StatsReporter.report(41);
        CouponListDialog dialog = new CouponListDialog(loader.activity,
                AccountProvider.getInstance().getConfig().couponConfig.listOption, true,
                result.data().coupons);
        dialog.show();
        // The listener is bound after show, through the inflater held by the load callback, so it
        // acts on the same activity and root view that started the load.
        loader.inflater.bindDismissListener(loader.activity, loader.view, dialog);
    }
}
