// Stand-in for the phone's AndroidKeyStore (secure hardware key store with key attestation).
// Keys live in memory; each new key gets a chain [leaf, root] whose leaf carries the
// key-attestation extension with the caller's attestation challenge.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.function.Supplier;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final ASN1ObjectIdentifier ATTESTATION_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    record Entry(PrivateKey key, X509Certificate[] chain) {}

    static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static KeyPair rootKeys;
    private static X509Certificate rootCert;

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for AndroidKeyStore");
        // Services instantiate directly, so the classes need not be found through a class loader.
        putService(new Svc(this, "KeyStore", NAME, Store.class, Store::new));
        putService(new Svc(this, "KeyPairGenerator", "EC", Generator.class, Generator::new));
    }

    /** Adds the provider once; a copy from another class loader (Robolectric sandbox) is replaced. */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == AndroidKeyStoreProvider.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Svc extends Service {
        private final Supplier<Object> factory;

        Svc(Provider p, String type, String alg, Class<?> impl, Supplier<Object> factory) {
            super(p, type, alg, impl.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object param) {
            return factory.get();
        }
    }

    private static synchronized X509Certificate root() throws Exception {
        if (rootCert == null) {
            rootKeys = ecKeys();
            X500Principal name = new X500Principal("CN=Stand-in Attestation Root");
            long now = System.currentTimeMillis(), day = 86_400_000L;
            rootCert = sign(new JcaX509v3CertificateBuilder(name, serial(), new Date(now - day),
                    new Date(now + 3650 * day), name, rootKeys.getPublic()));
        }
        return rootCert;
    }

    private static KeyPair ecKeys() throws Exception {
        // The default providers come before this one, so "EC" resolves to a plain software generator.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private static BigInteger serial() {
        return new BigInteger(63, new SecureRandom());
    }

    private static X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKeys.getPrivate())));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private byte[] challenge;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            challenge = spec.getAttestationChallenge();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                KeyPair keys = ecKeys();
                X509Certificate root = root();
                byte[] none = new byte[0];
                ASN1Encodable[] desc = {new ASN1Integer(3), new ASN1Enumerated(1), new ASN1Integer(4),
                        new ASN1Enumerated(1), new DEROctetString(challenge == null ? none : challenge),
                        new DEROctetString(none), new DERSequence(), new DERSequence()};
                JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root, serial(), root.getNotBefore(),
                        root.getNotAfter(), new X500Principal("CN=Android Keystore Key"), keys.getPublic());
                b.addExtension(ATTESTATION_OID, false, new DERSequence(desc));
                ENTRIES.put(alias, new Entry(keys.getPrivate(), new X509Certificate[] {sign(b), root}));
                return keys;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.chain().clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.chain()[0];
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(List.copyOf(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {}

        // Not used by the app.
        @Override public Date engineGetCreationDate(String a) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw unsupported(); }
        @Override public void engineStore(OutputStream out, char[] p) { throw unsupported(); }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException();
        }
    }
}
