/*
 * Process-wide mutable settings shared by the activities and managers. The start-up chain writes
 * the base URL, options, server lists and flags here, and later screens read them. Nothing here
 * persists them, so they return to these defaults in a new process.
 */
package puzzle.appservice.com.utils;

import java.util.ArrayList;
import java.util.List;

import puzzle.appservice.com.models.Server;
import puzzle.appservice.com.models.response.OptionResponse;

public class Constant {
    /**
     * Where the start-up chain asks for the base URL; the answer replaces it.
     */
    public static String BASE_URL = "http://127.0.0.1:8585/";
    public static boolean PING_FETCHED = false;
    public static final String APPLICATION_USERNAME = "android_app";
    public static final String APPLICATION_PASSWORD = "ywq8Lk2rTzP4";
    public static String appTitleForApi = "puzzle";
    public static OptionResponse.SystemSettings options;
    public static AdEnum APP_AD_TYPE = AdEnum.AppoDeal;
    public static boolean AADS_IS_ENABLED = false;
    public static boolean USER_IS_SUBSCRIBE = false;
    /**
     * Starts as an empty list rather than null, so readers can iterate before any servers have
     * arrived.
     */
    public static List<Server> freeServices = new ArrayList<>();
    public static Server fastServer;
    public static List<Object> notificationList = new ArrayList<>();

    public enum AdEnum {
        Admob, AppoDeal
    }

    public enum SERVER_TYPE {
        /**
         * getValue gives the int form, and ServerRequest's type field takes an int.
         */
        FREE(1);

        private final int value;

        SERVER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
