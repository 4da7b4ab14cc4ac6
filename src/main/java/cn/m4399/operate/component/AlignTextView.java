package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SystemInfo;

/**
 * A TextView showing HTML text justified to both edges (from Android 8 on), whose links ("labels")
 * go to a callback: the clicked link's url is the result's data.
 */
public class AlignTextView extends TextView {
    private ResultCallback<String> labelClick;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinkMovementMethod is what makes the spans clickable; without it a tap on a link does
        // nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
        // Justification exists only from API 26; older systems keep the text left-aligned.
        if (SystemInfo.sdkInt >= 26) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    /**
     * @param html        the text, in HTML
     * @param colorId     the colour resource of the text
     * @param lineSpacing the space added between lines, in dp
     * @param textSp      the text size in sp
     */
    public void setContent(String html, int colorId, float lineSpacing, int textSp) {
        setTextColor(ResUtil.getColor(colorId));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        setLineSpacing(ResUtil.dpToPx(lineSpacing), 1f);

        // The Spanned from fromHtml is copied into a builder so its spans can be swapped.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            // Each URLSpan becomes a LabelSpan over the same range with the same flags, so its
            // clicks reach labelClick.
            text.removeSpan(span);
            text.setSpan(new LabelSpan(span.getURL()), start, end, flags);
        }
        setText(text);
    }

    /** The callback hears the url of each clicked link; without one a link opens as usual. */
    public void setOnALabelClick(ResultCallback<String> callback) {
        labelClick = callback;
    }

    private class LabelSpan extends URLSpan {
        LabelSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            // labelClick is read at click time, so a callback set after setContent still applies.
            if (labelClick != null) {
                labelClick.onResult(new AlResult<>(AlResult.CODE_OK, true, "", getURL()));
            } else {
                super.onClick(widget);
            }
        }
    }
}
