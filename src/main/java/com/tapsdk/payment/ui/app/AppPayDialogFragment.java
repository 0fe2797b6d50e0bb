/*
 * Dialog fragment that carries the purchase in its arguments Bundle and rebuilds it in initView,
 * then attaches the presenter and loads the channels. The overridden IAppPayView methods show
 * loading, errors and the channel list, and start the pay task. A channel click stores payChannel
 * before asking for an order, so startChannelPay can choose the task from it. Three fields hold
 * one purchase's state: payChannel, orderId and payTask. Every exit funnels into sendResult, which
 * clears the callback so the result is reported at most once.
 */
package com.tapsdk.payment.ui.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.R;
import com.tapsdk.payment.base.AbsAppPayTask;
import com.tapsdk.payment.base.PayChannel;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.impl.alipay.AlipayTaskImpl;
import com.tapsdk.payment.impl.wechat.WechatPayTaskImpl;
import com.tapsdk.payment.impl.wechat.WechatQrCodePayTaskImpl;
import com.tds.common.TapCommon;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.dialog.FitsNotchScreenDialogFragment;

/**
 * The in-app pay screen: lists the pay channels, creates the order for the chosen one and starts
 * that channel's pay task. The task's result, or closing the screen (2, "user cancel"), dismisses
 * the screen and goes to the PurchaseCallback.
 */
public class AppPayDialogFragment extends FitsNotchScreenDialogFragment implements IAppPayContract.IAppPayView {

    /**
     * Tag the screen is shown under by TapPayment and looked up by in ExampleApp.
     */
    public static final String TAG = "AppPayDialogFragment";

    /**
     * Bundle keys: newInstance writes them and initView reads them back, so the two must stay in
     * step.
     */
    private static final String EXTRA_ITEM_ID = "extra_itemId";
    private static final String EXTRA_QUANTITY = "extra_quantity";
    private static final String EXTRA_EXTRA = "extra_extra";
    private static final String EXTRA_USER_ID = "extra_userId";

    /**
     * Attached in initView and detached in onDestroy.
     */
    private final AppPayPresenterImpl presenter = new AppPayPresenterImpl();
    private BillingFlowParams billingFlowParams;
    /**
     * Cleared by sendResult, so a second close or cancel reports nothing.
     */
    private PurchaseCallback purchaseCallback;
    /**
     * Set on a channel click before the order request, then read by startChannelPay's switch.
     */
    private String payChannel;
    /**
     * Null until an order is created; TapPayment turns null into "" for its callbacks.
     */
    private String orderId;
    /**
     * Non-null only while a channel task is running; cleared on its result or on cancel.
     */
    private AbsAppPayTask payTask;

    private LinearLayout llChannels;
    private ProgressBar pbPageLoading;
    private TextView tvErrorRetry;
    private View llToast;
    private View pbToast;
    private TextView tvToast;

    /**
     * Passes the parameters through the arguments Bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static AppPayDialogFragment newInstance(BillingFlowParams params) {
        AppPayDialogFragment fragment = new AppPayDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ITEM_ID, params.itemId);
        bundle.putInt(EXTRA_QUANTITY, params.quantity);
        bundle.putString(EXTRA_EXTRA, params.extra);
        bundle.putString(EXTRA_USER_ID, params.userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Held only in this field, not in the arguments.
     */
    public void setPurchaseCallback(PurchaseCallback callback) {
        this.purchaseCallback = callback;
    }

    /**
     * Null before an order has been created.
     */
    public String getOrderId() {
        return orderId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.tappayment_app_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    protected void setupDialogSize(int screenWidth, int screenHeight) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.setupDialogSize(UIUtils.dp2px(getActivity(), 335),
                    UIUtils.getWindowHeight(getActivity()) - UIUtils.dp2px(getActivity(), 28));
        } else {
            super.setupDialogSize(UIUtils.getWindowWidth(getActivity()) - UIUtils.dp2px(getActivity(), 15),
                    UIUtils.dp2px(getActivity(), 320));
        }
    }

    private void initView(View view) {
        Bundle arguments = getArguments();
        billingFlowParams = new BillingFlowParams();
        billingFlowParams.itemId = arguments.getString(EXTRA_ITEM_ID);
        // A missing quantity reads as Bundle.getInt's default of 0.
        billingFlowParams.quantity = arguments.getInt(EXTRA_QUANTITY);
        billingFlowParams.extra = arguments.getString(EXTRA_EXTRA);
        billingFlowParams.userId = arguments.getString(EXTRA_USER_ID);

        // These lookups must come before loadChannels, which uses tvErrorRetry and pbPageLoading.
        llChannels = view.findViewById(R.id.ll_channels);
        pbPageLoading = view.findViewById(R.id.pb_page_loading);
        tvErrorRetry = view.findViewById(R.id.tv_error_retry);
        llToast = view.findViewById(R.id.ll_toast);
        pbToast = view.findViewById(R.id.pb_toast);
        tvToast = view.findViewById(R.id.tv_toast);
        // Closing counts as a user cancel, the same as onCancel.
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(2, "user cancel");
            }
        });
        tvErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChannels();
            }
        });

        // Attached before the first load so the channel reply has a view to reach.
        presenter.onAttach(this);
        loadChannels();
    }

    /**
     * Hides the retry text and shows the spinner, which convertChannelView or showErrorAndRetry
     * hides again.
     */
    private void loadChannels() {
        tvErrorRetry.setVisibility(View.GONE);
        showPageLoading();
        presenter.getChannelData(billingFlowParams);
    }

    @Override
    public void showPageLoading() {
        pbPageLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void showToastLoading(String message) {
        // null: an order is being created; otherwise the message of a failed order
        pbToast.setVisibility(message == null ? View.VISIBLE : View.GONE);
        tvToast.setVisibility(message == null ? View.GONE : View.VISIBLE);
        tvToast.setText(message);
        // The toast row is shown either way; hideToastLoading hides it.
        llToast.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePageLoading() {
        pbPageLoading.setVisibility(View.GONE);
    }

    @Override
    public void hideToastLoading() {
        llToast.setVisibility(View.GONE);
    }

    @Override
    public void convertChannelView(ChannelData channelData) {
        hidePageLoading();
        // Old rows are removed first, so a retry does not duplicate them; two channels give
        // exactly two rows.
        llChannels.removeAllViews();
        for (final ChannelData.ChannelBean channelBean : channelData.channel) {
            TextView channelView = new TextView(getActivity());
            channelView.setText(channelBean.text);
            channelView.setPadding(0, UIUtils.dp2px(getActivity(), 12), 0, UIUtils.dp2px(getActivity(), 12));
            channelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the order request so startChannelPay can pick the matching
                    // task.
                    payChannel = channelBean.type;
                    presenter.createCNOrder(TapCommon.getTapConfig(), billingFlowParams, payChannel);
                }
            });
            llChannels.addView(channelView);
        }
    }

    @Override
    public void startChannelPay(CreateOrderResult orderResult) {
        // orderId is kept even when the channel turns out unsupported.
        orderId = orderResult.orderId;
        Activity activity = getActivity();
        switch (payChannel) {
            case PayChannel.WECHAT_PAY:
                payTask = new WechatPayTaskImpl(activity);
                break;
            case PayChannel.ALIPAY:
                payTask = new AlipayTaskImpl(activity);
                break;
            case PayChannel.WECHAT_NATIVE_PAY:
                payTask = new WechatQrCodePayTaskImpl(activity);
                break;
            default:
                // An unknown type only shows the message; no task starts and the screen stays
                // open.
                showToastLoading("unsupported pay channel: " + payChannel);
                return;
        }
        payTask.startPay(orderResult, new PurchaseCallback() {
            @Override
            public void onPurchaseUpdated(int resultCode, String errRemark) {
                // Cleared first so sendResult does not cancel a task that has already finished.
                payTask = null;
                sendResult(resultCode, errRemark);
            }
        });
    }

    @Override
    public void showErrorAndRetry(boolean networkError) {
        hidePageLoading();
        // Text differs for network errors and other load errors.
        tvErrorRetry.setText(networkError ? R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
        tvErrorRetry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside reports 2, "user cancel".
        super.onCancel(dialog);
        sendResult(2, "user cancel");
    }

    /**
     * Reports once: a task still waiting is cancelled, the screen dismissed, the callback told.
     */
    private void sendResult(int resultCode, String errRemark) {
        // A task still waiting is stopped so it cannot report after the screen is gone.
        if (payTask != null) {
            payTask.cancel();
            payTask = null;
        }
        // Taken and cleared before dismissing, so a second call finds null and reports nothing.
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        // Unlike dismiss(), this also works after the activity has saved its state.
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onPurchaseUpdated(resultCode, errRemark);
        }
    }

    @Override
    public void onDestroy() {
        // Detached before super so the presenter lets go of this view first.
        presenter.onDetach();
        super.onDestroy();
    }
}
