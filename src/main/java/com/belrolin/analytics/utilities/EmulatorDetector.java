/*
 * Decides whether the device is an emulator by OR-ing separate signs: a generic build fingerprint,
 * emulator model or hardware names, an operator named "Android", or a software-rendering GPU name.
 * A single match is enough.
 */
package com.belrolin.analytics.utilities;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Looks for the usual signs of an emulator in Build, the network operator and the GPU name.
 */
public class EmulatorDetector {

    public static boolean isEmulator(Context context, String gpuName) {
        String operatorName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName();

        // A null gpuName leaves only the Build and operator checks; "Android".equals also copes
        // with a null operator name.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || "Android".equals(operatorName)
                || (gpuName != null && (gpuName.contains("SwiftShader") || gpuName.contains("Android Emulator")));
    }
}
