package com.umeng.message.push;

public final class R {
    private R() {
    }

    public static final class string {
        public static int umeng_p_btn_detail = 2131820840;

        private string() {
        }
    }

    public static final class layout {
        public static int umeng_p_fi_layout = 2131493014;
        public static int umeng_p_interstitial_btm_layout = 2131493015;
        public static int umeng_p_interstitial_layout = 2131493016;
        public static int upush_notification_banner_layout = 2131493017;
        public static int upush_notification_shade_layout = 2131493018;

        private layout() {
        }
    }

    public static final class id {
        public static int um_interstitial_bottom = 2131296873;
        public static int um_interstitial_btn_detail = 2131296874;
        public static int um_interstitial_content = 2131296875;
        public static int um_interstitial_frame = 2131296876;
        public static int um_interstitial_iv_close = 2131296877;
        public static int um_interstitial_iv_logo = 2131296878;
        public static int um_interstitial_mark = 2131296879;
        public static int um_interstitial_tv_content = 2131296880;
        public static int um_interstitial_tv_title = 2131296881;
        public static int umeng_fi_close = 2131296882;
        public static int umeng_fi_img = 2131296883;
        public static int umeng_fi_mark = 2131296884;
        public static int upush_notification_app_name = 2131296889;
        public static int upush_notification_banner = 2131296890;
        public static int upush_notification_content = 2131296891;
        public static int upush_notification_content_layout = 2131296892;
        public static int upush_notification_date = 2131296893;
        public static int upush_notification_large_iv = 2131296894;
        public static int upush_notification_shade_iv = 2131296895;
        public static int upush_notification_small_icon = 2131296896;
        public static int upush_notification_title = 2131296897;
        public static int upush_notification_top_layout = 2131296898;

        private id() {
        }
    }

    public static final class drawable {
        public static int umeng_p_btn_blue = 2131231095;
        public static int umeng_p_fb_close = 2131231096;
        public static int umeng_p_fb_mark = 2131231097;
        public static int umeng_p_fi_close = 2131231098;
        public static int umeng_p_fi_mark = 2131231099;
        public static int umeng_p_interstitial_mark = 2131231100;
        public static int umeng_p_sound_off = 2131231101;
        public static int umeng_p_sound_on = 2131231102;

        private drawable() {
        }
    }

    public static final class color {
        public static int upush_notification_content_color = 2131100465;
        public static int upush_notification_title_color = 2131100466;

        private color() {
        }
    }
}
