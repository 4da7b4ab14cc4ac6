package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.support.network.NetworkImageView;

import java.net.URI;

/**
 * Shows an image of a web page over the whole screen; the image's address may be relative to the
 * page's. A tap or the back key closes it.
 */
public class FullscreenImgDialog extends FullscreenDialog {
    private final String imageUrl;

    public FullscreenImgDialog(Activity activity, String pageUrl, String imageUrl) {
        super(activity);
        this.imageUrl = pageUrl == null ? imageUrl : URI.create(pageUrl).resolve(imageUrl).toString();
    }

    @Override
    protected void onClose() {
        dismiss();
    }

    @Override
    protected void addContent(FrameLayout container) {
        NetworkImageView image = new NetworkImageView(getContext(), null);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap closes the dialog the same way as the back key.
                onClose();
            }
        });
        container.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.load(imageUrl);
    }
}
