/*
 * Static helpers: getThemeStyle decides whether a style is light or dark, getThemePrimaryColor and
 * deriveSecondaryColor turn that answer into ARGB text colours, and the two resolvers read the
 * context's current theme, returning 0 when the attribute does not resolve.
 */
package clar.celtic.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Theme look-ups: the value of a theme attribute, whether a style (such as the toolbar theme) is
 * light or dark, and the text colours that go with it.
 */
public final class ThemeUtils {

    /** getThemeStyle's answers: dark text on a light bar, or light text on a dark bar. */
    public static final int STYLE_LIGHT = 1;
    public static final int STYLE_DARK = 2;

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it does not resolve. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at its final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** STYLE_LIGHT or STYLE_DARK for a theme style, from its isLightTheme attribute (light when unset). */
    public static int getThemeStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{R.attr.isLightTheme});
        try {
            return a.getBoolean(0, true) ? STYLE_LIGHT : STYLE_DARK;
        } finally {
            // recycle returns the array for reuse, so it must run even when getBoolean throws.
            a.recycle();
        }
    }

    /** Primary text colour on that style: white on dark, 87% black on light. */
    public static int getThemePrimaryColor(int themeStyle) {
        // 0xde is 222 of 255, about 87% opacity on black.
        return themeStyle == STYLE_DARK ? 0xffffffff : 0xde000000;
    }

    /** The primary colour dimmed for secondary controls: 70% opaque on dark, 54% on light. */
    public static int deriveSecondaryColor(int themeStyle, int primaryColor) {
        // 0xb3 is 179 of 255 (about 70%), and 0x8a is 138 (about 54%).
        int alpha = themeStyle == STYLE_DARK ? 0xb3 : 0x8a;
        // Keeps the primary's RGB and replaces its alpha: dark with 0xffffffff gives 0xb3ffffff,
        // and light with 0xde000000 gives 0x8a000000.
        return (alpha << 24) | (primaryColor & 0x00ffffff);
    }

    /** The colour a theme attribute holds (directly or as a colour resource), or 0 when it does not resolve. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A colour value carries its ARGB in data; any other value is loaded as a colour resource
        // by its id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
