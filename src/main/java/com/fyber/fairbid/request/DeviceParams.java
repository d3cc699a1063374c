/*
 * Builds a map of app, device, network, display and privacy values that describe this install.
 * Values fixed for the life of the process are computed once under lock into cachedParams. The
 * advertising ID, free storage, locale, connection, screen and consent values are read fresh on
 * every call. sharedParams entries are copied in first, so later values replace shared ones with
 * the same key, except device_width and device_height, which a shared entry can preset. Each call
 * returns a new HashMap that the caller owns.
 */
package com.fyber.fairbid.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.internal.FrameworkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceParams {

    /**
     * Guards the lazy creation of cachedParams so two first callers cannot both build it.
     */
    public static final Object lock = new Object();
    public static Map<String, String> cachedParams;
    /**
     * Extra entries supplied through addSharedParams, merged first into every result.
     */
    public static Map<String, String> sharedParams = Collections.synchronizedMap(
            new HashMap<String, String>());

    @NonNull
    public static Map<String, String> getDeviceParams(@NonNull Context context) {
        // Starts from the shared entries so that anything put later wins when keys clash.
        Map<String, String> params = new HashMap<>(sharedParams);

        synchronized (lock) {
            // Filled only on the first call. Later calls reuse these values, so a later change to
            // the app id or framework is not picked up.
            if (cachedParams == null) {
                cachedParams = new HashMap<String, String>();
                cachedParams.put("app_id", FairBid.config.appId);
                cachedParams.put("app_name", DeviceUtils.getAppName(context));
                cachedParams.put("app_version", DeviceUtils.getAppVersion(context));
                cachedParams.put("bundle_id", DeviceUtils.getBundleId(context));
                cachedParams.put("sdk_version", "2.6.0");
                cachedParams.put("os_version", Build.VERSION.RELEASE);
                cachedParams.put("device_meta_type", DeviceUtils.isTablet(context) ? "tablet" : "phone");
                cachedParams.put("device_model", Build.MODEL);
                cachedParams.put("device_type", Build.DEVICE);
                cachedParams.put("platform", "android");
                String countryCode = DeviceUtils.getCountryCode(context);
                cachedParams.put("country_code", countryCode);

                if (FrameworkInfo.sdkFramework != null) {
                    cachedParams.put("sdk_framework", FrameworkInfo.sdkFramework);
                }
            }
            params.putAll(cachedParams);
        }
        String deviceId = DeviceUtils.getAdvertisingId(context);
        // When no advertising ID is available or its use is restricted, only a fallback device_id
        // is sent, and advertising_id and tracking_enabled are left out.
        if (deviceId == null || DeviceUtils.isAdvertisingIdRestricted()) {
            params.put("device_id", DeviceUtils.getFallbackDeviceId(context));
        } else {
            params.put("device_id", deviceId);
            params.put("advertising_id", DeviceUtils.getAdvertisingId(context));
            // Inverts the limit flag: limit tracking on gives 0, and off gives 1.
            int trackingEnabled = DeviceUtils.isLimitAdTrackingEnabled(context) ? 0 : 1;
            params.put("tracking_enabled", String.valueOf(trackingEnabled));
        }

        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast to long before multiplying avoids int overflow. For example, 4096-byte
            // blocks times 1,000,000 free blocks is 4,096,000,000 bytes, which is above
            // Integer.MAX_VALUE.
            long freeSpace = stat.getBlockSize() * (long) stat.getAvailableBlocks();
            params.put("device_free_bytes", Long.toString(freeSpace));
        } catch (Exception e) {
            // fail gracefully
            params.put("device_free_bytes", "0");
        }

        final Locale locale = DeviceUtils.getLocale(context);
        if (locale != null) {
            // Both values are lower-cased with Locale.US, so the result does not depend on the
            // device's own casing rules.
            params.put("locale_country", locale.getCountry().toLowerCase(Locale.US));
            params.put("language", locale.getLanguage().toLowerCase(Locale.US));
        }

        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String connectionType = null;
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            int subtype = activeNetworkInfo.getSubtype();
            // Wi-Fi gives "wifi", and a mobile connection is named from its subtype; for example,
            // NETWORK_TYPE_LTE gives "lte". Any other type or unlisted subtype leaves the value
            // null.
            if (type == ConnectivityManager.TYPE_WIFI) {
                connectionType = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // mobile connection, named after its subtype
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        connectionType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        connectionType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionType = "umts";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        connectionType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        connectionType = "evdo";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        connectionType = "rtt";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        connectionType = "hsdpa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        connectionType = "hsupa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        connectionType = "hspa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "iden";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        connectionType = "evdo_b";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "lte";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        connectionType = "ehrpd";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionType = "hspap";
                        break;
                    default:
                        connectionType = null;
                        break;
                }
            }
        }
        // The key is always present, with a null value when there is no active network or the type
        // is unrecognised.
        params.put("connection_type", connectionType);

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // This is the density scale factor, for example 2.0 on an xhdpi screen, not dots per inch.
        params.put("device_dpi", Float.toString(displayMetrics.density));
        // Set only when sharedParams has not already provided a value, since the copy at the start
        // is the only earlier source of these keys.
        if (!params.containsKey("device_width"))
            params.put("device_width", String.valueOf(displayMetrics.widthPixels));
        if (!params.containsKey("device_height"))
            params.put("device_height", String.valueOf(displayMetrics.heightPixels));
        // Derived from the live pixel sizes: 1080 by 1920 gives portrait, and a square screen also
        // gives portrait. This holds even when width and height came from sharedParams.
        String orientation =
                displayMetrics.widthPixels > displayMetrics.heightPixels ? "landscape" : "portrait";
        params.put("orientation", orientation);

        SharedPreferences privacyPreferences =
                context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);

        // A value of -1 means no consent was stored, so any stored value, including 0, is sent.
        int gdprPrivacyConsent = privacyPreferences.getInt("gdpr_consent",
                -1);
        // if it has been set
        if (gdprPrivacyConsent != -1) {
            params.put("gdpr_privacy_consent", Integer.toString(gdprPrivacyConsent));
        }

        String gdprConsentString =
                privacyPreferences.getString("gdpr_consent_string", null);
        // Each privacy string is sent only when one is stored, and an empty stored string is still
        // sent.
        if (gdprConsentString != null) {
            params.put("gdpr_consent_string", gdprConsentString);
        }

        String usPrivacyString =
                privacyPreferences.getString("iab_us_privacy_string", null);
        if (usPrivacyString != null) {
            params.put("iab_us_privacy_string", usPrivacyString);
        }

        return params;
    }

    public static void addSharedParams(@NonNull Map<String, String> sharedParams) {
        // An empty map is ignored. Otherwise its entries are merged in, replacing earlier values
        // that have the same keys.
        if (!sharedParams.isEmpty()) {
            DeviceParams.sharedParams.putAll(sharedParams);
        }
    }
}
