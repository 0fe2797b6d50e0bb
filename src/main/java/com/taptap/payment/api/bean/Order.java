/*
 * Order record carried across Android components as a Parcelable and used by the payment
 * callbacks. writeToParcel, the Parcel constructor and readFromParcel write and read its fields in
 * one fixed order, so any field change must touch all three. The nested State enum maps numeric
 * order statuses to constants and parcels itself as that number.
 */
package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Order implements Parcelable {
    public String itemId;
    /**
     * price, tax and fee are BigDecimal and travel through Java serialization, so each reader
     * casts them back, and a null amount round-trips as null.
     */
    public BigDecimal price;
    public BigDecimal tax;
    public String currency;
    public int quantity;
    public String extra; // 下单时传递的参数
    public String id;
    /**
     * consumeOrder(Order) in ITapPayment sends this token together with id, so both must be set
     * before that call.
     */
    public String token; // 在支付完成后，通过该 token 来验证订单是否有效
    public State state;
    public String channel;
    public BigDecimal fee; // 手续费
    public String clientId;
    public String userId;

    /**
     * Region Id when order create.
     */
    public String regionId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemId);
        dest.writeSerializable(this.price);
        dest.writeSerializable(this.tax);
        dest.writeString(this.currency);
        dest.writeInt(this.quantity);
        dest.writeString(this.extra);
        dest.writeString(this.id);
        dest.writeString(this.token);
        // writeParcelable records the State class name followed by its int value, which is why
        // both readers pass State's class loader.
        dest.writeParcelable(this.state, flags);
        dest.writeString(this.channel);
        dest.writeSerializable(this.fee);
        dest.writeString(this.clientId);
        dest.writeString(this.userId);
        dest.writeString(this.regionId);
    }

    public Order() {
    }

    /**
     * Refills this instance from a Parcel in place, repeating the constructor's reads step for
     * step.
     */
    public void readFromParcel(Parcel source) {
        this.itemId = source.readString();
        this.price = (BigDecimal) source.readSerializable();
        this.tax = (BigDecimal) source.readSerializable();
        this.currency = source.readString();
        this.quantity = source.readInt();
        this.extra = source.readString();
        this.id = source.readString();
        this.token = source.readString();
        this.state = source.readParcelable(State.class.getClassLoader());
        this.channel = source.readString();
        this.fee = (BigDecimal) source.readSerializable();
        this.clientId = source.readString();
        this.userId = source.readString();
        this.regionId = source.readString();
    }

    protected Order(Parcel in) {
        this.itemId = in.readString();
        this.price = (BigDecimal) in.readSerializable();
        this.tax = (BigDecimal) in.readSerializable();
        this.currency = in.readString();
        this.quantity = in.readInt();
        this.extra = in.readString();
        this.id = in.readString();
        this.token = in.readString();
        this.state = in.readParcelable(State.class.getClassLoader());
        this.channel = in.readString();
        this.fee = (BigDecimal) in.readSerializable();
        this.clientId = in.readString();
        this.userId = in.readString();
        this.regionId = in.readString();
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public String toString() {
        return "Order{" +
                "itemId='" + itemId + '\'' +
                ", price=" + price +
                ", tax=" + tax +
                ", currency='" + currency + '\'' +
                ", quantity=" + quantity +
                ", extra='" + extra + '\'' +
                ", id='" + id + '\'' +
                ", token='" + token + '\'' +
                ", state=" + state +
                ", channel='" + channel + '\'' +
                ", fee=" + fee +
                ", clientId='" + clientId + '\'' +
                ", userId='" + userId + '\'' +
                ", regionId='" + regionId + '\'' +
                '}';
    }

    /**
     * Each constant's value is the number stored when an Order is parcelled. The values fall into
     * two separate groups, 2 to 5 and 20 to 23, with UNKNOWN at 0.
     */
    public enum State implements Parcelable {
        UNKNOWN(0),
        PAYMENT_PENDING(2),
        PAID(3),
        COMPLETED(4),
        PAYMENT_TIMEOUT(5),
        REFUNDING(20),
        REFUNDED(21),
        REFUND_FAILED(22),
        REFUND_REJECTED(23),
        ;

        public final int value;

        State(int value) {
            this.value = value;
        }

        /**
         * Scans all constants on each call. A number outside the declared set, such as 1 or 6,
         * falls through to UNKNOWN (0) instead of raising an error.
         */
        public static State fromValue(int value) {
            for (State v : values()) {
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
            // Only value is written, so decoding depends on values staying unique; two constants
            // sharing a number would make fromValue always return the first.
            dest.writeInt(this.value);
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel source) {
                // Reads the int and resolves it through fromValue, so an unknown number yields
                // UNKNOWN instead of failing.
                return State.fromValue(source.readInt());
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
