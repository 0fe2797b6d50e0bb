/*
 * Plain data holder for an item's display data, passed between Android components as a Parcelable.
 * writeToParcel, the Parcel constructor and readFromParcel all use the same field order, so adding
 * a field means changing all three in step. CREATOR builds new instances, while readFromParcel
 * refills an existing one.
 */
package com.taptap.payment.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class Item implements Parcelable {
    public int type;

    /**
     * 商品 ID
     */
    public String id;

    public String name;

    /**
     * 商品描述
     */
    public String description;

    /**
     * The price is held as a BigDecimal for exact decimal amounts, and it crosses the Parcel
     * through Java serialization rather than as a string or number.
     */
    public BigDecimal price;

    /**
     * 商品价格对应的币种
     */
    public String currency;

    /**
     * 当前展示商品使用的地区 ID
     */
    public String regionId;

    /**
     * 当前展示商品所用的语言
     */
    public String languageId;

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null id prints as id='null'.
        return "Item{" +
                "type=" + type +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", amount='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", regionId='" + regionId + '\'' +
                ", languageId='" + languageId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // readSerializable returns a plain Serializable, which is why both readers cast back to
        // BigDecimal; a null price round-trips as null.
        dest.writeSerializable(this.price);
        dest.writeString(this.currency);
        dest.writeString(this.regionId);
        dest.writeString(this.languageId);
    }

    public Item() {
    }

    /**
     * Overwrites every field of an existing instance in place, consuming exactly the sequence that
     * writeToParcel produced.
     */
    public void readFromParcel(Parcel source) {
        this.type = source.readInt();
        this.id = source.readString();
        this.name = source.readString();
        this.description = source.readString();
        this.price = (BigDecimal) source.readSerializable();
        this.currency = source.readString();
        this.regionId = source.readString();
        this.languageId = source.readString();
    }

    protected Item(Parcel in) {
        this.type = in.readInt();
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.price = (BigDecimal) in.readSerializable();
        this.currency = in.readString();
        this.regionId = in.readString();
        this.languageId = in.readString();
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
