package cn.m4399.operate.share;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.ResUtil;

/** A cell of the share page's channel grids: the channel's name. */
class ShareChannelHolder extends ItemHolder<ShareModel.ItemEntity> {
    private TextView name;

    @Override
    protected void findViews(View view) {
        name = (TextView) view.findViewById(ResUtil.id("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bind(int position, ShareModel.ItemEntity item) {
        // Only the name is shown; the item's func is not used here.
        name.setText(item.name);
    }
}
