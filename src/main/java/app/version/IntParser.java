package app.version;

import w8.l_2;

import x8.u_2;

final class IntParser extends u_2 implements l_2 {
    public static final IntParser INSTANCE = new IntParser();

    IntParser() {
        super(1);
    }

    /**
     * Throws NumberFormatException on non-numeric text. parseVersion catches it and returns null.
     */
    public final Integer parse(String str) {
        return Integer.parseInt(str);
    }

    @Override
    public Object invoke(Object obj) {
        return parse((String) obj);
    }
}
