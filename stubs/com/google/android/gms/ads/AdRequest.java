/*
 * Stand-in for the Play-services ad request (see AdView): an empty request and its builder.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
