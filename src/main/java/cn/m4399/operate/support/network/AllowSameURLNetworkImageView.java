package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A network image view that loads through an {@link ImageRequest}, the same address again as
 * often as asked; {@link #cancelRequest()} drops the request under way.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    private ImageRequest request;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels the earlier request, so only the latest one can put an image in this view.
     */
    void setRequest(ImageRequest request) {
        cancelRequest();
        this.request = request;
    }

    /**
     * deliver() checks the flag on the main thread. A download that finishes after this call shows
     * nothing.
     */
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
