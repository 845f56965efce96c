/*
 * Stand-in for the device SDK's user-info service (com.neostra.aidl), which no registry serves.
 * getSnNumber answers with the serial number that this machine gives (Build.getSerial, then
 * Build.SERIAL), or onFail when there is none.
 */
package com.neostra.aidl;

import android.content.Context;
import android.os.Build;

public class OpenUserInfoHelper {
    public OpenUserInfoHelper(Context context) {
    }

    public void getSnNumber(OnCompleteListener listener) {
        String sn = null;
        try {
            sn = Build.getSerial();
        } catch (SecurityException ex) {
            sn = Build.SERIAL;
        }
        if (sn == null || sn.isEmpty() || Build.UNKNOWN.equals(sn)) {
            listener.onFail(-1, "no serial number on this device");
        } else {
            listener.onSuccess(sn);
        }
    }
}
