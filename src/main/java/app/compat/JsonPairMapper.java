package app.compat;

import app.notification.NotificationHelper;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

// Dua transform yang dipilih lewat kind: 0 memformat pasangan kunci/nilai sebagai anggota JSON,
// selain itu satu nilai sebagai literal JSON.
public final class JsonPairMapper implements Function1 {
    public final int kind;

    public JsonPairMapper(int kind) {
        this.kind = kind;
    }

    /**
     * The first element must be a String key. The output is the quoted key, a colon, then the
     * value's JSON literal.
     */
    private static Object formatEntry(Pair entry) {
        String key = (String) entry.getFirst();
        Object value = entry.getSecond();
        return NotificationHelper.quoteJsonString(key) + ":" + NotificationHelper.toJsonLiteral(value);
    }

    private static Object formatValue(Object value) {
        return NotificationHelper.toJsonLiteral(value);
    }

    @Override
    public Object invoke(Object input) {
        // Only kind 0 formats pairs. Every other kind, not just 1, formats a single value.
        switch (kind) {
            case 0: return formatEntry((Pair) input);
            default: return formatValue(input);
        }
    }
}
