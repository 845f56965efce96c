/*
 * Stand-in for the device SDK's serial-number callback (com.neostra.aidl), which no registry
 * serves: only the members that PlatformHelper calls.
 */
package com.neostra.aidl;

public interface OnCompleteListener {
    void onSuccess(String sn);

    void onFail(int type, String message);
}
