/*
 * Builds the colors and drawables for the planning widgets from the saved widget visual settings.
 * The constructor reads "androidPaletteId" once: the two warm palette ids select the light warm
 * set, and any other value, including an empty or missing id, selects the dark set. Event colors
 * come from a fixed name-to-hex table, and backgroundFor tints such a color toward the theme
 * background one RGB channel at a time, using blendChannel with the three channel function
 * objects.
 */
package app.reminder;

import android.content.Context;
import android.graphics.Color;

import com.zallebex.niumalog.R;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class WidgetTheme {

    /**
     * Each of these names is also a key of colorHexByName.
     */
    public static final List defaultColorCodes = CollectionsKt.listOf(new String[]{"orange", "teal", "purple"});
    /**
     * Maps a color code to its hex string; colorFor falls back to the "gray" entry for any code
     * not listed here.
     */
    public static final Object colorHexByName = MapsKt.mapOf(new Pair("purple", "#9765CC"), new Pair("indigo", "#6D7DD7"),
            new Pair("blue", "#459DED"), new Pair("teal", "#32A6A5"), new Pair("green", "#52AC68"),
            new Pair("orange", "#ECA530"), new Pair("red", "#E66C6A"), new Pair("pink", "#D879A7"),
            new Pair("gray", "#94A09C"));
    /**
     * All fields are fixed in the constructor; those ending in Res hold drawable resource ids, and
     * the rest hold ARGB color ints.
     */
    public final int accentColor;
    public final int backgroundColor;
    public final int backgroundRes;
    public final int cardColor;
    public final int checkRes;
    public final int dividerRes;
    public final int emptyIconRes;
    public final int highlightColor;
    public final boolean isDark;
    public final int linkColor;
    public final int outlineColor;
    public final int secondaryTextColor;
    public final int subtleColor;
    public final int successColor;
    public final int textColor;
    public final int titleColor;
    public final int warningColor;

    public WidgetTheme(Context context) {
        String paletteId = PlanningStore.INSTANCE.loadWidgetVisual(context).optString("androidPaletteId");
        // The warm palettes use their own set of colors and drawables
        boolean isWarmPalette = ArraysKt.toSet(new String[]{"widget.android.warm_sunlight.v1", "widget.android.warm_botanical.v1"})
                .contains(paletteId);
        // isDark also chooses the tint share in backgroundFor, so switching palettes changes how
        // strongly event colors show through.
        isDark = !isWarmPalette;
        successColor = Color.parseColor(!isWarmPalette ? "#83D793" : "#40A74E");
        warningColor = Color.parseColor(!isWarmPalette ? "#F3C66E" : "#9C6400");
        backgroundRes = !isWarmPalette ? R.drawable.planning_background : R.drawable.planning_background_warm;
        checkRes = !isWarmPalette ? R.drawable.planning_check : R.drawable.planning_check_warm;
        dividerRes = !isWarmPalette ? R.drawable.planning_divider : R.drawable.planning_divider_warm;
        titleColor = context.getColor(!isWarmPalette ? R.color.planning_title : R.color.planning_title_warm);
        emptyIconRes = !isWarmPalette ? R.drawable.planning_empty_icon : R.drawable.planning_empty_icon_warm;
        subtleColor = context.getColor(!isWarmPalette ? R.color.planning_subtle : R.color.planning_subtle_warm);
        backgroundColor = context.getColor(!isWarmPalette ? R.color.planning_background : R.color.planning_background_warm);
        cardColor = Color.parseColor(!isWarmPalette ? "#22302C" : "#FFFCF5");
        textColor = Color.parseColor(!isWarmPalette ? "#ECF3EF" : "#071E25");
        secondaryTextColor = Color.parseColor(!isWarmPalette ? "#AEC0CE" : "#606C88");
        linkColor = Color.parseColor(!isWarmPalette ? "#78BEFF" : "#0861B4");
        accentColor = Color.parseColor(!isWarmPalette ? "#83D7B0" : "#075A43");
        outlineColor = Color.parseColor(!isWarmPalette ? "#3B494A" : "#E9E7E2");
        highlightColor = Color.parseColor(!isWarmPalette ? "#F2C477" : "#AC670C");
    }

    /**
     * These three function objects let blendChannel pull the blue, green or red 0-255 component
     * out of a color int passed as a boxed Number.
     */
    public static final class BlueChannelFunction implements Function1 {
        public static final BlueChannelFunction INSTANCE = new BlueChannelFunction();

        public BlueChannelFunction() {
        }

        public final Object invoke(Object color) {
            return Integer.valueOf(Color.blue(((Number) color).intValue()));
        }
    }

    public static final class GreenChannelFunction implements Function1 {
        public static final GreenChannelFunction INSTANCE = new GreenChannelFunction();

        public GreenChannelFunction() {
        }

        public final Object invoke(Object color) {
            return Integer.valueOf(Color.green(((Number) color).intValue()));
        }
    }

    public static final class RedChannelFunction implements Function1 {
        public static final RedChannelFunction INSTANCE = new RedChannelFunction();

        public RedChannelFunction() {
        }

        public final Object invoke(Object color) {
            return Integer.valueOf(Color.red(((Number) color).intValue()));
        }
    }

    // Mixes one channel of the given color into the same channel of the theme background.
    public static final int blendChannel(int baseColor, float alpha, WidgetTheme theme, Function1 channel) {
        // Computes (1 - alpha) * background + alpha * base for the chosen channel, and the int
        // cast truncates rather than rounds; alpha 0 returns the background channel, and alpha 1
        // returns the base channel.
        float basepart = ((Number) channel.invoke(baseColor)).floatValue() * alpha;
        return (int) ((1 - alpha) * ((Number) channel.invoke(theme.backgroundColor)).floatValue() + basepart);
    }

    public final int backgroundFor(String code) {
        final int color = colorFor(code);
        // This is the share of the code's color mixed into the background, and it depends on
        // isDark.
        final float share = this.isDark ? 0.18f : 0.08f;
        // Each channel is blended on its own and the result is rebuilt as an opaque color. For
        // "teal" (#32A6A5) in the dark theme, the red part is 0.18 * 50 = 9.0 plus 0.82 of the
        // background's red, so a background red of 0 gives a red of 9.
        return Color.rgb(blendChannel(color, share, this, RedChannelFunction.INSTANCE), blendChannel(color, share, this, GreenChannelFunction.INSTANCE), blendChannel(color, share, this, BlueChannelFunction.INSTANCE));
    }

    public static int colorFor(String code) {
        Object obj = ((Map) WidgetTheme.colorHexByName).get(code);
        // Codes absent from the table, such as a mistyped name, resolve to the gray hex, so
        // parseColor here only sees values from the table.
        if (obj == null) {
            obj = MapsKt.getValue((Map) WidgetTheme.colorHexByName, "gray");
        }
        return Color.parseColor((String) obj);
    }
}
