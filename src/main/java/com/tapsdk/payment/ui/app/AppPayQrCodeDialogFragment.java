/*
 * Shows a payment QR code decoded from a Base64 image string and polls the order status until it
 * reaches a final state. initView reads the arguments, then creates a Timer whose one-shot task
 * runs queryOrder five seconds later. Every non-final result or error schedules a fresh task, so
 * polling is a chain rather than a repeating timer. A final status or the close button sends a
 * local broadcast with a result action, then dismisses the dialog, cancels the timer and
 * unsubscribes. The timer field is shared by the Timer thread and the main thread, and null means
 * polling has stopped.
 */
package com.tapsdk.payment.ui.app;

import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_CANCEL;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_ERROR;
import static com.tapsdk.payment.base.IPayTask.ACTION_APP_PAY_SUCCESS;
import static com.tapsdk.payment.base.IPayTask.EXTRA_APP_PAY_ERROR_MSG;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tapsdk.payment.R;
import com.tapsdk.payment.base.OrderStatus;
import com.tapsdk.payment.entities.OrderInfo;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.TapCommon;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.dialog.FitsNotchScreenDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AppPayQrCodeDialogFragment extends FitsNotchScreenDialogFragment {

    public static final String TAG = "AppPayQrCodeDialogFragment";

    /**
     * Argument keys written by newInstance and read back in handleArguments.
     */
    private static final String EXTRA_ORDER_INFO_STR = "extra_orderInfoStr";
    private static final String EXTRA_ORDER_ID = "extra_orderId";

    private String orderId;
    private ImageView ivQrCode;

    /**
     * Volatile because queryOrder runs on the Timer thread and reads it in addSubscription, while
     * the main thread may null it in cancelTask.
     */
    private volatile Timer timer;
    private TimerTask timerTask;
    /**
     * Guarded by the synchronized addSubscription and cancelAllSubscription, which are called from
     * the Timer thread and the main thread.
     */
    private List<Subscription> subscriptionList;

    public static AppPayQrCodeDialogFragment newInstance(String orderInfoStr, String orderId) {
        AppPayQrCodeDialogFragment fragment = new AppPayQrCodeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ORDER_INFO_STR, orderInfoStr);
        bundle.putString(EXTRA_ORDER_ID, orderId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_app_pay_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    protected void setupDialogSize(int screenWidth, int screenHeight) {
        try {
            int width;
            int height;
            // Landscape is a fixed 335dp wide and the window height minus 28dp tall. Portrait is
            // the window width minus 15dp wide and a fixed 320dp tall. For example, a 360dp-wide
            // portrait window gives 345dp by 320dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = UIUtils.dp2px(getActivity(), 335);
                height = UIUtils.getWindowHeight(getActivity()) - UIUtils.dp2px(getActivity(), 28);
            } else {
                width = UIUtils.getWindowWidth(getActivity()) - UIUtils.dp2px(getActivity(), 15);
                height = UIUtils.dp2px(getActivity(), 320);
            }
            super.setupDialogSize(width, height);
        } catch (Exception e) {
            super.setupDialogSize(UIUtils.dp2px(getActivity(), 335),
                    UIUtils.dp2px(getActivity(), 320));
        }

    }

    private void initView(View view) {

        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts the cancel result, then tears down the dialog, the polling timer and
                // any pending query.
                sendResult(ACTION_APP_PAY_CANCEL, "user cancel");
                dismissAndCancelTask();
            }
        });

        ivQrCode = view.findViewById(R.id.iv_wx_pay_qr_code);

        // Must run after ivQrCode is found, since it sets the decoded bitmap on that view.
        handleArguments();
        // Without an order id there is nothing to poll: an error is broadcast and no timer is
        // created, so the dialog stays open until closed.
        if (TextUtils.isEmpty(orderId)) {
            sendResult(ACTION_APP_PAY_ERROR, "订单号为空");
            return;
        }

        // Created only here; a non-null timer is what lets triggerQuery schedule and
        // addSubscription keep subscriptions.
        timer = new Timer();
        triggerQuery();
    }

    // Polls the order status again after a delay of 5 seconds.
    private void triggerQuery() {
        // A new TimerTask is built each time, because a TimerTask can be scheduled only once.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                queryOrder();
            }
        };
        // After cancelTask the timer is null, so a late result or error ends the chain instead of
        // scheduling on a cancelled Timer, which would throw IllegalStateException.
        if (timer != null) {
            timer.schedule(timerTask, 5 * 1000);
        }
    }

    private void queryOrder() {
        // Subscribing happens on the Timer thread, while the result callbacks run on the main
        // thread.
        addSubscription(OrderModel.queryOrderInfo(TapCommon.getTapConfig(), orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OrderInfo>() {
                    @Override
                    public void call(OrderInfo orderInfo) {
                        // Paid or charged counts as success with an empty message. Overdue,
                        // failed, refunded, invalidated, unconfigured and cancelled each end
                        // polling with that status's message. Any other status polls again.
                        if (orderInfo.status == OrderStatus.ORDER_PAID.getCode()
                                || orderInfo.status == OrderStatus.ORDER_CHARGED.getCode()) {
                            sendResult(ACTION_APP_PAY_SUCCESS, "");
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_OVERDUE.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_OVERDUE.getMessage());
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_FAILED.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_FAILED.getMessage());
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_REFUNDED.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_REFUNDED.getMessage());
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_INVALIDATED.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_INVALIDATED.getMessage());
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_UNCONFIGURED.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_UNCONFIGURED.getMessage());
                            dismissAndCancelTask();
                        } else if (OrderStatus.ORDER_CANCELLED.getCode() == orderInfo.status) {
                            sendResult(ACTION_APP_PAY_ERROR, OrderStatus.ORDER_CANCELLED.getMessage());
                            dismissAndCancelTask();
                        } else {
                            triggerQuery();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Query failures are not reported; polling simply continues after another
                        // five seconds.
                        triggerQuery();
                    }
                }));
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String orderInfoStr = arguments.getString(EXTRA_ORDER_INFO_STR);
            orderId = arguments.getString(EXTRA_ORDER_ID);
            if (!TextUtils.isEmpty(orderInfoStr)) {
                try {
                    // Decodes the Base64 argument into bytes and then into a bitmap; an exception
                    // during decoding is logged and leaves the image unset.
                    byte[] bytes = Base64.decode(orderInfoStr, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    ivQrCode.setImageBitmap(bitmap);
                } catch (Exception e) {
                    TapPaymentLogger.printStackTrace(e);
                }
            }
        }
    }

    private void sendResult(String action, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The message extra is always set; on success it is an empty string.
        intent.putExtra(EXTRA_APP_PAY_ERROR_MSG, errorMessage);
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(intent);
    }

    private void dismissAndCancelTask() {
        try {
            // dismissAllowingStateLoss avoids the state-loss exception when the state is already
            // saved. Any other failure is logged, so the timer and subscriptions are still cleaned
            // up.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.printStackTrace(e);
        }
        cancelTask();
        cancelAllSubscription();
    }

    private void cancelTask() {
        try {
            if (timerTask != null) {
                // The task is cancelled before the timer, and both fields are nulled so later
                // calls see polling as stopped.
                timerTask.cancel();
                timerTask = null;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            TapPaymentLogger.printStackTrace(e);
        }
    }

    private synchronized void addSubscription(Subscription subscription) {
        if (subscription != null) {
            // A poll that ran on the Timer thread while the task was cancelled stops at once.
            if (timer == null) {
                subscription.unsubscribe();
                return;
            }
            if (this.subscriptionList == null) {
                subscriptionList = new ArrayList<>();
            }
            subscriptionList.add(subscription);
        }
    }

    private synchronized void cancelAllSubscription() {
        if (subscriptionList != null) {
            for (Subscription subscription : subscriptionList) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            subscriptionList.clear();
        }
    }

    /**
     * Stops the timer and the order query if the dialog is destroyed without going through
     * dismissAndCancelTask.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTask();
        cancelAllSubscription();
    }
}
