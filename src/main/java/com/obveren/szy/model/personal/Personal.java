/*
 * Holds the personal info reply as plain fields with getters only: status, msg and one DataEntity
 * with the driver's profile. It has no Parcel code, so as it stands it cannot travel as an Intent
 * extra.
 */
package com.obveren.szy.model.personal;

/**
 * Reply of the personal info request: the driver's profile, truck and certificate pictures.
 */
public class Personal {

    /**
     * Status code of the reply; this class does not check it.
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
     * The driver's profile. The four *Pic fields are picture addresses, empty when missing.
     */
    public static class DataEntity {

        /**
         * The picture fields hold strings only; nothing here loads or checks them.
         */
        private String drivingLicencePic;
        private String driverLicencePic;
        private String cooPic;
        private String insurancePic;
        private String name;
        private String phone;
        private String carNum;
        private String driverType;
        private String carType;
        private String carInfo;
        /**
         * Kept as a string and never parsed here, so a caller that needs arithmetic must parse it
         * and handle bad input itself.
         */
        private String maxWeight;
        private String subCarNum;
        private String localArea;
        private String company;

        public String getDrivingLicencePic() {
            return drivingLicencePic;
        }

        public String getDriverLicencePic() {
            return driverLicencePic;
        }

        public String getCooPic() {
            return cooPic;
        }

        public String getInsurancePic() {
            return insurancePic;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getCarNum() {
            return carNum;
        }

        public String getDriverType() {
            return driverType;
        }

        public String getCarType() {
            return carType;
        }

        public String getCarInfo() {
            return carInfo;
        }

        public String getMaxWeight() {
            return maxWeight;
        }

        public String getSubCarNum() {
            return subCarNum;
        }

        public String getLocalArea() {
            return localArea;
        }

        public String getCompany() {
            return company;
        }
    }
}
