/*
 * Forwards every X509 trust decision to the JDK's default trust manager, which is looked up once
 * when the class loads. Both check methods catch the checked CertificateException and rethrow that
 * same object through propagate. Callers therefore see the original exception, even though the
 * overridden signatures declare none.
 */
package bg.syriren.biss.all;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class DefaultTrustManager implements X509TrustManager
{
    /**
     * Set in the static initialiser, so a lookup failure surfaces as ExceptionInInitializerError
     * on first use of the class.
     */
    private static final X509TrustManager DEFAULT_TRUST_MANAGER = loadDefaultTrustManager();

    private static X509TrustManager loadDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Erasure makes the cast unchecked, so the original Throwable is thrown unchanged; with T
     * bound to RuntimeException the compiler asks for no throws clause. The declared return type
     * lets callers write throw propagate(e), so the compiler sees that branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return DEFAULT_TRUST_MANAGER.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String str) {
        try {
            DEFAULT_TRUST_MANAGER.checkClientTrusted(x509Certificates, str);
        } catch (CertificateException e) {
            throw DefaultTrustManager.<RuntimeException>propagate(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String str) {
        try {
            DEFAULT_TRUST_MANAGER.checkServerTrusted(x509Certificates, str);
        } catch (CertificateException e) {
            throw DefaultTrustManager.<RuntimeException>propagate(e);
        }
    }
}
