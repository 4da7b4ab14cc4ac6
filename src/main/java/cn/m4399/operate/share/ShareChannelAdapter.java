/*
 * Grid adapter for share channel items. It adds nothing to CheckableListAdapter and only passes
 * the grid, item list, holder class and item layout to its constructor.
 */
package cn.m4399.operate.share;

import android.widget.AbsListView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;

import java.util.List;

/**
 * 分享渠道 GridView 的 Adapter
 */
class ShareChannelAdapter extends CheckableListAdapter<ShareModel.ItemEntity> {

    ShareChannelAdapter(AbsListView listView, List<ShareModel.ItemEntity> items, Class<? extends ItemHolder<ShareModel.ItemEntity>> holderClass, int resId) {
        super(listView, items, holderClass, resId);
    }
}
