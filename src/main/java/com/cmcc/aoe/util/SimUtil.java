package com.cmcc.aoe.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.aoe.data.AoiPushSetting;

/**
 *
 * The sim card util.
 */
public final class SimUtil {

    /**
     * Judge if it is a supported sim card.
     * @param imsi - sim's imsi.
     * @return a value to judge if it is a supported sim card.
     */
    public static boolean isSupportedSim(String imsi, Context context) {
        // Empty values and values shorter than 15 characters are rejected before the prefix check.
        if (TextUtils.isEmpty(imsi) || imsi.length() < 15) {
            return false;
        } else if (imsi.startsWith("46000") || imsi.startsWith("46002")
                || imsi.startsWith("46007")) {
            // Even with a matching prefix, the manufacturer and device checks reject the SIM.
            if ("Xiaomi".equals(Build.MANUFACTURER)) {
                return false;
            }
            if (Build.DEVICE.startsWith("hwp6")) {
                Log.showTestInfo("SimUtil", "Device:hwp6");
                return false;
            }

            // A recorded send-message failure (value 1) keeps the SIM unsupported while that
            // setting holds.
            if (AoiPushSetting.readSendMessageFailed(context) == 1) {
                return false;
            }

            return true;
        }
        return false;
    }

    /** @return Subscriber ID of the SIM card, if any. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Returns "" instead of null when there is no subscriber ID or the call throws, for
            // example when the permission is missing.
            if (telManager != null && telManager.getSubscriberId() != null) {
                return telManager.getSubscriberId() != null ? telManager.getSubscriberId() : "";
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
