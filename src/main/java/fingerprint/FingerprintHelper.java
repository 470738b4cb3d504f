/*
 * Wraps the platform fingerprint service. authenticate starts a scan with a fresh
 * CancellationSignal kept in the object, and cancel uses that stored signal to stop the scan. Each
 * platform callback becomes one Callback.onResult call. An unrecognised finger does not end the
 * scan, so onResult can fire several times for one authenticate, while an error ends it.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint through the system's fingerprint service and reports each outcome:
 * a match (true), an unrecognised finger (false) or an error (false with the system's message).
 */
public class FingerprintHelper {

    /** Receives each outcome of the authentication. */
    public interface Callback {
        void onResult(boolean success, String message);
    }

    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** Starts listening; the callback runs on the main thread. */
    public void authenticate(Callback callback) {
        // Replaces any earlier signal, so cancel only stops the most recent scan.
        cancellationSignal = new CancellationSignal();
        // No CryptoObject and no Handler are given; with a null Handler the callbacks arrive on
        // the main looper.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onResult(true, "Fingerprint recognised");
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onResult(false, "Fingerprint not recognised");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling through cancel() is no failure of the user's.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    // String.valueOf turns a null error message into "null" rather than passing
                    // null on.
                    callback.onResult(false, String.valueOf(errString));
                }
            }
        }, null);
    }

    /** Stops listening. */
    public void cancel() {
        // Clearing the field makes a second cancel a no-op. The cancelled scan then reports
        // FINGERPRINT_ERROR_CANCELED, which is not forwarded.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
