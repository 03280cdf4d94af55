package com.norvomex.core;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int icon_notification = 2131165565;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int dialog_loading = 2131427492;

        private layout() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132017163;
        public static final int sdk_backup_contents = 2132017164;
        public static final int sdk_file_paths = 2132017165;

        private xml() {
        }
    }
}
