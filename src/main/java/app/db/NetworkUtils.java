/*
 * Classifies the device's active network connection as a short status string.
 * getConnectionDescription reads the active NetworkInfo through getNetworkInfo and answers at once
 * for no connection or Wi-Fi. For mobile data it asks getNetworkGeneration to map the telephony
 * type from getNetworkType to a generation number. getNetworkGeneration first calls
 * TelephonyManager's getNetworkClass by reflection and, if that throws, falls back to its own
 * table. All methods are static and hold no state, and each takes a Context only to reach system
 * services.
 */
package app.db;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkUtils {
    // Return network Info
    public static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, so callers must check for
        // null, as getConnectionDescription does.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    // Get network generation
    public static int getNetworkGeneration(int networkType) {
        try
        {
            // Whatever number the reflected method returns is passed through unchanged. Any
            // exception on that path, including a missing method, selects the table below instead.
            return getHiddenNetworkClass(networkType);

        }
        catch (Exception e)
        {
            // Fallback table: 1 holds the 2G types, 2 the 3G types, 3 LTE and IWLAN, and 0 unknown
            // or unlisted types. getConnectionDescription reads these numbers as 2G, 3G and 4G.
            switch (networkType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return 0;
            }

        }
    }
    private static int getHiddenNetworkClass(int networkType) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod finds the method only if TelephonyManager itself declares it, and
        // setAccessible lets a non-public method be called.
        Method m = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
        if (!m.isAccessible()) {
            m.setAccessible(true);
        }
        // Passing null as the target works only for a static method. For an instance method invoke
        // throws, and a null result fails the unboxing; both reach the fallback in
        // getNetworkGeneration.
        return (Integer) m.invoke(null, networkType);
    }

    // Get network type constant as defined in TelephonyManager
    public static int getNetworkType(Context context) {
        TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Queries the telephony network type directly, separately from the subtype of the active
        // connection that getConnectionDescription inspects.
        return teleMan.getNetworkType();
    }

    // Describe the active connection; the result starts with "y_" for a usable connection and "x_" otherwise
    public static String getConnectionDescription(Context context) {

        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        String descrip = "";

        // No active network, or one that is not yet connected, yields the x_ result before any
        // type checks.
        if (networkInfo == null || !networkInfo.isConnected()) {

            return "x_NO CONNECTION";
        }

        // Wi-Fi returns at once, mobile data goes on to the generation check, and any other
        // connection type, such as Ethernet, returns the x_ unknown result.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "y_CONNECTED USING WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        descrip = "";
                        descrip += "NETWORK_TYPE_1xRTT";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        descrip += "NETWORK_TYPE_CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        descrip += "NETWORK_TYPE_EDGE";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        descrip += "NETWORK_TYPE_EVDO_0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        descrip += "NETWORK_TYPE_EVDO_A";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        descrip += "NETWORK_TYPE_GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        descrip += "NETWORK_TYPE_HSDPA";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        descrip += "NETWORK_TYPE_HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        descrip += "NETWORK_TYPE_HSUPA";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        descrip += "NETWORK_TYPE_UMTS";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        descrip += "NETWORK_TYPE_EHRPD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        descrip += "NETWORK_TYPE_EVDO_B";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        descrip += "NETWORK_TYPE_HSPAP";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        descrip += "NETWORK_TYPE_IDEN";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        descrip += "NETWORK_TYPE_LTE";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        descrip += "NETWORK_TYPE_UNKNOWN";
                }
                // This break is what lets mobile connections reach the generation switch below,
                // since every other branch of this switch returns.
                break;
            default:
                return "x_NETWORK_CLASS_UNKNOWN";
        }

        // For mobile data the result depends only on the generation number. With the fallback
        // table, an LTE type gives 3 and returns y_CONNECTED USING 4G, and 0 still counts as a
        // usable y_ mobile connection. Any number outside 0 to 3 returns the x_ unknown result.
        switch (getNetworkGeneration(getNetworkType(context))) {
            case 0:
                descrip += " / NETWORK_CLASS_UNKNOWN";
                return "y_CONNECTED USING MOBILE DATA";
            case 1:
                descrip += " / NETWORK_CLASS_2_G";
                return "y_CONNECTED USING 2G";
            case 2:
                descrip += " / NETWORK_CLASS_3_G";
                return "y_CONNECTED USING 3G";
            case 3:
                descrip += " / NETWORK_CLASS_4_G";
                return "y_CONNECTED USING 4G";
            default:
                descrip += " / NETWORK_CLASS_UNKNOWN";
                return "x_NETWORK_CLASS_UNKNOWN";
        }
    }

}
