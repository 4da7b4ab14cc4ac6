/*
 * Recording settings kept in Prefs: a duration key shared by all users and a microphone key per
 * uid, plus the dialog that edits both. The dialog shows four durations in a grid, checks the one
 * equal to the stored value, and saves a new value on each tap. getDurationSeconds then feeds the
 * menu text and the trim limit in processRecording. The mic button flips the stored switch and
 * redraws its icon.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制工具类：录制时长和麦克风开关的配置
 */
public class RecordUtil {

    /**
     * 录制时长，默认 30s
     */
    private static final String DURATION_KEY = "key_select_duration_item";
    /**
     * Returned when no duration is stored; it is also one of the four grid choices, so by default
     * one cell is checked.
     */
    private static final int DEF_DURATION_VALUE = 30;
    /**
     * 录制麦克风开启状态
     */
    private static String voiceSwitchKey() {
        return "key_voice_switch_" + AccountProvider.getInstance().getUser().uid;
    }

    public static int getDurationSeconds() {
        return Prefs.getInt(DURATION_KEY, DEF_DURATION_VALUE);
    }

    /**
     * 获取录制声音状态
     *
     * @return true开启 false关闭
     */
    public static boolean isVoiceOn() {
        // The key is the current player's.
        return Prefs.getBoolean(voiceSwitchKey(), true);
    }

    static void showSettings(Activity activity) {
        new SettingsDialog(activity, new AbsDialog.Builder()).show();
    }

    /**
     * 录制设置对话框
     */
    private static class SettingsDialog extends AbsDialog {

        public SettingsDialog(Context context, Builder builder) {
            super(context, builder.layout(ResUtil
                    .layoutId("m4399_record_set_main_dialog"))
                    .width(ResUtil.dimen("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        @Override
        protected void initView() {
            initDefaultView();
        }

        /**
         * With toggle false it only reads the switch. With true it flips the stored value, which
         * defaults to on, and returns the new state.
         */
        private boolean toggleVoice(boolean toggle) {
            if (toggle) {
                Prefs.putBoolean(voiceSwitchKey(),
                        !Prefs.getBoolean(voiceSwitchKey(), true));
            }
            return isVoiceOn();
        }

        @Override
        protected void initComponents() {
            // Choices in seconds; the tap handler stores durations.get(position), so grid
            // positions must match list indexes.
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);

            GridView setting = (GridView) findViewById(ResUtil
                    .viewId("m4399_record_setting_durations"));

            final CheckableListAdapter<Integer> adapter = new CheckableListAdapter<>(
                    setting,
                    durations,
                    DurationItemHolder.class,
                    ResUtil.layoutId("m4399_record_set_duration_item"));
            setting.setAdapter(adapter);
            setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Checks the tapped cell and saves the value at once, with no confirm step.
                    adapter.checkItem(position);
                    Prefs.putInt(DURATION_KEY, durations.get(position));
                }
            });
            // The Integer is unboxed for ==, so it compares by value; if no choice matches,
            // nothing is checked.
            adapter.selectFirstMatch(new Filter<Integer>() {
                @Override
                public boolean accept(Integer val) {
                    return val == getDurationSeconds();
                }
            });

            // 退出设置
            bindClick(ResUtil.viewId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // 麦克风开关
            bindClick(ResUtil.viewId("m4399_record_id_micro_switch"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the stored switch, then shows the on or off drawable for the
                            // resulting state.
                            findViewById(ResUtil.viewId("m4399_record_id_micro_switch"))
                                    .setBackgroundResource(
                                            ResUtil.drawableId(toggleVoice(true)
                                                    ? "m4399_record_set_voice_switch_on"
                                                    : "m4399_record_sett_voice_switch_off"));
                        }
                    });

            // 设置显示状态
            findViewById(ResUtil.viewId("m4399_record_id_micro_switch"))
                    .setBackgroundResource(
                            ResUtil.drawableId(toggleVoice(false)
                                    ? "m4399_record_set_voice_switch_on"
                                    : "m4399_record_sett_voice_switch_off"));
        }
    }

    private static class DurationItemHolder
            extends ItemHolder<Integer> {

        TextView label;

        @Override
        protected void findViews(View v) {
            label = (TextView) v
                    .findViewById(ResUtil.viewId("m4399_item_view_container"));
        }

        @Override
        protected void bind(int index, Integer data) {
            // The label is the duration-item string formatted with the second count, such as 120.
            label.setText(ResUtil.formatString(ResUtil
                    .stringId("m4399_record_setting_duration_item"), data));
        }
    }
}
