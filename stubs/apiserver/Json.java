// Stands in for the member and payment API servers' JSON handling: a minimal JSON reader/writer for StubApiServer.
package apiserver;

import java.util.*;

final class Json {
    private final String s; private int i;
    private Json(String s) { this.s = s; }
    @SuppressWarnings("unchecked") static Map<String, Object> obj(String text) { return (Map<String, Object>) new Json(text).value(); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private Object value() {
        ws(); char c = s.charAt(i);
        if (c == '{') { i++; Map<String, Object> m = new LinkedHashMap<>(); ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) { ws(); String k = str(); ws(); i++; m.put(k, value()); ws(); if (s.charAt(i++) == '}') return m; } }
        if (c == '[') { i++; List<Object> l = new ArrayList<>(); ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) { l.add(value()); ws(); if (s.charAt(i++) == ']') return l; } }
        if (c == '"') return str();
        if (s.startsWith("true", i)) { i += 4; return true; }
        if (s.startsWith("false", i)) { i += 5; return false; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int st = i; while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
        long l = Long.parseLong(n); return l == (int) l ? (Object) (int) l : (Object) l;
    }
    private String str() {
        StringBuilder b = new StringBuilder(); i++;
        while (true) { char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c == '\\') { char e = s.charAt(i++);
                switch (e) { case 'n': b.append('\n'); break; case 't': b.append('\t'); break; case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break; case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break; default: b.append(e); }
            } else b.append(c); }
    }

    static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }
    private static void write(Object o, StringBuilder b) {
        if (o == null) b.append("null");
        else if (o instanceof Map) { b.append('{'); boolean f = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { if (!f) b.append(','); f = false; quote(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); }
            b.append('}'); }
        else if (o instanceof Collection) { b.append('['); boolean f = true;
            for (Object x : (Collection<?>) o) { if (!f) b.append(','); f = false; write(x, b); } b.append(']'); }
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else quote(String.valueOf(o), b);
    }
    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
