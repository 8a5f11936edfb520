package com.mintegral.msdk.mtgjscommon;

public final class R {
    public static final class color {
        public static final int mintegral_video_common_alertview_bg = 0x7f0500b0;
        public static final int mintegral_video_common_alertview_cancel_button_bg_default = 0x7f0500b1;
        public static final int mintegral_video_common_alertview_cancel_button_bg_pressed = 0x7f0500b2;
        public static final int mintegral_video_common_alertview_cancel_button_textcolor = 0x7f0500b3;
        public static final int mintegral_video_common_alertview_confirm_button_bg_default = 0x7f0500b4;
        public static final int mintegral_video_common_alertview_confirm_button_bg_pressed = 0x7f0500b5;
        public static final int mintegral_video_common_alertview_confirm_button_textcolor = 0x7f0500b6;
        public static final int mintegral_video_common_alertview_content_textcolor = 0x7f0500b7;
        public static final int mintegral_video_common_alertview_title_textcolor = 0x7f0500b8;
    }

    public static final class dimen {
        public static final int mintegral_video_common_alertview_bg_padding = 0x7f0600a4;
        public static final int mintegral_video_common_alertview_button_height = 0x7f0600a5;
        public static final int mintegral_video_common_alertview_button_margintop = 0x7f0600a6;
        public static final int mintegral_video_common_alertview_button_radius = 0x7f0600a7;
        public static final int mintegral_video_common_alertview_button_textsize = 0x7f0600a8;
        public static final int mintegral_video_common_alertview_button_width = 0x7f0600a9;
        public static final int mintegral_video_common_alertview_content_margintop = 0x7f0600aa;
        public static final int mintegral_video_common_alertview_content_size = 0x7f0600ab;
        public static final int mintegral_video_common_alertview_contentview_maxwidth = 0x7f0600ac;
        public static final int mintegral_video_common_alertview_contentview_minwidth = 0x7f0600ad;
        public static final int mintegral_video_common_alertview_title_size = 0x7f0600ae;
    }

    public static final class drawable {
        public static final int mintegral_cm_alertview_bg = 0x7f070140;
        public static final int mintegral_cm_alertview_cancel_bg = 0x7f070141;
        public static final int mintegral_cm_alertview_cancel_bg_nor = 0x7f070142;
        public static final int mintegral_cm_alertview_cancel_bg_pressed = 0x7f070143;
        public static final int mintegral_cm_alertview_confirm_bg = 0x7f070144;
        public static final int mintegral_cm_alertview_confirm_bg_nor = 0x7f070145;
        public static final int mintegral_cm_alertview_confirm_bg_pressed = 0x7f070146;
        public static final int mintegral_cm_backward = 0x7f070147;
        public static final int mintegral_cm_backward_disabled = 0x7f070148;
        public static final int mintegral_cm_backward_nor = 0x7f070149;
        public static final int mintegral_cm_backward_selected = 0x7f07014a;
        public static final int mintegral_cm_end_animation = 0x7f07014b;
        public static final int mintegral_cm_exits = 0x7f07014c;
        public static final int mintegral_cm_exits_nor = 0x7f07014d;
        public static final int mintegral_cm_exits_selected = 0x7f07014e;
        public static final int mintegral_cm_forward = 0x7f07014f;
        public static final int mintegral_cm_forward_disabled = 0x7f070150;
        public static final int mintegral_cm_forward_nor = 0x7f070151;
        public static final int mintegral_cm_forward_selected = 0x7f070152;
        public static final int mintegral_cm_head = 0x7f070153;
        public static final int mintegral_cm_highlight = 0x7f070154;
        public static final int mintegral_cm_progress = 0x7f070155;
        public static final int mintegral_cm_refresh = 0x7f070156;
        public static final int mintegral_cm_refresh_nor = 0x7f070157;
        public static final int mintegral_cm_refresh_selected = 0x7f070158;
        public static final int mintegral_cm_tail = 0x7f070159;
    }

    public static final class id {
        public static final int linescroll = 0x7f0801d1;
        public static final int mintegral_jscommon_checkBox = 0x7f080201;
        public static final int mintegral_jscommon_okbutton = 0x7f080202;
        public static final int mintegral_jscommon_webcontent = 0x7f080203;
        public static final int mintegral_video_common_alertview_cancel_button = 0x7f080223;
        public static final int mintegral_video_common_alertview_confirm_button = 0x7f080224;
        public static final int mintegral_video_common_alertview_contentview = 0x7f080225;
        public static final int mintegral_video_common_alertview_titleview = 0x7f080226;
        public static final int progressBar1 = 0x7f080251;
        public static final int textView = 0x7f080298;
    }

    public static final class layout {
        public static final int loading_alert = 0x7f0b0084;
        public static final int mintegral_cm_alertview = 0x7f0b0087;
        public static final int mintegral_jscommon_authoritylayout = 0x7f0b0089;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0007;
        public static final int MintegralAppTheme = 0x7f0e00cf;
    }

    public static final class xml {
        public static final int mtg_provider_paths = 0x7f100008;
        public static final int network_security_config = 0x7f100009;
    }
}
