/*
 * Static tables pick the ChannelModel subclass for a channel id, one table per page level, and
 * createChannel instantiates that class through ClassFactory and sets its id. The models form a
 * chain of subclasses whose constructors run in order. Each constructor overwrites some of the
 * inherited layout, inflater, button text and action, so a subclass keeps whatever it does not
 * reassign. The action is what the confirm button runs: the entry model starts payment through the
 * pay handler, and the next-step model opens the detail page. The card models bind the serial and
 * code fields, first showing a one-time warning or a maintenance notice.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.AmountPayInflater;
import cn.m4399.operate.recharge.channel.inflate.CarrierInflater;
import cn.m4399.operate.recharge.channel.inflate.CouponInflater;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * Maps a channel id and page level to a ChannelModel. Ids 222 and 160 to 163 have a two-step
 * flow: the main page first, then the detail page after "next step".
 */
public class ChannelModelFactory {
    /**
     * Level stored under AbsPayFragment.KEY_FRAGMENT_LEVEL; createChannel treats every value other
     * than LEVEL_MAIN as the detail level.
     */
    public static final int LEVEL_MAIN = 0;
    public static final int LEVEL_DETAIL = 1;

    /**
     * Main-level table; an id missing here has no main page model.
     */
    private static final ChannelModelAlias MAIN_CHANNELS = new ChannelModelAlias()
            .chain("0", EntryChannel.class)
            .chain("39", EntryChannel.class)
            .chain("54", EntryChannel.class)
            .chain("55", EntryChannel.class)
            .chain("77", EntryChannel.class)
            .chain("126", EntryChannel.class)
            .chain("136", EntryChannel.class)
            .chain("222", NextStepChannel.class)
            .chain("160", NextStepChannel.class)
            .chain("161", NextStepChannel.class)
            .chain("162", NextStepChannel.class)
            .chain("163", NextStepChannel.class);

    /**
     * Detail-level table, only for ids whose main model is NextStepChannel; ids 161 to 163 use the
     * maintenance-aware card model.
     */
    private static final ChannelModelAlias DETAIL_CHANNELS = new ChannelModelAlias()
            .chain("222", CardChannel.class)
            .chain("160", CardChannel.class)
            .chain("161", MaintenanceCardChannel.class)
            .chain("162", MaintenanceCardChannel.class)
            .chain("163", MaintenanceCardChannel.class);

    @SuppressWarnings("unchecked")
    public ChannelModel createChannel(String channelId, int level) {
        // Example: ("162", LEVEL_MAIN) selects NextStepChannel and ("162", LEVEL_DETAIL) selects
        // MaintenanceCardChannel. An id absent from the chosen table makes opt return its null
        // default, and setChannelId below runs only on a non-null instance.
        ChannelModelAlias map = (level == LEVEL_MAIN) ? MAIN_CHANNELS : DETAIL_CHANNELS;
        Class<? extends ChannelModel> channel = map.opt(channelId, null);

        ChannelModel channelInstance = ClassFactory.newInstance(channel);
        if (null != channelInstance) {
            channelInstance.setChannelId(channelId);
        }
        return channelInstance;
    }

    /**
     * Narrows the return type of chain, so each static table can be built in one chained
     * expression of this type.
     */
    private static class ChannelModelAlias extends ChainedMap<String, Class<? extends ChannelModel>> {

        @Override
        public ChannelModelAlias chain(String key, Class<? extends ChannelModel> value) {
            super.chain(key, value);
            return this;
        }
    }

    /**
     * Entry page model: coupon inflater, confirm text, and an action that starts payment directly.
     */
    private static class EntryChannel extends ChannelModel {

        public EntryChannel() {
            layout = ResUtil.layout("m4399_pay_entry_fragment");
            inflater = new CouponInflater();
            buttonText = ResUtil.string("m4399_pay_confirm");

            // The action delegates to startPayment, which CardChannel reuses through super after
            // binding its inputs.
            action = new ChannelAction() {
                @Override
                public void run(AbsActivity activity, View view, PayChannel session, ResultCallback<PayStatusStore> callback) {
                    EntryChannel.this.startPayment(activity, session, callback);
                }
            };
        }

        protected void startPayment(FragmentActivity activity,
                                    PayChannel session,
                                    ResultCallback<PayStatusStore> callback) {
            // While RechargeManager reports payment as blocked for this activity, the callback is
            // not called here, so handleResult does not run.
            if (RechargeManager.getInstance().isPayBlocked(activity)) {
                return;
            }
            // payHandler is inherited from ChannelModel and receives the callback for the result.
            payHandler.startPay(activity, session, callback);
        }
    }

    /**
     * Keeps EntryChannel's layout and CouponInflater, and replaces only the button text and the
     * action.
     */
    private static class NextStepChannel extends EntryChannel {

        public NextStepChannel() {
            buttonText = ResUtil.string("m4399_pay_next_step");
            action = new ChannelAction() {
                @Override
                public void run(AbsActivity activity, View view, PayChannel session, ResultCallback<PayStatusStore> callback) {
                    // The detail page is another ChannelFragment whose arguments carry
                    // LEVEL_DETAIL, so its initData asks this factory for the detail-table entry
                    // of the same session channel.
                    Bundle args = new Bundle();
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, ChannelModelFactory.LEVEL_DETAIL);
                    AbsFragment detail = AbsFragment.newInstance(ChannelFragment.class, args);
                    // If the fragment cannot be created, an error is reported and the current page
                    // stays in place.
                    if (null == detail) {
                        RechargeManager.getInstance().reportError(activity, ResUtil.string("m4399_pay_channel_create_error"));
                        return;
                    }
                    activity.replaceFragment(detail, true);
                }
            };
        }
    }

    /**
     * Card detail model: it keeps EntryChannel's confirm text, switches to the card layout and
     * AmountPayInflater, and asks the user to accept a warning before paying.
     */
    private static class CardChannel extends EntryChannel {
        // Whether cards warning has accepted by user.
        private boolean warningAccepted;
        /**
         * The listener currently on the serial field, kept so the next bindCardInputs can remove
         * it before adding a new one.
         */
        private SimpleTextWatcher serialWatcher;

        public CardChannel() {
            layout = ResUtil.layout("m4399_pay_card_fragment");
            inflater = new AmountPayInflater();

            action = new ChannelAction() {
                private void confirmWarning(final AbsActivity activity,
                                            final View view,
                                            final PayChannel session,
                                            final ResultCallback<PayStatusStore> callback) {
                    // Cancel only dismisses, so warningAccepted stays false and the next tap shows
                    // the dialog again; continue sets the flag and proceeds to payment.
                    new ConfirmDialog(activity, new AbsDialog.Builder()
                            .title(ResUtil.string("m4399_ope_warning"))
                            .leftButton(ResUtil.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .rightButton(ResUtil.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    warningAccepted = true;
                                    bindCardInputs(activity, view, session, callback);
                                    dialog.dismiss();
                                }
                            }), ResUtil.string("m4399_pay_card_confirm_message")).show();
                }

                @Override
                public void run(final AbsActivity activity, final View view, final PayChannel session, final ResultCallback<PayStatusStore> callback) {
                    // First tap shows the warning. Later taps pay directly until the serial number
                    // text changes, which clears the flag through serialWatcher.
                    if (!warningAccepted) {
                        confirmWarning(activity, view, session, callback);
                    } else {
                        bindCardInputs(activity, view, session, callback);
                    }
                }
            };
        }

        private void bindCardInputs(AbsActivity activity,
                                    View view,
                                    PayChannel session,
                                    ResultCallback<PayStatusStore> callback) {
            // Both fields are looked up in the view passed to the action, which ChannelFragment
            // gives as its root view.
            EditText serialNo = (EditText) view.findViewById(ResUtil.id("m4399_pay_card_serial"));
            EditText password = (EditText) view.findViewById(ResUtil.id("m4399_pay_card_code"));

            // Reset the '1st pay confirmation' state if the serial no. is changed, to make
            // sure the user perceives the warning for the first time.
            serialNo.removeTextChangedListener(serialWatcher);
            // Only one watcher from this model stays on the serial field, because the previous one
            // is removed first, so repeated payments do not stack listeners.
            serialWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    warningAccepted = false;
                }
            };
            serialNo.addTextChangedListener(serialWatcher);

            // Bind inputs to pass to payment
            session.putExtra("kastr", serialNo.getText());
            session.putExtra("kapwd", password.getText());
            // Goes through EntryChannel.startPayment, so the blocked check still applies after the
            // inputs are bound.
            super.startPayment(activity, session, callback);
        }
    }

    /**
     * Card model for ids 161 to 163: plural card layout, CarrierInflater, and a maintenance check
     * in place of the warning dialog.
     */
    private static class MaintenanceCardChannel extends CardChannel {

        public MaintenanceCardChannel() {
            layout = ResUtil.layout("m4399_pay_card_fragment_plural");
            inflater = new CarrierInflater();

            // This action replaces CardChannel's, so these channels never show the card warning
            // dialog or read warningAccepted.
            action = new ChannelAction() {
                @Override
                public void run(AbsActivity activity, View view, PayChannel session, ResultCallback<PayStatusStore> callback) {
                    // When the session config is in maintenance, its maintenanceMessage is shown
                    // with a single confirm button, and no payment starts.
                    if (session.getConfig().inMaintenance) {
                        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                                .title(ResUtil.string("m4399_pay_card_phone_state_maintained"))
                                .leftButton(ResUtil.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }), session.getConfig().maintenanceMessage);
                        dialog.show();
                        return;
                    }
                    ((CardChannel) MaintenanceCardChannel.this).bindCardInputs(activity, view, session, callback);
                }
            };
        }
    }
}
