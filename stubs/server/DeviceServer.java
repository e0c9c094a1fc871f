/*
 * Stand-in for the app's own server (device API): HTTPS on 127.0.0.1, state in memory, TLS key from the
 * PKCS12 file named by system properties test.tls.keystore / test.tls.password.
 * Paths under /device/v1; POST with JSON body unless noted. Errors: status + {"error":{"code","message"}};
 * unknown path 404 not_found, bad JSON 400 invalid_request.
 *   login {email, password} -> {login_token, email_hint}; 401 invalid_credentials
 *   challenge {login_token} unsigned, or {} signed -> {challenge: base64url of 32 random bytes}, single use;
 *       401 login_expired
 *   register {login_token, otp, challenge, owner_warning_accepted, cert_chain: [base64 DER, leaf first], device}
 *       -> {device_id, config, client_name, attestation_status: "verified"}; 401 login_expired, 400 invalid_otp,
 *       warning_not_accepted, invalid_challenge, attestation_failed (leaf must verify against the next cert and
 *       carry extension 1.3.6.1.4.1.11129.2.1.17: a SEQUENCE whose OCTET STRING at index 4 is the challenge)
 *   Signed: X-Device-Id, X-Timestamp (epoch ms), X-Signature = Base64 DER SHA256withECDSA by the device key
 *       over UTF-8 METHOD\nPATH\nTIMESTAMP\nBODY (BODY "" for GET); else, or clock off > 5 min: 401 unauthorized
 *   heartbeat (signed) -> {config_version, attest_due: last attestation > 24 h ago}
 *   GET config (signed) -> the config file's JSON, re-read per request
 *   attest (signed) {challenge, cert_chain} -> {attestation_status: "verified"}; replaces the device key
 *   events (signed) {events: [{local_id, title, text, big_text, ticker_text}]} -> {results: [{local_id, status
 *       matched|unmatched, amount (first "Rp" figure), invoice_reference, message}]}; a match closes the invoice
 *   logout (signed) -> {}; forgets the device
 */
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.*;

public final class DeviceServer {
    private static final Pattern RP = Pattern.compile("Rp\\.?\\s?([0-9][0-9.]*)");

    private record Device(PublicKey key, long attestedAt) {}

    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final int requestedPort;
    private final String email, password, otp;
    private final Path configFile;
    private final Map<String, Long> openInvoices = new LinkedHashMap<>();
    private final Set<String> loginTokens = new HashSet<>(), challenges = new HashSet<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService pool;

    public DeviceServer(int port, String email, String password, String otp, Path configFile, String invoices) {
        this.requestedPort = port;
        this.email = email;
        this.password = password;
        this.otp = otp;
        this.configFile = configFile;
        for (String item : invoices.split(",")) {
            String[] kv = item.trim().split("=");
            if (kv.length == 2) openInvoices.put(kv[0].trim(), Long.parseLong(kv[1].trim()));
        }
    }

    public static DeviceServer fromSettings(Properties p) {
        return new DeviceServer(Integer.parseInt(p.getProperty("stub.port", "0")),
                p.getProperty("stub.email", "owner@example.com"), p.getProperty("stub.password", "rahasia123"),
                p.getProperty("stub.otp", "123456"), Path.of(p.getProperty("stub.config", "stubs/server/config.json")),
                p.getProperty("stub.invoices", "INV-001=150000"));
    }

    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        p.putAll(System.getProperties());
        p.load(new StringReader(String.join("\n", args)));
        System.out.println(fromSettings(p).start().baseUrl());
    }

    public DeviceServer start() {
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.createContext("/", this::handle);
            server.setExecutor(pool = Executors.newCachedThreadPool());
            server.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException("server start failed", e);
        }
    }

    /** The localhost TLS context from the PKCS12 file named by test.tls.keystore / test.tls.password. */
    public static SSLContext tls() throws GeneralSecurityException, IOException {
        char[] pass = System.getProperty("test.tls.password", "").toCharArray();
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("test.tls.keystore")))) {
            tls.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    private void handle(HttpExchange ex) {
        ApiError err;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(ex, 200, route(ex, body).toString());
            return;
        } catch (ApiError e) {
            err = e;
        } catch (JSONException e) {
            err = new ApiError(400, "invalid_request", "Permintaan tidak valid.");
        } catch (Exception e) {
            err = new ApiError(500, "server_error", "Terjadi kesalahan di server.");
        }
        respond(ex, err.status, "{\"error\":{\"code\":" + JSONObject.quote(err.code) + ",\"message\":"
                + JSONObject.quote(err.getMessage()) + "}}");
    }

    private static void respond(HttpExchange ex, int status, String reply) {
        try (ex) {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private JSONObject route(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        String id = ex.getRequestHeaders().getFirst("X-Device-Id");
        switch (method + " " + (path.startsWith("/device/v1/") ? path.substring(11) : "")) {
            case "POST login": {
                JSONObject req = new JSONObject(body);
                if (!email.equalsIgnoreCase(req.optString("email").trim())
                        || !password.equals(req.optString("password"))) {
                    throw new ApiError(401, "invalid_credentials", "Email atau password salah.");
                }
                String token = randomId(24);
                synchronized (this) {
                    loginTokens.add(token);
                }
                return new JSONObject().put("login_token", token)
                        .put("email_hint", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
            }
            case "POST challenge": {
                if (id != null) auth(ex, body);
                String token = new JSONObject(body).optString("login_token"), challenge = randomId(32);
                synchronized (this) {
                    if (id == null && !loginTokens.contains(token)) throw loginExpired();
                    challenges.add(challenge);
                }
                return new JSONObject().put("challenge", challenge);
            }
            case "POST register": return register(new JSONObject(body));
            case "POST heartbeat": {
                Device d = auth(ex, body);
                new JSONObject(body);
                return new JSONObject().put("config_version", config().opt("config_version"))
                        .put("attest_due", System.currentTimeMillis() - d.attestedAt() > 24 * 3_600_000L);
            }
            case "GET config":
                auth(ex, body);
                return config();
            case "POST attest": {
                auth(ex, body);
                PublicKey key = attested(new JSONObject(body));
                synchronized (this) {
                    devices.put(id, new Device(key, System.currentTimeMillis()));
                }
                return new JSONObject().put("attestation_status", "verified");
            }
            case "POST events":
                auth(ex, body);
                return events(new JSONObject(body));
            case "POST logout":
                auth(ex, body);
                synchronized (this) {
                    devices.remove(id);
                }
                return new JSONObject();
            default:
                throw new ApiError(404, "not_found", "Alamat tidak ditemukan.");
        }
    }

    private JSONObject register(JSONObject req) throws Exception {
        String token = req.optString("login_token");
        synchronized (this) {
            if (!loginTokens.contains(token)) throw loginExpired();
        }
        if (!otp.equals(req.optString("otp"))) throw new ApiError(400, "invalid_otp", "Kode OTP salah.");
        if (!req.optBoolean("owner_warning_accepted")) {
            throw new ApiError(400, "warning_not_accepted", "Setujui peringatan pemilik bisnis dulu.");
        }
        PublicKey key = attested(req);
        JSONObject config = config();
        String id = randomId(16);
        synchronized (this) {
            if (!loginTokens.remove(token)) throw loginExpired();
            devices.put(id, new Device(key, System.currentTimeMillis()));
        }
        return new JSONObject().put("device_id", id).put("config", config)
                .put("client_name", config.optString("client_name")).put("attestation_status", "verified");
    }

    /** Consumes the challenge, checks the attestation chain and returns the attested key. */
    private PublicKey attested(JSONObject req) {
        String challenge = req.optString("challenge");
        synchronized (this) {
            if (!challenges.remove(challenge)) {
                throw new ApiError(400, "invalid_challenge", "Tantangan tidak valid atau sudah dipakai.");
            }
        }
        try {
            JSONArray chain = req.getJSONArray("cert_chain");
            X509Certificate leaf = cert(chain.getString(0));
            leaf.verify(cert(chain.getString(1)).getPublicKey());
            ASN1Sequence desc = ASN1Sequence.getInstance(
                    ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
            byte[] attested = ASN1OctetString.getInstance(desc.getObjectAt(4)).getOctets();
            if (Arrays.equals(attested, Base64.getUrlDecoder().decode(challenge))) return leaf.getPublicKey();
        } catch (Exception ignored) {
            // reported below
        }
        throw new ApiError(400, "attestation_failed", "Atestasi perangkat gagal.");
    }

    private static X509Certificate cert(String base64) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private Device auth(HttpExchange ex, String body) {
        String id = ex.getRequestHeaders().getFirst("X-Device-Id"), ts = ex.getRequestHeaders().getFirst("X-Timestamp");
        Device d;
        synchronized (this) {
            d = id == null ? null : devices.get(id);
        }
        try {
            if (d != null && Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) <= 300_000L) {
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initVerify(d.key());
                s.update((ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n" + ts + "\n" + body)
                        .getBytes(StandardCharsets.UTF_8));
                if (s.verify(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("X-Signature")))) return d;
            }
        } catch (Exception ignored) {
            // reported below
        }
        throw new ApiError(401, "unauthorized", "Perangkat tidak dikenali. Daftarkan ulang HP ini.");
    }

    private JSONObject events(JSONObject req) throws JSONException {
        JSONArray events = req.optJSONArray("events"), results = new JSONArray();
        if (events == null) throw new ApiError(400, "invalid_request", "Daftar notifikasi tidak ada.");
        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.getJSONObject(i);
            Long amount = null;
            String ref = null;
            for (String key : new String[] {"title", "text", "big_text", "ticker_text"}) {
                Matcher m = RP.matcher(ev.optString(key));
                if (amount == null && m.find()) amount = Long.parseLong(m.group(1).replace(".", ""));
            }
            synchronized (this) {
                for (Map.Entry<String, Long> inv : openInvoices.entrySet()) {
                    if (ref == null && inv.getValue().equals(amount)) ref = inv.getKey();
                }
                openInvoices.remove(ref);
            }
            String message = amount == null ? "Nominal tidak ditemukan."
                    : ref == null ? "Tidak ada tagihan dengan nominal ini." : null;
            results.put(new JSONObject().put("local_id", ev.opt("local_id"))
                    .put("status", ref != null ? "matched" : "unmatched").put("amount", orNull(amount))
                    .put("invoice_reference", orNull(ref)).put("message", orNull(message)));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject config() throws IOException, JSONException {
        return new JSONObject(Files.readString(configFile));
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static ApiError loginExpired() {
        return new ApiError(401, "login_expired", "Sesi login habis. Masuk lagi dengan email dan password.");
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
