package com.norvomex.firebase;

public final class R {

    private R() {
        /* Do Nothing */
    }

    public static final class drawable {

        public static final int fcm_notification = 2131165510;

        private drawable() {
            /* Do Nothing */
        }

    }

}
