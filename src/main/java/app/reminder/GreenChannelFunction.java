/*
 * Wraps Color.green as a Kotlin one-argument function reference, so code that expects a Function1
 * can extract the green component of a packed colour int through the shared GREEN instance.
 */
package app.reminder;

import android.graphics.Color;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class GreenChannelFunction extends FunctionReferenceImpl implements Function1 {
    public static final GreenChannelFunction GREEN;

    static {
        GREEN = new GreenChannelFunction(1, Color.class, "green", "green(I)I", 0);
    }

    public GreenChannelFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object object) {
        // The argument must be a Number, and its int value is read as packed ARGB. For example,
        // 0xFF336699 yields 0x66, which is 102, boxed as the result.
        return Color.green(((Number) object).intValue());
    }
}
