// Stand-in for the one-tap sign-in SDK's internals: whether one-tap auth can run, from the SIM's state and carrier.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class p {
    /** One-tap auth needs a ready SIM of a carrier the service covers. */
    public static boolean a(Context context) {
        return telecom(context) != null;
    }

    /** CMCC, CUCC or CTCC from the ready SIM's MCC+MNC; null without a ready SIM or for another carrier. */
    public static String telecom(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY || tm.getSimOperator() == null) {
            return null;
        }
        switch (tm.getSimOperator()) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                return null;
        }
    }
}
