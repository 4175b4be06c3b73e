/*
 * Runs a real TLS handshake over a loopback socket with key stores from the test resources. It
 * checks that the server certificate passes host-name verification for localhost and that the
 * cached chain for one thumbprint has two certificates.
 */
package ch.dunes.vso.sdk.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.FutureTask;

import javax.net.ssl.*;

import org.junit.Test;

public class SslServiceTest {
    @Test
    public void handshakeVerifiesHostAndChainsToRoot() throws Exception {
        var service = new SslService(new File("src/test/resources"), "changeit".toCharArray());
        var server = service.newSslContext("TLS", service.getKeyManagers("server"))
            .getServerSocketFactory().createServerSocket(0);
        // The server accepts on another thread because the client's handshake blocks until the
        // server answers.
        FutureTask<SSLSession> accepted = new FutureTask<>(() -> ((SSLSocket) server.accept()).getSession());
        new Thread(accepted).start();
        SSLSocket client = (SSLSocket) service.newSslContext("TLS").getSocketFactory()
            .createSocket("localhost", server.getLocalPort());
        client.startHandshake();
        assertTrue(service.newHostNameVerifier().verify("localhost", client.getSession()));
        accepted.get();
        assertEquals(2, service.getCAKeystoreCache()
            .getCertificateChain("D7:DF:73:AB:46:8C:48:CE:3A:44:0E:18:1C:32:BD:87:24:DF:85:39").size());
    }
}
