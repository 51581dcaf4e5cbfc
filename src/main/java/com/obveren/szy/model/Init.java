/*
 * Same shape as the other replies: private fields with only getters, filled reflectively, with the
 * payload nested in DataEntity.
 */
package com.obveren.szy.model;

/**
 * Reply of the app-manager's init request: the API host, the API version and whether an
 * update is waiting.
 */
public class Init {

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
     * The init data. update is 1 when a newer version exists; versionCode is that version.
     */
    public static class DataEntity {

        private String host;
        /**
         * Kept as a string, so ordering two API versions needs parsing by the caller.
         */
        private String apiVersion;
        /**
         * An int flag, left at 0 when absent, which reads as no update.
         */
        private int update;
        private int versionCode;

        public String getHost() {
            return host;
        }

        public String getApiVersion() {
            return apiVersion;
        }

        public int getUpdate() {
            return update;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }
}
