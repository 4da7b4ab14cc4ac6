/*
 * List adapter that marks one checked row in a mutable list and greys out rows a filter rejects.
 * Rows are built by holder instances created from the given class. The checked state comes from
 * the list view's single checked position and is shown as the selected state of an inner container
 * view.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;

import java.util.List;

/**
 * List adapter with a single-checked selector.
 */
public class CheckableListAdapter<M> extends BaseAdapter {
    private final List<M> items;
    private final Class<? extends ItemHolder<M>> holderClass;
    private final int holderLayout;
    private final AbsListView listView;
    /**
     * When null, every item is enabled; otherwise rejected items are drawn at 0.8 alpha and
     * disabled.
     */
    private Filter<M> checkFilter;

    public CheckableListAdapter(AbsListView listView, List<M> items,
                                Class<? extends ItemHolder<M>> holderClass,
                                int holderLayout) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.holderLayout = holderLayout;
    }

    public void checkItem(int index) {
        listView.setItemChecked(index, true);
        // Redraws so that the selected container of every visible row matches the new checked
        // position.
        notifyDataSetChanged();
    }

    public void setFilter(Filter<M> filter) {
        checkFilter = filter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder<M> holder = null;

        if (convertView == null) {
            holder = ClassFactory.newInstance(holderClass);
            if (holder != null) {
                convertView = holder.inflate(holderLayout);
            }
        } else {
            Object tag = convertView.getTag();
            // A recycled view is reused only if its tag is an instance of the holder class;
            // otherwise the holder stays null and the view is returned unbound.
            if (holderClass.isInstance(tag)) {
                holder = holderClass.cast(tag);
            }
        }

        if (holder != null) {
            convertView.setAlpha(isEnabled(position) ? 1 : 0.8f);
            convertView.setEnabled(isEnabled(position));

            // The parent might be a ListView
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;
            View dependency = convertView.findViewById(ResUtil.id("m4399_item_view_container"));
            if (dependency != null) {
                dependency.setSelected(checked);
            }

            holder.bind(position, getItem(position));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return checkFilter == null || checkFilter.accept(getItem(position));
    }

    /**
     * Select the first matched item.
     */
    public void selectFirstMatch(Filter<M> filter) {
        for (int i = 0; i < items.size(); i++) {
            M channelInfo = items.get(i);
            // Can't be disabled.
            boolean available = checkFilter == null || checkFilter.accept(channelInfo);
            if (available && filter.accept(channelInfo)) {
                // Only sets the list view's checked position; unlike checkItem it does not notify,
                // so rows refresh on the next redraw.
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void addItems(List<M> items) {
        // Appends to the same list passed to the constructor, so the caller's list grows too.
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
