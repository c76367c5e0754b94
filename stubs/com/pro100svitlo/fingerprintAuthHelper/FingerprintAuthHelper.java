// Stand-in for FingerprintAuthHelper (pro100svitlo): it never listens for fingerprints. It only
// answers isHardwareEnable() (a sensor is present) and canListenByUser() (fingerprints are
// enrolled) from the framework's FingerprintManager, both false below API 23 or with no sensor.
// The framework calls need the USE_FINGERPRINT permission in the manifest.
package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

@SuppressWarnings("deprecation")
public class FingerprintAuthHelper {

    private final FingerprintManager fingerprintManager;

    private FingerprintAuthHelper(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } else {
            fingerprintManager = null;
        }
    }

    public boolean isHardwareEnable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean canListenByUser() {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    public void stopListening() {
    }

    public void onDestroy() {
    }

    public static class Builder {

        private final Context context;

        /**
         * The listener is dropped here; the real builder keeps it and reports each scan through
         * it.
         */
        public Builder(Context context, FahListener listener) {
            this.context = context;
        }

        /**
         * Timeout, key name and logging are all ignored, unlike the real builder, which applies
         * them.
         */
        public Builder setTryTimeOut(long milliseconds) {
            return this;
        }

        public Builder setKeyName(String keyName) {
            return this;
        }

        public Builder setLoggingEnable(boolean enable) {
            return this;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(context);
        }
    }
}
