package com.tradplus.ads.moloco;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {

        }

        public static final int mlcColorPrimary = 0x7f040373;
    }

    public static final class color {
        private color() {

        }

        public static final int moloco_button_background = 0x7f06035c;

        public static final int moloco_cta_background_blue = 0x7f06035d;

        public static final int moloco_icon_button_ripple_fallback = 0x7f06035e;

        public static final int moloco_primary = 0x7f06035f;
    }

    public final static class dimen {
        private dimen() {

        }

        public static final int moloco_ad_badge_padding = 0x7f0702d2;

        public static final int moloco_banner_mute_button_size = 0x7f0702d3;

        public static final int moloco_default_ad_button_padding = 0x7f0702d4;

        public static final int moloco_default_button_size = 0x7f0702d5;

        public static final int moloco_moloco_vast_cta_corner_radius = 0x7f0702d6;

        public static final int moloco_moloco_vast_cta_image_size = 0x7f0702d7;

        public static final int moloco_moloco_vast_cta_image_text_gap = 0x7f0702d8;

        public static final int moloco_moloco_vast_cta_max_width = 0x7f0702d9;

        public static final int moloco_moloco_vast_cta_text_horizontal_padding = 0x7f0702da;

        public static final int moloco_moloco_vast_cta_text_vertical_padding = 0x7f0702db;

        public static final int moloco_mute_button_size = 0x7f0702dc;

        public static final int moloco_playback_control_horizontal_padding = 0x7f0702dd;

        public static final int moloco_playback_control_padding = 0x7f0702de;

        public static final int moloco_vast_cta_corner_radius = 0x7f0702df;

        public static final int moloco_vast_cta_height = 0x7f0702e0;

        public static final int moloco_vast_cta_image_size = 0x7f0702e1;

        public static final int moloco_vast_cta_inner_padding = 0x7f0702e2;

        public static final int moloco_vast_cta_max_width = 0x7f0702e3;

        public static final int moloco_vast_cta_min_width = 0x7f0702e4;

        public static final int moloco_vast_cta_stroke_width = 0x7f0702e5;

        public static final int moloco_vast_icon_max_size = 0x7f0702e6;

        public static final int moloco_vast_progress_bar_corner_radius = 0x7f0702e7;

        public static final int moloco_vast_progress_bar_height = 0x7f0702e8;
    }

    public final static class drawable {

        private drawable() {

        }

        public static final int core_icon_close = 0x7f08016f;

        public static final int core_loading = 0x7f080170;

        public static final int double_arrow_24 = 0x7f080181;

        public static final int ic_round_close_24 = 0x7f080213;

        public static final int ic_round_replay_24 = 0x7f080214;

        public static final int ic_round_skip_next_24 = 0x7f080215;

        public static final int ic_round_volume_off_24 = 0x7f080216;

        public static final int ic_round_volume_up_24 = 0x7f080217;

        public static final int info_badge = 0x7f080225;

        public static final int moloco_close = 0x7f0802d9;

        public static final int moloco_icon_button_background = 0x7f0802da;

        public static final int moloco_moloco_vast_cta_background = 0x7f0802db;

        public static final int moloco_privacy = 0x7f0802dc;

        public static final int moloco_replay = 0x7f0802dd;

        public static final int moloco_skip = 0x7f0802de;

        public static final int moloco_star = 0x7f0802df;

        public static final int moloco_twotone_pause_24 = 0x7f0802e0;

        public static final int moloco_twotone_play_arrow_24 = 0x7f0802e1;

        public static final int moloco_twotone_volume_off_24 = 0x7f0802e2;

        public static final int moloco_twotone_volume_up_24 = 0x7f0802e3;

        public static final int moloco_vast_cta_background = 0x7f0802e4;

        public static final int moloco_volume_off = 0x7f0802e5;

        public static final int moloco_volume_on = 0x7f0802e6;

        public static final int tp_icon = 0x7f08038c;
    }

    public final static class id {
        private id() {

        }

        public static final int btn_close = 0x7f0a00df;

        public static final int moloco_fullscreen_ad_view_id = 0x7f0a03d8;

        public static final int moloco_vast_progress_bar_id = 0x7f0a03d9;

        public static final int tp_drag_buttom = 0x7f0a0521;

        public static final int tp_layout_info = 0x7f0a0524;

        public static final int tp_policy_agree_view = 0x7f0a0536;

        public static final int tp_policy_content_view = 0x7f0a0537;

        public static final int tp_policy_loading_view = 0x7f0a0538;

        public static final int tp_policy_reject_view = 0x7f0a0539;

        public static final int tp_policy_webview_area = 0x7f0a053a;

        public static final int tp_tips = 0x7f0a053f;

        public static final int tp_tx_appname = 0x7f0a0542;
    }

    public final static class integer {
        private integer() {

        }

        public static final int moloco_animated_visibility_fade_duration_ms = 0x7f0b0033;

        public static final int moloco_playback_control_fade_duration_ms = 0x7f0b0034;

        public static final int moloco_vast_renderer_crossfade_duration_ms = 0x7f0b0035;
    }

    public final static class layout {
        private layout() {

        }

        public static final int tp_layout_adinfo = 0x7f0d01e3;

        public static final int tp_layout_consent = 0x7f0d01e4;

        public static final int tp_layout_drap = 0x7f0d01e5;

        public static final int tp_privace_policy_layout = 0x7f0d01f0;
    }

    public final static class string {
        private string() {

        }

        public static final int com_moloco_sdk_xenoss_player_learn_more = 0x7f13007d;

        public static final int com_moloco_sdk_xenoss_player_skip = 0x7f13007e;

        public static final int moloco_mute_button_content_description = 0x7f130188;

        public static final int moloco_mute_button_icon_content_description = 0x7f130189;

        public static final int moloco_playback_control_icon_content_description = 0x7f13018a;

        public static final int moloco_playback_control_parent_content_description = 0x7f13018b;

        public static final int moloco_playback_control_pause = 0x7f13018c;

        public static final int moloco_playback_control_play = 0x7f13018d;

        public static final int moloco_sponsored = 0x7f13018e;
    }

    public final static class style {
        private style() {

        }

        public static final int FullscreenAdActivity = 0x7f140156;

        public static final int Theme_Moloco = 0x7f1402e7;
    }

    public final static class xml {
        private xml() {

        }

        public static final int tp_network_security_config = 0x7f160003;
    }

}
