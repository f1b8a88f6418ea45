package com.google.android.gms.identity;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int cameraBearing = 2130903101;
        public static final int cameraTargetLat = 2130903102;
        public static final int cameraTargetLng = 2130903103;
        public static final int cameraTilt = 2130903104;
        public static final int cameraZoom = 2130903105;
        public static final int circleCrop = 2130903108;
        public static final int imageAspectRatio = 2130903157;
        public static final int imageAspectRatioAdjust = 2130903158;
        public static final int liteMode = 2130903176;
        public static final int mapType = 2130903179;
        public static final int uiCompass = 2130903264;
        public static final int uiMapToolbar = 2130903265;
        public static final int uiRotateGestures = 2130903266;
        public static final int uiScrollGestures = 2130903267;
        public static final int uiTiltGestures = 2130903268;
        public static final int uiZoomControls = 2130903269;
        public static final int uiZoomGestures = 2130903270;
        public static final int useViewLifecycle = 2130903271;
        public static final int zOrderOnTop = 2130903283;
    }

    public static final class color {

        private color() {
        }

        public static final int common_action_bar_splitter = 2131034150;
        public static final int common_signin_btn_dark_text_default = 2131034151;
        public static final int common_signin_btn_dark_text_disabled = 2131034152;
        public static final int common_signin_btn_dark_text_focused = 2131034153;
        public static final int common_signin_btn_dark_text_pressed = 2131034154;
        public static final int common_signin_btn_default_background = 2131034155;
        public static final int common_signin_btn_light_text_default = 2131034156;
        public static final int common_signin_btn_light_text_disabled = 2131034157;
        public static final int common_signin_btn_light_text_focused = 2131034158;
        public static final int common_signin_btn_light_text_pressed = 2131034159;
        public static final int common_signin_btn_text_dark = 2131034160;
        public static final int common_signin_btn_text_light = 2131034161;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131165262;
        public static final int common_ic_googleplayservices = 2131165263;
        public static final int common_signin_btn_icon_dark = 2131165264;
        public static final int common_signin_btn_icon_disabled_dark = 2131165265;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2131165266;
        public static final int common_signin_btn_icon_disabled_focus_light = 2131165267;
        public static final int common_signin_btn_icon_disabled_light = 2131165268;
        public static final int common_signin_btn_icon_focus_dark = 2131165269;
        public static final int common_signin_btn_icon_focus_light = 2131165270;
        public static final int common_signin_btn_icon_light = 2131165271;
        public static final int common_signin_btn_icon_normal_dark = 2131165272;
        public static final int common_signin_btn_icon_normal_light = 2131165273;
        public static final int common_signin_btn_icon_pressed_dark = 2131165274;
        public static final int common_signin_btn_icon_pressed_light = 2131165275;
        public static final int common_signin_btn_text_dark = 2131165276;
        public static final int common_signin_btn_text_disabled_dark = 2131165277;
        public static final int common_signin_btn_text_disabled_focus_dark = 2131165278;
        public static final int common_signin_btn_text_disabled_focus_light = 2131165279;
        public static final int common_signin_btn_text_disabled_light = 2131165280;
        public static final int common_signin_btn_text_focus_dark = 2131165281;
        public static final int common_signin_btn_text_focus_light = 2131165282;
        public static final int common_signin_btn_text_light = 2131165283;
        public static final int common_signin_btn_text_normal_dark = 2131165284;
        public static final int common_signin_btn_text_normal_light = 2131165285;
        public static final int common_signin_btn_text_pressed_dark = 2131165286;
        public static final int common_signin_btn_text_pressed_light = 2131165287;
        public static final int ic_plusone_medium_off_client = 2131165298;
        public static final int ic_plusone_small_off_client = 2131165299;
        public static final int ic_plusone_standard_off_client = 2131165300;
        public static final int ic_plusone_tall_off_client = 2131165301;
        public static final int powered_by_google_dark = 2131165313;
        public static final int powered_by_google_light = 2131165314;
    }

    public static final class id {

        private id() {
        }

        public static final int adjust_height = 2131230747;
        public static final int adjust_width = 2131230748;
        public static final int hybrid = 2131230789;
        public static final int none = 2131230814;
        public static final int normal = 2131230815;
        public static final int satellite = 2131230829;
        public static final int terrain = 2131230861;
        public static final int wrap_content = 2131230887;
    }

    public static final class integer {

        private integer() {
        }

        public static final int google_play_services_version = 2131296259;
    }

    public static final class string {

        private string() {
        }

        public static final int auth_google_play_services_client_facebook_display_name = 2131558499;
        public static final int auth_google_play_services_client_google_display_name = 2131558500;
        public static final int common_android_wear_notification_needs_update_text = 2131558506;
        public static final int common_android_wear_update_text = 2131558507;
        public static final int common_android_wear_update_title = 2131558508;
        public static final int common_google_play_services_api_unavailable_text = 2131558509;
        public static final int common_google_play_services_enable_button = 2131558510;
        public static final int common_google_play_services_enable_text = 2131558511;
        public static final int common_google_play_services_enable_title = 2131558512;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131558513;
        public static final int common_google_play_services_install_button = 2131558514;
        public static final int common_google_play_services_install_text_phone = 2131558515;
        public static final int common_google_play_services_install_text_tablet = 2131558516;
        public static final int common_google_play_services_install_title = 2131558517;
        public static final int common_google_play_services_invalid_account_text = 2131558518;
        public static final int common_google_play_services_invalid_account_title = 2131558519;
        public static final int common_google_play_services_needs_enabling_title = 2131558520;
        public static final int common_google_play_services_network_error_text = 2131558521;
        public static final int common_google_play_services_network_error_title = 2131558522;
        public static final int common_google_play_services_notification_needs_update_title = 2131558523;
        public static final int common_google_play_services_notification_ticker = 2131558524;
        public static final int common_google_play_services_sign_in_failed_text = 2131558525;
        public static final int common_google_play_services_sign_in_failed_title = 2131558526;
        public static final int common_google_play_services_unknown_issue = 2131558527;
        public static final int common_google_play_services_unsupported_text = 2131558528;
        public static final int common_google_play_services_unsupported_title = 2131558529;
        public static final int common_google_play_services_update_button = 2131558530;
        public static final int common_google_play_services_update_text = 2131558531;
        public static final int common_google_play_services_update_title = 2131558532;
        public static final int common_google_play_services_updating_text = 2131558533;
        public static final int common_google_play_services_updating_title = 2131558534;
        public static final int common_open_on_phone = 2131558535;
        public static final int common_signin_button_text = 2131558536;
        public static final int common_signin_button_text_long = 2131558537;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] LoadingImageView = {2130903108, 2130903157, 2130903158};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] MapAttrs = {2130903101, 2130903102, 2130903103, 2130903104, 2130903105, 2130903176, 2130903179, 2130903264, 2130903265, 2130903266, 2130903267, 2130903268, 2130903269, 2130903270, 2130903271, 2130903283};
        public static final int MapAttrs_cameraBearing = 0;
        public static final int MapAttrs_cameraTargetLat = 1;
        public static final int MapAttrs_cameraTargetLng = 2;
        public static final int MapAttrs_cameraTilt = 3;
        public static final int MapAttrs_cameraZoom = 4;
        public static final int MapAttrs_liteMode = 5;
        public static final int MapAttrs_mapType = 6;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 8;
        public static final int MapAttrs_uiRotateGestures = 9;
        public static final int MapAttrs_uiScrollGestures = 10;
        public static final int MapAttrs_uiTiltGestures = 11;
        public static final int MapAttrs_uiZoomControls = 12;
        public static final int MapAttrs_uiZoomGestures = 13;
        public static final int MapAttrs_useViewLifecycle = 14;
        public static final int MapAttrs_zOrderOnTop = 15;
    }
}
