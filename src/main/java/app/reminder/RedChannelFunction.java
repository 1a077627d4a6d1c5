/*
 * Wraps Color.red as a Kotlin one-argument function reference, so code that expects a Function1
 * can extract the red component of a packed colour int through the shared RED instance.
 */
package app.reminder;

import android.graphics.Color;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class RedChannelFunction extends FunctionReferenceImpl implements Function1 {
    public static final RedChannelFunction RED;

    static {
        RED = new RedChannelFunction(1, Color.class, "red", "red(I)I", 0);
    }

    public RedChannelFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object object) {
        // The argument must be a Number, and its int value is read as packed ARGB. For example,
        // 0xFF336699 yields 0x33, which is 51, boxed as the result.
        return Color.red(((Number) object).intValue());
    }
}
