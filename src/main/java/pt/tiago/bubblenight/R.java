package pt.tiago.bubblenight;

public final class R {
    private R() {}

    public static final class plurals {
        private plurals() {}

        public static int prep_star_within = 0x7f0b0004;
        public static int shots_count = 0x7f0b0005;
        public static int stars_count = 0x7f0b0006;
        public static int confirm_restore_message = 0x7f0b0001;
        public static int hud_three_stars = 0x7f0b0002;
        public static int hud_two_stars = 0x7f0b0003;
        public static int cd_stars_potential = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int a11y_aim_left = 0x7f0d0000;
        public static int a11y_aim_right = 0x7f0d0001;
        public static int a11y_fine_aim = 0x7f0d0002;
        public static int achievement_drop_10_text = 0x7f0d0003;
        public static int achievement_drop_10_title = 0x7f0d0004;
        public static int achievement_first_orbit_text = 0x7f0d0005;
        public static int achievement_first_orbit_title = 0x7f0d0006;
        public static int achievement_first_ricochet_text = 0x7f0d0007;
        public static int achievement_first_ricochet_title = 0x7f0d0008;
        public static int achievement_first_win_text = 0x7f0d0009;
        public static int achievement_first_win_title = 0x7f0d000a;
        public static int achievement_levels_100_text = 0x7f0d000b;
        public static int achievement_levels_100_title = 0x7f0d000c;
        public static int action_back_to_start = 0x7f0d000d;
        public static int action_choose_challenge = 0x7f0d000e;
        public static int action_continue = 0x7f0d000f;
        public static int action_exit_to_start = 0x7f0d0010;
        public static int action_map = 0x7f0d0011;
        public static int action_new_game = 0x7f0d0012;
        public static int action_new_run = 0x7f0d0013;
        public static int action_next_level = 0x7f0d0014;
        public static int action_next_wave = 0x7f0d0015;
        public static int action_orbit_map = 0x7f0d0016;
        public static int action_other_board = 0x7f0d0017;
        public static int action_replay_level = 0x7f0d0018;
        public static int action_reset_level = 0x7f0d0019;
        public static int action_restart = 0x7f0d001a;
        public static int action_restore = 0x7f0d001b;
        public static int action_share_result = 0x7f0d001c;
        public static int action_start = 0x7f0d001d;
        public static int action_try_again = 0x7f0d001e;
        public static int aim_guide_easy = 0x7f0d001f;
        public static int aim_guide_hard = 0x7f0d0020;
        public static int aim_guide_medium = 0x7f0d0021;
        public static int aim_left = 0x7f0d0022;
        public static int aim_no_room = 0x7f0d0023;
        public static int aim_right = 0x7f0d0024;
        public static int app_name = 0x7f0d0028;
        public static int back_to_game = 0x7f0d0029;
        public static int backup_saved = 0x7f0d002a;
        public static int backup_too_large = 0x7f0d002b;
        public static int best = 0x7f0d002c;
        public static int board_hint_drag = 0x7f0d002d;
        public static int board_hint_precise = 0x7f0d002e;
        public static int board_no_target = 0x7f0d002f;
        public static int board_piece_line = 0x7f0d0030;
        public static int board_pieces_title = 0x7f0d0031;
        public static int board_state = 0x7f0d0032;
        public static int board_target = 0x7f0d0033;
        public static int bubble_blue = 0x7f0d0034;
        public static int bubble_cyan = 0x7f0d0035;
        public static int bubble_generic = 0x7f0d0036;
        public static int bubble_green = 0x7f0d0037;
        public static int bubble_orange = 0x7f0d0038;
        public static int bubble_pink = 0x7f0d0039;
        public static int bubble_purple = 0x7f0d003a;
        public static int bubble_rock = 0x7f0d003b;
        public static int bubble_star = 0x7f0d003c;
        public static int bubble_unavailable = 0x7f0d003d;
        public static int cancel = 0x7f0d0045;
        public static int cd_achievement_locked = 0x7f0d0046;
        public static int cd_achievement_unlocked = 0x7f0d0047;
        public static int cd_back = 0x7f0d0048;
        public static int cd_board = 0x7f0d0049;
        public static int cd_board_pieces = 0x7f0d004a;
        public static int cd_difficulty = 0x7f0d004b;
        public static int cd_difficulty_selected = 0x7f0d004c;
        public static int cd_fine_aim = 0x7f0d004d;
        public static int cd_level_available = 0x7f0d004e;
        public static int cd_level_locked = 0x7f0d004f;
        public static int cd_next_orbit = 0x7f0d0050;
        public static int cd_open_orbit_map = 0x7f0d0051;
        public static int cd_pause = 0x7f0d0052;
        public static int cd_points_streak = 0x7f0d0053;
        public static int cd_previous_orbit = 0x7f0d0054;
        public static int cd_shots_left = 0x7f0d0055;
        public static int cd_stars_of_three = 0x7f0d0056;
        public static int cd_unlimited_shots = 0x7f0d0057;
        public static int cd_zen_favorite = 0x7f0d0058;
        public static int cd_zen_unfavorite = 0x7f0d0059;
        public static int close = 0x7f0d005a;
        public static int confirm_level_updated_message = 0x7f0d005d;
        public static int confirm_level_updated_title = 0x7f0d005e;
        public static int confirm_levels_updated_message = 0x7f0d005f;
        public static int confirm_levels_updated_title = 0x7f0d0060;
        public static int confirm_new_free_title = 0x7f0d0061;
        public static int confirm_replace_free_message = 0x7f0d0062;
        public static int confirm_restart_level_message = 0x7f0d0063;
        public static int confirm_restart_run_message = 0x7f0d0064;
        public static int confirm_restart_title = 0x7f0d0065;
        public static int confirm_restore_title = 0x7f0d0066;
        public static int confirm_start_board_title = 0x7f0d0067;
        public static int confirm_start_daily_message = 0x7f0d0068;
        public static int confirm_start_daily_title = 0x7f0d0069;
        public static int confirm_start_level_message = 0x7f0d006a;
        public static int confirm_start_level_title = 0x7f0d006b;
        public static int credits_description = 0x7f0d006c;
        public static int daily_best = 0x7f0d006d;
        public static int daily_footer = 0x7f0d006e;
        public static int daily_intro = 0x7f0d006f;
        public static int daily_play = 0x7f0d0070;
        public static int daily_replay = 0x7f0d0071;
        public static int daily_resume = 0x7f0d0072;
        public static int daily_today = 0x7f0d0073;
        public static int daily_waiting = 0x7f0d0074;
        public static int diagnostics_failed = 0x7f0d0077;
        public static int diagnostics_saved = 0x7f0d0078;
        public static int difficulty_easy = 0x7f0d0079;
        public static int difficulty_hard = 0x7f0d007a;
        public static int difficulty_medium = 0x7f0d007b;
        public static int difficulty_summary_easy = 0x7f0d007c;
        public static int difficulty_summary_hard = 0x7f0d007d;
        public static int difficulty_summary_medium = 0x7f0d007e;
        public static int difficulty_summary_with_points = 0x7f0d007f;
        public static int error_action_failed = 0x7f0d0081;
        public static int error_open_destination = 0x7f0d0082;
        public static int error_open_file = 0x7f0d0083;
        public static int error_recovered_backup = 0x7f0d0084;
        public static int error_save_failed = 0x7f0d0085;
        public static int error_save_generic = 0x7f0d0086;
        public static int error_save_pending = 0x7f0d0087;
        public static int export_failed = 0x7f0d0088;
        public static int free_dev_catalog = 0x7f0d0089;
        public static int free_footer = 0x7f0d008a;
        public static int free_intro = 0x7f0d008b;
        public static int game_over = 0x7f0d008c;
        public static int game_preparing_board = 0x7f0d008d;
        public static int home_campaign = 0x7f0d008e;
        public static int home_continue_campaign = 0x7f0d008f;
        public static int home_first_level_hint = 0x7f0d0090;
        public static int home_next_challenge = 0x7f0d0091;
        public static int home_resume_campaign = 0x7f0d0092;
        public static int home_saved_game = 0x7f0d0093;
        public static int home_start_adventure = 0x7f0d0094;
        public static int home_tagline = 0x7f0d0095;
        public static int hud_danger = 0x7f0d0096;
        public static int hud_endless = 0x7f0d0097;
        public static int hud_one_star = 0x7f0d0098;
        public static int hud_record = 0x7f0d0099;
        public static int hud_streak = 0x7f0d009a;
        public static int import_failed = 0x7f0d009b;
        public static int instruction_aim_drag = 0x7f0d009e;
        public static int instruction_aim_precise = 0x7f0d009f;
        public static int instruction_drop = 0x7f0d00a0;
        public static int instruction_match = 0x7f0d00a1;
        public static int label_daily = 0x7f0d00a2;
        public static int label_daily_challenge_date = 0x7f0d00a3;
        public static int label_level = 0x7f0d00a4;
        public static int label_wave = 0x7f0d00a5;
        public static int label_zen_mode = 0x7f0d00a6;
        public static int level_title_generic = 0x7f0d00a7;
        public static int loading_checking_backup = 0x7f0d00a8;
        public static int loading_constellations = 0x7f0d00a9;
        public static int loading_daily = 0x7f0d00aa;
        public static int loading_first_wave = 0x7f0d00ab;
        public static int loading_level = 0x7f0d00ac;
        public static int loading_next_wave = 0x7f0d00ad;
        public static int loading_opening_constellation = 0x7f0d00ae;
        public static int loading_restoring = 0x7f0d00af;
        public static int loading_resuming_daily = 0x7f0d00b0;
        public static int loading_resuming_game = 0x7f0d00b1;
        public static int loading_saving_move = 0x7f0d00b2;
        public static int map_locked = 0x7f0d00f5;
        public static int map_no_unfinished = 0x7f0d00f6;
        public static int map_orbit_complete = 0x7f0d00f7;
        public static int map_play_level = 0x7f0d00f8;
        public static int map_unavailable = 0x7f0d00f9;
        public static int map_unfinished_stars = 0x7f0d00fa;
        public static int menu_credits = 0x7f0d00fb;
        public static int menu_daily = 0x7f0d00fc;
        public static int menu_daily_sub = 0x7f0d00fd;
        public static int menu_free = 0x7f0d00fe;
        public static int menu_free_sub = 0x7f0d00ff;
        public static int menu_resume_free = 0x7f0d0100;
        public static int menu_resume_free_sub = 0x7f0d0101;
        public static int menu_settings = 0x7f0d0102;
        public static int menu_settings_sub = 0x7f0d0103;
        public static int menu_statistics = 0x7f0d0104;
        public static int menu_statistics_sub = 0x7f0d0105;
        public static int mode_endless = 0x7f0d0106;
        public static int mode_endless_desc = 0x7f0d0107;
        public static int mode_endless_record = 0x7f0d0108;
        public static int mode_zen = 0x7f0d0109;
        public static int mode_zen_desc = 0x7f0d010a;
        public static int mode_zen_session = 0x7f0d010b;
        public static int mode_zen_unranked = 0x7f0d010c;
        public static int new_record = 0x7f0d010e;
        public static int next_bubble_label = 0x7f0d010f;
        public static int no_error_recorded = 0x7f0d0110;
        public static int notice_level_locked = 0x7f0d0112;
        public static int notice_move_saved = 0x7f0d0113;
        public static int notice_test_mode_off = 0x7f0d0114;
        public static int notice_test_mode_on = 0x7f0d0115;
        public static int objective_clear_all = 0x7f0d0116;
        public static int objective_clear_set = 0x7f0d0117;
        public static int objective_rescue_stars = 0x7f0d0118;
        public static int orbit_name_fallback = 0x7f0d0119;
        public static int pause_in_level = 0x7f0d011a;
        public static int pause_message = 0x7f0d011b;
        public static int pause_save_pending = 0x7f0d011c;
        public static int pause_title = 0x7f0d011d;
        public static int points_unit = 0x7f0d011e;
        public static int points_value = 0x7f0d011f;
        public static int prep_aim = 0x7f0d0120;
        public static int prep_best_points = 0x7f0d0121;
        public static int prep_default_goal = 0x7f0d0122;
        public static int prep_default_objective = 0x7f0d0123;
        public static int prep_difficulty = 0x7f0d0124;
        public static int prep_how_to_play = 0x7f0d0125;
        public static int prep_new = 0x7f0d0126;
        public static int prep_objective = 0x7f0d0127;
        public static int prep_ready = 0x7f0d0128;
        public static int prep_star_finish = 0x7f0d0129;
        public static int prep_start = 0x7f0d012a;
        public static int prep_title = 0x7f0d012b;
        public static int prep_your_best = 0x7f0d012c;
        public static int progress_completed = 0x7f0d012d;
        public static int progress_completed_of = 0x7f0d012e;
        public static int progress_first_run = 0x7f0d012f;
        public static int record = 0x7f0d0132;
        public static int result_campaign_finished = 0x7f0d0133;
        public static int result_daily_won = 0x7f0d0134;
        public static int result_difficulty_factor = 0x7f0d0135;
        public static int result_lost_title = 0x7f0d0136;
        public static int result_no_combinations = 0x7f0d0137;
        public static int result_no_shots = 0x7f0d0138;
        public static int result_orbit_done = 0x7f0d0139;
        public static int result_orbit_summary = 0x7f0d013a;
        public static int result_overflow = 0x7f0d013b;
        public static int result_shots_used = 0x7f0d013c;
        public static int result_wave_won = 0x7f0d013d;
        public static int result_won = 0x7f0d013e;
        public static int result_won_title = 0x7f0d013f;
        public static int result_zen_title = 0x7f0d0140;
        public static int retry_load = 0x7f0d0141;
        public static int retry_save = 0x7f0d0142;
        public static int run_total = 0x7f0d0143;
        public static int score_dropped = 0x7f0d0144;
        public static int score_factor_easy = 0x7f0d0145;
        public static int score_factor_hard = 0x7f0d0146;
        public static int score_factor_medium = 0x7f0d0147;
        public static int score_label = 0x7f0d0148;
        public static int score_popped = 0x7f0d0149;
        public static int score_rescued = 0x7f0d014a;
        public static int score_streak = 0x7f0d014b;
        public static int score_unused = 0x7f0d014c;
        public static int setting_full_aim_guide = 0x7f0d014e;
        public static int setting_left_handed = 0x7f0d014f;
        public static int setting_precise_aim = 0x7f0d0150;
        public static int setting_reduced_motion = 0x7f0d0151;
        public static int setting_sound = 0x7f0d0152;
        public static int setting_symbols = 0x7f0d0153;
        public static int setting_vibration = 0x7f0d0154;
        public static int settings_copies_hint = 0x7f0d0155;
        public static int settings_diagnostics = 0x7f0d0156;
        public static int settings_diagnostics_sub = 0x7f0d0157;
        public static int settings_export = 0x7f0d0158;
        public static int settings_export_sub = 0x7f0d0159;
        public static int settings_import = 0x7f0d015a;
        public static int settings_import_sub = 0x7f0d015b;
        public static int settings_local_data = 0x7f0d015c;
        public static int settings_version = 0x7f0d015d;
        public static int settings_version_unlocked = 0x7f0d015e;
        public static int share_failed = 0x7f0d015f;
        public static int share_footer = 0x7f0d0160;
        public static int shoot = 0x7f0d0161;
        public static int shoot_bubble = 0x7f0d0162;
        public static int shot_unit_one = 0x7f0d0163;
        public static int shot_unit_other = 0x7f0d0164;
        public static int stats_achievements = 0x7f0d0169;
        public static int stats_bubbles = 0x7f0d016a;
        public static int stats_campaign_points = 0x7f0d016b;
        public static int stats_endless_record = 0x7f0d016c;
        public static int stats_levels = 0x7f0d016d;
        public static int stats_losses = 0x7f0d016e;
        public static int stats_shots = 0x7f0d016f;
        public static int stats_stars = 0x7f0d0170;
        public static int stats_wins = 0x7f0d0171;
        public static int swap_bubbles = 0x7f0d0173;
        public static int swap_short = 0x7f0d0174;
        public static int target_description = 0x7f0d0177;
        public static int this_wave = 0x7f0d0179;
        public static int tip_color_set_text = 0x7f0d017a;
        public static int tip_color_set_title = 0x7f0d017b;
        public static int tip_rock_text = 0x7f0d017c;
        public static int tip_rock_title = 0x7f0d017d;
        public static int tip_star_text = 0x7f0d017e;
        public static int tip_star_title = 0x7f0d017f;
        public static int tutorial_aim_drag = 0x7f0d0182;
        public static int tutorial_aim_precise = 0x7f0d0183;
        public static int tutorial_match = 0x7f0d0184;
        public static int tutorial_skip = 0x7f0d0185;
        public static int tutorial_start = 0x7f0d0186;
        public static int tutorial_swap = 0x7f0d0187;
        public static int two_items = 0x7f0d0188;
        public static int unused_shots_float = 0x7f0d0189;
        public static int zen_favorites = 0x7f0d018a;
        public static int zen_footer = 0x7f0d018b;
        public static int zen_no_favorites = 0x7f0d018c;
        public static int zen_title = 0x7f0d018d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f050006;
        public static int ic_launcher_monochrome = 0x7f050007;
    }

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f030004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_BubbleNight = 0x7f0e0009;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f100000;
        public static int share_paths = 0x7f100001;
    }

    public static final class raw {
        private raw() {}

        public static int bounce = 0x7f0c0000;
        public static int defeat = 0x7f0c0001;
        public static int drop = 0x7f0c0002;
        public static int launch = 0x7f0c0003;
        public static int match = 0x7f0c0004;
        public static int victory = 0x7f0c0005;
    }

    public static final class array {
        private array() {}

        public static int color_names = 0x7f010000;
        public static int orbit_names = 0x7f010001;
        public static int orbit_one_level_titles = 0x7f010002;
    }

    public static final class font {
        private font() {}

        public static int bricolage_grotesque = 0x7f060000;
        public static int figtree = 0x7f060001;
    }
}
