/* Stand-in for MapLibre's PropertyFactory (the native renderer cannot load on the JVM). */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    public static PropertyValue<Expression> fillColor(Expression e) { return new PropertyValue<>("fill-color", e); }

    public static PropertyValue<Expression> fillOpacity(Expression e) { return new PropertyValue<>("fill-opacity", e); }

    public static PropertyValue<Expression> lineColor(Expression e) { return new PropertyValue<>("line-color", e); }

    public static PropertyValue<Float> lineWidth(Float v) { return new PropertyValue<>("line-width", v); }

    public static PropertyValue<Expression> lineOpacity(Expression e) { return new PropertyValue<>("line-opacity", e); }

    public static PropertyValue<Expression> iconImage(Expression e) { return new PropertyValue<>("icon-image", e); }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean v) { return new PropertyValue<>("icon-allow-overlap", v); }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean v) { return new PropertyValue<>("icon-ignore-placement", v); }

    public static PropertyValue<Expression> iconOpacity(Expression e) { return new PropertyValue<>("icon-opacity", e); }

    public static PropertyValue<Expression> iconSize(Expression e) { return new PropertyValue<>("icon-size", e); }

    public static PropertyValue<Expression> textField(Expression e) { return new PropertyValue<>("text-field", e); }

    public static PropertyValue<String[]> textFont(String[] v) { return new PropertyValue<>("text-font", v); }

    public static PropertyValue<Float> textSize(Float v) { return new PropertyValue<>("text-size", v); }

    public static PropertyValue<Float[]> textOffset(Float[] v) { return new PropertyValue<>("text-offset", v); }

    public static PropertyValue<String> textColor(int color) { return new PropertyValue<>("text-color", color(color)); }

    public static PropertyValue<String> textHaloColor(int color) { return new PropertyValue<>("text-halo-color", color(color)); }

    public static PropertyValue<Float> textHaloWidth(Float v) { return new PropertyValue<>("text-halo-width", v); }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean v) { return new PropertyValue<>("text-allow-overlap", v); }

    /**
     * Gives #AARRGGBB with alpha first, e.g. 0x80FF0000 gives #80FF0000; MapLibre's textColor and
     * textHaloColor instead pass an rgba(...) string.
     */
    private static String color(int argb) { return String.format("#%08X", argb); }
}
