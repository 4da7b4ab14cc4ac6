/*
 * Holds the page-side calls of the share flow, which the presenter uses to show messages, wire
 * channel clicks, load the share picture, refresh the picture's channels and share to a chosen
 * channel.
 */
package cn.m4399.operate.share;

import java.util.ArrayList;

import cn.m4399.operate.support.ResultCallback;

/** The share page as {@link SharePresenter} drives it. */
interface ShareView {
    void showToast(String message);

    void bindItemClicks(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> internalItems,
                        ArrayList<ShareModel.ItemEntity> externalItems);

    void loadShareImage(ShareModel.ShareEntity entity, ResultCallback<Void> callback);

    void refreshPicChannels(ShareModel.ShareEntity entity);

    void shareToChannel(String channel, ShareModel.ShareEntity entity);
}
