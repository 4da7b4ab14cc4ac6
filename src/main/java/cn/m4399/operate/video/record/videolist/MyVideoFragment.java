/*
 * Lists finished videos of type 0 and links to the drafts list, adding edit, drafts and back
 * actions to the base grid's title bar. The drafts button is shown and enabled according to the
 * edit mode and whether any draft file exists. That state is recomputed whenever the adapter
 * reports a data change and after each resume. Back restores the configured orientation, undoing
 * the portrait lock set in the base initUI, and then closes.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavBarBuilder;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecord;

public class MyVideoFragment extends BaseVideoListFragment {
    @Override
    protected int getLayoutId() {
        return ResUtil.getLayoutId("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initUI() {
        super.initUI();

        /*******************************
         *    Nav bar Configuration.
         *******************************/
        new NavBarBuilder(rootView)
                .setTitle(ResUtil.getStringId("m4399_record_menu_my_video"))
                // Edit
                .setRightActions(ResUtil.getLayoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavBarBuilder.NavAction(ResUtil.getId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // setEditMode updates editMode first, so the drafts button
                                        // hides while editing and comes back on leaving.
                                        setEditMode(true);
                                        setVisible(ResUtil.getId("m4399_record_id_nav_tv_drafts"),
                                                !editMode);
                                    }
                                }),
                        // Drafts
                        new NavBarBuilder.NavAction(ResUtil.getId("m4399_record_id_nav_tv_drafts"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showFragment(new DraftsFragment(), true);
                                    }
                                }))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBackPressed();
                    }
                });

        // Every notifyDataSetChanged, whether from a refresh or a delete, recomputes the drafts
        // button.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                refreshDraftEntry();
            }
        });

        updateNavButton(videos.size(), ResUtil.getId("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public boolean handleBackPressed() {
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        close();
        // Returning true marks the back press as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the drafts button after a delay.
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on every resume, the first one included, unlike the base reload.
                refreshDraftEntry();
            }
        }, 800);
    }

    @Override
    public int getVideoType() {
        // Compared in refreshVideos with each record's stored type.
        return 0;
    }

    @Override
    public VideoRecord[] getVideos() {
        return RecordContainer.getInstance().storage.getMyVideoRecords();
    }

    @Override
    public Class<? extends ItemHolder<VideoRecord>> getHolderClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtil.getLayoutId("m4399_record_list_my_video_item");
    }

    /**
     * Show/Hide the draft button manually when the data of the list changes.
     */
    public void refreshDraftEntry() {
        // Hidden only while editing a non-empty list: edit mode with 2 videos hides it, and with 0
        // videos shows it.
        setVisible(ResUtil.getId("m4399_record_id_nav_tv_drafts"),
                !editMode || videos.size() == 0);

        boolean found = false;
        // Stops at the first draft whose file exists; if none is found, size 0 disables and greys
        // the button without hiding it.
        for (VideoRecord video : getRecordContainer().storage.getDraftRecords()) {
            if (getRecordContainer().storage.videoExists(video)) {
                found = true;
                break;
            }
        }

        updateNavButton(found ? 1 : 0, ResUtil.getId("m4399_record_id_nav_tv_drafts"));
    }
}
