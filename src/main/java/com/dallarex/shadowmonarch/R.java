package com.dallarex.shadowmonarch;

public final class R {

    private R() {}

    public static final class anim {
        public static int button_click = 0x7f010018;
        public static int button_success = 0x7f010019;
        public static int dialog_enter = 0x7f01001e;
        public static int dialog_exit = 0x7f01001f;
        public static int fade_in = 0x7f010020;
        public static int fade_out = 0x7f010021;
        public static int form_transition_in = 0x7f010022;
        public static int form_transition_out = 0x7f010023;
        public static int pulse_glow = 0x7f010034;
        public static int pulse_glow_divider = 0x7f010035;
        public static int rotate_scan = 0x7f010036;
        public static int rotate_slow = 0x7f010037;
        public static int scale_pulse = 0x7f010038;
        public static int scale_up = 0x7f010039;
        public static int slide_down = 0x7f01003a;
        public static int slide_in_from_left = 0x7f01003b;
        public static int slide_in_from_right = 0x7f01003c;
        public static int slide_in_right = 0x7f01003d;
        public static int slide_out_left = 0x7f01003e;
        public static int slide_out_to_left = 0x7f01003f;
        public static int slide_out_to_right = 0x7f010040;
        public static int slide_up = 0x7f010041;
        public static int slide_up_fade_in = 0x7f010042;
        public static int tab_selected = 0x7f010043;
        public static int typing_text = 0x7f010044;

        private anim() {}
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int black = 0x7f050022;
        public static int blue = 0x7f050023;
        public static int button_bg = 0x7f05002e;
        public static int card_bg = 0x7f050033;
        public static int completed_bg = 0x7f050043;
        public static int completed_color = 0x7f050044;
        public static int cyan_accent = 0x7f050045;
        public static int dark_gray = 0x7f050046;
        public static int exp_color = 0x7f050073;
        public static int gray = 0x7f050076;
        public static int green = 0x7f050077;
        public static int header_bg = 0x7f050078;
        public static int mission_failed = 0x7f0502d2;
        public static int mission_success = 0x7f0502d3;
        public static int red = 0x7f050315;
        public static int red_accent = 0x7f050316;
        public static int sl_accent_blue = 0x7f05031d;
        public static int sl_bright_blue = 0x7f05031e;
        public static int sl_dark_blue = 0x7f05031f;
        public static int sl_light_blue = 0x7f050320;
        public static int sl_medium_blue = 0x7f050321;
        public static int sl_purple = 0x7f050322;
        public static int sl_text_blue = 0x7f050323;
        public static int tab_selected = 0x7f05032a;
        public static int tab_unselected = 0x7f05032b;
        public static int teal_200 = 0x7f05032c;
        public static int teal_700 = 0x7f05032d;
        public static int text_secondary = 0x7f05032e;
        public static int white = 0x7f050331;

        private color() {}
    }

    public static final class dimen {
        public static int spacing_large = 0x7f06031d;
        public static int spacing_medium = 0x7f06031e;
        public static int spacing_small = 0x7f06031f;
        public static int spacing_xlarge = 0x7f060320;
        public static int spacing_xxlarge = 0x7f060321;
        public static int status_bar_margin = 0x7f060322;
        public static int text_size_large = 0x7f060323;
        public static int text_size_medium = 0x7f060324;
        public static int text_size_small = 0x7f060325;
        public static int text_size_title = 0x7f060326;
        public static int text_size_xlarge = 0x7f060327;
        public static int text_size_xxlarge = 0x7f060328;

        private dimen() {}
    }

    public static final class drawable {
        public static int a_rank = 0x7f070029;
        public static int b_rank = 0x7f07007b;
        public static int bg_completed_item = 0x7f07007c;
        public static int bg_dialog = 0x7f07007d;
        public static int bg_item = 0x7f07007e;
        public static int button_challange_complete = 0x7f070087;
        public static int button_ripple = 0x7f070088;
        public static int button_ripple_cancel = 0x7f070089;
        public static int button_ripple_card = 0x7f07008a;
        public static int button_ripple_login = 0x7f07008b;
        public static int c_rank = 0x7f07008c;
        public static int d_rank = 0x7f0700a0;
        public static int e_rank = 0x7f0700a6;
        public static int enhanced_grid_pattern = 0x7f0700a7;
        public static int enhanced_scanner_overlay = 0x7f0700a8;
        public static int glow_effect = 0x7f0700a9;
        public static int grid_pattern = 0x7f0700ac;
        public static int ic_arrow_right = 0x7f0700ae;
        public static int ic_enhanced_user = 0x7f0700b7;
        public static int ic_launcher_background = 0x7f0700b9;
        public static int ic_launcher_foreground = 0x7f0700ba;
        public static int ic_leaderboard = 0x7f0700bb;
        public static int ic_lock = 0x7f0700bc;
        public static int ic_quest = 0x7f0700c7;
        public static int ic_quote_left = 0x7f0700c8;
        public static int ic_quote_right = 0x7f0700c9;
        public static int ic_ranking = 0x7f0700ca;
        public static int ic_sound = 0x7f0700cc;
        public static int ic_sound_muted = 0x7f0700cd;
        public static int ic_user = 0x7f0700ce;
        public static int ic_warning = 0x7f0700cf;
        public static int input_selector = 0x7f0700d1;
        public static int item_challenge_divider = 0x7f0700d2;
        public static int jinw = 0x7f0700d3;
        public static int login_image = 0x7f0700d4;
        public static int main_scanner_overlay = 0x7f0700e0;
        public static int profile_pic = 0x7f07011e;
        public static int progress_bar_bg = 0x7f07011f;
        public static int ripple_effect = 0x7f070120;
        public static int ripple_effect_circular = 0x7f070121;
        public static int s_rank = 0x7f070122;
        public static int scanner_rotating_elements = 0x7f070123;
        public static int scanning_line = 0x7f070124;
        public static int solo_leveling_3d_bottom_nav = 0x7f070125;
        public static int solo_leveling_3d_button = 0x7f070126;
        public static int solo_leveling_3d_card_bg = 0x7f070127;
        public static int solo_leveling_3d_header = 0x7f070128;
        public static int solo_leveling_3d_hexagon = 0x7f070129;
        public static int solo_leveling_3d_profile_frame = 0x7f07012a;
        public static int solo_leveling_3d_progress = 0x7f07012b;
        public static int solo_leveling_accent_line = 0x7f07012c;
        public static int solo_leveling_bg = 0x7f07012d;
        public static int solo_leveling_bottom_nav = 0x7f07012e;
        public static int solo_leveling_button = 0x7f07012f;
        public static int solo_leveling_button_blue = 0x7f070130;
        public static int solo_leveling_button_cancel = 0x7f070131;
        public static int solo_leveling_button_danger = 0x7f070132;
        public static int solo_leveling_button_enhanced = 0x7f070133;
        public static int solo_leveling_button_glow = 0x7f070134;
        public static int solo_leveling_card = 0x7f070135;
        public static int solo_leveling_card_bg = 0x7f070136;
        public static int solo_leveling_card_enhanced = 0x7f070137;
        public static int solo_leveling_circular_image = 0x7f070138;
        public static int solo_leveling_completed_bg = 0x7f070139;
        public static int solo_leveling_dark_bg = 0x7f07013a;
        public static int solo_leveling_edit_text_bg = 0x7f07013b;
        public static int solo_leveling_enhanced_bg = 0x7f07013c;
        public static int solo_leveling_enhanced_bottom_nav = 0x7f07013d;
        public static int solo_leveling_enhanced_button = 0x7f07013e;
        public static int solo_leveling_enhanced_card_bg = 0x7f07013f;
        public static int solo_leveling_enhanced_header = 0x7f070140;
        public static int solo_leveling_enhanced_hexagon = 0x7f070141;
        public static int solo_leveling_enhanced_profile_frame = 0x7f070142;
        public static int solo_leveling_enhanced_progress = 0x7f070143;
        public static int solo_leveling_enhanced_scanner = 0x7f070144;
        public static int solo_leveling_header = 0x7f070145;
        public static int solo_leveling_header_bg = 0x7f070146;
        public static int solo_leveling_hexagon_bg = 0x7f070147;
        public static int solo_leveling_input_bg = 0x7f070148;
        public static int solo_leveling_input_focused = 0x7f070149;
        public static int solo_leveling_login_bg = 0x7f07014a;
        public static int solo_leveling_profile_enhanced = 0x7f07014b;
        public static int solo_leveling_profile_frame = 0x7f07014c;
        public static int solo_leveling_progress_bar = 0x7f07014d;
        public static int solo_leveling_progress_bg = 0x7f07014e;
        public static int solo_leveling_rank_badge = 0x7f07014f;
        public static int solo_leveling_scanner_overlay = 0x7f070150;
        public static int solo_leveling_scanner_overlay_circular = 0x7f070151;
        public static int solo_leveling_scrollbar_thumb = 0x7f070152;
        public static int solo_leveling_stat_indicator = 0x7f070153;
        public static int solo_leveling_text_bg = 0x7f070154;
        public static int solo_leveling_toggle_button = 0x7f070155;
        public static int solo_leveling_toggle_selected = 0x7f070156;
        public static int splash_image = 0x7f070157;

        private drawable() {}
    }

    public static final class id {
        public static int back_button = 0x7f08005b;
        public static int bottom_navigation = 0x7f080064;
        public static int boxes_container = 0x7f080069;
        public static int btn_add_exp = 0x7f08006f;
        public static int btn_add_quest = 0x7f080070;
        public static int btn_back = 0x7f080071;
        public static int btn_back_container = 0x7f080072;
        public static int btn_cancel = 0x7f080073;
        public static int btn_close = 0x7f080074;
        public static int btn_complete_challenge = 0x7f080075;
        public static int btn_complete_quest = 0x7f080076;
        public static int btn_confirm = 0x7f080077;
        public static int btn_continue = 0x7f080078;
        public static int btn_generate_next_day_challenges = 0x7f080079;
        public static int btn_get_started = 0x7f08007a;
        public static int btn_login_confirm = 0x7f08007b;
        public static int btn_manage_users = 0x7f08007c;
        public static int btn_play_music = 0x7f08007d;
        public static int btn_rank_a = 0x7f08007e;
        public static int btn_rank_b = 0x7f08007f;
        public static int btn_rank_c = 0x7f080080;
        public static int btn_rank_d = 0x7f080081;
        public static int btn_rank_e = 0x7f080082;
        public static int btn_rank_s = 0x7f080083;
        public static int btn_register_confirm = 0x7f080084;
        public static int btn_reset_stats = 0x7f080085;
        public static int btn_sound = 0x7f080086;
        public static int btn_toggle_admin = 0x7f080087;
        public static int btn_toggle_music = 0x7f080088;
        public static int btn_understand = 0x7f080089;
        public static int btn_update = 0x7f08008a;
        public static int btn_whatsapp = 0x7f08008b;
        public static int challenge_completed = 0x7f080099;
        public static int challenge_deadline = 0x7f08009a;
        public static int challenge_description = 0x7f08009b;
        public static int challenge_lock_overlay = 0x7f08009c;
        public static int challenge_reward = 0x7f08009d;
        public static int challenge_title = 0x7f08009e;
        public static int challenges_empty_text = 0x7f08009f;
        public static int challenges_loading = 0x7f0800a0;
        public static int challenges_recycler_view = 0x7f0800a1;
        public static int confirm_text = 0x7f0800ae;
        public static int daily_challenges_container = 0x7f0800bd;
        public static int daily_challenges_difficulty = 0x7f0800be;
        public static int daily_challenges_empty_text = 0x7f0800bf;
        public static int daily_challenges_loading = 0x7f0800c0;
        public static int dialog_message = 0x7f0800cf;
        public static int dialog_root = 0x7f0800d0;
        public static int dialog_title = 0x7f0800d1;
        public static int difficulty_text = 0x7f0800d2;
        public static int et_email = 0x7f0800f1;
        public static int et_exp_amount = 0x7f0800f2;
        public static int et_password = 0x7f0800f3;
        public static int et_quest_description = 0x7f0800f4;
        public static int et_quest_exp = 0x7f0800f5;
        public static int et_quest_title = 0x7f0800f6;
        public static int et_reg_password = 0x7f0800f7;
        public static int et_reg_username = 0x7f0800f8;
        public static int et_search_user = 0x7f0800f9;
        public static int et_username = 0x7f0800fa;
        public static int exp_card = 0x7f0800fc;
        public static int exp_progress = 0x7f0800fd;
        public static int exp_text = 0x7f0800fe;
        public static int exp_value = 0x7f0800ff;
        public static int footer_container = 0x7f08010f;
        public static int footer_text = 0x7f080110;
        public static int header = 0x7f08011d;
        public static int image_container = 0x7f08012d;
        public static int info_scroll_view = 0x7f080132;
        public static int info_text = 0x7f080133;
        public static int iv_logo = 0x7f080138;
        public static int leaderboard_empty_text = 0x7f08013d;
        public static int leaderboard_level = 0x7f08013e;
        public static int leaderboard_loading = 0x7f08013f;
        public static int leaderboard_rank = 0x7f080140;
        public static int leaderboard_rank_value = 0x7f080141;
        public static int leaderboard_recycler_view = 0x7f080142;
        public static int leaderboard_section = 0x7f080143;
        public static int leaderboard_username = 0x7f080144;
        public static int level_text = 0x7f080148;
        public static int loading_container = 0x7f08014f;
        public static int login_form = 0x7f080150;
        public static int logo_container = 0x7f080151;
        public static int logo_frame = 0x7f080152;
        public static int main = 0x7f080154;
        public static int mission_id = 0x7f080171;
        public static int motivational_quote = 0x7f080179;
        public static int music_volume_seekbar = 0x7f080192;
        public static int music_volume_text = 0x7f080193;
        public static int new_rank_text = 0x7f08019e;
        public static int old_rank_text = 0x7f0801a8;
        public static int profile_image = 0x7f0801cb;
        public static int profile_level_indicator = 0x7f0801cc;
        public static int profile_section = 0x7f0801cd;
        public static int profile_tab = 0x7f0801ce;
        public static int progress_bar = 0x7f0801cf;
        public static int pulse_divider = 0x7f0801d2;
        public static int quest_completed = 0x7f0801d3;
        public static int quest_description = 0x7f0801d4;
        public static int quest_reward = 0x7f0801d5;
        public static int quest_title = 0x7f0801d6;
        public static int quests_empty_text = 0x7f0801d7;
        public static int quests_header = 0x7f0801d8;
        public static int quests_loading = 0x7f0801d9;
        public static int quests_recycler_view = 0x7f0801da;
        public static int quests_section = 0x7f0801db;
        public static int quests_tab = 0x7f0801dc;
        public static int rank_card = 0x7f0801de;
        public static int rank_description = 0x7f0801df;
        public static int rank_up_message = 0x7f0801e0;
        public static int rank_value = 0x7f0801e1;
        public static int ranking_tab = 0x7f0801e2;
        public static int refresh_button = 0x7f0801e5;
        public static int register_form = 0x7f0801e6;
        public static int reset_timer_text = 0x7f0801e8;
        public static int rv_users = 0x7f0801f0;
        public static int scanner_overlay = 0x7f0801f5;
        public static int scanning_line = 0x7f0801f6;
        public static int spam_attempts_text = 0x7f08021a;
        public static int spam_warning_text = 0x7f08021b;
        public static int status_rank_text = 0x7f08022d;
        public static int streak_card = 0x7f08022f;
        public static int streak_value = 0x7f080230;
        public static int subtitle = 0x7f080234;
        public static int subtitle_text = 0x7f080235;
        public static int system_status_bar = 0x7f080237;
        public static int task_card = 0x7f080246;
        public static int title = 0x7f080258;
        public static int title_text = 0x7f08025b;
        public static int todays_task = 0x7f08025c;
        public static int toggle_container = 0x7f08025e;
        public static int toggle_login = 0x7f08025f;
        public static int toggle_register = 0x7f080260;
        public static int tv_admin_status = 0x7f08026f;
        public static int tv_boot_status = 0x7f080270;
        public static int tv_footer = 0x7f080271;
        public static int tv_loading = 0x7f080272;
        public static int tv_reset_password = 0x7f080273;
        public static int tv_status = 0x7f080274;
        public static int tv_subtitle = 0x7f080275;
        public static int tv_system_label = 0x7f080276;
        public static int tv_system_status = 0x7f080277;
        public static int tv_title = 0x7f080278;
        public static int tv_user_email = 0x7f080279;
        public static int tv_username = 0x7f08027a;
        public static int tv_welcome = 0x7f08027b;

        private id() {}
    }

    public static final class layout {
        public static int activity_daily_challenge = 0x7f0b001c;
        public static int activity_home = 0x7f0b001d;
        public static int activity_login = 0x7f0b001e;
        public static int activity_main = 0x7f0b001f;
        public static int activity_sound_test = 0x7f0b0020;
        public static int activity_splash = 0x7f0b0021;
        public static int dialog_add_quest = 0x7f0b0034;
        public static int dialog_admin_debug = 0x7f0b0035;
        public static int dialog_app_update = 0x7f0b0036;
        public static int dialog_confirm = 0x7f0b0037;
        public static int dialog_info = 0x7f0b0038;
        public static int dialog_rank_up = 0x7f0b0039;
        public static int dialog_register_warning = 0x7f0b003a;
        public static int dialog_reset_password = 0x7f0b003b;
        public static int dialog_spam_warning = 0x7f0b003c;
        public static int dialog_user_management = 0x7f0b003d;
        public static int item_challenge = 0x7f0b0040;
        public static int item_leaderboard = 0x7f0b0041;
        public static int item_quest = 0x7f0b0042;
        public static int item_user = 0x7f0b0043;
        public static int quest_section = 0x7f0b007d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class raw {
        public static int main_theme = 0x7f0f0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        public static int exp = 0x7f100046;
        public static int gcm_defaultSenderId = 0x7f10004d;
        public static int google_api_key = 0x7f10004e;
        public static int google_app_id = 0x7f10004f;
        public static int google_crash_reporting_api_key = 0x7f100050;
        public static int google_storage_bucket = 0x7f100051;
        public static int login = 0x7f100055;
        public static int logout = 0x7f100056;
        public static int password = 0x7f1000bb;
        public static int project_id = 0x7f1000c1;
        public static int set_as_complete = 0x7f1000c6;
        public static int username = 0x7f1000ca;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_ShadowMonarch = 0x7f110078;
        public static int Theme_ShadowMonarch = 0x7f110277;
        public static int Widget_App_Button = 0x7f1102ea;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }

}
