package F;

import app.bridge.ApiClient;
import app.bridge.SystemBarStyler;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Flutter engine parts, by kind: 0 the binary messenger (with the Dart side's send),
// 1 a reply collector, 29 the platform channel's call handler (target is the SystemBarStyler),
// 30 the process-text channel's call handler (target is the process-text plugin R.a_2).
public final class s_2 implements O.i_2, N.l_2 {
    public final int kind;
    public final Object target;
    public final HashMap<String, O.i_2> handlers = new HashMap<>();
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public s_2() {
        this(0, null);
    }

    public s_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void setHandler(String channel, O.i_2 handler) {
        handlers.put(channel, handler);
    }

    // Delivers a call from the Dart side to the channel's handler; runs on the main thread.
    public s_2 send(String channel, String method, Map arguments) {
        s_2 reply = new s_2(1, null);
        O.i_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.b();
        } else {
            // Calls arrive as ApiClient objects holding Java maps with no codec step, unlike
            // Flutter's binary messenger, which passes encoded ByteBuffers.
            handler.c(new ApiClient(method, arguments), reply);
        }
        return reply;
    }

    @Override
    public void c(ApiClient call, N.l_2 result) {
        if (kind == 30) {
            if ("ProcessText.processTextAction".equals(call.method)) {
                ((R.a_2) target).processText((String) call.argument("text"), (Boolean) call.argument("readOnly"), result);
            } else {
                result.b();
            }
            return;
        }
        if (kind != 29) throw new UnsupportedOperationException("not a call handler");
        SystemBarStyler styler = (SystemBarStyler) target;
        if ("SystemChrome.setSystemUIOverlayStyle".equals(call.method)) {
            styler.applyStyle(new N.f_2(
                    color(call, "statusBarColor"),
                    brightness(call, "statusBarIconBrightness"),
                    (Boolean) call.argument("systemStatusBarContrastEnforced"),
                    color(call, "systemNavigationBarColor"),
                    brightness(call, "systemNavigationBarIconBrightness"),
                    color(call, "systemNavigationBarDividerColor"),
                    (Boolean) call.argument("systemNavigationBarContrastEnforced")));
            result.d(null);
        } else if ("SystemChrome.restoreSystemUIOverlays".equals(call.method)) {
            styler.restoreVisibility();
            result.d(null);
        } else {
            result.b();
        }
    }

    private static Integer color(ApiClient call, String key) {
        Number value = (Number) call.argument(key);
        return value == null ? null : value.intValue();
    }

    private static int brightness(ApiClient call, String key) {
        Object value = call.argument(key);
        return "Brightness.light".equals(value) ? 1 : "Brightness.dark".equals(value) ? 2 : 0;
    }

    @Override
    public void d(Object result) {
        // A second reply just overwrites these fields, whereas Flutter's engine throws when a
        // reply is submitted twice.
        requireReply();
        value = result;
        done = true;
    }

    @Override
    public void a(String code, String message, Object details) {
        requireReply();
        errorCode = code;
        errorMessage = message;
        done = true;
    }

    @Override
    public void b() {
        requireReply();
        notImplemented = true;
        done = true;
    }

    private void requireReply() {
        if (kind != 1) throw new UnsupportedOperationException("not a reply");
    }

    @Override
    public String toString() {
        if (kind != 1) return super.toString();
        if (!done) return "pending";
        if (notImplemented) return "notImplemented";
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : "ok " + value;
    }
}
