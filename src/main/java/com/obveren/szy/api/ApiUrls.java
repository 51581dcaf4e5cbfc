/*
 * Holds the endpoint strings as public static fields, each one the stored host followed by a fixed
 * path.
 */
package com.obveren.szy.api;

import com.obveren.szy.util.PrefsHelper;

/**
 * Endpoints of the app's API. They are built once, when this class is first loaded, from the host
 * the splash stored under "host".
 */
public class ApiUrls {
    public static String LOGIN;
    public static String PERSONAL_INFO;
    public static String UPLOAD_DEVICE_ID;
    public static String MISSION_LIST;
    public static String TRANSPORT_RECORD_LIST;
    /**
     * One order's details; the reply's data is an object.
     */
    public static String ORDER_DETAILS;
    /**
     * An order's sub-orders; the reply's data is a list.
     */
    public static String ORDER_DETAIL;
    public static String UPDATE_ORDER_STATUS;

    static {
        // Read once per process, when the class loads. A host saved afterwards leaves these values
        // unchanged until the process restarts, so the host must be stored before anything touches
        // ApiUrls. Host H gives LOGIN as H/driver/login.
        String host = PrefsHelper.getInstance().getString("host", "");
        LOGIN = host + "/driver/login";
        PERSONAL_INFO = host + "/driver/info";
        UPLOAD_DEVICE_ID = host + "/driver/uploadDeviceId";
        MISSION_LIST = host + "/order/missionList";
        TRANSPORT_RECORD_LIST = host + "/order/transportRecords";
        ORDER_DETAILS = host + "/order/details";
        ORDER_DETAIL = host + "/order/subOrders";
        UPDATE_ORDER_STATUS = host + "/order/updateStatus";
    }
}
