/*
 * Stand-in for MapLibre's style expressions (the native renderer cannot load on the JVM): an
 * operator and its arguments, kept as given and never evaluated.
 */
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * The key stays a bare string; MapLibre wraps it in a literal expression.
     */
    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression toColor(Expression input) { return new Expression("to-color", input); }

    public static Expression switchCase(Expression... input) { return new Expression("case", (Object[]) input); }

    public static Expression literal(Number value) { return new Expression("literal", value); }

    public static Expression literal(String value) { return new Expression("literal", value); }

    public static Expression concat(Expression... input) { return new Expression("concat", (Object[]) input); }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        // Stops stay one array argument; MapLibre flattens them into alternating input and output
        // expressions.
        return new Expression("interpolate", interpolation, number, stops);
    }

    public static Interpolator linear() { return new Interpolator("linear"); }

    public static Expression zoom() { return new Expression("zoom"); }

    public static Stop stop(Object in, Object out) { return new Stop(in, out); }

    public static class Interpolator extends Expression {
        Interpolator(String type) { super(type); }
    }

    public static class Stop {
        public final Object input;
        public final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
