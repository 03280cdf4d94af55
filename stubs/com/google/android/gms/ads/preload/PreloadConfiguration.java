// Stand-in for Google Mobile Ads (not served): what a preloader keeps loaded.
package com.google.android.gms.ads.preload;

/**
 * Keeps only the buffer size; the SDK also keeps the Builder's ad unit id, which is dropped here.
 */
public final class PreloadConfiguration {
    private final int bufferSize;

    private PreloadConfiguration(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    int getBufferSize() {
        return bufferSize;
    }

    public static final class Builder {
        private int bufferSize = 1;

        public Builder(String adUnitId) {
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(bufferSize);
        }
    }
}
