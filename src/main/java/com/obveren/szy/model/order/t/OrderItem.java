/*
 * Holds the mission list reply: OrderItem wraps status, msg and a DataEntity page, which holds the
 * total and the list of ListEntity. Only ListEntity is Parcelable, and the reply and page classes
 * have no Parcel code, so single orders can go in an Intent but whole pages cannot. Each
 * ListEntity writes its thirteen fields and reads them back in one fixed order, with status as the
 * only int among strings.
 */
package com.obveren.szy.model.order.t;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reply of the mission list: one page of orders and the total count.
 */
public class OrderItem {

    /**
     * Status code of the reply; this class only holds it.
     */
    private int status;
    private String msg;
    private DataEntity data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * One page of the list; total counts every order, not only this page.
     */
    public static class DataEntity {

        /**
         * Compared with the size of list, it shows how many orders lie on other pages. For
         * example, total 25 with 10 orders in list leaves 15 elsewhere.
         */
        private int total;
        private List<ListEntity> list;

        public int getTotal() {
            return total;
        }

        public List<ListEntity> getList() {
            return list;
        }

        /**
         * One order of the list. It travels to the order screens as the order_details extra.
         */
        public static class ListEntity implements Parcelable {

            private String orderId;
            private String orderCode;
            private int status;
            private String orderNum;
            private String weight;
            private String volume;
            private String sendDate;
            private String sendTime;
            private String stationName;
            private String contactName;
            private String contactTel;
            private String address;
            private String remark;

            public ListEntity() {
            }

            /**
             * Reads in the order writeToParcel writes: orderId, orderCode, int status, then ten
             * strings ending with remark. A change to one side must be made at the same place on
             * the other.
             */
            protected ListEntity(Parcel in) {
                orderId = in.readString();
                orderCode = in.readString();
                // The only int field; it must stay third on both sides.
                status = in.readInt();
                orderNum = in.readString();
                // Weight and volume are kept as strings; nothing here parses them.
                weight = in.readString();
                volume = in.readString();
                sendDate = in.readString();
                sendTime = in.readString();
                stationName = in.readString();
                contactName = in.readString();
                contactTel = in.readString();
                address = in.readString();
                remark = in.readString();
            }

            /**
             * Android looks this field up by name to rebuild a ListEntity from an Intent extra.
             */
            public static final Creator<ListEntity> CREATOR = new Creator<ListEntity>() {
                @Override
                public ListEntity createFromParcel(Parcel in) {
                    return new ListEntity(in);
                }

                @Override
                public ListEntity[] newArray(int size) {
                    return new ListEntity[size];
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

            public String getOrderNum() {
                return orderNum;
            }

            public String getWeight() {
                return weight;
            }

            public String getVolume() {
                return volume;
            }

            public String getSendDate() {
                return sendDate;
            }

            public String getSendTime() {
                return sendTime;
            }

            public String getStationName() {
                return stationName;
            }

            public String getContactName() {
                return contactName;
            }

            public String getContactTel() {
                return contactTel;
            }

            public String getAddress() {
                return address;
            }

            public String getRemark() {
                return remark;
            }

            @Override
            public int describeContents() {
                // 0: no file descriptors are in the parcel.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Same order as the Parcel constructor reads.
                dest.writeString(orderId);
                dest.writeString(orderCode);
                dest.writeInt(status);
                dest.writeString(orderNum);
                dest.writeString(weight);
                dest.writeString(volume);
                dest.writeString(sendDate);
                dest.writeString(sendTime);
                dest.writeString(stationName);
                dest.writeString(contactName);
                dest.writeString(contactTel);
                dest.writeString(address);
                dest.writeString(remark);
            }
        }
    }
}
