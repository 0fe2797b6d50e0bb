/*
 * Extends WebView to enable JavaScript and DOM storage and pass its page, title, progress and
 * error callbacks to one TDSWebViewClientDelegate. The delegate alone decides URL overriding. Only
 * network-type failures of the main frame reach showErrorView. Every forwarded callback reads the
 * delegate without a null check, so setWebViewClientDelegate has to be called before any page
 * loads.
 */
package com.tapsdk.payment.ui.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.payment.utils.TapPaymentLogger;

public class WebPayWebView extends WebView {
    private static final String TAG = "WebPayWebView";

    /**
     * Error types passed to showErrorView. This class itself only ever passes NETWORK_ERROR.
     */
    public static int NETWORK_ERROR = 0;
    public static int OTHER_ERROR = 1;


    TDSWebViewClientDelegate webViewClientDelegate;

    public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
        this.webViewClientDelegate = webViewClientDelegate;
    }

    public WebPayWebView(Context context) {
        this(context, null);
    }

    public WebPayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // This can fire onPageLoadingCompleted each time progress reaches 100.
                if (progress == 100) {
                    webViewClientDelegate.onPageLoadingCompleted();
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title that is part of the current URL is not forwarded, as when a page without
                // a title shows its own address.
                if (!getUrl().contains(title)) {
                    webViewClientDelegate.onReceivedTitle(title);
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description,
                                        String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // On API 23 and up, the request-based overload below handles errors, so this one
                // returns. Below 23 it only logs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }

                TapPaymentLogger.e("onReceivedError:" + failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            // Android 6.0 and above handle this method
            public void onReceivedError(WebView webView, WebResourceRequest resourceRequest, WebResourceError error) {
                super.onReceivedError(webView, resourceRequest, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error != null) {
                        TapPaymentLogger.e("onReceivedError:" + error.getErrorCode() + ":" + error.getDescription());
                        // Only connection, DNS, authentication, SSL handshake and proxy errors
                        // of the page itself show the error view, and other codes and failing
                        // sub-resources are only logged.
                        if (isNetworkError(error.getErrorCode()) && resourceRequest.isForMainFrame()) {
                            webViewClientDelegate.showErrorView(NETWORK_ERROR);
                        }
                    }
                } else if (resourceRequest.isForMainFrame()) {
                    // Below API 23, a main-frame failure is only logged, and no error view is
                    // shown.
                    TapPaymentLogger.e("onReceivedError:" + "isForMainFrame()");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The delegate's answer goes straight back to WebView. True means the WebView does
                // not load the URL.
                return webViewClientDelegate.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TapPaymentLogger.d("onPageFinished:" + url);
                super.onPageFinished(view, url);
                webViewClientDelegate.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewClientDelegate.onPageStarted(view, url);
            }
        });

        // JavaScript and DOM storage are on for every page this view loads.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
    }

    /**
     * Any code outside these five, such as a timeout, returns false and never shows the error
     * view.
     */
    private boolean isNetworkError(int errCode) {
        return
            errCode == WebViewClient.ERROR_CONNECT ||
                errCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errCode == WebViewClient.ERROR_AUTHENTICATION ||
                errCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                errCode == WebViewClient.ERROR_PROXY_AUTHENTICATION;
    }

    public interface TDSWebViewClientDelegate {
        /**
         * Each method matches a client callback above. The return value of
         * shouldOverrideUrlLoading is handed back to WebViewClient unchanged.
         */
        boolean shouldOverrideUrlLoading(String url);
        void onPageStarted(WebView webView, String url);
        void onPageFinished(WebView webView, String url);
        void showErrorView(int errorType);
        void onReceivedTitle(String title);
        void onPageLoadingCompleted();



    }

    public interface TDSWebChromeClientDelegate {
        void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);
        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }
}
