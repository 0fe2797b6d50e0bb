/*
 * Presenter for the app payment screen that loads payment channels and creates orders. Each
 * request is an RxJava call run on the io scheduler, with results delivered on the Android main
 * thread to the attached view. Every callback checks the view for null and drops the result if
 * none is attached. Each subscription is kept so onDetach can unsubscribe all pending calls.
 */
package com.tapsdk.payment.ui.app;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.exceptions.TapPaymentException;
import com.tapsdk.payment.model.ChannelModel;
import com.tapsdk.payment.model.OrderModel;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AppPayPresenterImpl implements IAppPayContract.IAppPayPresenter {

    private IAppPayContract.IAppPayView mView;
    /**
     * Created lazily by addSubscription and cleared rather than dropped in onDetach, so the
     * presenter can be attached again.
     */
    private List<Subscription> subscriptionList;

    public void onAttach(IAppPayContract.IAppPayView view) {
        this.mView = view;
    }

    public void onDetach() {
        // Clearing the view first means a callback that still arrives on the main thread finds
        // null and does nothing.
        mView = null;
        cancelAllSubscription();
    }

    @Override
    public void getChannelData(BillingFlowParams billingFlowParams) {
        addSubscription(ChannelModel.getPayChannels(billingFlowParams).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ChannelData>() {
                    @Override
                    public void call(ChannelData channelData) {
                        if (mView != null) {
                            if (channelData != null) {
                                mView.convertChannelView(channelData);
                            } else {
                                // A null result is reported as a network error, so the view may
                                // offer a retry.
                                mView.showErrorAndRetry(true);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mView != null) {
                            // Passes false for a ServerException and true for any other failure,
                            // so only non-server errors count as network errors.
                            mView.showErrorAndRetry(!(throwable instanceof ServerException));
                        }
                    }
                }));
    }

    @Override
    public void createCNOrder(TapConfig tapConfig, BillingFlowParams billingFlowParams, String payChannel) {
        if (mView != null) {
            // The loading toast has no text here; it is hidden again in both the success and the
            // error callback.
            mView.showToastLoading(null);
        }
        addSubscription(OrderModel.createCNOrder(tapConfig, billingFlowParams, payChannel).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CreateOrderResult>() {
                    @Override
                    public void call(CreateOrderResult orderResult) {
                        if (mView != null) {
                            mView.hideToastLoading();
                            mView.startChannelPay(orderResult);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mView != null) {
                            mView.hideToastLoading();
                            // Wraps the failure to get a message, which is shown through
                            // showToastLoading after the loading toast is hidden.
                            TapPaymentException exception = new TapPaymentException(throwable);
                            mView.showToastLoading(exception.message);
                        }
                    }
                }));
    }

    private void addSubscription(Subscription subscription) {
        // Null subscriptions are ignored; finished ones stay in the list until
        // cancelAllSubscription clears it.
        if (subscription != null) {
            if (this.subscriptionList == null) {
                subscriptionList = new ArrayList<>();
            }
            subscriptionList.add(subscription);
        }
    }

    private void cancelAllSubscription() {
        if (subscriptionList != null) {
            for (Subscription subscription : subscriptionList) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            subscriptionList.clear();
        }
    }
}
