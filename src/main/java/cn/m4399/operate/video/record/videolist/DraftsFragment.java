/*
 * Lists draft records: the base grid filled from storage's draft records with type 1, a title bar
 * holding an edit toggle and a back action, and rows that add the edit time and a divider. After
 * the base initUI it matches the edit button to the list size and runs countVideos, which sets the
 * count the rows use to find the last one.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavBarBuilder;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecord;

public class DraftsFragment extends BaseVideoListFragment {
    @Override
    protected int getLayoutId() {
        return ResUtil.getLayoutId("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initUI() {
        super.initUI();

        new NavBarBuilder(rootView)
                .setTitle(ResUtil.getStringId("m4399_record_my_video_drafts"))
                // Edit
                .setRightActions(ResUtil.getLayoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavBarBuilder.NavAction(ResUtil.getId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Passing true makes entering edit mode clear every
                                        // selection.
                                        setEditMode(true);
                                    }
                                }))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack();
                    }
                });

        updateNavButton(videos.size(), ResUtil.getId("m4399_record_id_nav_tv_edit"));
        // Sets the static videoCount that DraftItemHolder reads to hide the last divider.
        countVideos();
    }

    @Override
    public int getVideoType() {
        // Compared in refreshVideos with each record's stored type; a draft whose stored type
        // changes leaves this list.
        return 1;
    }

    @Override
    public VideoRecord[] getVideos() {
        return RecordContainer.getInstance().storage.getDraftRecords();
    }

    @Override
    public Class<? extends ItemHolder<VideoRecord>> getHolderClass() {
        return DraftItemHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtil.getLayoutId("m4399_record_list_drafts_item");
    }

    private static class DraftItemHolder extends VideoItemHolder {
        TextView editTime;
        View divider;

        @Override
        protected void findViews(View itemView) {
            super.findViews(itemView);

            editTime = (TextView) itemView.findViewById(
                    ResUtil.getId("m4399_record_drafts_item_edit_time"));
            divider = itemView.findViewById(ResUtil.getId("m4399_id_divider"));
        }

        @Override
        protected void bind(int position, VideoRecord item) {
            super.bind(position, item);

            // Edit time is shown as year-month-day with 24-hour time and seconds; below,
            // videoCount is the static count last set by countVideos, so with 3 drafts the row at
            // position 2 hides its divider.
            editTime.setText(
                    DateFormatter.format(item.getEditTime(), "yyyy-MM-dd HH:mm:ss"));

            // Hide the divider of the last item.
            divider.setVisibility(position == BaseVideoListFragment.videoCount - 1 ? View.GONE
                    : View.VISIBLE);
        }
    }
}
