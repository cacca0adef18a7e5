// Stand-in for Google Mobile Ads' AdRequest and its Builder, which no registry here serves: a plain
// request that AdView takes and ignores.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
