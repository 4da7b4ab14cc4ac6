/*
 * Every name lookup goes through identifier(), which searches the hosting app's package for a name
 * of one type and logs a warning when it finds none; the many aliases only forward to these
 * lookups. The int forms then read strings, colours, dimensions and drawables through the app's
 * Resources, and the dp helpers convert with the display density.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

/**
 * Looks the SDK's resources up by name, in the package of the hosting app, so the SDK needs no R
 * class of its own. Names that are not found give 0.
 */
public class ResUtil {

    private static Context context() {
        return AppContext.getContext();
    }

    public static Resources getResources() {
        return context().getResources();
    }

    /**
     * getIdentifier resolves by name at run time, so a resource renamed or stripped from the app
     * turns into 0 here instead of a build error.
     */
    private static int identifier(String name, String type) {
        Context context = context();
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            Logger.warn("Resource %s/%s not found", type, name);
        }
        return id;
    }

    // Views

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    // Layouts

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    // Strings

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int stringId(String name) {
        return string(name);
    }

    public static int getStringId(String name) {
        return string(name);
    }

    public static String getString(int id) {
        // Id 0 short-circuits to "", so a name that was not found reads as empty text instead of
        // reaching Resources.getString, which throws on an unknown id.
        return id == 0 ? "" : getResources().getString(id);
    }

    public static String getString(String name) {
        return getString(string(name));
    }

    public static String format(int id, Object... args) {
        // Fills the string resource's format specifiers with args, as String.format would.
        return getResources().getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return format(id, args);
    }

    /** The text of a string id. */
    public static String resolve(int id) {
        return getString(id);
    }

    /** The id of the same-named resource in the hosting app's package (for an id of another package). */
    public static int resolveId(int id) {
        Resources resources = getResources();
        // Maps an id from another package to this one through its entry and type names, so a
        // layout named x becomes the host's layout x; a miss gives 0 without the warning
        // identifier() logs.
        return resources.getIdentifier(resources.getResourceEntryName(id), resources.getResourceTypeName(id),
                context().getPackageName());
    }

    // Colors: the String forms give the resource id, getColor(int) the colour itself.

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int colorId(String name) {
        return color(name);
    }

    public static int getColorId(String name) {
        return color(name);
    }

    public static int getColor(String name) {
        return color(name);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        // Returns the colour value itself; this one-argument getColor takes no theme.
        return getResources().getColor(id);
    }

    // Dimensions, in pixels

    public static int dimen(String name) {
        return getDimen(identifier(name, "dimen"));
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    public static int getDimen(int id) {
        // getDimensionPixelSize rounds to whole pixels and makes a non-zero size at least one
        // pixel.
        return getResources().getDimensionPixelSize(id);
    }

    public static int dimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, giving 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static float dp(float dp) {
        // The same conversion, left as an unrounded float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public static int pxToDp(float px) {
        // The inverse, rounded the same way: 45px at density 2 is 22.5, plus 0.5 is 23.0, giving
        // 23.
        return (int) (px / getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A string with HTML markup as styled text. */
    public static CharSequence toText(String html) {
        return Html.fromHtml(html);
    }

    // Styles, animations and drawables

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int animId(String name) {
        return identifier(name, "anim");
    }

    public static int getAnimId(String name) {
        return animId(name);
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int drawableId(String name) {
        return drawable(name);
    }

    public static int getDrawableId(String name) {
        return drawable(name);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }
}
