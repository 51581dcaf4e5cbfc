/*
 * Holds the transport record reply: TransportRecord wraps status, msg and a DataEntity page with
 * total and a list of ListEntity. Only ListEntity is Parcelable, so single records can go in an
 * Intent but pages cannot. Its field order differs from the mission list's ListEntity: createTime
 * comes third and the int status fifth. Because of this, the Parcel layouts of the two classes are
 * not interchangeable.
 */
package com.obveren.szy.model.transportrecord;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reply of the transport record list: one page of finished orders and the total count.
 */
public class TransportRecord {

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
     * One page of the list; total counts every record, not only this page.
     */
    public static class DataEntity {

        /**
         * Counts all records. For example, total 42 with 20 in list leaves 22 on other pages.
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
         * One record of the list. It travels to the completed-order screen as the order_details extra.
         */
        public static class ListEntity implements Parcelable {

            private String orderId;
            private String orderCode;
            private String createTime;
            private String orderNum;
            private int status;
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
             * Reads in writeToParcel's order: orderId, orderCode, createTime, orderNum, int
             * status, then seven strings ending with remark. A field added to one side must go in
             * the same place on the other.
             */
            protected ListEntity(Parcel in) {
                orderId = in.readString();
                orderCode = in.readString();
                createTime = in.readString();
                orderNum = in.readString();
                // The only int; it sits fifth on both sides, after orderNum.
                status = in.readInt();
                sendDate = in.readString();
                sendTime = in.readString();
                stationName = in.readString();
                contactName = in.readString();
                contactTel = in.readString();
                address = in.readString();
                remark = in.readString();
            }

            /**
             * Android finds this field by its name to rebuild a record from an Intent extra.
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

            public String getCreateTime() {
                return createTime;
            }

            public String getOrderNum() {
                return orderNum;
            }

            public int getStatus() {
                return status;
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
                // 0: no file descriptors are written.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Same order as the Parcel constructor reads.
                dest.writeString(orderId);
                dest.writeString(orderCode);
                dest.writeString(createTime);
                dest.writeString(orderNum);
                dest.writeInt(status);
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
