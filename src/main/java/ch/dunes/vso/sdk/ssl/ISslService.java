package ch.dunes.vso.sdk.ssl;

import ch.dunes.vso.sdk.keystore.IKeystoreCache;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Interface to create SSLContext
 */
public interface ISslService {
    /**
     * create SSLContext
     *
     * @param protocol SSLContext protocol
     * @return configured new SSLContext
     * @throws NoSuchAlgorithmException
     */
    SSLContext newSslContext(final String protocol) throws NoSuchAlgorithmException;

    /**
     * create SSLContext
     *
     * @param protocol SSLContext protocol
     * @param keyManger key managers for the context
     * @return configured new SSLContext
     * @throws NoSuchAlgorithmException
     */
    SSLContext newSslContext(final String protocol, KeyManager[] keyManger) throws NoSuchAlgorithmException,
        UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException;

    /**
     * create host name verifier
     *
     * @return new host name verifier
     */
    HostnameVerifier newHostNameVerifier();

    /**
     * get key store by name
     *
     * @param name key store name
     * @return the key store
     */
    KeyStore getKeystore(String name) throws KeyStoreException;

    /**
     * get key managers for alias
     *
     * @param alias key alias
     * @return key managers
     */
    javax.net.ssl.KeyManager[] getKeyManagers(final String alias) throws KeyStoreException;

    /**
     * get trust managers
     *
     * @return trust managers
     */
    TrustManager[] getTrustManagers();

    /**
     * create SSLContext
     *
     * @param protocol SSLContext protocol
     * @param keyStore key store
     * @param password password for key store
     * @return configured new SSLContext
     * @throws NoSuchAlgorithmException
     */
    SSLContext newSslContext(final String protocol, final KeyStore keyStore, final char[] password) throws NoSuchAlgorithmException,
        UnrecoverableKeyException, CertificateException, InvalidKeySpecException, KeyStoreException, IOException;

    /**
     * Builds a key store from the certificate in certBytes and the private key in pkBytes,
     * protected by keystorePw. A CertificateException means the certificate bytes could not be
     * parsed, and an InvalidKeySpecException means the key bytes could not be decoded into a key.
     * The result fits the newSslContext overload that takes a key store and password. Pass the
     * same password there, since that overload declares UnrecoverableKeyException for keys it
     * cannot recover.
     */
    KeyStore createKeystore(byte[] certBytes, byte[] pkBytes, char[] keystorePw)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, IOException;

    /**
     * Get the keystore cache of the ca keystore
     *
     * @return the ca keystore cache
     */
    IKeystoreCache getCAKeystoreCache();
}
