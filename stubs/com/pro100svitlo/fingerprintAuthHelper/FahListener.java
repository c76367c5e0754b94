// Stand-in for FingerprintAuthHelper's FahListener callback interface. The stand-in helper never
// listens, so neither method is called.
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {

    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMess);

    void onFingerprintListening(boolean listening, long milliseconds);
}
