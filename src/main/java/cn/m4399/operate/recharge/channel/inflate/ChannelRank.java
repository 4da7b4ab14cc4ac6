/*
 * Represents one chip in the channel picker, which may stand for several pay orders that share the
 * same rank. The first order gives the chip its id, name, icon, tag and default flag, and later
 * orders of the same rank are merged in as extra leaf ids. Support and selection questions are
 * answered across every leaf, and ranks order the chips. The chip view shows the name and loads
 * the icon from its URL.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

class ChannelRank extends ChannelItem implements Comparable<ChannelRank> {
    public final int rank;
    public final String channelName;
    public final String iconUrl;
    public final String tag;
    final boolean defaultOne;

    /**
     * Left mutable because merge can clear it once another order of the same rank is not in
     * maintenance.
     */
    boolean inMaintenance;
    /**
     * Ids of every order folded into this chip, and never empty because the constructor adds the
     * first order's id.
     */
    final private Set<String> leaves = new HashSet<>();
    private final String channelId;

    public ChannelRank(PayOrder order, String defaultLeaf) {
        channelId = order.id;
        leaves.add(channelId);

        channelName = order.name;
        iconUrl = order.iconUrl;
        rank = order.rank;
        tag = order.tag;
        inMaintenance = order.inMaintenance;

        // Marks the chip whose first order matches the default leaf id, with only the first order
        // checked and merged orders never changing it.
        defaultOne = channelId.equals(defaultLeaf);
    }

    public void merge(PayOrder order) {
        leaves.add(order.id);
        // The chip counts as under maintenance only while every merged order is. For example, true
        // merged with false gives false, and the chip stays usable.
        inMaintenance = inMaintenance && order.inMaintenance;
    }

    public boolean hasLeaf(String leaf) {
        return leaves.contains(leaf);
    }

    /**
     * The chip is supported as soon as any one of its leaf ids passes the current order's check,
     * and only when none pass does it return false.
     */
    public boolean isSupported() {
        for (String leaf : leaves) {
            if (isSupportedBy(leaf)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + channelId + '\'' +
                ", name='" + channelName + '\'' +
                ", url='" + iconUrl + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMaintenance +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }

    public boolean isInMaintenance() {
        return inMaintenance;
    }

    private boolean isSupportedBy(String id) {
        return RechargeManager.getInstance().payChannel().checkPayOrder(id);
    }

    /**
     * Returns one of the merged ids. The set is a HashSet, so when a chip holds several ids the
     * code does not fix which one comes back.
     */
    public String firstLeaf() {
        return leaves.iterator().next();
    }

    @Override
    public int compareTo(ChannelRank o) {
        // Sorts by ascending rank, so a chip with rank 1 comes before one with rank 3.
        return this.rank - o.rank;
    }

    @Override
    protected void bindView(View source) {
        TextView name = source.findViewById(ResUtil.id("m4399_pay_chip_name"));
        name.setText(channelName);
        NetworkImageView icon = source.findViewById(ResUtil.id("m4399_pay_chip_ico"));
        icon.load(iconUrl);
    }
}
