/*
 * Runs on the executor thread through runOffThread, so every ApiException it throws reaches the
 * Flutter side as a coded error. It reads the pending token and the base URL from the SyncManager
 * held in handler.storage and from that manager's SharedPreferences. It then makes two POSTs
 * through ApiClient and removes the new keystore entry on each failure path it catches. After a
 * successful registration it replaces the previous key alias, stores the device id, config and
 * sync status, clears the pending login data, and schedules the periodic heartbeat.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

import app.notification.NotificationHelper;

/**
 * Registers this device: trades the pending login token for a server challenge, creates a key
 * bound to that challenge, then sends its certificate chain with the OTP. Every expected failure
 * is an ApiException carrying a code and a user-facing message.
 */
public final class RegisterDeviceTask implements Function0 {
    public final DeviceChannelHandler handler;
    public final String otp;
    public final boolean warningAccepted;

    public RegisterDeviceTask(DeviceChannelHandler handler, String otp, boolean warningAccepted) {
        this.handler = handler;
        this.otp = otp;
        this.warningAccepted = warningAccepted;
    }

    @Override
    public final Object invoke() {
        try {
            Context context = handler.activity;
            SyncManager syncManager = (SyncManager) handler.storage;
            // The warning is checked before any network or keystore work, so a refused warning has
            // no side effects.
            if (!this.warningAccepted) {
                throw new ApiException(0, "warning_not_accepted", "Setujui peringatan pemilik bisnis dulu.");
            }
            SharedPreferences prefs = (SharedPreferences) syncManager.base;
            // The token is cleared after a successful registration (see below), so each login
            // token completes at most one registration.
            String loginToken = prefs.getString("pending_login_token", null);
            if (loginToken == null) {
                throw new ApiException(0, "login_expired", "Sesi login habis. Masuk lagi dengan email dan password.");
            }
            ApiClient api = new ApiClient(context);
            String baseUrl = syncManager.getBaseUrl();
            JSONObject challengeRequest = new JSONObject().put("login_token", loginToken);
            // A missing challenge and an empty challenge both yield "" here, and both end as
            // bad_response.
            String challenge = api.post(baseUrl, "/device/v1/challenge", challengeRequest).optString("challenge", "");
            if (challenge.length() == 0) {
                throw new ApiException(0, "bad_response", "Jawaban server tidak dikenali.");
            }
            // The alias uses a millisecond timestamp, so each attempt creates a separate keystore
            // entry instead of overwriting the key currently in use.
            String alias = "nb_device_" + System.currentTimeMillis();
            ArrayList certChain;
            try {
                // The challenge is decoded as URL-safe Base64. Malformed text throws
                // IllegalArgumentException, which the catch below turns into key_error.
                byte[] challengeBytes = Base64.getUrlDecoder().decode(challenge);
                certChain = NotificationHelper.createCertificateChain(alias, challengeBytes);
            } catch (Exception e) {
                // Drop the half-created key before reporting the failure.
                if (alias != null) {
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        keyStore.deleteEntry(alias);
                    } catch (Exception ignored) {
                    }
                }
                Log.w("DeviceChannel", "key generation failed: ".concat(e.getClass().getSimpleName()));
                throw new ApiException(0, "key_error", "HP ini tidak bisa membuat kunci perangkat yang aman.");
            }

            JSONObject device = new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("sdk_int", Build.VERSION.SDK_INT).put("release", Build.VERSION.RELEASE);
            String appVersion;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = info.versionName;
                // For example, versionName "1.2" with version code 7 gives "1.2+7", and a null
                // versionName gives "?+7".
                appVersion = (versionName == null ? "?" : versionName) + "+" + info.getLongVersionCode();
            } catch (Exception e) {
                appVersion = "unknown";
            }

            JSONObject deviceInfo = device.put("app_version", appVersion);
            // owner_warning_accepted is sent as a literal true because the task has already failed
            // above when the warning was not accepted.
            JSONObject body = new JSONObject().put("login_token", loginToken).put("otp", this.otp).put("challenge", challenge)
                    .put("owner_warning_accepted", true).put("cert_chain", new JSONArray(certChain)).put("device", deviceInfo);

            JSONObject response;
            try {
                // Lets the catch below compile; the client throws it undeclared.
                if (false) {
                    throw (ApiException) null;
                }
                // An ApiException from the server deletes the new key before being rethrown, so
                // a rejected attempt leaves no extra keystore entry.
                response = api.post(baseUrl, "/device/v1/register", body);
            } catch (ApiException e) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry(alias);
                } catch (Exception ignored) {
                }
                throw e;
            }

            // If the response lacks either the device id or the config object, the new key is
            // removed and nothing is saved.
            String deviceId = response.optString("device_id", "");
            JSONObject config = response.optJSONObject("config");
            if (deviceId.length() == 0 || config == null) {
                NotificationHelper.deleteKeyAlias(alias);
                throw new ApiException(0, "bad_response", "Jawaban server tidak dikenali.");
            }
            // The previous key is deleted only after the server has accepted the new one, and the
            // new alias is stored just below.
            NotificationHelper.deleteKeyAlias(prefs.getString("key_alias", null));
            syncManager.saveConfig(config);
            prefs.edit().putString("device_id", deviceId).apply();
            prefs.edit().putString("key_alias", alias).apply();
            String responseClientName = response.optString("client_name", "");
            // An empty client_name in the response keeps the value stored earlier instead of
            // erasing it.
            String clientName = responseClientName.length() == 0 ? prefs.getString("client_name", null) : responseClientName;
            prefs.edit().putString("client_name", clientName).apply();
            String status = response.optString("attestation_status", "");
            // An empty attestation status is stored as null, not as "".
            String attestationStatus = status.length() == 0 ? null : status;
            prefs.edit().putString("attestation_status", attestationStatus).apply();
            prefs.edit().putLong("last_attest_at", System.currentTimeMillis()).apply();
            prefs.edit().putLong("last_sync_at", System.currentTimeMillis()).apply();
            syncManager.setLastError(null);
            prefs.edit().putInt("cert_mismatch_count", 0).apply();
            // Clearing the token and the email hint means a repeated register call now fails with
            // login_expired.
            prefs.edit().putString("pending_login_token", null).apply();
            prefs.edit().putString("pending_email_hint", null).apply();
            NotificationHelper.schedulePeriodicHeartbeat(context);
            return null;
        } catch (Throwable thrown) {
            // Rethrown unchanged so the runner can tell an ApiException apart from other
            // failures.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
