/*
 * Robolectric tests of screens chosen by an intent's "type" extra, and of the WebView SSL
 * decision. Agreement and web screens are built with type 0 or 1, and their text, title or loaded
 * URL is compared. The SSL test starts a local TLS server using one named key from a test
 * keystore, feeds the web screen's client an SSL error for that URL, and waits for the handler's
 * answer. The last test logs in against a stub PC service and checks that finishing the test-guide
 * screen clears the shared socket.
 */
package com.zenvitec.xt;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.hjq.bar.TitleBar;
import com.zenvitec.xt.Activity.AgreementActivity;
import com.zenvitec.xt.Activity.CeshiActivity;
import com.zenvitec.xt.Activity.GetDataActivity;
import com.zenvitec.xt.Activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import pcservice.PcService;

import static com.zenvitec.xt.TestSupport.loginByIp;
import static com.zenvitec.xt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentScreensTest {

    /**
     * Each screen here reads its variant from the "type" extra; the tests use 0 and 1.
     */
    private static Intent intent(Class<?> screen, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("type", type);
    }

    @Test
    public void agreementShowsTextAndTitleOfItsType() {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, intent(AgreementActivity.class, 0)).setup().get();
        assertEquals(agreement.getString(R.string.a), ((TextView) agreement.findViewById(R.id.y1)).getText().toString());
        assertEquals(agreement.getString(R.string.c), ((TitleBar) agreement.findViewById(R.id.title)).getTitle().toString());
        AgreementActivity privacy = Robolectric.buildActivity(AgreementActivity.class, intent(AgreementActivity.class, 1)).setup().get();
        assertEquals(privacy.getString(R.string.f), ((TextView) privacy.findViewById(R.id.y1)).getText().toString());
        assertEquals(privacy.getString(R.string.g), ((TitleBar) privacy.findViewById(R.id.title)).getTitle().toString());
    }

    @Test
    public void webLoadsManualForLanguageOrPrivacyPage() {
        // App.language is static and selects the manual's file name, so "ko" gives user_ko.pdf; it
        // is set back to "" at the end.
        App.language = "ko";
        WebActivity manual = Robolectric.buildActivity(WebActivity.class, intent(WebActivity.class, 0)).setup().get();
        assertTrue(shadowOf((WebView) manual.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("user_ko.pdf"));
        assertEquals(manual.getString(R.string.userManual), ((TitleBar) manual.findViewById(R.id.title)).getTitle().toString());
        WebActivity privacy = Robolectric.buildActivity(WebActivity.class, intent(WebActivity.class, 1)).setup().get();
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("ProductAPPPrivacy"));
        App.language = "";
    }

    /** Serves TLS on a free loopback port with the key under alias until the test ends. */
    private static int serveTls(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = IntentScreensTest.class.getResourceAsStream("/certs.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // A second keystore holds only the requested alias, so the server's key manager can
        // present only that certificate.
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(alias, store.getKey(alias, "changeit".toCharArray()), "changeit".toCharArray(), store.getCertificateChain(alias));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; binding to the loopback address keeps the
        // server local.
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Each connection is handshaken and sent one byte. A failed client is ignored and the
            // next one accepted, the loop returns only once the server is closed, and the daemon
            // flag keeps the thread from holding the JVM open.
            while (true) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    OutputStream out = socket.getOutputStream();
                    out.write(0);
                } catch (Exception ignored) {
                    if (server.isClosed()) return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Returns "proceed" or "cancel", whichever the web screen's client gave for an SSL error from
     * a server using the given alias.
     */
    private static String sslDecision(String alias) throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent(WebActivity.class, 1)).setup().get();
        WebView view = web.findViewById(R.id.webView);
        String url = "https://127.0.0.1:" + serveTls(alias) + "/";
        view.loadUrl(url);
        AtomicReference<String> decision = new AtomicReference<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                decision.set("proceed");
            }

            @Override
            public void cancel() {
                decision.set("cancel");
            }
        };
        // The error wraps the cert.pem asset certificate, with an untrusted error code, for this
        // URL.
        X509Certificate any = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(web.getAssets().open("cert.pem"));
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(any), url));
        // The answer may arrive on another thread after the call returns, so the test waits until
        // either handler method has been called.
        waitFor(() -> decision.get() != null);
        return decision.get();
    }

    @Test
    public void sslErrorProceedsOnlyForThePinnedCertificate() throws Exception {
        // The "pinned" alias serves the certificate the screen accepts, and "other" serves a
        // different one; each call builds a fresh screen and server.
        assertEquals("proceed", sslDecision("pinned"));
        assertEquals("cancel", sslDecision("other"));
    }

    @Test
    public void ceshiShowsGuideAndFinishingDropsTheConnection() throws Exception {
        // The stub service is stopped in finally, so a failing assertion does not leave it
        // running.
        PcService service = TestSupport.startService("stubs/pcservice/card.properties");
        try {
            loginByIp("127.0.0.1");
            CeshiActivity ceshi = Robolectric.buildActivity(CeshiActivity.class).setup().get();
            assertTrue(ceshi.findViewById(R.id.pdfView) != null);
            ceshi.finish();
            // After finishing the screen, GetDataActivity's static client must have no socket.
            assertNull(GetDataActivity.socketClient.socket);
        } finally {
            service.stop();
        }
    }
}
