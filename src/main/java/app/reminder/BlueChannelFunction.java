/*
 * Wraps Color.blue as a Kotlin one-argument function reference, so code that expects a Function1
 * can extract the blue component of a packed colour int through the shared BLUE instance.
 */
package app.reminder;

import android.graphics.Color;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class BlueChannelFunction extends FunctionReferenceImpl implements Function1 {
    public static final BlueChannelFunction BLUE;

    static {
        BLUE = new BlueChannelFunction(1, Color.class, "blue", "blue(I)I", 0);
    }

    public BlueChannelFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object object) {
        // The argument must be a Number, and its int value is read as packed ARGB. For example,
        // 0xFF336699 yields 0x99, which is 153, boxed as the result.
        return Color.blue(((Number) object).intValue());
    }
}
