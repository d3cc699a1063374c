package com.gallador.fairbidadmob;

public final class R {
    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int font = 2130903213;
        public static final int fontProviderAuthority = 2130903215;
        public static final int fontProviderCerts = 2130903216;
        public static final int fontProviderFetchStrategy = 2130903217;
        public static final int fontProviderFetchTimeout = 2130903218;
        public static final int fontProviderPackage = 2130903219;
        public static final int fontProviderQuery = 2130903220;
        public static final int fontStyle = 2130903221;
        public static final int fontWeight = 2130903222;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034252;
        public static final int notification_icon_bg_color = 2131034253;
        public static final int notification_material_background_media_default_color = 2131034254;
        public static final int primary_text_default_material_dark = 2131034259;
        public static final int ripple_material_light = 2131034272;
        public static final int secondary_text_default_material_dark = 2131034273;
        public static final int secondary_text_default_material_light = 2131034274;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099754;
        public static final int compat_button_inset_vertical_material = 2131099755;
        public static final int compat_button_padding_horizontal_material = 2131099756;
        public static final int compat_button_padding_vertical_material = 2131099757;
        public static final int compat_control_corner_material = 2131099758;
        public static final int notification_action_icon_size = 2131099882;
        public static final int notification_action_text_size = 2131099883;
        public static final int notification_big_circle_margin = 2131099884;
        public static final int notification_content_margin_start = 2131099885;
        public static final int notification_large_icon_height = 2131099886;
        public static final int notification_large_icon_width = 2131099887;
        public static final int notification_main_column_padding_top = 2131099888;
        public static final int notification_media_narrow_margin = 2131099889;
        public static final int notification_right_icon_size = 2131099890;
        public static final int notification_right_side_padding_top = 2131099891;
        public static final int notification_small_icon_background_padding = 2131099892;
        public static final int notification_small_icon_size_as_large = 2131099893;
        public static final int notification_subtext_size = 2131099894;
        public static final int notification_top_pad = 2131099895;
        public static final int notification_top_pad_large_text = 2131099896;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165425;
        public static final int notification_bg = 2131165426;
        public static final int notification_bg_low = 2131165427;
        public static final int notification_bg_low_normal = 2131165428;
        public static final int notification_bg_low_pressed = 2131165429;
        public static final int notification_bg_normal = 2131165430;
        public static final int notification_bg_normal_pressed = 2131165431;
        public static final int notification_icon_background = 2131165432;
        public static final int notification_template_icon_bg = 2131165433;
        public static final int notification_template_icon_low_bg = 2131165434;
        public static final int notification_tile_bg = 2131165435;
        public static final int notify_panel_notification_icon_bg = 2131165436;
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230761;
        public static final int blocking = 2131230777;
        public static final int cancel_action = 2131230782;
        public static final int chronometer = 2131230789;
        public static final int end_padder = 2131230830;
        public static final int forever = 2131230841;
        public static final int icon = 2131230870;
        public static final int icon_group = 2131230871;
        public static final int info = 2131230877;
        public static final int italic = 2131230888;
        public static final int line1 = 2131230894;
        public static final int line3 = 2131230895;
        public static final int media_actions = 2131230900;
        public static final int normal = 2131230914;
        public static final int notification_background = 2131230915;
        public static final int notification_main_column = 2131230916;
        public static final int notification_main_column_container = 2131230917;
        public static final int right_icon = 2131230947;
        public static final int right_side = 2131230948;
        public static final int status_bar_latest_event_content = 2131230999;
        public static final int text = 2131231009;
        public static final int text2 = 2131231010;
        public static final int time = 2131231018;
        public static final int title = 2131231019;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296266;
        public static final int status_bar_notification_info_maxnum = 2131296271;
    }

    public static final class layout {
        public static final int notification_action = 2131361874;
        public static final int notification_action_tombstone = 2131361875;
        public static final int notification_media_action = 2131361876;
        public static final int notification_media_cancel_action = 2131361877;
        public static final int notification_template_big_media = 2131361878;
        public static final int notification_template_big_media_custom = 2131361879;
        public static final int notification_template_big_media_narrow = 2131361880;
        public static final int notification_template_big_media_narrow_custom = 2131361881;
        public static final int notification_template_custom_big = 2131361882;
        public static final int notification_template_icon_group = 2131361883;
        public static final int notification_template_lines_media = 2131361884;
        public static final int notification_template_media = 2131361885;
        public static final int notification_template_media_custom = 2131361886;
        public static final int notification_template_part_chronometer = 2131361887;
        public static final int notification_template_part_time = 2131361888;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131492955;
        public static final int s1 = 2131493087;
        public static final int s2 = 2131493088;
        public static final int s3 = 2131493089;
        public static final int s4 = 2131493090;
        public static final int s5 = 2131493091;
        public static final int s6 = 2131493092;
        public static final int s7 = 2131493093;
        public static final int status_bar_notification_info_overflow = 2131493102;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558694;
        public static final int TextAppearance_Compat_Notification_Info = 2131558695;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558696;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558697;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558698;
        public static final int TextAppearance_Compat_Notification_Media = 2131558699;
        public static final int TextAppearance_Compat_Notification_Time = 2131558700;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558701;
        public static final int TextAppearance_Compat_Notification_Title = 2131558702;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558703;
        public static final int Theme_IAPTheme = 2131558741;
        public static final int Widget_Compat_NotificationActionContainer = 2131558821;
        public static final int Widget_Compat_NotificationActionText = 2131558822;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130903074, 2130903075, 2130903076};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220};
        public static final int[] FontFamilyFont = new int[]{2130903213, 2130903221, 2130903222};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
