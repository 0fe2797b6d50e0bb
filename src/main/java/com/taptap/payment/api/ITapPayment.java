/*
 * Declares the payment contract: starting a purchase flow, querying items and orders, consuming an
 * order with its token and opening the user's order list. The default overloads pass null for the
 * optional user id, region id or item id, and consumeOrder(Order) unpacks the order's id and
 * token. Results come back through Callback or PayCallback. Failures are reported as Error, which
 * carries a numeric Code and can be sent through a Parcel.
 */
package com.taptap.payment.api;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;

public interface ITapPayment {

    void requestPayFlow(@NonNull Activity activity, String userId, @NonNull String itemId, int quantity, String extra, PayCallback callback);

    default void requestPayFlow(@NonNull Activity activity, @NonNull String itemId, int quantity, String extra, PayCallback callback) {
        requestPayFlow(activity, null, itemId, quantity, extra, callback);
    }

    void queryItems(String regionId, @NonNull String[] itemIds, Callback<Item[]> callback);

    default void queryItems(@NonNull String[] itemIds, Callback<Item[]> callback) {
        queryItems(null, itemIds, callback);
    }

    void queryOrder(@NonNull String orderId, Callback<Order> callback);

    void consumeOrder(@NonNull String orderId, @NonNull String token, Callback<Order> callback);

    /**
     * Reads order.id and order.token directly, so order must be non-null and both fields should
     * already be filled.
     */
    default void consumeOrder(@NonNull Order order, Callback<Order> callback) {
        consumeOrder(order.id, order.token, callback);
    }

    void openUserOrderList(@NonNull Activity activity, @Nullable String itemId);

    default void openUserOrderList(@NonNull Activity activity) {
        openUserOrderList(activity, null);
    }

    interface Callback<T> {
        void onFinish(T data);

        void onError(Error error);
    }

    interface PayCallback {
        void onFinish(@NonNull Order order, String extra);

        void onCancel(@NonNull String orderId);

        void onError(Error error, String orderId);
    }

    class Error extends Exception implements Parcelable {

        /**
         * Each constant's value is the number written to a Parcel, and fromValue maps that number
         * back to the constant.
         */
        public enum Code implements Parcelable {
            UNKNOWN(-1),
            ILLEGAL_ARGUMENT(1),
            NETWORK_ERROR(2),
            INTERNAL_SERVER_ERROR(3),
            TIME_NOT_SYNC(5),

            //NOT_LOGIN
            NOT_LOGIN(401),

            //TAP PAY ERROR CODE
            TOO_MANY_REQUEST(1003),

            ITEM_NOT_FOUND(1001),
            ITEM_INFO_CHANGE(1017),
            REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(1002),

            ORDER_NOT_FOUND(1004),
            ORDER_CREATE_FAILED(1005),
            ORDER_PAID(1006),
            ORDER_TIMEOUT(1008),
            ORDER_VERIFY_ERROR(1018),

            REGION_NOT_EDITABLE(1007),
            ;

            public final int value;

            Code(int value) {
                this.value = value;
            }

            /**
             * Linear scan over all constants. A value with no match, such as 4 or 0, becomes
             * UNKNOWN rather than throwing, so a Parcel holding an unrecognised number still
             * yields a Code.
             */
            public static Code fromValue(int value) {
                for (Code v : values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                return UNKNOWN;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Only the number is written, so the receiving side rebuilds the constant through
                // fromValue.
                dest.writeInt(this.value);
            }

            public static final Creator<Code> CREATOR = new Creator<Code>() {
                @Override
                public Code createFromParcel(Parcel source) {
                    return Code.fromValue(source.readInt());
                }

                @Override
                public Code[] newArray(int size) {
                    return new Code[size];
                }
            };
        }

        /**
         * This may be null after reading a Parcel in which the code was written as null.
         */
        public Code code;

        public Error(Code code, String message) {
            super(message);
            this.code = code;
        }

        @Override
        public String toString() {
            return "Error(code=" + this.code + ", message=" + this.getMessage() + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The message is written before the code, and the Parcel constructor reads them in the
            // same order, so the two must change together.
            parcel.writeString(this.getMessage());
            parcel.writeParcelable(code, i);
        }

        public static Error readFromParcel(Parcel parcel) {
            return new Error(parcel);
        }

        /**
         * The message has to be read inside the super call because super must come first, and it
         * precedes the code in the Parcel.
         */
        protected Error(Parcel parcel) {
            super(parcel.readString());
            code = parcel.readParcelable(Code.class.getClassLoader());
        }

        /**
         * Delegates to readFromParcel, so every decoding path ends in the one Parcel constructor.
         */
        public static final Creator<Error> CREATOR = new Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel source) {
                return Error.readFromParcel(source);
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };
    }
}
