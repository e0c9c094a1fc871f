package app.bridge;

import android.content.SharedPreferences;

import java.util.Collections;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Validates input, requests a login token, and stores it as pending together with the normalized
 * base URL.
 */
public final class LoginTask implements Function0 {
    public final DeviceChannelHandler channel;
    public final String baseUrl;
    public final String email;
    public final String password;

    public LoginTask(DeviceChannelHandler channel, String baseUrl, String email, String password) {
        this.channel = channel;
        this.baseUrl = baseUrl;
        this.email = email;
        this.password = password;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke() {
        try {
            SyncManager storage = (SyncManager) channel.storage;
            if (!baseUrl.startsWith("https://")) {
                throw new ApiException(0, "invalid_url", "Alamat server harus diawali https://");
            }
            // Empty email or password get the same message. Whitespace-only values pass this
            // check.
            if (email.length() == 0) {
                throw new ApiException(0, "invalid_request", "Isi email dan password dulu.");
            }
            if (password.length() == 0) {
                throw new ApiException(0, "invalid_request", "Isi email dan password dulu.");
            }
            // Trailing '/' is trimmed; the request and the stored URL both use that base.
            String normalized = StringsKt.trimEnd(baseUrl, '/');
            JSONObject reply = new ApiClient(channel.activity).post(
                    normalized,
                    "/device/v1/login",
                    new JSONObject()
                            .put("email", email)
                            .put("password", password));
            // A missing or empty login_token is treated as an unrecognized reply; nothing is
            // stored in that case.
            String token = reply.optString("login_token", "");
            if (token.length() == 0) {
                throw new ApiException(0, "bad_response", "Jawaban server tidak dikenali.");
            }
            String emailHint = reply.optString("email_hint", "");
            SharedPreferences store = (SharedPreferences) storage.base;
            // Three separate edits, each applied on its own rather than as one write.
            store.edit().putString("base_url", normalized).apply();
            store.edit().putString("pending_login_token", token).apply();
            store.edit().putString("pending_email_hint", emailHint).apply();
            return Collections.singletonMap("emailHint", emailHint);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
