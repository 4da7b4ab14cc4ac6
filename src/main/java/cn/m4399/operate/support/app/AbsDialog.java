/*
 * A dialog base class driven by a Builder: the constructor fixes theme and cancel behaviour, and
 * onCreate, run on first show, builds the content, sizes the window, fills title, message and both
 * buttons, then calls initView, initComponents and initData in that order. The Builder is kept, so
 * subclasses read its fields in those hooks, and title, message, button and window setters called
 * before the first show still reach onCreate. Helpers such as bindClick and setViewText let
 * subclasses change views by id, each ignoring ids without a fitting view.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

/**
 * The SDK's dialog: its layout, width, theme, title, message and buttons come from a Builder.
 * Views of the layout with the ids m4399_id_tv_title, m4399_id_tv_message, m4399_id_tv_positive
 * and m4399_id_tv_negative get the title, the message and the buttons; then initView() and
 * initData() let the subclass bind the rest.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Read in the constructor for theme and cancelable, and again in onCreate for everything else.
     */
    protected final Builder builder;

    /**
     * Every alias forwards to one of a few setters. Defaults: width 0 wraps, theme 0 takes the
     * base style, animation 0 keeps the theme's, and cancelable is true.
     */
    public static class Builder {
        int layout;
        int width;
        int theme;
        boolean cancelable = true;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        int animation;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setLayout(int layout) {
            return layout(layout);
        }

        /** The width in pixels; 0 wraps the content. */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder setWidth(int width) {
            return width(width);
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setTheme(int theme) {
            return theme(theme);
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        /** MaintainDialog shows its own close icon; the dialog keeps nothing for it. */
        public Builder closable(boolean closable) {
            return this;
        }

        public Builder animation(int animation) {
            this.animation = animation;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The text comes from ResUtil.getString, so id 0 gives "" and bindText then hides the
         * title view.
         */
        public Builder title(int titleId) {
            return title(ResUtil.getString(titleId));
        }

        public Builder setTitle(CharSequence title) {
            return title(title);
        }

        public Builder setTitle(int titleId) {
            return title(titleId);
        }

        public Builder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder message(int messageId) {
            return message(ResUtil.getString(messageId));
        }

        public Builder content(CharSequence content) {
            return message(content);
        }

        public Builder setMessage(int messageId) {
            return message(messageId);
        }

        /**
         * A null listener makes the button just dismiss the dialog; a non-null one must dismiss it
         * itself if that is wanted.
         */
        public Builder positive(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder positive(int textId, DialogInterface.OnClickListener listener) {
            return positive(ResUtil.getString(textId), listener);
        }

        public Builder positiveButton(int textId, DialogInterface.OnClickListener listener) {
            return positive(textId, listener);
        }

        public Builder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public Builder setPositive(int textId, DialogInterface.OnClickListener listener) {
            return positive(textId, listener);
        }

        /**
         * Right means positive and left means negative, matching the button ids bound in onCreate.
         */
        public Builder rightButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public Builder negative(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder negative(int textId, DialogInterface.OnClickListener listener) {
            return negative(ResUtil.getString(textId), listener);
        }

        public Builder negativeButton(int textId, DialogInterface.OnClickListener listener) {
            return negative(textId, listener);
        }

        public Builder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public Builder setNegative(int textId, DialogInterface.OnClickListener listener) {
            return negative(textId, listener);
        }

        public Builder leftButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public Builder leftButton(int textId, DialogInterface.OnClickListener listener) {
            return negative(textId, listener);
        }

        public Builder rightButton(int textId, DialogInterface.OnClickListener listener) {
            return positive(textId, listener);
        }
    }

    public AbsDialog(Activity activity, Builder builder) {
        // The theme must go to super, as a Dialog's theme is fixed at construction; if the base
        // style isn't found either, 0 is passed and Dialog falls back to the context's default
        // dialog theme.
        super(activity, builder.theme != 0 ? builder.theme : ResUtil.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        setOwnerActivity(activity);
        setCancelable(builder.cancelable);
        // Touching outside never cancels, even when cancelable is true; only the back key can.
        setCanceledOnTouchOutside(false);
    }

    /** The context is the owner activity. */
    public AbsDialog(Context context, Builder builder) {
        // The cast throws ClassCastException unless the context is an Activity.
        this((Activity) context, builder);
    }

    /** The view that the dialog shows: the Builder's layout, which subclasses may wrap. */
    protected View createContentView() {
        // Inflated without a parent, so the root's layout_width and layout_height are dropped; the
        // window's size comes from setupDefaultWindow instead.
        return getLayoutInflater().inflate(builder.layout, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());
        onSetupWindow();
        // Each text is bound under both id names below; a name the layout lacks leads to no
        // TextView, and bindText skips it.
        bindText(ResUtil.id("m4399_id_tv_title"), builder.title);
        bindText(ResUtil.id("m4399_id_tv_message"), builder.message);
        // The recording's confirm layout names them so.
        bindText(ResUtil.id("m4399_id_tv_dialog_title"), builder.title);
        bindText(ResUtil.id("m4399_component_tv_message"), builder.message);
        // An empty button text hides that button, though its click listener is still set.
        bindButton(ResUtil.id("m4399_id_tv_positive"), builder.positiveText, builder.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        bindButton(ResUtil.id("m4399_id_tv_negative"), builder.negativeText, builder.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        // These hooks run after all Builder values are bound, so subclasses may overwrite them.
        initView();
        initComponents();
        initData();
    }

    /** Sizes the window; subclasses may place it too. */
    protected void onSetupWindow() {
        setupDefaultWindow();
    }

    /** The Builder's width and window animation. */
    protected void setupDefaultWindow() {
        Window window = getWindow();
        if (window != null) {
            // A width above 0 is taken in pixels, so 600 gives a 600px window; 0 or less wraps.
            // Height always wraps.
            window.setLayout(builder.width > 0 ? builder.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Animation 0 keeps the theme's window animation.
            if (builder.animation != 0) {
                window.setWindowAnimations(builder.animation);
            }
        }
    }

    /** What initView() does unless a subclass overrides it. */
    protected void initDefaultView() {
        initViews();
    }

    /** Binds the listeners, after the views. */
    protected void initComponents() {
    }

    /**
     * Null or empty text hides the view with GONE, so a missing title or message takes no space.
     */
    private void bindText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE and reaches the listener as its second argument.
     */
    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        bindText(id, text);
        bindClick(id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AbsDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    /** Binds the subclass's views; by default it runs initViews(). */
    protected void initView() {
        // initDefaultView does the same, for overrides that want the default back.
        initViews();
    }

    protected void initViews() {
        // Subclasses bind their views here or in initView().
    }

    protected void initData() {
        // Subclasses load their data here.
    }

    /**
     * A missing view is skipped quietly; setViewClick, setButtonListener and setOnClick forward
     * here.
     */
    public void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setViewClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    public void setButtonListener(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    /**
     * Unlike bindText it leaves visibility alone, so a view hidden for empty Builder text stays
     * hidden after this.
     */
    public void setViewText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setText(int id, CharSequence text) {
        setViewText(id, text);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    public void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            // False means GONE, not INVISIBLE, so the view's space is freed.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
