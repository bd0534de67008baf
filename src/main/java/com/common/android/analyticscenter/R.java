package com.common.android.analyticscenter;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772177;
        public static final int circleCrop = 2130772149;
        public static final int colorScheme = 2130772178;
        public static final int imageAspectRatio = 2130772148;
        public static final int imageAspectRatioAdjust = 2130772147;
        public static final int scopeUris = 2130772179;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131361887;
        public static final int common_google_signin_btn_text_dark_default = 2131361818;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361819;
        public static final int common_google_signin_btn_text_dark_focused = 2131361820;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361821;
        public static final int common_google_signin_btn_text_light = 2131361888;
        public static final int common_google_signin_btn_text_light_default = 2131361822;
        public static final int common_google_signin_btn_text_light_disabled = 2131361823;
        public static final int common_google_signin_btn_text_light_focused = 2131361824;
        public static final int common_google_signin_btn_text_light_pressed = 2131361825;
        public static final int common_google_signin_btn_tint = 2131361889;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837625;
        public static final int common_google_signin_btn_icon_dark = 2130837626;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837627;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837628;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837629;
        public static final int common_google_signin_btn_icon_disabled = 2130837630;
        public static final int common_google_signin_btn_icon_light = 2130837631;
        public static final int common_google_signin_btn_icon_light_focused = 2130837632;
        public static final int common_google_signin_btn_icon_light_normal = 2130837633;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837634;
        public static final int common_google_signin_btn_text_dark = 2130837635;
        public static final int common_google_signin_btn_text_dark_focused = 2130837636;
        public static final int common_google_signin_btn_text_dark_normal = 2130837637;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837638;
        public static final int common_google_signin_btn_text_disabled = 2130837639;
        public static final int common_google_signin_btn_text_light = 2130837640;
        public static final int common_google_signin_btn_text_light_focused = 2130837641;
        public static final int common_google_signin_btn_text_light_normal = 2130837642;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837643;
        public static final int googleg_disabled_color_18 = 2130837729;
        public static final int googleg_standard_color_18 = 2130837730;
    }

    public static final class id {
        public static final int adjust_height = 2131427361;
        public static final int adjust_width = 2131427362;
        public static final int auto = 2131427371;
        public static final int dark = 2131427372;
        public static final int icon_only = 2131427368;
        public static final int light = 2131427373;
        public static final int none = 2131427346;
        public static final int standard = 2131427369;
        public static final int wide = 2131427370;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class string {
        public static final int app_name = 2131099713;
        public static final int common_google_play_services_enable_button = 2131099667;
        public static final int common_google_play_services_enable_text = 2131099668;
        public static final int common_google_play_services_enable_title = 2131099669;
        public static final int common_google_play_services_install_button = 2131099670;
        public static final int common_google_play_services_install_text = 2131099671;
        public static final int common_google_play_services_install_title = 2131099672;
        public static final int common_google_play_services_notification_channel_name = 2131099673;
        public static final int common_google_play_services_notification_ticker = 2131099674;
        public static final int common_google_play_services_unknown_issue = 2131099675;
        public static final int common_google_play_services_unsupported_text = 2131099676;
        public static final int common_google_play_services_update_button = 2131099677;
        public static final int common_google_play_services_update_text = 2131099678;
        public static final int common_google_play_services_update_title = 2131099679;
        public static final int common_google_play_services_updating_text = 2131099680;
        public static final int common_google_play_services_wear_update_text = 2131099681;
        public static final int common_open_on_phone = 2131099682;
        public static final int common_signin_button_text = 2131099683;
        public static final int common_signin_button_text_long = 2131099684;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = { 2130772147, 2130772148, 2130772149 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 2130772177, 2130772178, 2130772179 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
