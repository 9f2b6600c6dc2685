/*
 * Validates TLS certificate chains first with the platform's default trust store. When that store
 * rejects a chain, it tries a store built from certificates bundled as raw resources. The
 * constructor must find an X509 trust manager for both stores or it throws. A chain is refused
 * only when both reject it, and the system manager's exception is the one rethrown.
 */
package app.tls;

import android.content.Context;

import app.log.AppLogger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Обеспечивает возможность проверки домена через встроенные сертификаты О.С.
 * либо через предоставленные сертификаты
 */
public class CombinedTrustManager implements X509TrustManager {
    private X509TrustManager systemManager;
    /**
     * Delegates every call to systemManager, adding only debug logging, so it depends on the
     * constructor having set that field.
     */
    private X509TrustManager defaultManager = new X509TrustManager(){
        @Override
        public void checkClientTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {
            AppLogger.getInstance().debug(CombinedTrustManager.class, "CheckClientTrusted defaultTrustManager");
            systemManager.checkClientTrusted(certificateChain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {
            AppLogger.getInstance().debug(CombinedTrustManager.class, "CheckServerTrusted defaultTrustManager");
            systemManager.checkServerTrusted(certificateChain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return systemManager.getAcceptedIssuers();
        }
    };

    private X509TrustManager customManager;
    /**
     * Nothing in this class reassigns activeManager, so every check begins with defaultManager.
     */
    private X509TrustManager activeManager = defaultManager;

    public CombinedTrustManager(Context context, int [] certificatesResources) throws Exception {
        // встроенные сертификаты О.С.
        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        systemFactory.init((KeyStore) null);
        for (TrustManager mgr : systemFactory.getTrustManagers()) {
            if (mgr instanceof X509TrustManager) {
                systemManager = (X509TrustManager) mgr;
                break;
            }
        }
        if (systemManager == null) {
            throw new Exception("Couldn't initialize");
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store that will hold only the bundled certificates.
        keyStore.load(null, null);
        int idx = 0;
        // Each resource id must hold an X.509 certificate; a parse failure propagates out of the
        // constructor, while the finally block still closes the resource stream.
        for(int id: certificatesResources) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream certificateInputStream = context.getResources().openRawResource(id);
            Certificate certificate;
            try {
                certificate = certificateFactory.generateCertificate(certificateInputStream);
            } finally {
                certificateInputStream.close();
            }
            // Aliases ca0, ca1 and so on follow array order, so no entry overwrites another even
            // if the same certificate appears twice.
            keyStore.setCertificateEntry("ca" + Integer.toString(idx), certificate);
            idx++;
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        TrustManager [] mgrs = tmf.getTrustManagers();
        // The first X509 manager found is kept and the constructor returns; if there is none,
        // control falls through to the exception.
        for(TrustManager mgr: mgrs) {
            if(mgr instanceof X509TrustManager) {
                customManager = (X509TrustManager)mgr;
                return;
            }
        }
        throw new Exception("Couldn't initialize");
    }

    public X509TrustManager getActiveManager() {
        return activeManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {
        // On rejection the bundled certificates get a second try; if they also fail, the original
        // system exception e is thrown, not e1.
        try {
            activeManager.checkClientTrusted(certificateChain, authType);
        }  catch (CertificateException e) {
            try {
                AppLogger.getInstance().debug(CombinedTrustManager.class, "CheckClientTrusted myTrustManager");
                //если не получилось с activeManager, то пробуем customManager
                customManager.checkClientTrusted(certificateChain, authType);
            } catch (CertificateException e1) {
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificateChain, String authType) throws CertificateException {
        // Same two-step check as for client chains: system trust first, then the bundled
        // certificates, and the system exception on double failure.
        try {
            activeManager.checkServerTrusted(certificateChain, authType);
        }  catch (CertificateException e) {
            try {
                AppLogger.getInstance().debug(CombinedTrustManager.class, "CheckServerTrusted myTrustManager");
                //если не получилось с activeManager, то пробуем customManager
                customManager.checkServerTrusted(certificateChain, authType);
            } catch (CertificateException e1) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports only the bundled certificates' issuers, not the system ones.
        return customManager.getAcceptedIssuers();
    }
}
