/*
 * Carries the order details reply across screens as a Parcelable, nested three deep: the reply,
 * its DataEntity order, and a typed list of GoodsjsonEntity goods. Each level writes its fields in
 * writeToParcel and reads them back in its Parcel constructor in the same order. Each level also
 * exposes a CREATOR that the framework and the outer level use to rebuild it. Nothing is checked
 * or defaulted on the way: nulls pass through as nulls. Any field added to a class must be written
 * and read at the same position.
 */
package com.obveren.szy.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reply of the order details request: the whole order with its goods. The reply itself travels
 * between the order screens as the order_details extra.
 */
public class OrderDetails implements Parcelable {

    /**
     * Parcelled in this order: status as int, msg as string, then data as a nested Parcelable.
     */
    private int status;
    private String msg;
    private DataEntity data;

    public OrderDetails() {
    }

    /**
     * Mirror of writeToParcel below; the three reads must follow its three writes one for one.
     */
    protected OrderDetails(Parcel in) {
        status = in.readInt();
        msg = in.readString();
        // Passing DataEntity's own class loader lets the app class be found by name. A null data
        // written by writeParcelable comes back as null.
        data = in.readParcelable(DataEntity.class.getClassLoader());
    }

    /**
     * Android looks this up by the exact name CREATOR when unparcelling, so it must stay public,
     * static and so named.
     */
    public static final Creator<OrderDetails> CREATOR = new Creator<OrderDetails>() {
        @Override
        public OrderDetails createFromParcel(Parcel in) {
            return new OrderDetails(in);
        }

        @Override
        public OrderDetails[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new OrderDetails[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataEntity getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // 0 because none of the three levels holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(msg);
        // The flags are passed down so the nested entity writes under the same mode.
        dest.writeParcelable(data, flags);
    }

    /**
     * The order: sender (send*, ship*), receiver (receive*, place*), goods and receipt data.
     * notice is 1 or 2 when the goods wait for the consignee's notice.
     */
    public static class DataEntity implements Parcelable {

        /**
         * Null and empty both survive a round trip, since writeTypedList and createTypedArrayList
         * carry null as null.
         */
        private List<GoodsjsonEntity> goodsjson;
        private String orderCode;
        private String receivedate;
        private String goodsNumber;
        private String sendUnit;
        private String sendPerson;
        private String sendTel;
        private String shipProvince;
        private String shipCity;
        private String shipCounty;
        private String sendAddress;
        private String placeProvince;
        private String placeCity;
        private String placeCounty;
        private String receiveAddress;
        private String receiveUnit;
        private String receivePerson;
        private String receiveTel;
        private String reportnum;
        /**
         * The only int field of the order. It is parcelled as an int, between the reportnum and
         * businessNumber strings.
         */
        private int notice;
        private String businessNumber;
        private String remark;

        public DataEntity() {
        }

        /**
         * Read order: the goods list, then 18 strings from orderCode to reportnum, then notice as
         * int, then businessNumber and remark. Reading one string too many or too few would shift
         * every later field by one slot.
         */
        protected DataEntity(Parcel in) {
            // Uses GoodsjsonEntity.CREATOR directly, so each element is built without a class
            // loader lookup.
            goodsjson = in.createTypedArrayList(GoodsjsonEntity.CREATOR);
            orderCode = in.readString();
            receivedate = in.readString();
            goodsNumber = in.readString();
            sendUnit = in.readString();
            sendPerson = in.readString();
            sendTel = in.readString();
            shipProvince = in.readString();
            shipCity = in.readString();
            shipCounty = in.readString();
            sendAddress = in.readString();
            placeProvince = in.readString();
            placeCity = in.readString();
            placeCounty = in.readString();
            receiveAddress = in.readString();
            receiveUnit = in.readString();
            receivePerson = in.readString();
            receiveTel = in.readString();
            reportnum = in.readString();
            notice = in.readInt();
            businessNumber = in.readString();
            remark = in.readString();
        }

        /**
         * Found by name by readParcelable in the outer constructor.
         */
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

        /**
         * Returns the stored list itself, so changes the caller makes show up in this entity and
         * in a later parcel.
         */
        public List<GoodsjsonEntity> getGoodsjson() {
            return goodsjson;
        }

        public String getOrderCode() {
            return orderCode;
        }

        public String getReceivedate() {
            return receivedate;
        }

        public String getGoodsNumber() {
            return goodsNumber;
        }

        public String getSendUnit() {
            return sendUnit;
        }

        public String getSendPerson() {
            return sendPerson;
        }

        public String getSendTel() {
            return sendTel;
        }

        public String getShipProvince() {
            return shipProvince;
        }

        public String getShipCity() {
            return shipCity;
        }

        public String getShipCounty() {
            return shipCounty;
        }

        public String getSendAddress() {
            return sendAddress;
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

        public String getReceiveAddress() {
            return receiveAddress;
        }

        public String getReceiveUnit() {
            return receiveUnit;
        }

        public String getReceivePerson() {
            return receivePerson;
        }

        public String getReceiveTel() {
            return receiveTel;
        }

        public String getReportnum() {
            return reportnum;
        }

        public int getNotice() {
            return notice;
        }

        public String getBusinessNumber() {
            return businessNumber;
        }

        public String getRemark() {
            return remark;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the Parcel constructor reads.
            dest.writeTypedList(goodsjson);
            dest.writeString(orderCode);
            dest.writeString(receivedate);
            dest.writeString(goodsNumber);
            dest.writeString(sendUnit);
            dest.writeString(sendPerson);
            dest.writeString(sendTel);
            dest.writeString(shipProvince);
            dest.writeString(shipCity);
            dest.writeString(shipCounty);
            dest.writeString(sendAddress);
            dest.writeString(placeProvince);
            dest.writeString(placeCity);
            dest.writeString(placeCounty);
            dest.writeString(receiveAddress);
            dest.writeString(receiveUnit);
            dest.writeString(receivePerson);
            dest.writeString(receiveTel);
            dest.writeString(reportnum);
            // Must stay an int write, because notice is read back with readInt at this position.
            dest.writeInt(notice);
            dest.writeString(businessNumber);
            dest.writeString(remark);
        }

        /**
         * One kind of goods of the order.
         */
        public static class GoodsjsonEntity implements Parcelable {

            /**
             * Weight, volume and piece are kept as strings, so any sum over the goods needs the
             * caller to parse them.
             */
            private String name;
            private String packingName;
            private String weight;
            private String volume;
            private String piece;

            public GoodsjsonEntity() {
            }

            /**
             * Reads name, packingName, weight, volume and piece, the same order writeToParcel
             * writes them below.
             */
            protected GoodsjsonEntity(Parcel in) {
                name = in.readString();
                packingName = in.readString();
                weight = in.readString();
                volume = in.readString();
                piece = in.readString();
            }

            /**
             * createTypedArrayList in DataEntity calls this for every goods entry.
             */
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

            public String getWeight() {
                return weight;
            }

            public String getVolume() {
                return volume;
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
                // Five strings with no markers between them, so their order alone tells them
                // apart.
                dest.writeString(name);
                dest.writeString(packingName);
                dest.writeString(weight);
                dest.writeString(volume);
                dest.writeString(piece);
            }
        }
    }
}
