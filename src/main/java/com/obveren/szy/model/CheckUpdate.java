/*
 * The fields are private with no setters, so values come only from a reflective mapper such as a
 * JSON library; otherwise they stay 0 or null.
 */
package com.obveren.szy.model;

/**
 * Reply of the update check: the newest version and where to download it.
 */
public class CheckUpdate {

    private int status;
    private String msg;
    private DataEntity data;

    public int getStatus() {
        return status;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * The newest version. must is 1 when the update is forced.
     */
    public static class DataEntity {

        private String address;
        private int versionCode;
        private String versionName;
        private String description;
        /**
         * An int, so a missing value stays 0, which does not mean forced.
         */
        private int must;

        public String getAddress() {
            return address;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getDescription() {
            return description;
        }

        public int getMust() {
            return must;
        }
    }
}
