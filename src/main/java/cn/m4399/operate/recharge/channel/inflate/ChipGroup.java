/*
 * Builds a vertical column of chip rows from a list of ChannelItem, marking the row at
 * selectedIndex as selected, and adds one entry row after them when itemCount is larger than the
 * number of chips. Each row gets a click handler that moves the selection to the tapped row and
 * reports the row's position to the listener. setChips rebuilds every row on each call, so the
 * caller can call it again whenever the chips or the selection change.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.support.ResUtil;

import java.util.List;

/**
 * The channel chips of the pay page, one row each, and after them the entry to the other
 * channels (m4399_pay_chip_select_entry) when the group is told of more items than chips.
 */
public class ChipGroup extends LinearLayout {
    public interface OnItemClickListener {
        void onItemClick(ChipGroup group, View view, int position);
    }

    private OnItemClickListener listener;

    public ChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Example: 3 chips with itemCount 5 gives rows at positions 0 to 2 plus the entry at position
     * 3; with itemCount 3 no entry is added. A selectedIndex outside 0 to chips.size()-1 leaves
     * every chip unselected.
     */
    public void setChips(List<? extends ChannelItem> chips, int selectedIndex, int itemCount) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < chips.size(); i++) {
            // Inflated with attachToRoot false, so the row takes this group's layout params and is
            // attached only by the addView below.
            View chip = inflater.inflate(ResUtil.layout("m4399_pay_chip_item"), this, false);
            chips.get(i).bindView(chip);
            chip.setSelected(i == selectedIndex);
            bindClick(chip, i);
            addView(chip);
        }
        if (itemCount > chips.size()) {
            View entry = inflater.inflate(ResUtil.layout("m4399_pay_chip_select_entry"), this, false);
            bindClick(entry, chips.size());
            addView(entry);
        }
    }

    private void bindClick(final View view, final int position) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view whose id is m4399_pay_chip_select_entry reports its click but leaves the
                // current selection alone; any other row becomes the only selected child.
                if (v.getId() != ResUtil.id("m4399_pay_chip_select_entry")) {
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).setSelected(getChildAt(i) == v);
                    }
                }
                if (listener != null) {
                    listener.onItemClick(ChipGroup.this, v, position);
                }
            }
        });
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
