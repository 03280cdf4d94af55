// Stand-in for Google UMP consent (not served): consent test settings.
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;

        private DebugGeography() {
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * The geography is ignored in this stub, unlike UMP, where it forces the debug region for
         * test devices.
         */
        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
