/*
 * Contract between the app payment view and its presenter: the presenter fetches channels and
 * creates orders, then reports progress, results and errors back through the view methods.
 */
package com.tapsdk.payment.ui.app;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.ChannelData;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tds.common.entities.TapConfig;

public interface IAppPayContract {

    interface IAppPayView {

        void showPageLoading();

        void showToastLoading(String message);

        void hidePageLoading();

        void hideToastLoading();

        void convertChannelView(ChannelData channelData);

        void startChannelPay(CreateOrderResult orderResult);

        /**
         * The presenter passes true for a null channel result or a non-server failure, and false
         * for a ServerException.
         */
        void showErrorAndRetry(boolean networkError);

    }

    interface IAppPayPresenter {

        void getChannelData(BillingFlowParams billingFlowParams);

        void createCNOrder(TapConfig tapConfig, BillingFlowParams billingFlowParams, String payChannel);

    }
}
