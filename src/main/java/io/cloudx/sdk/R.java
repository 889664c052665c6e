package io.cloudx.sdk;

public final class R {
    private R() {}

    public static final class bool {
        public static final int isTablet = 2131034118;

        private bool() {}
    }

    public static final class id {
        public static final int cloudx_native_image_asset_uri = 2131362049;
        public static final int cloudx_nib_body = 2131362050;
        public static final int cloudx_nib_cta = 2131362051;
        public static final int cloudx_nib_icon = 2131362052;
        public static final int cloudx_nib_media = 2131362053;
        public static final int cloudx_nib_options = 2131362054;
        public static final int cloudx_nib_title = 2131362055;

        private id() {}
    }

    public static final class layout {
        public static final int cloudx_native_in_banner_compact = 2131558629;
        public static final int cloudx_native_in_banner_compact_visible_media = 2131558630;
        public static final int cloudx_native_in_banner_mrec = 2131558631;

        private layout() {}
    }
}
