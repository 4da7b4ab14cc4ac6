/*
 * Extends the amount page with a grid of card carriers that share the card type of the current
 * order's config. Each cell is a channel id labelled from a fixed id-to-string table. Picking a
 * cell rewrites the order's channel id, so the carrier choice travels with the order.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.recharge.channel.ChannelHost;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CarrierInflater extends AmountPayInflater {
    /**
     * String resource ids of the carrier labels, keyed by channel id; CarrierViewHolder uses a
     * fallback label for other ids.
     */
    private static final ChainedMap<String, Integer> carrierNames = new ChainedMap<String, Integer>()
            .chain("161", ResUtil.string("m4399_pay_card_YiDong"))
            .chain("162", ResUtil.string("m4399_pay_card_LianTong"))
            .chain("163", ResUtil.string("m4399_pay_card_DianXin"));

    private List<String> filterCarriers() {
        // Keeps, in config order, the ids of configured cards whose cardType equals the order's.
        // For example, with type 2 and cards 161/2, 162/1 and 163/2, the list is 161 then 163;
        // with no match, the list is empty.
        int type = getOrder().getConfig().cardType;

        List<String> carries = new ArrayList<>();
        for (PayOrder c : getPayConfig().getCards()) {
            if (c.cardType == type) {
                carries.add(c.id);
            }
        }
        return carries;
    }

    @Override
    public void inflate(AbsActivity activity, View view, ChannelHost host) {
        // The amount page parts are built first, and the carrier grid is added after them.
        super.inflate(activity, view, host);

        setupCarrierGrid(view);
    }

    private void setupCarrierGrid(View view) {
        GridView cardList = (GridView) view.findViewById(ResUtil.id("m4399_pay_card_grid"));
        final List<String> carriers = filterCarriers();
        final CheckableListAdapter adapter = new CheckableListAdapter<>(cardList, carriers,
                CarrierViewHolder.class, ResUtil.layout("m4399_pay_card_item"));

        cardList.setAdapter(adapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                adapter.checkItem(position);
                // carriers is the same list given to the adapter, so the position picks the id
                // that becomes the order's channel id.
                getOrder().setChannelId(carriers.get(position));
            }
        });
        // Preselects the carrier equal to the order's current channel id.
        adapter.selectFirstMatch(new Filter<String>() {
            @Override
            public boolean accept(String carrier) {
                return TextUtils.equals(carrier, getOrder().getChannelId());
            }
        });
    }

    static class CarrierViewHolder extends ItemHolder<String> {
        TextView nameView;

        @Override
        protected void findViews(View view) {
            nameView = (TextView) view.findViewById(ResUtil.id("m4399_pay_card_name"));
        }

        @Override
        protected void bind(int position, String carrier) {
            // An id not in carrierNames shows the same label as 163.
            nameView.setText(carrierNames.opt(carrier, ResUtil.string("m4399_pay_card_DianXin")));
        }
    }
}
