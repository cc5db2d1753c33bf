/*
 * Settles a WebView SSL error by comparing certificates. verify reads the X.509 certificate from
 * the named asset on the calling thread. A background thread then opens a TLS socket to the URL's
 * host and port, using a trust manager that accepts the server only when its leaf certificate
 * equals that asset certificate. The handshake outcome is posted back to the main looper, where
 * the SslErrorHandler gets one call, proceed or cancel. An unreadable asset cancels at once, with
 * no network work.
 */
package com.zenvitec.xt.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Decides a WebView SSL error: the page's server is asked for its certificate, and the load
 * proceeds only when that certificate is the one in the named asset; otherwise it is cancelled.
 */
public class CertificateVerifier {

    /**
     * Takes the handler from the WebView callback and returns at once; the decision arrives later
     * on the main thread.
     */
    public void verify(final SslErrorHandler handler, final String url, Context context, String assetName) {
        final X509Certificate pinned;
        // Any failure here, such as a missing asset or data that is not a certificate, cancels the
        // load.
        try (InputStream in = context.getAssets().open(assetName)) {
            pinned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            handler.cancel();
            return;
        }
        // Bound to the main looper, so the handler is answered on the UI thread while the network
        // check runs off it.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean presented = false;
                try {
                    Uri uri = Uri.parse(url);
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    // Null key managers and a null SecureRandom leave those to the TLS defaults;
                    // only the trust decision is replaced.
                    ssl.init(null, new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            throw new CertificateException("no client certificates");
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // Only the first (leaf) entry is compared with equals; the rest of the
                            // chain and authType are not consulted.
                            if (chain == null || chain.length == 0 || !chain[0].equals(pinned))
                                throw new CertificateException("not the certificate in the asset");
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{pinned};
                        }
                    }}, null);
                    try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory()
                            .createSocket(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort())) {
                        // The 10 second read timeout bounds the handshake, so a silent server ends
                        // in cancel instead of a stuck thread.
                        socket.setSoTimeout(10000);
                        socket.startHandshake();
                        presented = true;
                    }
                } catch (Exception ignored) {
                }
                // Copied into a final local so the posted Runnable can read it; any exception
                // above leaves it false.
                final boolean proceed = presented;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (proceed) handler.proceed();
                        else handler.cancel();
                    }
                });
            }
        }).start();
    }
}
