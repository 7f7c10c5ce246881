// Stand-in: Google Mobile Ads.
package com.google.android.gms.ads;

/**
 * Holds only a message, while the library's class extends AdError and also carries a code and
 * domain.
 */
public class LoadAdError {
    final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
