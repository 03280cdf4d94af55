package com.norvomex.base;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon_notification = 2131165565;
        public static final int icon_warning = 2131165567;
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_paths = 2132017156;
        public static final int network_security_config = 2132017163;
        public static final int sdk_backup_contents = 2132017164;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_test = 2131427356;
        public static final int common_webview = 2131427474;
        public static final int fragment_common = 2131427494;
        public static final int fragment_event = 2131427495;
        public static final int fragment_func = 2131427496;
        public static final int log_item = 2131427511;
    }

    public static final class id {
        private id() {
        }

        public static final int ab_info = 2131230734;
        public static final int active_ab = 2131230795;
        public static final int all = 2131231033;
        public static final int clear_reframe = 2131231112;
        public static final int close_banner = 2131231117;
        public static final int common_webview = 2131231131;
        public static final int date = 2131231151;
        public static final int get_ab = 2131231221;
        public static final int info = 2131231291;
        public static final int loadingbar = 2131231316;
        public static final int login_facebook = 2131231317;
        public static final int login_firebase = 2131231318;
        public static final int login_google = 2131231319;
        public static final int login_playgames = 2131231320;
        public static final int logout_facebook = 2131231321;
        public static final int logout_firebase = 2131231322;
        public static final int logout_google = 2131231323;
        public static final int logout_playgames = 2131231324;
        public static final int mod_ad_revenue = 2131231356;
        public static final int pay = 2131231457;
        public static final int recycler_list = 2131231470;
        public static final int set_bx_id = 2131231506;
        public static final int show_banner = 2131231513;
        public static final int show_interstitial = 2131231514;
        public static final int show_rewarded = 2131231517;
        public static final int tabLayout = 2131231554;
        public static final int unlink_firebase = 2131231617;
        public static final int viewPager = 2131231622;
    }
}
