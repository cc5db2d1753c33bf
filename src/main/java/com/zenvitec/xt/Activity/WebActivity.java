/*
 * Shows one of two web pages in a WebView: a PDF user manual opened through a hosted viewer page
 * when the launch intent's type is 0, and the privacy policy page for any other type. start puts
 * the type into the intent, and initView reads it back, configures the WebView, picks the URL and
 * attaches clients. Those clients drive the progress bar, keep https navigation inside the view,
 * and log errors, console output and downloads. setActivityName derives the title from the same
 * type field, onKeyDown walks back through the WebView history, and onDestroy tears the view down
 * before the superclass destroy runs.
 */
package com.zenvitec.xt.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.ContentLoadingProgressBar;

import com.zenvitec.xt.App;
import com.zenvitec.xt.R;

import java.util.Locale;

import com.zenvitec.xt.Utils.CertificateVerifier;
import com.zenvitec.xt.Utils.LanUtil;

public class WebActivity extends BaseActivity {

    private ContentLoadingProgressBar progressBar;
    private WebView webView;

    /**
     * Reads the SDK level by parsing Build.VERSION.SDK and sets the hardware acceleration window
     * flag when it is 11 or more; any exception, such as a parse failure, is swallowed so the page
     * still loads without the flag.
     */
    private void enableHardwareAcceleration() {
        try {
            // Android 3.0 是该特性被引入的版本，所以在该版本及以上尝试启动硬件加速
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Page choice: 0 for the user manual, any other value for the privacy policy; it holds 0 until
     * initView copies the intent extra into it.
     */
    int type = 0;


    /**
     * Starts this screen from another activity and passes the page choice as the "type" extra that
     * initView reads.
     */
    public static void start(Activity context, int type) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Sets up the layout, WebView settings and progress bar, reads the type extra and calls
     * loadUrl, and only then attaches the WebViewClient, WebChromeClient and download listener.
     */
    @Override
    public void initView() {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        //支持javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        // 设置出现缩放工具
        settings.setBuiltInZoomControls(true);
        //自适应屏幕
        settings.setUseWideViewPort(true);

        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Every load goes to the network instead of the cache, so the manual or policy is fetched
        // again each time the screen opens.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        progressBar = findViewById(R.id.progressBar);
        // The bar is visible before loading starts; onProgressChanged feeds it and onPageFinished
        // hides it.
        progressBar.show();
        enableHardwareAcceleration();


        // A missing extra gives 0, which selects the manual.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            // A manual URL is first picked from whether the language is simplified Chinese; the
            // switch below may then call loadUrl a second time, and that call starts a new load of
            // its own.
            if (LanUtil.currentLanguageIsSimpleChinese(this)) {
                webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_zh.pdf");
            } else {
                webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_en.pdf");
            }
            // An empty App.language is filled from the first system locale's language code, e.g. a
            // device set to Japanese stores "ja", and later reads of App.language see that value.
            if (App.language.isEmpty()) {
                Locale systemLocale = getResources().getConfiguration().getLocales().get(0);
                App.language = systemLocale.getLanguage();
            }
            // Only zh, en, ja, ko and pt have their own PDF; any other code, e.g. "fr", matches no
            // case, so the page picked by the Chinese/English check above stays loaded.
            switch (App.language) {
                case "zh":
                    webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_zh.pdf");
                    break;
                case "en":
                    webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_en.pdf");
                    break;
                case "ja":
                    webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_ja.pdf");
                    break;
                case "ko":
                    webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_ko.pdf");
                    break;
                case "pt":
                    webView.loadUrl("https://files.vendor.example/Pdf/Viewer.html?file=https://files.vendor.example/Files/StaticFile/Vendor/Product/user_pt.pdf");
                    break;
            }
        } else {
            // Any non-zero type opens the privacy policy page.
            webView.loadUrl("https://www.vendor.example/singlePages/ProductAPPPrivacy");
        }
        /**
         * 点击网页中的链接时不跳转到系统浏览器，https 链接直接在当前 WebView 中打开。
         */
        webView.setWebViewClient(new WebViewClient() {
            // Always returns true, telling the WebView the app handled the navigation: https links
            // are loaded again into this same view, and a link with any other scheme is only
            // logged and leads nowhere.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Log.e("WebActivity", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                if (request.getUrl().toString().startsWith("https://")) {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }

            // Hides the progress bar when any page load finishes, including loads started from
            // followed links.
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.hide();
                super.onPageFinished(view, url);
                Log.e("WebActivity", "onPageFinished: " + url);
            }

            // Load errors are logged with the failing URL and description; no other action is
            // taken here.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("WebActivity", "onReceivedError: " + request.getUrl().toString() + "------" + error.getDescription());
            }

            // Neither proceeds nor cancels here: the SslErrorHandler is passed to
            // CertificateVerifier together with the current page URL, the context and the name
            // "cert.pem", so whether the load continues rests with that call.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("WebActivity", "onReceivedSslError: " + error.toString());
                new CertificateVerifier().verify(handler
                        , view.getUrl()
                        , view.getContext()
                        , "cert.pem");
            }

        });

        // Sends page console output to logcat and the load percentage to the progress bar.
        WebChromeClient webChromeClient = new WebChromeClient() {

            // Returns true to mark each console message as handled after logging it with its
            // source and line.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebActivity", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }

            // The load percentage the WebView reports is passed straight to the bar.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
                Log.e("WebActivity", "onProgressChanged: " + newProgress + "-------");
            }
        };

        webView.setWebChromeClient(webChromeClient);
        // Downloads are only logged with their URL, user agent, disposition, MIME type and length;
        // no file is fetched.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("WebActivity", "onDownloadStart: " + url + "-------" + userAgent + "-------" + contentDisposition + "-------" + mimetype + "-------" + contentLength);
            }
        });
    }


    @Override
    public String setActivityName() {
        // type is set in initView. Before that it is still 0, giving the manual title.
        if (type == 0) {
            return getResources().getString(R.string.userManual);
        } else {
            return getResources().getString(R.string.privacyPolicy);
        }
    }


    /**
     * 清空并移除 WebView，释放其占用的资源
     */
    @Override
    protected void onDestroy() {

        // The blank page, history clear and cache clear come before the view is removed from its
        // parent and destroyed, and the cast requires the WebView to still have a parent at this
        // point. Nulling the field makes the null check in onKeyDown treat the view as gone.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.clearCache(true);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 用户按下回退键时,让webview也回到上一个页面
     * 如果webview不可回退则交给默认处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves to the previous WebView page while there is history; on the first page, or
        // after onDestroy has nulled the view, the key goes to the default handling like any other
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
