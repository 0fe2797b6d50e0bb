/*
 * Shows a payment web page in a full-screen, borderless dialog and turns that page's navigation
 * into results for a WebPayCallback. newInstance stores the entry URL, a Referer domain and an
 * overseas flag. onViewCreated reads them, sizes a rounded card to the screen, wires the buttons
 * and loads the entry URL into a WebPayWebView. The delegate set in initView sends WeChat H5 pay
 * URLs, some Alipay links and non-HTTP schemes to outside handling, and it marks orderState as
 * started when it launches an outside app. A result hash on a page of the entry host fires the
 * matching callback and closes the dialog.
 */
package com.tapsdk.payment.ui.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.payment.R;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.HoloThemeHelper;
import com.tds.common.widgets.dialog.SafeDialogFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The WebPay Dialog
 */
public class WebPayDialogFragment extends SafeDialogFragment {
    public static final String TAG = "WebPayDialogFragment";
    private static final String ARGUMENT_PAYMENT_URL = "argument_payment_url";
    private static final String ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME =
        "argument_wx_authorized_domain_name";
    private static final String ARGUMENT_IS_OVER_SEA = "argument_is_over_sea";


    /**
     * Values of orderState. It moves to ORDER_STATE_STARTED only in shouldOverrideUrlLoading, and
     * it is read only by the close button.
     */
    private static final int ORDER_STATE_DEFAULT = 0;
    private static final int ORDER_STATE_STARTED = 1;

    private WebPayCallback webPayCallback;
    /**
     * Preferred card size in dp for landscape. bindView converts it with dp2px and shrinks it only
     * when it exceeds the window minus margins.
     */
    private final int LANDSCAPE_WIDTH = 533;
    private final int LANDSCAPE_HEIGHT = 343;

    /**
     * Preferred card size in dp for portrait, handled the same way as the landscape values.
     */
    private final int PORTRAIT_WIDTH = 343;
    private final int PORTRAIT_HEIGHT = 448;

    private ImageView closeButton;
    private ImageView backButton;
    private WebPayWebView containerWebView;

    /**
     * Error panel that showErrorView fills and shows over the page. Tapping it retries the load.
     */
    protected LinearLayout netErrorView;
    protected ImageView netErrorImageView;
    protected TextView netErrorTextView;

    /**
     * The payment request URL
     */
    private String webEntranceUrl = "";
    /**
     * Sent as the Referer header when a WeChat H5 pay URL is loaded. It stays empty when
     * newInstance was given an empty value.
     */
    private String wxAuthorizedDomainName = "";
    /**
     * Only when this is false are the WebView background and its drawable made transparent.
     */
    private Boolean isOverSea= false;

    /**
     * Once this is started, closing the dialog reports payComplete instead of userCancel.
     */
    private int orderState = ORDER_STATE_DEFAULT;


    /**
     * These schemes are compared only after a scheme intent finds no activity, to choose the
     * not-installed toast.
     */
    private static final String SCHEMA_ALI_PAY = "alipays";
    private static final String SCHEMA_WX_PAY = "weixin";
    /**
     * isWXH5Pay compares this against the lowercased URL, so the constant must stay lowercase.
     */
    private static final String WX_PAY_URL_PREFIX = "https://wx.tenpay.com";

    public void setWebPayCallback(WebPayCallback webPayCallback) {
        this.webPayCallback = webPayCallback;
    }

    /**
     * Creates a new instance of the dialog and initializes it with a url and an authorized domain
     *
     * @param url                     The payment request URL
     * @param wxAuthorizedDomainName  The WeChat official account authorization domain
     */
    public static WebPayDialogFragment newInstance(String url, String wxAuthorizedDomainName) {
        // The bundle is attached before it is filled, so later puts still land in the same object.
        // The three-argument overload also relies on getArguments returning it. Empty values are
        // left out, so initArguments falls back to empty strings.
        Bundle args = new Bundle();
        WebPayDialogFragment fragment = new WebPayDialogFragment();
        fragment.setArguments(args);

        if (!TextUtils.isEmpty(url)) {
            args.putString(ARGUMENT_PAYMENT_URL, url);
        }

        if (!TextUtils.isEmpty(wxAuthorizedDomainName)) {
            args.putString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, wxAuthorizedDomainName);
        }

        return fragment;
    }

    /**
     * Creates a new instance of the dialog and initializes it with a url and an authorized domain
     *
     * @param url                    The payment request URL
     * @param wxAuthorizedDomainName The authorized WeChat public domain name
     * @param isOverseas          Whether it is Overseas Edition
     */
    public static WebPayDialogFragment newInstance(String url, String wxAuthorizedDomainName, boolean isOverseas) {
        WebPayDialogFragment webPayDialog = newInstance(url, wxAuthorizedDomainName);
        // getArguments is not null here, because the two-argument overload always sets a bundle.
        webPayDialog.getArguments().putBoolean(ARGUMENT_IS_OVER_SEA, isOverseas);
        return webPayDialog;
    }

    //region lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are swallowed. The dialog closes only through the close button, a result
        // hash in onPageFinished, or the host dismissing it.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            public void onBackPressed() {
                return;
            }
        };
        // This must run before the dialog gets its content, because a window rejects
        // requestFeature after that.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is set in onCreate so that getTheme in onCreateDialog already returns this style's
        // theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // Window setup is skipped when the host activity is gone or the dialog has no window.
        if (ActivityUtils.isActivityNotAlive(activity) ||
            dialog == null || dialog.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // The window covers the whole screen. The visible card size is set separately in bindView.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The window background is transparent, so only the rounded card from the layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            // 设置刘海区域显示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and up, the window may draw into the short-edge display cutout.
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // This applies the full-screen size to every API level. The earlier setAttributes call
        // runs only on API 28 and up.
        dialog.getWindow().setAttributes(params);
        dialog.getWindow()
            .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HoloThemeHelper.fixHoloDialogBlueLine(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_web_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. bindView reads isOverSea, which initArguments sets, and initView
        // needs the WebView that bindView finds before it loads webEntranceUrl.
        initArguments();
        bindView(view);
        initView();
    }

    //inflate view
    private void bindView(View rootView) {
        FrameLayout containerLayout = rootView.findViewById(R.id.containerFrameLayout);
        // The card, and the WebView inside it, are clipped to a rectangle with 8 dp corners,
        // rebuilt from the view's current size.
        containerLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                    0,
                    0,
                    view.getWidth(),
                    view.getHeight(),
                    UIUtils.dp2px(WebPayDialogFragment.this.getActivity(), 8));
            }
        });
        containerLayout.setClipToOutline(true);
        containerWebView = rootView.findViewById(R.id.containerWebView);
        closeButton = rootView.findViewById(R.id.closeButton);
        backButton = rootView.findViewById(R.id.backButton);
        // The back button starts hidden, and nothing in this class shows it again.
        backButton.setVisibility(View.GONE);
        netErrorView = rootView.findViewById(R.id.netErrorView);
        netErrorImageView = rootView.findViewById(R.id.netErrorImageView);
        netErrorTextView = rootView.findViewById(R.id.netErrorTextView);

        // The domestic edition shows the page over a transparent background. The overseas edition
        // keeps the WebView's own background.
        if (!isOverSea) {
            containerWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (getActivity() != null) {
            int width = UIUtils.getWindowWidth(getActivity());
            int height = UIUtils.getWindowHeight(getActivity());

            // The card keeps its layout size unless the preferred size exceeds the window minus
            // margins; then Math.min caps each side on its own. Example: a 1000 px wide window
            // with an 80 dp margin of 240 px allows 760 px, so a 1599 px preferred width becomes
            // 760 px, while a height that already fits is kept.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //Landscape screen
                //Remove left and right margin 80dp
                int containerMaxWidth = width - UIUtils.dp2px(getActivity(), 80);
                //Remove upper and lower margins 15dp
                int containerMaxHeight = height - UIUtils.dp2px(getActivity(), 15);

                int defaultWidth = UIUtils.dp2px(getActivity(), LANDSCAPE_WIDTH);
                int defaultHeight = UIUtils.dp2px(getActivity(), LANDSCAPE_HEIGHT);

                if (defaultWidth > containerMaxWidth || defaultHeight > containerMaxHeight) {
                    // The cast requires the card's parent in tappayment_web_pay to be a
                    // LinearLayout.
                    LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
                    params.width = Math.min(defaultWidth, containerMaxWidth);
                    params.height = Math.min(defaultHeight, containerMaxHeight);
                    containerLayout.setLayoutParams(params);
                }
            } else {
                //Vertical screen
                //Remove left and right margins 15dp
                int containerMaxWidth = width - UIUtils.dp2px(getActivity(), 15);
                //Remove upper and lower margins 40dp
                int containerMaxHeight = height - UIUtils.dp2px(getActivity(), 40);

                int defaultWidth = UIUtils.dp2px(getActivity(), PORTRAIT_WIDTH);
                int defaultHeight = UIUtils.dp2px(getActivity(), PORTRAIT_HEIGHT);

                if (defaultWidth > containerMaxWidth || defaultHeight > containerMaxHeight) {
                    LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
                    params.width = Math.min(defaultWidth, containerMaxWidth);
                    params.height = Math.min(defaultHeight, containerMaxHeight);
                    containerLayout.setLayoutParams(params);

                    // In portrait, the title bar is narrowed to the same width so it lines up with
                    // the shrunk card. Its height is left unchanged.
                    FrameLayout layout = rootView.findViewById(R.id.tappayment_web_title_fl);

                    LinearLayout.LayoutParams paramsTitle = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    paramsTitle.width = Math.min(defaultWidth, containerMaxWidth);
                    layout.setLayoutParams(paramsTitle);
                }
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                containerWebView.goBack();
            }
        });

        containerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // This also zeroes the alpha of any background drawable, again only for the domestic
        // edition.
        if (containerWebView.getBackground() != null) {
            if (!isOverSea) {
                containerWebView.getBackground().setAlpha(0);
            }
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webPayCallback != null) {
                        // If no outside app has been launched, the user is taken to have
                        // cancelled. After a launch, the close is reported as payComplete with an
                        // empty URL.
                        if (orderState == ORDER_STATE_DEFAULT) {
                            webPayCallback.userCancel("");
                        } else {
                            webPayCallback.payComplete("");
                        }
                    }
                    dismissIfShowing();
                }
            });
        }

        netErrorView.setVisibility(View.GONE);
        // Retry reloads the page the WebView is on, or the entry URL when the WebView has no URL
        // yet.
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = containerWebView.getUrl();
                if (url != null && url.length() > 0) {
                    netErrorView.setVisibility(View.GONE);
                    loadWebView(url);
                } else {
                    loadWebView(webEntranceUrl);
                }
            }
        });
    }

    private void initArguments() {
        // The fields keep their defaults when there are no arguments.
        Bundle args = getArguments();
        if (args != null) {
            webEntranceUrl = args.getString(ARGUMENT_PAYMENT_URL, "");
            wxAuthorizedDomainName = args.getString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, "");
            isOverSea = args.getBoolean(ARGUMENT_IS_OVER_SEA, false);
        }
    }

    protected void initView() {
        Activity activity = getActivity();
        // If the activity is already gone, no delegate is installed and nothing loads.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        containerWebView.setWebViewClientDelegate(new WebPayWebView.TDSWebViewClientDelegate() {

            @Override
            public void showErrorView(int errorType) {
                Activity activity = getActivity();
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }

                // The error view appears only while the current URL contains the entry URL's host,
                // and only if it is hidden at that moment. Errors on other hosts are ignored. The
                // view change is posted to the UI thread.
                if (containerWebView != null && containerWebView.getUrl() != null &&
                    (!TextUtils.isEmpty(HttpUtil.extractUrlHost(webEntranceUrl)) &&
                        containerWebView.getUrl().contains(HttpUtil.extractUrlHost(webEntranceUrl)))) {
                    if (netErrorView.getVisibility() == View.GONE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // NETWORK_ERROR selects the network image and safe-retry text. Any
                                // other type gets the loading-error pair.
                                netErrorImageView.setImageResource(errorType == WebPayWebView.NETWORK_ERROR
                                    ? R.drawable.tappayment_img_network_err : R.drawable.tappayment_img_web_loading_err);
                                netErrorTextView.setText(errorType == WebPayWebView.NETWORK_ERROR
                                    ? R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
                                netErrorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // WeChat H5 pay pages are reloaded here with wxAuthorizedDomainName as the
                // Referer. Returning true stops the WebView from loading the original request
                // itself.
                if (isWXH5Pay(url)) {
                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("Referer", wxAuthorizedDomainName);
                    String realRedirectUrl = HttpUtil.buildUrl(url, new HashMap<>());
                    containerWebView.loadUrl(realRedirectUrl, headerMap);
                    return true;
                }

                // http, https and javascript URLs stay in the WebView, with one exception. A link
                // whose host contains tfs.alipay and whose file part contains alipay goes to an
                // outside browsable activity. If that launch throws, the error is logged and the
                // WebView loads the link itself.
                if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                    if (HttpUtil.extractUrlHost(url).contains("tfs.alipay")
                        && HttpUtil.extractUrlFile(url).contains("alipay")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            orderState = ORDER_STATE_STARTED;
                            return true;
                        } catch (Exception e) {
                            TapPaymentLogger.e(e.toString());
                        }
                    }
                    return false;
                }

                // Any other scheme, such as weixin or alipays, goes to an outside app. orderState
                // is set before the launch, so it reads started even when no app is found.
                Uri parsedUri;
                try {
                    parsedUri = Uri.parse(url);
                } catch (Exception e) {
                    return false;
                }

                if (parsedUri != null) {
                    orderState = ORDER_STATE_STARTED;
                    return startSchemeIntent(parsedUri);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                try {
                    // A URL that cannot be parsed ends handling before the close button is shown.
                    if (Uri.parse(url) == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                closeButton.setVisibility(View.VISIBLE);
                // When the web link reaches the callback address, call pay_complete
                if (url.contains(HttpUtil.extractUrlHost(webEntranceUrl))) {
                    // The hash is matched by substring in the order success, fail, then cancel or
                    // close. For example, a hash of pay_success_close fires only payComplete. A
                    // hash with none of these words leaves the dialog open.
                    String hash = HttpUtil.extractUrlHash(url);
                    // Only URLs with a hash carry the payment result
                    boolean isFinish = false;
                    if (hash != null && hash.length() > 0) {
                        if (hash.contains("success")) {
                            if (webPayCallback != null) {
                                webPayCallback.payComplete(url);
                            }
                            isFinish = true;
                        } else if (hash.contains("fail")) {
                            if (webPayCallback != null) {
                                webPayCallback.payFail("web pay fail", url);
                            }
                            isFinish = true;
                        } else if (hash.contains("cancel") || hash.contains("close")) {
                            if (webPayCallback != null) {
                                webPayCallback.userCancel(url);
                            }
                            isFinish = true;
                        }

                        if (isFinish) {
                            // The dialog closes 800 ms later on the main thread, so the result
                            // page stays visible briefly.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissIfShowing();
                                }
                            }, 800);
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url) {

            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void onPageLoadingCompleted() {

            }
        });
        loadWebView(webEntranceUrl);
    }

    /**
     * True when there is no dialog or it is not showing.
     */
    private boolean isDisappear() {
        return getDialog() == null || !getDialog().isShowing();
    }



    /**
     * dismissAllowingStateLoss lets the close go through after the host has saved its state. Any
     * exception is logged instead of propagating.
     */
    private void dismissIfShowing() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.e(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //region webView
    private boolean startSchemeIntent(Uri uri) {
        TapPaymentLogger.d("startSchemeIntent:" + uri.toString());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves the choice of activity to intent-filter
            // matching on the URI alone.
            intent.setComponent(null);
            intent.setSelector(null);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // Only ActivityNotFoundException reaches the user, and only for the weixin and alipays
            // schemes. Other failures are dropped without a message.
            if (e instanceof ActivityNotFoundException) {
                Activity activity = getActivity();
                if (ActivityUtils.isActivityAlive(activity)) {
                    if (uri.getScheme().equals(SCHEMA_WX_PAY)) {
                        Toast.makeText(activity, R.string.tappayment_wechat_not_installed, Toast.LENGTH_SHORT).show();
                    } else if (uri.getScheme().equals(SCHEMA_ALI_PAY)) {
                        Toast.makeText(activity, R.string.tappayment_alipay_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // It returns true whatever happened, so the WebView never tries to load the scheme URL
        // itself.
        return true;
    }

    /**
     * Does nothing for an empty URL or an activity that is gone.
     */
    private void loadWebView(String url) {
        if (ActivityUtils.isActivityNotAlive(getActivity())) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            containerWebView.loadUrl(url);
        }
    }

    /**
     * This is a case-insensitive prefix test, and null or empty input returns false. An upper-case
     * form of WX_PAY_URL_PREFIX matches after lowercasing. Locale.US keeps locale-specific case
     * rules out of the comparison.
     */
    public static boolean isWXH5Pay(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.toLowerCase(Locale.US).startsWith(WX_PAY_URL_PREFIX);
    }

    @Override
    public void onDestroy() {
        // With the callback dropped, page or click events that arrive after destruction report
        // nothing.
        webPayCallback = null;
        super.onDestroy();
    }

    /**
     * Listen payment return
     */
    public interface WebPayCallback {
        /**
         * The return URL is the page that carried the result hash, or empty when the close button
         * reports.
         */
        void userCancel(String returnUrl);

        void payComplete(String returnUrl);

        /**
         * In this class, errCode is always the text web pay fail.
         */
        void payFail(String errCode, String returnUrl);
    }
}
