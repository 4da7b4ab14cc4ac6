/*
 * Shows a grid of video records of one kind, chosen by the subclass through getVideos and
 * getVideoType, and lets the user share a video by tapping it or select several and delete them.
 * videos and checkedStates are parallel lists kept index for index; every add and removal touches
 * both, and selectedCount tracks how many states are true. initUI loads the lists and wires the
 * adapter, the select-all box and the delete button. setEditMode shows or hides the checkboxes,
 * and onResume rechecks the list against storage after a delay. The thumbnail cache, decode
 * options, selectedCount and videoCount are static, so they are shared with the item holders and
 * across instances.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.ShareUtil;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Load both my-videos and drafts db data. Adjust the UI according to the edit state.
 */
abstract class BaseVideoListFragment extends AbsFullScreenFragment {
    /**
     * Holds only records whose file existed at load time; index i pairs with index i of
     * checkedStates.
     */
    List<VideoRecord> videos = new ArrayList<>();
    boolean editMode;
    /**
     * Written by countVideos and read by the draft rows to find the last one.
     */
    static int videoCount;

    /**
     * Static, so all list instances share one count; loadVideos resets it to zero.
     */
    private static int selectedCount;
    private GridView gridView;
    CheckableListAdapter<VideoRecord> adapter;
    private TextView deleteButton;
    private CheckBox selectAllBox;
    private List<Boolean> checkedStates = new ArrayList<>();
    /**
     * True right after initUI, so the onResume that follows creation does not reload the list that
     * was just built.
     */
    private boolean skipResumeRefresh;
    /**
     * Cleared in onDestroy and rebuilt on demand by VideoItemHolder when it finds it null.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options  decodeOptions;

    public abstract int getVideoType();

    public abstract VideoRecord[] getVideos();

    public abstract Class<? extends ItemHolder<VideoRecord>> getHolderClass();

    public abstract int getItemLayout();

    @Override
    protected void initUI() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DeviceUtil.applyFullScreen(getActivity());

        skipResumeRefresh = true;

        loadVideos();

        gridView = (GridView) findView(ResUtil.getId("m4399_record_video_grid_videos"));
        adapter = new CheckableListAdapter<VideoRecord>(
                gridView, videos, getHolderClass(), getItemLayout()) {
            @Override
            public View getView(final int position, View cover, ViewGroup container) {
                View view = super.getView(position, cover, container);

                CheckBox indicator = (CheckBox) view.findViewById(
                        ResUtil.getId("m4399_record_video_indicator"));

                indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // To avoid that the onCheckedChangeListener listen the alter of checked set in
                // getView, need to reset the onCheckedChangeListener before setting checked.
                indicator.setOnCheckedChangeListener(null);
                // Only a position exactly one past the end gets a fresh unchecked state, which
                // keeps the two lists aligned when the adapter shows one more row than there are
                // states.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }

                indicator.setChecked(checkedStates.get(position));

                indicator.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // Every toggle ends here, whether from a tap on the box, a tap on
                                // the row in edit mode or the select-all loop, so the stored state
                                // and the count move together.
                                checkedStates.set(position, isChecked);

                                if (isChecked) {
                                    selectedCount++;
                                } else {
                                    selectedCount--;
                                }

                                updateDeleteButton();
                            }
                        }
                );

                return view;
            }
        };

        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap flips the row's checkbox, which fires the listener set in
                // getView and updates the count.
                if (editMode) {
                    CheckBox indicator = (CheckBox) view.findViewById(ResUtil.getId("m4399_record_video_indicator"));
                    indicator.setChecked(!indicator.isChecked());
                } else {
                    if (!ActivityChecker.isActive(getActivity())) {
                        return;
                    }

                    long now = SystemClock.elapsedRealtime();
                    // lastClickTime moves on every tap, even an ignored one, so taps at 0, 800 and
                    // 1600 ms share only once; another share needs a full second without taps.
                    if (now - lastClickTime > 1000) {
                        ShareUtil.share(BaseVideoListFragment.this.getActivity(),
                                videos.get(position).getPath(),
                                getRecordContainer().storage.getVideoTitle());
                    }
                    lastClickTime = now;
                }
            }
        });

        deleteButton = (TextView) findView(ResUtil.getId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the button do nothing while no video is selected.
                if (selectedCount > 0) {
                    showDeleteConfirm(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResUtil.getId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox indicator;
            boolean  allSelected;
            @Override
            public void onClick(View v) {
                allSelected = selectAllBox.isChecked();

                // Only the rows on screen have views; their listeners change selectedCount as they
                // flip, the count is then overwritten below, and checkedStates covers the rows off
                // screen.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    indicator = (CheckBox) gridView.getChildAt(i)
                            .findViewById(ResUtil.getId("m4399_record_video_indicator"));
                    indicator.setChecked(allSelected);
                }

                if (allSelected) {
                    // With 5 videos and the box checked the count becomes 5, however many were
                    // checked before.
                    selectedCount = checkedStates.size();
                } else {
                    selectedCount = 0;
                }

                updateDeleteButton();

                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, allSelected);
                }
            }
        });

        setVisible(ResUtil.getId("m4399_record_video_empty_content"), videos.size() == 0);
    }

    @Override
    public void onDestroy() {
        // Set to null so that the next bind in VideoItemHolder builds a fresh cache.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the video data after a delay when coming back to this page.
        if (!skipResumeRefresh) {
            // The flag is cleared on every resume, so only the first resume after initUI skips
            // this reload.
            getRecordContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseVideoListFragment.this.refreshVideos();
                }
            }, 800);
        }

        skipResumeRefresh = false;
    }

    private void loadVideos() {
        // New lists replace the old ones, dropping every checkbox state along with the count.
        videos = new ArrayList<>();
        checkedStates = new ArrayList<>();
        selectedCount = 0;

        for (VideoRecord video : getVideos()) {
            if (getRecordContainer().storage.videoExists(video)) {
                videos.add(video);
                checkedStates.add(false);
            }
        }

        // Replaces any existing cache, discarding its bitmaps.
        initThumbnailCache();

        decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes thumbnails at a quarter of their width and height, one
        // sixteenth of the pixels.
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    private void refreshVideos() {
        // Both iterators advance together, so a removal through one is matched by a removal
        // through the other at the same index.
        Iterator<Boolean> stateItr = checkedStates.iterator();
        Iterator<VideoRecord> itr = videos.iterator();
        boolean isRemoved;

        while(stateItr.hasNext() && itr.hasNext()) {
            boolean isChecked = stateItr.next();
            VideoRecord el = itr.next();

            isRemoved = false;

            // A record whose file is gone leaves the list and is deleted from storage; if it was
            // checked, the count drops too.
            if (!getRecordContainer().storage.videoExists(el)) {
                if (isChecked) {
                    selectedCount--;
                }

                stateItr.remove();
                getRecordContainer().storage.deleteRecord(el);
                itr.remove();
                isRemoved = true;
            }

            // Record has been transformed into the other category(my-videos or draft), or its row
            // is gone (a published draft).
            VideoRecord stored = getRecordContainer().storage.findByPath(el.getPath());
            // findByPath runs for every entry, but its result only matters when the file still
            // exists; a record stored under the other type leaves this list without being deleted.
            if (!isRemoved && (stored == null || stored.getType() != getVideoType())) {
                if (isChecked) {
                    selectedCount--;
                }

                stateItr.remove();
                itr.remove();
            }
        }

        // With no videos left the edit bar is hidden; otherwise the delete label and the
        // select-all box are matched to the new count.
        if (videos.size() == 0) {
            setVisible(ResUtil.getId("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }

        setVisible(ResUtil.getId("m4399_record_video_empty_content"), videos.size() == 0);
        updateNavButton(videos.size(), ResUtil.getId("m4399_record_id_nav_tv_edit"));
        countVideos();
        // countVideos runs before the notify, so videoCount and any record it puts back are in
        // place when the grid rebinds.
        adapter.notifyDataSetChanged();
    }

    private void updateDeleteButton() {
        // With 3 selected the button shows the label formatted with the count on a green
        // background; with none it shows the plain label on grey.
        if (selectedCount > 0) {
            deleteButton.setText(ResUtil.formatString(ResUtil.getStringId("m4399_record_video_delete_count"),
                    selectedCount));
            deleteButton.setBackgroundResource(
                    ResUtil.getDrawableId("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);

        } else {
            deleteButton.setText(ResUtil.getStringId("m4399_record_video_delete"));

            deleteButton.setBackgroundResource(
                    ResUtil.getDrawableId("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        // The box follows the count: checked when every video is selected, unchecked when none or
        // only some are; setChecked here does not reach the box's click listener, so selections
        // are left alone.
        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || (selectedCount != videos.size()
                && selectAllBox.isChecked())) {
            selectAllBox.setChecked(false);
        }
    }

    static void initThumbnailCache() {
        // maxMemory is converted to kilobytes and a quarter of it becomes the cache budget; a 256
        // MB heap gives 65536 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        // A bitmap with 1080 bytes per row and 480 rows counts as 506 KB against that budget.
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Use the bitmap's number of kilobytes as size.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Count the videos of this list that still exist, and put the first one back at the top
     * when the list holds fewer.
     */
    void countVideos() {
        // Counts against storage rather than the list, so files that vanished since the last load
        // are left out.
        videoCount = 0;
        for (VideoRecord video : getVideos()) {
            if (getRecordContainer().storage.videoExists(video)) {
                videoCount++;
            }
        }

        // Only the first stored record is added, once, with an unchecked state; 4 videos in
        // storage and 3 in the list puts getVideos()[0] at index 0.
        if (videoCount > videos.size()) {
            videos.add(0, getVideos()[0]);
            checkedStates.add(0, false);
        }
    }

    RecordContainer getRecordContainer() {
        return RecordContainer.getInstance();
    }

    void updateNavButton(int size, int buttonId) {
        TextView button = (TextView) findView(buttonId);
        // size only serves as an empty test: 0 disables and greys the button, and any other value
        // enables it.
        boolean disabled = size == 0;
        button.setClickable(!disabled);
        button.setTextColor(ResUtil.getColor(ResUtil.getColorId(disabled ? "m4399_ope_color_bbbbbb"
                : "m4399_ope_color_333333")));
        button.setBackground(disabled ? null : ResUtil.getDrawable(
                ResUtil.getDrawableId("m4399_ope_support_ripple_border_radius_grey")));

        // Only the edit button changes its label; it reads Cancel only while editing a non-empty
        // list.
        if (buttonId == ResUtil.getId("m4399_record_id_nav_tv_edit")) {
            button.setText(ResUtil.getString(ResUtil.getStringId(
                    disabled || !editMode ? "m4399_record_video_edit"
                            : "m4399_action_cancel")));
        }
    }

    void setEditMode(boolean recoverChecked) {
        // A call from the nav button does nothing on an empty list; a call with false still runs,
        // as after a delete.
        if (videos.size() <= 0 && recoverChecked) {
            return;
        }

        // The new mode is read from the grid: if the first indicator found is hidden, edit mode
        // turns on; if it is visible, or there are no rows, edit mode turns off.
        editMode = gridView.findViewById(ResUtil.getId("m4399_record_video_indicator")) != null
                && gridView.findViewById(
                ResUtil.getId("m4399_record_video_indicator")).getVisibility() == View.GONE;

        setText(ResUtil.getId("m4399_record_id_nav_tv_edit"), ResUtil.getString(ResUtil.getStringId(
                editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));

        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox indicator = (CheckBox) gridView.getChildAt(i)
                    .findViewById(ResUtil.getId("m4399_record_video_indicator"));
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);

            // Unchecking fires each row's listener, which lowers selectedCount; the fill below
            // then sets it to zero either way.
            if (editMode && recoverChecked) {
                indicator.setChecked(false);
            }
        }

        // The loop reaches the visible rows only, so the marks of the rows off screen go here.
        if (editMode && recoverChecked) {
            Collections.fill(checkedStates, false);
            selectedCount = 0;
        }

        setVisible(ResUtil.getId("m4399_record_video_rl_edit"), editMode);

        // On an empty list the edit bar stays hidden even in edit mode.
        if (videos.size() == 0) {
            setVisible(ResUtil.getId("m4399_record_video_rl_edit"), false);
        }

        adjustGridMargin();

        updateDeleteButton();
    }

    private void adjustGridMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // The bottom margin is 48 dp in edit mode and 0 otherwise, changing along with the edit
        // bar's visibility above.
        params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                ResUtil.dpToPx(editMode ? 48.0F : 0.0F));
        gridView.setLayoutParams(params);
    }

    /**
     * To show confirm dialog which asks whether to delete the selected videos.
     *
     * @param adapter The ListAdapter, notify it when the db data has been updated after deleting
     *                videos.
     */
    private void showDeleteConfirm(final CheckableListAdapter<VideoRecord> adapter) {
        // Delete the data from db after the user's confirmation.
        new ConfirmDialog(getActivity(), new AbsDialog.Builder()
                .setTitle(ResUtil.getStringId("m4399_record_video_is_delete_title"))
                .setNegative(ResUtil.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositive(ResUtil.getStringId("m4399_record_video_delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove deleted elements.
                        Iterator<Boolean> stateItr = checkedStates.iterator();
                        Iterator<VideoRecord> itr = videos.iterator();
                        // Deletes each checked record from storage and drops it and its state from
                        // both lists in a single pass.
                        while(stateItr.hasNext() && itr.hasNext()) {
                            boolean isChecked = stateItr.next();
                            VideoRecord el = itr.next();

                            if (isChecked) {
                                stateItr.remove();
                                getRecordContainer().storage.deleteRecord(el);
                                itr.remove();
                            }
                        }

                        // Every checked entry is gone, so the count restarts at zero.
                        selectedCount = 0;

                        // Passing false skips the empty-list return and the unchecking; with the
                        // indicators visible, this leaves edit mode.
                        setEditMode(false);
                        updateNavButton(videos.size(), ResUtil.getId("m4399_record_id_nav_tv_edit"));
                        countVideos();
                        setVisible(ResUtil.getId("m4399_record_video_empty_content"), videos.size() == 0);

                        adapter.notifyDataSetChanged();

                        dialog.dismiss();
                    }
                }), ResUtil.getStringId("m4399_record_video_is_delete_content"))
        .show();
    }
}
