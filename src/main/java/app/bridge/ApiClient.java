package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class in three roles, chosen by constructor: the HTTP client of the device API over the
 * stored base URL, a call arriving on a channel (method and arguments), and the platform channel
 * that SystemBarStyler sets its handler on.
 *
 * Signed requests carry X-Device-Id, X-Timestamp and X-Signature: a SHA256withECDSA signature by
 * the key at key_alias over method, path, timestamp and body, one per line.
 */
public final class ApiClient {
    public final Object deviceStore;
    public final Object method;
    public final Object arguments;
    public Object handler;

    public ApiClient(Context context) {
        this.deviceStore = SyncManager.deviceProvider.getSyncManager(context);
        this.method = null;
        this.arguments = null;
    }

    public ApiClient(String method, Object arguments) {
        this.deviceStore = null;
        this.method = method;
        this.arguments = arguments;
    }

    public ApiClient(F.s_2 messenger, String name) {
        this.deviceStore = messenger;
        this.method = name;
        this.arguments = null;
    }

    public Object argument(String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }

    // Signed POST to the stored base URL.
    public JSONObject post(String path, JSONObject body) throws ApiException {
        return request(((SyncManager) deviceStore).getBaseUrl(), "POST", path, body, true);
    }

    // Unsigned POST, used before the device has a key.
    public JSONObject post(String base, String path, JSONObject body) throws ApiException {
        return request(base, "POST", path, body, false);
    }

    public JSONObject request(String base, String method, String path, JSONObject body, boolean signed)
            throws ApiException {
        String text = body == null ? "" : body.toString();
        HttpURLConnection connection = null;
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (signed) sign(connection, method, path, text);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String reply = in == null ? "" : readAll(in);
            JSONObject json = reply.isEmpty() ? new JSONObject() : new JSONObject(reply);
            if (status >= 400) {
                JSONObject error = json.optJSONObject("error");
                String code = error == null ? "http_" + status : error.optString("code", "http_" + status);
                String message = error == null ? "" : error.optString("message", "");
                throw new ApiException(status, code,
                        message.isEmpty() ? "Server menolak permintaan (" + status + ")." : message);
            }
            return json;
        } catch (JSONException e) {
            throw new ApiException(status, "bad_response", "Jawaban server tidak dikenali.");
        } catch (IOException e) {
            throw new ApiException(0, "network", "Tidak bisa terhubung ke server. Periksa koneksi internet.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void sign(HttpURLConnection connection, String method, String path, String body)
            throws ApiException {
        SharedPreferences prefs = (SharedPreferences) ((SyncManager) deviceStore).base;
        String deviceId = prefs.getString("device_id", null);
        String alias = prefs.getString("key_alias", null);
        if (deviceId == null || alias == null) {
            throw new ApiException(0, "not_registered", "Perangkat belum terdaftar.");
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign((PrivateKey) keyStore.getKey(alias, null));
            signature.update((method + "\n" + path + "\n" + timestamp + "\n" + body).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("X-Signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new ApiException(0, "key_error", "Kunci perangkat tidak bisa dipakai. Daftarkan ulang perangkat.");
        }
        connection.setRequestProperty("X-Device-Id", deviceId);
        connection.setRequestProperty("X-Timestamp", timestamp);
    }

    private static String readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
