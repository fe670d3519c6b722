/*
 * Stand-in for Google's ads SDK, which is not served here: a request that asks for nothing.
 */
package com.google.android.gms.ads;

/**
 * Builder here has no options, unlike the SDK's.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
