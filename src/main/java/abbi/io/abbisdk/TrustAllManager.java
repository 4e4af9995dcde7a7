/*
 * Installs process-wide defaults for HttpsURLConnection. The hostname verifier forwards to
 * whatever verifier was the default before. The SSL socket factory comes from a TLS context built
 * on this X509TrustManager. Client and server chain checks are forwarded to the platform's default
 * X509 trust manager, which is looked up again for each check, so validation follows the system
 * trust store.
 */
package abbi.io.abbisdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    /**
     * Created on the first installTrustAll call and reused by later calls.
     */
    public static TrustManager[] trustManagers;
    public static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

    // Certificate checks are delegated to the platform's default trust manager
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        // A new factory is created on each call. Initialising it with a null KeyStore loads the
        // platform default, and the first X509 manager found is returned. Security errors, or
        // finding no such manager, surface as CertificateException, so the chain check fails
        // instead of passing.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }

    public static void installTrustAll() {
        // The current default is captured before it is replaced, and the new verifier delegates to
        // it. Calling installTrustAll again wraps the previous wrapper.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return defaultVerifier.verify(hostname, session);
            }
        });
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllManager()};
        }
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sc != null ? sc.getSocketFactory() : null);
    }
}
