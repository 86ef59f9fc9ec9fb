/*
 * Kotlin one-argument function that parses a String to an Integer; parseVersion maps parts through
 * INSTANCE, and non-numeric input throws NumberFormatException.
 */
package app.version;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class IntParser extends Lambda implements Function1 {
    public static final IntParser INSTANCE = new IntParser();

    IntParser() {
        super(1);
    }

    public final Integer parse(String str) {
        return Integer.parseInt(str);
    }

    @Override
    public Object invoke(Object obj) {
        return parse((String) obj);
    }
}
