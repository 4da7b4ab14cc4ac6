/*
 * Fills an amount-based card payment page. It sets the toolbar title from the order config, shows
 * the payable value, product name and user name, and enables confirm only while both card fields
 * have text. It also builds a grid of amounts: picking one writes it to the order as the assigned
 * amount and redraws the payable info, and the grid starts with the assigned amount preselected.
 * CarrierInflater extends this page with a carrier grid.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.channel.ChannelHost;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class AmountPayInflater extends ChannelInflater {
    @Override
    public void inflate(AbsActivity activity, View view, ChannelHost host) {
        // showOrderInfo runs once here before the grid exists, and again after each amount click.
        setupToolbar(activity, view).setTitle(getOrder().getConfig().title);
        showOrderInfo(view);
        showUserName(view);
        enableConfirmWhenFilled(view);
        setupMoneyGrid(view);
    }

    protected final void enableConfirmWhenFilled(View view) {
        final TextView confirm = (TextView) view.findViewById(ResUtil.id("m4399_pay_tv_confirm"));
        // The watcher enables the button while both fields are filled, and disables it otherwise.
        confirm.setEnabled(false);

        final EditText serial = (EditText) view.findViewById(ResUtil.id("m4399_pay_card_serial"));
        final EditText code = (EditText) view.findViewById(ResUtil.id("m4399_pay_card_code"));

        // One watcher instance serves both fields, so typing in either re-checks both; with the
        // serial filled and the code empty, the button stays disabled.
        SimpleTextWatcher completeWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                confirm.setEnabled(DateFormatter.allNotEmpty(new CharSequence[]{serial.getText(), code.getText()}));
            }
        };

        serial.addTextChangedListener(completeWatcher);
        code.addTextChangedListener(completeWatcher);
    }

    protected final void setupMoneyGrid(final View view) {
        final Order order = getOrder().origin;

        List<Integer> monies;
        // Without excess support the grid holds one entry, the order's own money; with it, the
        // config's money options are listed.
        if (order.supportExcess()) {
            monies = getOrder().getConfig().getMoneyOptions();
        } else {
            monies = new ArrayList<>();
            monies.add(order.money());
        }

        GridView moneyGrid = (ExpandedGridView) view.findViewById(ResUtil.id("m4399_pay_handy_money_grid"));
        final CheckableListAdapter adapter = new CheckableListAdapter<>(moneyGrid, monies,
                MoneyViewHolder.class, ResUtil.layout("m4399_pay_handy_money_item"));
        // The filter accepts only amounts at or above the order's money: with money 30 and options
        // 10, 30 and 50, it accepts 30 and 50.
        adapter.setFilter(new Filter<Integer>() {
            @Override
            public boolean accept(Integer item) {
                return item >= order.money();
            }
        });
        moneyGrid.setAdapter(adapter);

        // A click checks the cell, makes its amount the order's assigned amount, and calls
        // showOrderInfo again so the shown values are re-read.
        moneyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes monies, the same list that was given to the adapter.
                adapter.checkItem(position);

                // Set selected money as the order money
                getOrder().setAssign(monies.get(position));

                // Updated conversion info
                showOrderInfo(view);
            }
        });
        // Preselects the first cell whose amount equals the order's assigned amount.
        adapter.selectFirstMatch(new Filter<Integer>() {
            @Override
            public boolean accept(Integer money) {
                return getOrder().getAssign() == money;
            }
        });
    }

    @Override
    protected void showOrderInfo(View view) {
        // Both values are read from the order on every call; the money grid calls this after each
        // amount change.
        PayChannel channel = getOrder();

        TextView payableView = (TextView) view.findViewById(ResUtil.id("m4399_pay_tv_payable_value"));
        payableView.setText(String.valueOf(channel.computePayable()));

        TextView productName = (TextView) view.findViewById(ResUtil.id("m4399_pay_status_order_commodity"));
        productName.setText(channel.resolvePayable().getName());
    }

    static class MoneyViewHolder extends ItemHolder<Integer> {
        TextView label;

        @Override
        protected void findViews(View view) {
            label = (TextView) view.findViewById(ResUtil.id("m4399_item_view_container"));
        }

        @Override
        protected void bind(int position, Integer item) {
            // The label is the amount followed by the m4399_ope_yuan string; for example, 50
            // becomes "50" plus that text.
            String money = item + ResUtil.getString(ResUtil.string("m4399_ope_yuan"));
            label.setText(money);
        }
    }
}
