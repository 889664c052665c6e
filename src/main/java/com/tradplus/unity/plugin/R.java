package com.tradplus.unity.plugin;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int tp_ad = 2131231613;

        private drawable() {
        }
    }

    public static final class id {

        public static final int tp_ad_choices_container = 2131363097;
        public static final int tp_layout_ad = 2131363107;
        public static final int tp_ll_ad_choices = 2131363112;
        public static final int tp_ll_nativebanner = 2131363113;
        public static final int tp_mopub_native_main_image = 2131363115;
        public static final int tp_native_ad_choice = 2131363117;
        public static final int tp_native_advertiser = 2131363119;
        public static final int tp_native_cta_btn = 2131363120;
        public static final int tp_native_icon_image = 2131363121;
        public static final int tp_native_main_image = 2131363122;
        public static final int tp_native_star = 2131363123;
        public static final int tp_native_text = 2131363124;
        public static final int tp_native_title = 2131363125;
        public static final int tp_splash_container = 2131363131;
        public static final int tp_star_container = 2131363133;
        public static final int tp_star_score = 2131363134;

        public static final int native_outer_view = 2131362883;

        private id() {
        }
    }

    public static final class layout {

        public static final int tp_native_ad_list_item = 2131558886;
        public static final int tp_native_banner_ad_unit = 2131558891;
        public static final int tp_splash_activity = 2131558897;

        private layout() {
        }
    }

    public static final class raw {
        public static final int keep = 2131886087;

        private raw() {
        }
    }

}
