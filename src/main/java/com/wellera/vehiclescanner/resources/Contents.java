package com.wellera.vehiclescanner.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * This class should only contain application wide configuration like keys, urls etc ...
 */
public class Contents {

    /*
     * Bundle tag
     */
    public final static String URL_KEY = "URL_KEY";
    public final static String NOTE_KEY = "NOTE_KEY";

    /*
     * Preference keys.
     */
    public final static String[] PHONE_KEYS = {"phone", "secondary_phone", "tertiary_phone"};
    /**
     * Parallel to PHONE_KEYS: the entry at the same index names the preference holding that slot's
     * type, so index 1 pairs "secondary_phone" with "secondary_phone_type"; keep all of these
     * arrays the same length and order.
     */
    public final static String[] PHONE_TYPE_KEYS = {"phone_type", "secondary_phone_type", "tertiary_phone_type"};
    /**
     * Same index pairing as the phone arrays, with EMAIL_TYPE_KEYS naming each email slot's type
     * preference.
     */
    public final static String[] EMAIL_KEYS = {"email", "secondary_email", "tertiary_email"};
    public final static String[] EMAIL_TYPE_KEYS = {"email_type", "secondary_email_type", "tertiary_email_type"};

    /*
     * Default host server.
     */
    private static final String default_target  = "sync.server.example";
    private static final String url_prefix = "https://";

    /**
     * Each path starts with "/" because it is appended directly after the host with no separator.
     */
    private static final String sync_data_url = "/vehicle2/sync_data.php";
    private static final String sync_photo_url = "/vehicle2/sync_photo.php";
    private static final String reset_data_url = "/vehicle2/reset_data.php";
    private static final String login_url = "/vehicle2/check_user.php";
    /**
     * Ends in an open query parameter, so the returned URL is only complete once the caller
     * appends a user id.
     */
    private static final String logout_url = "/secure_mobile/logout/?User_FK=";
    private static final String site_path_url = "/secure_mobile";
    private static final String provacy_policy_url = "/home/privacy_policy";
    private static final String create_account_url = "/secure_mobile/?pageview=create_account";
    private static final String forgotten_pin_url = "/secure/?pageview=forgotten";
    /**
     * Appended to the host like the other paths, so the update package comes from the same server
     * as the sync endpoints.
     */
    private static final String update_url = "/NFC.apk";
    /**
     * A file name, not a path: DownloadFile writes the download to this name inside the app's
     * external files directory.
     */
    public  static final String update_file = "temp123.apk";

    public static final String get_sync_data_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + sync_data_url;
        } else {
            return url_prefix + default_target + sync_data_url;
        }
    }

    public static final String get_sync_photo_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + sync_photo_url;
        } else {
            return url_prefix + default_target + sync_photo_url;
        }
    }

    public static final String get_reset_data_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + reset_data_url;
        } else {
            return url_prefix + default_target + reset_data_url;
        }
    }

    public static final String get_login_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + login_url;
        } else {
            return url_prefix + default_target + login_url;
        }
    }

    /**
     * Returns the URL ending at "User_FK=", ready for the caller to append a user id.
     */
    public static final String get_logout_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + logout_url;
        } else {
            return url_prefix + default_target + logout_url;
        }
    }

    public static final String get_site_path_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + site_path_url;
        } else {
            return url_prefix + default_target + site_path_url;
        }
    }

    public static final String get_privacy_policy_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + provacy_policy_url;
        } else {
            return url_prefix + default_target + provacy_policy_url;
        }
    }

    public static final String get_create_account_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + create_account_url;
        } else {
            return url_prefix + default_target + create_account_url;
        }
    }

    public static final String get_forgotten_pin_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + forgotten_pin_url;
        } else {
            return url_prefix + default_target + forgotten_pin_url;
        }
    }

    /**
     * Same host lookup as the other getters; the result is the full address of the update package.
     */
    public static final String get_update_url(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String target = sp.getString("target_address", "");
        if (!target.isEmpty()) {
            return url_prefix + target + update_url;
        } else {
            return url_prefix + default_target + update_url;
        }
    }

    /*
     * Not instantiable.
     */
    private Contents() {}

    /*
     * Tag filter.
     */
    public static final class Type {
        /**
         * Each constant is a distinct string tag, to be compared with equals.
         */
        public final static String TEXT     = "TEXT_TYPE";
        public final static String PHONE    = "PHONE_TYPE";
        public final static String SMS      = "SMS_TYPE";
        public final static String EMAIL    = "EMAIL_TYPE";
        public final static String CONTACT  = "CONTACT_TYPE";
        public final static String LOCATION = "LOCATION_TYPE";

        private Type() {}
    }
}
