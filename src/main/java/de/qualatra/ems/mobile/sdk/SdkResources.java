/*
 * Holds fixed integer resource ids as compile-time constants, grouped by resource kind into nested
 * classes: layouts, attribute sets for custom views, integers, raw files, strings, plain ids and
 * one xml file. Each styleable array lists attribute ids, and each index constant next to it gives
 * a position in that array, so an array is always paired with its own indices. Every field is
 * static final with a constant value, so the compiler copies the numbers into calling classes, and
 * a changed value only takes effect once those callers are rebuilt.
 */
package de.qualatra.ems.mobile.sdk;

/**
 * Static library version of {@code R}.
 */
public final class SdkResources {
    /**
     * Layout resource ids, one per layout name, with consecutive values.
     */
    public static final class LayoutIds {
        public static final int ems_auto_native = 0x7f09003b;
        public static final int ems_inflow = 0x7f09003c;
        public static final int ems_nativead = 0x7f09003d;
        public static final int ems_video_player = 0x7f09003e;
    }

    /**
     * Attribute arrays paired with index constants named Array_attribute. An index only has
     * meaning with the array whose name it carries.
     */
    public static final class StyleableIds {
        /**
         * Entries are in ascending order and the index constants below follow that order, so
         * AdsAttrs[AdsAttrs_adUnitId] is AdsAttrs[2], the last entry 0x7f020024.
         */
        public static final int[] AdsAttrs = {0x7f020022, 0x7f020023, 0x7f020024};
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        /**
         * Fifteen attribute ids indexed 0 to 14. The value 0x7f02007f is not in this array, so
         * position 0 holds 0x7f02007e and positions 1 onward start at 0x7f020080.
         */
        public static final int[] GuJEMSAdView = {0x7f02007e, 0x7f020080, 0x7f020081, 0x7f020082, 0x7f020083, 0x7f020084, 0x7f020085, 0x7f020086, 0x7f020087, 0x7f020088, 0x7f020089, 0x7f02008a, 0x7f02008b, 0x7f02008c, 0x7f02008d};
        public static final int GuJEMSAdView_ems_adUnit = 0x00000000;
        public static final int GuJEMSAdView_ems_geo = 0x00000001;
        public static final int GuJEMSAdView_ems_kw = 0x00000002;
        public static final int GuJEMSAdView_ems_lat = 0x00000003;
        public static final int GuJEMSAdView_ems_lon = 0x00000004;
        public static final int GuJEMSAdView_ems_noBillboard = 0x00000005;
        public static final int GuJEMSAdView_ems_noDesktopBillboard = 0x00000006;
        public static final int GuJEMSAdView_ems_noLeaderboard = 0x00000007;
        public static final int GuJEMSAdView_ems_noRectangle = 0x00000008;
        public static final int GuJEMSAdView_ems_noThreeToOne = 0x00000009;
        public static final int GuJEMSAdView_ems_noTwoToOne = 0x0000000a;
        public static final int GuJEMSAdView_ems_onAdEmpty = 0x0000000b;
        public static final int GuJEMSAdView_ems_onAdError = 0x0000000c;
        public static final int GuJEMSAdView_ems_onAdSuccess = 0x0000000d;
        /**
         * Index 14 is the last of the fifteen entries, 0x7f02008d.
         */
        public static final int GuJEMSAdView_ems_zoneId = 0x0000000e;
        /**
         * These are the same first five ids, in the same order, as in GuJEMSAdView, so these five
         * indices equal the ones with the same suffix there.
         */
        public static final int[] GuJEMSInFlowView = {0x7f02007e, 0x7f020080, 0x7f020081, 0x7f020082, 0x7f020083};
        public static final int GuJEMSInFlowView_ems_adUnit = 0x00000000;
        public static final int GuJEMSInFlowView_ems_geo = 0x00000001;
        public static final int GuJEMSInFlowView_ems_kw = 0x00000002;
        public static final int GuJEMSInFlowView_ems_lat = 0x00000003;
        public static final int GuJEMSInFlowView_ems_lon = 0x00000004;
        /**
         * This array adds 0x7f02007f in second place, which shifts every later entry one position
         * against the other two views.
         */
        public static final int[] GuJEMSVideoPlayer = {0x7f02007e, 0x7f02007f, 0x7f020080, 0x7f020081, 0x7f020082, 0x7f020083};
        public static final int GuJEMSVideoPlayer_ems_adUnit = 0x00000000;
        public static final int GuJEMSVideoPlayer_ems_autoPlayAds = 0x00000001;
        /**
         * Here ems_geo is index 2, against 1 in GuJEMSAdView and GuJEMSInFlowView, because
         * autoPlayAds sits at 1. Indices must therefore never be taken from another view's
         * constants.
         */
        public static final int GuJEMSVideoPlayer_ems_geo = 0x00000002;
        public static final int GuJEMSVideoPlayer_ems_kw = 0x00000003;
        public static final int GuJEMSVideoPlayer_ems_lat = 0x00000004;
        public static final int GuJEMSVideoPlayer_ems_lon = 0x00000005;
        /**
         * Three ascending ids, read through indices 0 to 2 below.
         */
        public static final int[] LoadingImageView = {0x7f02004b, 0x7f0200a9, 0x7f0200aa};
        public static final int LoadingImageView_circleCrop = 0x00000000;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
        /**
         * Three ascending ids, read through indices 0 to 2 below.
         */
        public static final int[] SignInButton = {0x7f020044, 0x7f02005a, 0x7f0200e3};
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
    }

    /**
     * Integer resource ids with consecutive values.
     */
    public static final class IntegerIds {
        public static final int ems_location_maxage_ms = 0x7f080007;
        public static final int google_play_services_version = 0x7f080008;
    }

    /**
     * Raw resource ids. The declaration order differs from the numeric order, since ems_remote_cfg
     * has the lower value, which has no effect because callers refer to each field by name.
     */
    public static final class RawIds {
        public static final int largeDisplay = 0x7f030006;
        public static final int ems_remote_cfg = 0x7f030004;
    }

    /**
     * String resource ids, listed in ascending value order with gaps between them; for example,
     * 0x7f0d0114 is absent between the install_title and notification_ticker entries.
     */
    public static final class StringIds {
        public static final int common_google_play_services_enable_button = 0x7f0d010e;
        public static final int common_google_play_services_enable_text = 0x7f0d010f;
        public static final int common_google_play_services_enable_title = 0x7f0d0110;
        public static final int common_google_play_services_install_button = 0x7f0d0111;
        public static final int common_google_play_services_install_text = 0x7f0d0112;
        public static final int common_google_play_services_install_title = 0x7f0d0113;
        public static final int common_google_play_services_notification_ticker = 0x7f0d0115;
        public static final int common_google_play_services_unknown_issue = 0x7f0d0116;
        public static final int common_google_play_services_unsupported_text = 0x7f0d0117;
        public static final int common_google_play_services_update_button = 0x7f0d0118;
        public static final int common_google_play_services_update_text = 0x7f0d0119;
        public static final int common_google_play_services_update_title = 0x7f0d011a;
        public static final int common_google_play_services_updating_text = 0x7f0d011b;
        public static final int common_google_play_services_wear_update_text = 0x7f0d011c;
        public static final int common_open_on_phone = 0x7f0d011d;
        public static final int common_signin_button_text = 0x7f0d011e;
        public static final int common_signin_button_text_long = 0x7f0d011f;
        /**
         * The ems_ entries from here take consecutive values from 0x7f0d0137 through 0x7f0d015f,
         * 41 in all, one per line.
         */
        public static final int ems_adUnit = 0x7f0d0137;
        public static final int ems_attributePrefix = 0x7f0d0138;
        public static final int ems_close = 0x7f0d0139;
        public static final int ems_deviceId = 0x7f0d013a;
        public static final int ems_dfpNetwork = 0x7f0d013b;
        public static final int ems_geo = 0x7f0d013c;
        public static final int ems_inflowAdcall = 0x7f0d013d;
        public static final int ems_jsonKeyword = 0x7f0d013e;
        public static final int ems_jsonLocalConfigFileName = 0x7f0d013f;
        public static final int ems_jsonLocalVariablesFileName = 0x7f0d0140;
        public static final int ems_jsonRefreshCapVariables = 0x7f0d0141;
        public static final int ems_jsonRemoteConfigFileName = 0x7f0d0142;
        public static final int ems_jsonUrlAppend = 0x7f0d0143;
        public static final int ems_jsonUrlReplace = 0x7f0d0144;
        public static final int ems_jsonVariablesScript = 0x7f0d0145;
        public static final int ems_jws_root = 0x7f0d0146;
        public static final int ems_keyword = 0x7f0d0147;
        public static final int ems_latitude = 0x7f0d0148;
        public static final int ems_loading = 0x7f0d0149;
        public static final int ems_longitude = 0x7f0d014a;
        public static final int ems_native_ad_marker = 0x7f0d014b;
        public static final int ems_nkeyword = 0x7f0d014c;
        public static final int ems_noBillboard = 0x7f0d014d;
        public static final int ems_noDesktopBillboard = 0x7f0d014e;
        public static final int ems_noLeaderboard = 0x7f0d014f;
        public static final int ems_noRectangle = 0x7f0d0150;
        public static final int ems_noThreeToOne = 0x7f0d0151;
        public static final int ems_noTwoToOne = 0x7f0d0152;
        public static final int ems_onAdEmpty = 0x7f0d0153;
        public static final int ems_onAdError = 0x7f0d0154;
        public static final int ems_onAdSuccess = 0x7f0d0155;
        public static final int ems_pBatteryLevel = 0x7f0d0156;
        public static final int ems_pGpsAltitude = 0x7f0d0157;
        public static final int ems_pGpsVelocity = 0x7f0d0158;
        public static final int ems_pIdForAdvertiser = 0x7f0d0159;
        public static final int ems_pSdkVersion = 0x7f0d015a;
        public static final int ems_pStatusParam = 0x7f0d015b;
        public static final int ems_siteId = 0x7f0d015c;
        public static final int ems_sound = 0x7f0d015d;
        public static final int ems_videoAdcall = 0x7f0d015e;
        public static final int ems_zoneId = 0x7f0d015f;
        /**
         * Six consecutive ids, 0x7f0d0199 through 0x7f0d019e, in name order.
         */
        public static final int s1 = 0x7f0d0199;
        public static final int s2 = 0x7f0d019a;
        public static final int s3 = 0x7f0d019b;
        public static final int s4 = 0x7f0d019c;
        public static final int s5 = 0x7f0d019d;
        public static final int s6 = 0x7f0d019e;
    }

    /**
     * Ids listed in ascending value order. Some names, such as ems_video_player, also appear in
     * LayoutIds with a different value, 0x7f0701c7 here against 0x7f09003e there, so the enclosing
     * class decides which id is used.
     */
    public static final class OptionIds {
        public static final int adjust_height = 0x7f070189;
        public static final int adjust_width = 0x7f07018a;
        public static final int auto = 0x7f07018f;
        public static final int contentad_advertiser = 0x7f0701ab;
        public static final int contentad_body = 0x7f0701ac;
        public static final int contentad_call_to_action = 0x7f0701ad;
        public static final int contentad_headline = 0x7f0701ae;
        public static final int contentad_image = 0x7f0701af;
        public static final int contentad_logo = 0x7f0701b0;
        public static final int contentad_marker = 0x7f0701b1;
        public static final int dark = 0x7f0701b4;
        /**
         * The ems_inflow_ and ems_video_player ids run consecutively from 0x7f0701c2 to
         * 0x7f0701c9.
         */
        public static final int ems_inflow_close = 0x7f0701c2;
        public static final int ems_inflow_player = 0x7f0701c3;
        public static final int ems_inflow_sound = 0x7f0701c4;
        public static final int ems_inflow_view = 0x7f0701c5;
        public static final int ems_inflow_view_relative = 0x7f0701c6;
        public static final int ems_video_player = 0x7f0701c7;
        public static final int ems_video_player_ui = 0x7f0701c8;
        public static final int ems_video_player_view = 0x7f0701c9;
        public static final int icon_only = 0x7f0701ee;
        public static final int light = 0x7f07020f;
        public static final int none = 0x7f07022a;
        public static final int standard = 0x7f07025f;
        public static final int wide = 0x7f070291;
    }

    /**
     * The single xml resource id.
     */
    public static final class XmlIds {
        public static final int ems_dfpmapping = 0x7f100000;
    }

}
