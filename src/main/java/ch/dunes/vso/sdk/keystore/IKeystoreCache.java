/*
 * Declares a cache of X.509 certificates keyed by thumbprint, with explicit refresh, a
 * last-modified time, and lookups for a certificate's alias and chain.
 */
package ch.dunes.vso.sdk.keystore;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

public interface IKeystoreCache {
    void refreshCache();

    long getLastModifiedTime();

    String getCertificateAlias(X509Certificate x509Certificate) throws KeyStoreException;

    X509Certificate getCertificate(String thumbprint);

    X509Certificate[] getCertificates();

    String[] getThumbprints();

    List<X509Certificate> getCertificateChain(String thumbprint);
}
