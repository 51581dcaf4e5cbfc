/*
 * Holds a sub-order list reply and carries it between screens as a tree of Parcelables: SOrderItem
 * wraps status, msg and a list of DataEntity, and each DataEntity wraps its own list of
 * GoodsjsonEntity. Writing walks down the tree, with each writeToParcel calling writeTypedList so
 * that every child writes itself. Reading walks down the same way through each class's CREATOR.
 * Every class reads its fields in exactly the order it writes them. A field that is added, removed
 * or moved must change the Parcel constructor and writeToParcel together, or every later field is
 * read from the wrong bytes.
 */
package com.obveren.szy.model.order.s;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reply of the sub-order list: the sub-orders of one order, each with its receiver and goods.
 * The reply itself travels to the completed sub-order screen as the order_details extra.
 */
public class SOrderItem implements Parcelable {

    /**
     * Status code of the reply as it was received; nothing in this class checks it.
     */
    private int status;
    private String msg;
    private List<DataEntity> data;

    public SOrderItem() {
    }

    /**
     * Rebuilds the reply in the order writeToParcel wrote it: int status, string msg, then the
     * typed list. A null list was written by writeTypedList as a length of -1 and comes back as
     * null, not as an empty list.
     */
    protected SOrderItem(Parcel in) {
        status = in.readInt();
        msg = in.readString();
        data = in.createTypedArrayList(DataEntity.CREATOR);
    }

    /**
     * Required by Parcelable: Android finds this field by its exact name and uses it to rebuild
     * the reply from an Intent extra.
     */
    public static final Creator<SOrderItem> CREATOR = new Creator<SOrderItem>() {
        @Override
        public SOrderItem createFromParcel(Parcel in) {
            return new SOrderItem(in);
        }

        @Override
        public SOrderItem[] newArray(int size) {
            return new SOrderItem[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the held list itself, so a caller that changes it changes this reply; it is null
     * when null was parcelled.
     */
    public List<DataEntity> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(msg);
        // Each DataEntity writes itself here, and it in turn writes its own goods list.
        dest.writeTypedList(data);
    }

    /**
     * One sub-order: its receiver (place*, receive*), its status and its goods.
     */
    public static class DataEntity implements Parcelable {

        private String orderId;
        private String orderCode;
        /**
         * The only int field, so it is written with writeInt and read with readInt; moving it
         * among the strings on one side only breaks every field after it.
         */
        private int status;
        private String placeProvince;
        private String placeCity;
        private String placeCounty;
        private String sendAddress;
        private String receivePerson;
        private String receiveTel;
        private String receivedate;
        private List<GoodsjsonEntity> goodsjson;

        public DataEntity() {
        }

        /**
         * Reads the ten scalar fields first and the goods list last, mirroring writeToParcel.
         */
        protected DataEntity(Parcel in) {
            orderId = in.readString();
            orderCode = in.readString();
            status = in.readInt();
            placeProvince = in.readString();
            placeCity = in.readString();
            placeCounty = in.readString();
            sendAddress = in.readString();
            receivePerson = in.readString();
            receiveTel = in.readString();
            receivedate = in.readString();
            goodsjson = in.createTypedArrayList(GoodsjsonEntity.CREATOR);
        }

        public static final Creator<DataEntity> CREATOR = new Creator<DataEntity>() {
            @Override
            public DataEntity createFromParcel(Parcel in) {
                return new DataEntity(in);
            }

            @Override
            public DataEntity[] newArray(int size) {
                return new DataEntity[size];
            }
        };

        public String getOrderId() {
            return orderId;
        }

        public String getOrderCode() {
            return orderCode;
        }

        public int getStatus() {
            return status;
        }

        public String getPlaceProvince() {
            return placeProvince;
        }

        public String getPlaceCity() {
            return placeCity;
        }

        public String getPlaceCounty() {
            return placeCounty;
        }

        public String getSendAddress() {
            return sendAddress;
        }

        public String getReceivePerson() {
            return receivePerson;
        }

        public String getReceiveTel() {
            return receiveTel;
        }

        public String getReceivedate() {
            return receivedate;
        }

        public List<GoodsjsonEntity> getGoodsjson() {
            return goodsjson;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the Parcel constructor reads.
            dest.writeString(orderId);
            dest.writeString(orderCode);
            dest.writeInt(status);
            dest.writeString(placeProvince);
            dest.writeString(placeCity);
            dest.writeString(placeCounty);
            dest.writeString(sendAddress);
            dest.writeString(receivePerson);
            dest.writeString(receiveTel);
            dest.writeString(receivedate);
            dest.writeTypedList(goodsjson);
        }

        /**
         * One kind of goods of the sub-order.
         */
        public static class GoodsjsonEntity implements Parcelable {

            private String name;
            private String packingName;
            /**
             * Kept as a string; nothing here parses it or checks it as a number.
             */
            private String piece;

            public GoodsjsonEntity() {
            }

            /**
             * Reads three strings in the order name, packingName, piece, which is the order
             * writeToParcel writes them.
             */
            protected GoodsjsonEntity(Parcel in) {
                name = in.readString();
                packingName = in.readString();
                piece = in.readString();
            }

            public static final Creator<GoodsjsonEntity> CREATOR = new Creator<GoodsjsonEntity>() {
                @Override
                public GoodsjsonEntity createFromParcel(Parcel in) {
                    return new GoodsjsonEntity(in);
                }

                @Override
                public GoodsjsonEntity[] newArray(int size) {
                    return new GoodsjsonEntity[size];
                }
            };

            public String getName() {
                return name;
            }

            public String getPackingName() {
                return packingName;
            }

            public String getPiece() {
                return piece;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(name);
                dest.writeString(packingName);
                dest.writeString(piece);
            }
        }
    }
}
