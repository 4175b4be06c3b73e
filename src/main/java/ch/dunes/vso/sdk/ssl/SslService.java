/*
 * Loads key stores from files in one directory, all opened with the same password, and builds SSL
 * contexts from them. refreshCache reads the file named "ca" and replaces the trust managers, the
 * loaded store and a map from colon-separated uppercase SHA-1 thumbprints to certificates. The
 * constructor calls it, so every getter relies on that first load succeeding. Thumbprint lookups
 * and chain walks read only this cache, so changes to the file appear only after another
 * refreshCache.
 */
package ch.dunes.vso.sdk.ssl;

import ch.dunes.vso.sdk.keystore.IKeystoreCache;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.security.spec.*;
import java.util.*;

import javax.net.ssl.*;

/**
 * SSL service and CA key store cache on a directory of key stores.
 */
public class SslService implements ISslService, IKeystoreCache {
    private final File directory;
    private final char[] password;
    private KeyStore caKeystore;
    private TrustManager[] trustManagers;
    private Map<String, X509Certificate> certificates;

    public SslService(File directory, char[] password) {
        this.directory = directory;
        this.password = password;
        refreshCache();
    }

    public SSLContext newSslContext(String protocol) throws NoSuchAlgorithmException {
        return newSslContext(protocol, null);
    }

    /**
     * A null key manager array means the context presents no key of its own, while trust always
     * comes from the last refreshCache; a null random lets the provider choose one.
     */
    public SSLContext newSslContext(String protocol, KeyManager[] keyManagers) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol);
        try {
            context.init(keyManagers, getTrustManagers(), null);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        }
        return context;
    }

    public HostnameVerifier newHostNameVerifier() {
        return new org.apache.http.conn.ssl.DefaultHostnameVerifier();
    }

    public KeyStore getKeystore(String name) throws KeyStoreException {
        try {
            // The store type is detected from the file contents, and any failure, including a
            // missing file, is rethrown as KeyStoreException.
            return KeyStore.getInstance(new File(directory, name), password);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyStoreException(e);
        }
    }

    public KeyManager[] getKeyManagers(String alias) throws KeyStoreException {
        try {
            // The alias names a key store file in the directory, and the shared password unlocks
            // both the file and its keys.
            return keyManagers(getKeystore(alias), password);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new KeyStoreException(e);
        }
    }

    private static KeyManager[] keyManagers(KeyStore keyStore, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public SSLContext newSslContext(String protocol, KeyStore keyStore, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        return newSslContext(protocol, keyManagers(keyStore, password));
    }

    public KeyStore createKeystore(byte[] certBytes, byte[] pkBytes, char[] keystorePw)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, IOException {
        Certificate certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certBytes));
        // The key algorithm is taken from the certificate's public key, so pkBytes must be a
        // PKCS#8 key of that same type.
        PrivateKey key = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
            .generatePrivate(new PKCS8EncodedKeySpec(pkBytes));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty store, which setKeyEntry needs first.
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", key, keystorePw, new Certificate[] {certificate});
        return keyStore;
    }

    public IKeystoreCache getCAKeystoreCache() {
        return this;
    }

    public void refreshCache() {
        try {
            KeyStore keyStore = getKeystore("ca");
            Map<String, X509Certificate> map = new LinkedHashMap<>();
            for (String alias : Collections.list(keyStore.aliases())) {
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                // The key is the SHA-1 digest of the certificate's encoding in colon form: a
                // 20-byte digest becomes 20 uppercase two-digit groups, 59 characters, the form
                // getCertificate expects.
                map.put(HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())), certificate);
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
            factory.init(keyStore);
            // The fields are assigned only after every step succeeded, so a failed refresh keeps
            // the previous cache.
            caKeystore = keyStore;
            trustManagers = factory.getTrustManagers();
            certificates = map;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getLastModifiedTime() {
        // A missing file gives 0.
        return new File(directory, "ca").lastModified();
    }

    public String getCertificateAlias(X509Certificate x509Certificate) throws KeyStoreException {
        return caKeystore.getCertificateAlias(x509Certificate);
    }

    public X509Certificate getCertificate(String thumbprint) {
        return certificates.get(thumbprint);
    }

    public X509Certificate[] getCertificates() {
        return certificates.values().toArray(X509Certificate[]::new);
    }

    public String[] getThumbprints() {
        return certificates.keySet().toArray(String[]::new);
    }

    public List<X509Certificate> getCertificateChain(String thumbprint) {
        List<X509Certificate> chain = new ArrayList<>();
        // Follows issuers by subject name until the thumbprint is unknown, no issuer is cached, or
        // a certificate repeats; a self-signed root matches itself, so the contains check ends the
        // loop. A leaf issued by a cached root yields [leaf, root].
        for (X509Certificate certificate = certificates.get(thumbprint); certificate != null
            && !chain.contains(certificate); certificate = issuer(certificate)) {
            chain.add(certificate);
        }
        return chain;
    }

    private X509Certificate issuer(X509Certificate certificate) {
        // When several cached certificates share the subject name, the first in key store alias
        // order wins.
        return certificates.values().stream().filter(candidate -> candidate.getSubjectX500Principal()
            .equals(certificate.getIssuerX500Principal())).findFirst().orElse(null);
    }
}
