/*
 * Maps each name to a distinct int, with one public static final field per name, in a final class
 * that cannot be instantiated. The names appear in character-code order and their values rise with
 * them. Every value shares the high half 0x7f11, and the low half counts up from 0x0000 by exactly
 * one per field, ending at 0x01ab, so the 428 fields use 428 values with no gaps. There is no
 * state, no method and no required call order. Because each field is a compile-time constant, its
 * number is copied into any class that reads it, so a changed value only reaches classes
 * recompiled against it.
 */
package com.quadalio.sssupersense;

/**
 * Final with only constant fields, so there is nothing to override or extend. Callers read a field
 * through the class name, for example R$string.app_name, and that expression is a constant
 * expression, so it can also serve as a switch case label.
 */
public final class R$string {
    /**
     * The sequence starts here at low half 0x0000, and each later field is exactly one greater
     * than the field before it. A field's low half therefore equals its zero-based position in the
     * class.
     */
    public static final int abc_action_bar_home_description = 0x7f110000;
    public static final int abc_action_bar_up_description = 0x7f110001;
    public static final int abc_action_menu_overflow_description = 0x7f110002;
    public static final int abc_action_mode_done = 0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    /**
     * abc_capital_off sorts before abc_capital_on because 'f' precedes 'n', so off gets 0x0006 and
     * on gets 0x0007; the order of the values follows spelling, not meaning.
     */
    public static final int abc_capital_off = 0x7f110006;
    public static final int abc_capital_on = 0x7f110007;
    /**
     * The nine abc_menu_*_shortcut_label fields run from 0x0008 to 0x0010 in alphabetical order of
     * their middle word: alt, ctrl, delete, enter, function, meta, shift, space, sym.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f110010;
    /**
     * Lands after the whole abc_menu_ run because 'p' follows 'm', taking 0x0011 right after
     * abc_menu_sym_shortcut_label at 0x0010.
     */
    public static final int abc_prepend_shortcut_label = 0x7f110011;
    public static final int abc_search_hint = 0x7f110012;
    public static final int abc_searchview_description_clear = 0x7f110013;
    public static final int abc_searchview_description_query = 0x7f110014;
    public static final int abc_searchview_description_search = 0x7f110015;
    public static final int abc_searchview_description_submit = 0x7f110016;
    public static final int abc_searchview_description_voice = 0x7f110017;
    public static final int abc_shareactionprovider_share_with = 0x7f110018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_toolbar_collapse_description = 0x7f11001a;
    /**
     * Worked position check: add_new_device is the 28th field, at zero-based position 27, and 27
     * is 0x1b, which matches its value 0x7f11001b.
     */
    public static final int add_new_device = 0x7f11001b;
    public static final int album_name_all = 0x7f11001c;
    public static final int app_download_completed = 0x7f11001d;
    public static final int app_download_progress = 0x7f11001e;
    /**
     * app_name (0x001f) and cv_app_name (0x005e) share a suffix but their values are unrelated,
     * because ordering compares whole names from the first character, so the two sit far apart.
     */
    public static final int app_name = 0x7f11001f;
    public static final int app_update = 0x7f110020;
    public static final int app_update_confirm = 0x7f110021;
    public static final int app_update_dialog_tips = 0x7f110022;
    public static final int app_update_step_install = 0x7f110023;
    public static final int app_update_tips = 0x7f110024;
    public static final int appbar_scrolling_view_behavior = 0x7f110025;
    /**
     * A single-word name is ordered the same way as compound ones. back follows
     * appbar_scrolling_view_behavior because 'b' follows 'a', and it precedes battery_status_fail
     * because, after the shared "ba", 'c' precedes 't'.
     */
    public static final int back = 0x7f110026;
    public static final int battery_status_fail = 0x7f110027;
    public static final int battery_status_getting = 0x7f110028;
    public static final int bind = 0x7f110029;
    public static final int bind_device_tips = 0x7f11002a;
    public static final int bottom_nav_data = 0x7f11002b;
    public static final int bottom_nav_home = 0x7f11002c;
    public static final int bottom_nav_me = 0x7f11002d;
    public static final int bottom_nav_report = 0x7f11002e;
    public static final int bottom_sheet_behavior = 0x7f11002f;
    /**
     * When one name is a prefix of another, the shorter sorts first: button_apply (0x0030)
     * precedes button_apply_default (0x0031), and button_sure precedes button_sure_default in the
     * same way.
     */
    public static final int button_apply = 0x7f110030;
    public static final int button_apply_default = 0x7f110031;
    public static final int button_back = 0x7f110032;
    public static final int button_ok = 0x7f110033;
    public static final int button_original = 0x7f110034;
    public static final int button_preview = 0x7f110035;
    public static final int button_sure = 0x7f110036;
    public static final int button_sure_default = 0x7f110037;
    /**
     * cancel_account is a prefix of the ten names after it and so precedes all of them; together
     * they fill 0x0038 through 0x0042, eleven consecutive values.
     */
    public static final int cancel_account = 0x7f110038;
    public static final int cancel_account_confirm_tips = 0x7f110039;
    public static final int cancel_account_fail = 0x7f11003a;
    public static final int cancel_account_get_verify_code = 0x7f11003b;
    public static final int cancel_account_next = 0x7f11003c;
    public static final int cancel_account_success = 0x7f11003d;
    /**
     * tips1 to tips4 sort by their final digit character, so the numbers line up with the values
     * only while they stay one digit long; in character order a tips10 would sit between tips1 and
     * tips2.
     */
    public static final int cancel_account_tips1 = 0x7f11003e;
    public static final int cancel_account_tips2 = 0x7f11003f;
    public static final int cancel_account_tips3 = 0x7f110040;
    public static final int cancel_account_tips4 = 0x7f110041;
    public static final int cancel_account_verify_code = 0x7f110042;
    public static final int cancel_add_device = 0x7f110043;
    public static final int caption_erection_average_time = 0x7f110044;
    public static final int caption_erection_times = 0x7f110045;
    public static final int caption_erection_total_time = 0x7f110046;
    public static final int caption_erection_total_times = 0x7f110047;
    public static final int caption_today_health_value = 0x7f110048;
    public static final int caption_whole_health_value = 0x7f110049;
    public static final int card_title = 0x7f11004a;
    public static final int change_account = 0x7f11004b;
    public static final int change_avatar = 0x7f11004c;
    public static final int change_device_tips = 0x7f11004d;
    public static final int change_to_score = 0x7f11004e;
    /**
     * The two character_counter_ content descriptions differ at 'c' versus 'o', which gives 0x004f
     * and 0x0050; character_counter_pattern follows at 0x0051 because 'p' comes after 'o'.
     */
    public static final int character_counter_content_description = 0x7f11004f;
    public static final int character_counter_overflowed_content_description = 0x7f110050;
    public static final int character_counter_pattern = 0x7f110051;
    public static final int chip_text = 0x7f110052;
    public static final int clear_text_end_icon_content_description = 0x7f110053;
    public static final int connect = 0x7f110054;
    public static final int connect_ss = 0x7f110055;
    public static final int connect_status_connected = 0x7f110056;
    public static final int connect_status_connecting = 0x7f110057;
    public static final int connect_status_disconnected = 0x7f110058;
    public static final int connecting = 0x7f110059;
    public static final int current_month = 0x7f11005a;
    public static final int current_version = 0x7f11005b;
    public static final int current_version_new = 0x7f11005c;
    public static final int current_week_date = 0x7f11005d;
    public static final int cv_app_name = 0x7f11005e;
    /**
     * day_statistic (0x005f), month_statistic (0x00f2) and week_statistic (0x01a6) are spread out
     * by spelling, so no arithmetic on one of them yields another.
     */
    public static final int day_statistic = 0x7f11005f;
    public static final int device_change_fail = 0x7f110060;
    public static final int device_change_success = 0x7f110061;
    public static final int device_connect_title = 0x7f110062;
    public static final int device_default = 0x7f110063;
    public static final int device_no_connect = 0x7f110064;
    public static final int device_not_fount_tips = 0x7f110065;
    public static final int device_others = 0x7f110066;
    public static final int device_update = 0x7f110067;
    /**
     * dfu alone takes 0x0068 and precedes every dfu_ name, by the same shorter-prefix rule; the
     * dfu_ names then fill 0x0069 through 0x008a.
     */
    public static final int dfu = 0x7f110068;
    public static final int dfu_action_abort = 0x7f110069;
    public static final int dfu_channel_description = 0x7f11006a;
    public static final int dfu_channel_name = 0x7f11006b;
    public static final int dfu_exit_warning = 0x7f11006c;
    /**
     * Each _msg field here is exactly one above its base name, for example aborted 0x006d and
     * aborted_msg 0x006e, because nothing sorts between a name and its own _msg extension. Not
     * every base has a _msg partner, though; dfu_status_aborting and dfu_status_initializing have
     * none.
     */
    public static final int dfu_status_aborted = 0x7f11006d;
    public static final int dfu_status_aborted_msg = 0x7f11006e;
    public static final int dfu_status_aborting = 0x7f11006f;
    public static final int dfu_status_completed = 0x7f110070;
    public static final int dfu_status_completed_msg = 0x7f110071;
    public static final int dfu_status_connecting = 0x7f110072;
    public static final int dfu_status_connecting_msg = 0x7f110073;
    public static final int dfu_status_disconnecting = 0x7f110074;
    public static final int dfu_status_disconnecting_msg = 0x7f110075;
    public static final int dfu_status_error = 0x7f110076;
    public static final int dfu_status_error_msg = 0x7f110077;
    public static final int dfu_status_foreground_content = 0x7f110078;
    public static final int dfu_status_foreground_title = 0x7f110079;
    public static final int dfu_status_initializing = 0x7f11007a;
    public static final int dfu_status_starting = 0x7f11007b;
    public static final int dfu_status_starting_msg = 0x7f11007c;
    public static final int dfu_status_switching_to_dfu = 0x7f11007d;
    public static final int dfu_status_switching_to_dfu_msg = 0x7f11007e;
    /**
     * dfu_status_uploading has two extensions: _msg (0x0080) sorts before _part (0x0081) because
     * 'm' precedes 'p'. Its own value 0x007f is where the low byte rolls over to 0x0080.
     */
    public static final int dfu_status_uploading = 0x7f11007f;
    public static final int dfu_status_uploading_msg = 0x7f110080;
    public static final int dfu_status_uploading_part = 0x7f110081;
    public static final int dfu_status_validating = 0x7f110082;
    public static final int dfu_status_validating_msg = 0x7f110083;
    public static final int dfu_step_install = 0x7f110084;
    public static final int dfu_step_install_prepare = 0x7f110085;
    public static final int dfu_tips = 0x7f110086;
    public static final int dfu_unknown_name = 0x7f110087;
    public static final int dfu_update_tips1 = 0x7f110088;
    public static final int dfu_update_warning = 0x7f110089;
    public static final int dfu_warning = 0x7f11008a;
    /**
     * The four dialog_not_sleep_time_ fields, cancel, ok, tip1 and tip2, run from 0x008c to 0x008f
     * in spelling order of their last word.
     */
    public static final int dialog_confirm_score_content = 0x7f11008b;
    public static final int dialog_not_sleep_time_cancel = 0x7f11008c;
    public static final int dialog_not_sleep_time_ok = 0x7f11008d;
    public static final int dialog_not_sleep_time_tip1 = 0x7f11008e;
    public static final int dialog_not_sleep_time_tip2 = 0x7f11008f;
    public static final int edit_user_info_tips = 0x7f110090;
    public static final int edit_user_info_title = 0x7f110091;
    public static final int edit_user_name = 0x7f110092;
    public static final int edit_user_save_btn = 0x7f110093;
    /**
     * The empty_ names order by the character after "empty_": daily comes before the 't' names,
     * and empty_text precedes empty_today_ because 'e' < 'o'. Inside the today group,
     * not_connected precedes tip1 because 'n' < 't'.
     */
    public static final int empty_daily_data_tip1 = 0x7f110094;
    public static final int empty_daily_data_tip2 = 0x7f110095;
    public static final int empty_text = 0x7f110096;
    public static final int empty_today_data_not_connected_tip1 = 0x7f110097;
    public static final int empty_today_data_not_connected_tip2 = 0x7f110098;
    public static final int empty_today_data_tip1 = 0x7f110099;
    public static final int empty_today_data_tip2 = 0x7f11009a;
    public static final int empty_week_data_tip1 = 0x7f11009b;
    public static final int erection_times_format = 0x7f11009c;
    public static final int error_file_type = 0x7f11009d;
    public static final int error_icon_content_description = 0x7f11009e;
    public static final int error_no_video_activity = 0x7f11009f;
    /**
     * error_over_count (0x00a0) precedes error_over_count_default (0x00a1), while
     * error_over_original_count and error_over_original_size come after both because 'c' < 'o'.
     */
    public static final int error_over_count = 0x7f1100a0;
    public static final int error_over_count_default = 0x7f1100a1;
    public static final int error_over_original_count = 0x7f1100a2;
    public static final int error_over_original_size = 0x7f1100a3;
    public static final int error_over_quality = 0x7f1100a4;
    public static final int error_type_conflict = 0x7f1100a5;
    public static final int error_under_quality = 0x7f1100a6;
    public static final int exit_tip_content = 0x7f1100a7;
    public static final int exit_tip_title = 0x7f1100a8;
    public static final int exposed_dropdown_menu_content_description = 0x7f1100a9;
    public static final int fab_transformation_scrim_behavior = 0x7f1100aa;
    public static final int fab_transformation_sheet_behavior = 0x7f1100ab;
    public static final int finish_confirm = 0x7f1100ac;
    public static final int firmware_download_completed = 0x7f1100ad;
    public static final int firmware_download_prepare = 0x7f1100ae;
    public static final int firmware_download_tips = 0x7f1100af;
    public static final int firmware_install_completed = 0x7f1100b0;
    public static final int firmware_install_prepare = 0x7f1100b1;
    public static final int firmware_install_prepare_done = 0x7f1100b2;
    public static final int firmware_install_success = 0x7f1100b3;
    public static final int firmware_installing = 0x7f1100b4;
    /**
     * The weekday names fri (0x00b5), mon (0x00f1), sat (0x0148), sun (0x0160), thu (0x0161), tue
     * (0x0172) and wed (0x01a5) are ordered by spelling. A day-indexed lookup therefore needs its
     * own table of these fields; adding one to mon gives month_statistic, not tue.
     */
    public static final int fri = 0x7f1100b5;
    public static final int guide_finish = 0x7f1100b6;
    public static final int guide_jump = 0x7f1100b7;
    public static final int guide_tips = 0x7f1100b8;
    public static final int have_daily_no_report_tips = 0x7f1100b9;
    public static final int have_daily_report_tips = 0x7f1100ba;
    public static final int have_month_report_tips = 0x7f1100bb;
    public static final int have_week_report_tips = 0x7f1100bc;
    /**
     * The level values are not evenly spaced. 0 and 1 each have a _tips field one above them, and
     * 2 at 0x00c1 is followed by _2_end (0x00c2) and _2_start (0x00c3), so 3 lands at 0x00c4 and 4
     * at 0x00c5.
     */
    public static final int health_level_0 = 0x7f1100bd;
    public static final int health_level_0_tips = 0x7f1100be;
    public static final int health_level_1 = 0x7f1100bf;
    public static final int health_level_1_tips = 0x7f1100c0;
    public static final int health_level_2 = 0x7f1100c1;
    public static final int health_level_2_end = 0x7f1100c2;
    public static final int health_level_2_start = 0x7f1100c3;
    public static final int health_level_3 = 0x7f1100c4;
    public static final int health_level_4 = 0x7f1100c5;
    /**
     * The three _caption names sort after every numbered level because the letters 'd', 'm' and
     * 'w' all come after any digit character.
     */
    public static final int health_level_daily_caption = 0x7f1100c6;
    public static final int health_level_month_caption = 0x7f1100c7;
    public static final int health_level_week_caption = 0x7f1100c8;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100c9;
    /**
     * The hms_ names take 24 consecutive values, 0x00ca through 0x00e1, since 0xe1 - 0xca + 1 =
     * 24.
     */
    public static final int hms_abort = 0x7f1100ca;
    public static final int hms_abort_message = 0x7f1100cb;
    public static final int hms_bindfaildlg_message = 0x7f1100cc;
    public static final int hms_bindfaildlg_title = 0x7f1100cd;
    public static final int hms_cancel = 0x7f1100ce;
    public static final int hms_check_failure = 0x7f1100cf;
    public static final int hms_check_no_update = 0x7f1100d0;
    public static final int hms_checking = 0x7f1100d1;
    public static final int hms_confirm = 0x7f1100d2;
    public static final int hms_download_failure = 0x7f1100d3;
    public static final int hms_download_no_space = 0x7f1100d4;
    public static final int hms_download_retry = 0x7f1100d5;
    public static final int hms_downloading = 0x7f1100d6;
    public static final int hms_downloading_loading = 0x7f1100d7;
    public static final int hms_downloading_new = 0x7f1100d8;
    public static final int hms_gamebox_name = 0x7f1100d9;
    public static final int hms_install = 0x7f1100da;
    public static final int hms_install_message = 0x7f1100db;
    public static final int hms_push_channel = 0x7f1100dc;
    public static final int hms_retry = 0x7f1100dd;
    public static final int hms_update = 0x7f1100de;
    public static final int hms_update_message = 0x7f1100df;
    public static final int hms_update_message_new = 0x7f1100e0;
    public static final int hms_update_title = 0x7f1100e1;
    public static final int icon_content_description = 0x7f1100e2;
    public static final int last_month = 0x7f1100e3;
    public static final int last_page = 0x7f1100e4;
    public static final int last_question = 0x7f1100e5;
    public static final int last_week = 0x7f1100e6;
    public static final int login_captcha_input_title = 0x7f1100e7;
    public static final int login_fail = 0x7f1100e8;
    public static final int login_get_captcha = 0x7f1100e9;
    public static final int login_get_captcha_countdown = 0x7f1100ea;
    public static final int login_get_captcha_fail = 0x7f1100eb;
    public static final int login_immediately = 0x7f1100ec;
    public static final int login_phone_input_title = 0x7f1100ed;
    public static final int login_tip_title = 0x7f1100ee;
    public static final int low_battery_tips = 0x7f1100ef;
    public static final int low_battery_tips_title = 0x7f1100f0;
    public static final int mon = 0x7f1100f1;
    public static final int month_statistic = 0x7f1100f2;
    public static final int month_status_no_detection = 0x7f1100f3;
    public static final int month_status_normal = 0x7f1100f4;
    public static final int month_status_notice = 0x7f1100f5;
    public static final int month_status_poor = 0x7f1100f6;
    public static final int msg_dialog_cancel = 0x7f1100f7;
    public static final int msg_dialog_ok = 0x7f1100f8;
    public static final int msg_dialog_setting = 0x7f1100f9;
    /**
     * The mtrl_ names take 34 consecutive values, 0x00fa through 0x011b, since 0x11b - 0xfa + 1 =
     * 34.
     */
    public static final int mtrl_badge_numberless_content_description = 0x7f1100fa;
    public static final int mtrl_chip_close_icon_content_description = 0x7f1100fb;
    public static final int mtrl_exceed_max_badge_number_suffix = 0x7f1100fc;
    public static final int mtrl_picker_a11y_next_month = 0x7f1100fd;
    public static final int mtrl_picker_a11y_prev_month = 0x7f1100fe;
    public static final int mtrl_picker_announce_current_selection = 0x7f1100ff;
    /**
     * At this field the low half passes 0x00ff and becomes 0x0100 while the high half 0x7f11 stays
     * the same, so the sixteen-bit low half is what holds the position, and a single byte would
     * not fit these 428 entries.
     */
    public static final int mtrl_picker_cancel = 0x7f110100;
    public static final int mtrl_picker_confirm = 0x7f110101;
    public static final int mtrl_picker_date_header_selected = 0x7f110102;
    public static final int mtrl_picker_date_header_title = 0x7f110103;
    public static final int mtrl_picker_date_header_unselected = 0x7f110104;
    public static final int mtrl_picker_day_of_week_column_header = 0x7f110105;
    public static final int mtrl_picker_invalid_format = 0x7f110106;
    public static final int mtrl_picker_invalid_format_example = 0x7f110107;
    public static final int mtrl_picker_invalid_format_use = 0x7f110108;
    public static final int mtrl_picker_invalid_range = 0x7f110109;
    public static final int mtrl_picker_navigate_to_year_description = 0x7f11010a;
    public static final int mtrl_picker_out_of_range = 0x7f11010b;
    public static final int mtrl_picker_range_header_only_end_selected = 0x7f11010c;
    public static final int mtrl_picker_range_header_only_start_selected = 0x7f11010d;
    public static final int mtrl_picker_range_header_selected = 0x7f11010e;
    public static final int mtrl_picker_range_header_title = 0x7f11010f;
    public static final int mtrl_picker_range_header_unselected = 0x7f110110;
    public static final int mtrl_picker_save = 0x7f110111;
    public static final int mtrl_picker_text_input_date_hint = 0x7f110112;
    public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f110113;
    public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f110114;
    public static final int mtrl_picker_text_input_day_abbr = 0x7f110115;
    public static final int mtrl_picker_text_input_month_abbr = 0x7f110116;
    public static final int mtrl_picker_text_input_year_abbr = 0x7f110117;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f110118;
    public static final int mtrl_picker_toggle_to_day_selection = 0x7f110119;
    public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f11011a;
    public static final int mtrl_picker_toggle_to_year_selection = 0x7f11011b;
    public static final int name_panties = 0x7f11011c;
    public static final int new_user_guide_title = 0x7f11011d;
    public static final int new_version_tips = 0x7f11011e;
    public static final int next_month = 0x7f11011f;
    public static final int next_page = 0x7f110120;
    public static final int next_question = 0x7f110121;
    public static final int next_week = 0x7f110122;
    /**
     * The three night_ fields, activity, sleep and unknown, take 0x0123 to 0x0125 in the order a,
     * s, u.
     */
    public static final int night_activity = 0x7f110123;
    public static final int night_sleep = 0x7f110124;
    public static final int night_unknown = 0x7f110125;
    public static final int no_detected = 0x7f110126;
    public static final int no_location_permission_tips = 0x7f110127;
    public static final int no_new_version = 0x7f110128;
    public static final int no_report = 0x7f110129;
    /**
     * The double underscore is kept as spelled, and the second '_' is compared like any other
     * character. The name sorts after no_report because 's' follows 'r'.
     */
    public static final int no_storage__camera_permission_tips = 0x7f11012a;
    public static final int not_score_tips1 = 0x7f11012b;
    public static final int not_score_tips2 = 0x7f11012c;
    public static final int open_bt_btn = 0x7f11012d;
    public static final int open_gps_tips = 0x7f11012e;
    public static final int password_toggle_content_description = 0x7f11012f;
    public static final int path_password_eye = 0x7f110130;
    public static final int path_password_eye_mask_strike_through = 0x7f110131;
    public static final int path_password_eye_mask_visible = 0x7f110132;
    public static final int path_password_strike_through = 0x7f110133;
    public static final int photo_grid_capture = 0x7f110134;
    /**
     * The pickerview_ run covers 0x0135 to 0x013c in spelling order, so minutes precedes month
     * ('i' < 'o') and seconds precedes submit ('e' < 'u').
     */
    public static final int pickerview_cancel = 0x7f110135;
    public static final int pickerview_day = 0x7f110136;
    public static final int pickerview_hours = 0x7f110137;
    public static final int pickerview_minutes = 0x7f110138;
    public static final int pickerview_month = 0x7f110139;
    public static final int pickerview_seconds = 0x7f11013a;
    public static final int pickerview_submit = 0x7f11013b;
    public static final int pickerview_year = 0x7f11013c;
    public static final int privacy_policy = 0x7f11013d;
    public static final int progress_dialog_download_tip = 0x7f11013e;
    public static final int question_btn_text = 0x7f11013f;
    public static final int question_final = 0x7f110140;
    public static final int question_not_submit_tips = 0x7f110141;
    public static final int questionnaire_description_1 = 0x7f110142;
    public static final int questionnaire_description_2 = 0x7f110143;
    /**
     * questionnaire_filled precedes questionnaire_notFilled because 'f' < 'n' at the first point
     * where the names differ; the capital F later in notFilled plays no part.
     */
    public static final int questionnaire_filled = 0x7f110144;
    public static final int questionnaire_notFilled = 0x7f110145;
    public static final int record_duration_caption = 0x7f110146;
    public static final int reset_invalid_data_result = 0x7f110147;
    public static final int sat = 0x7f110148;
    public static final int search_menu_title = 0x7f110149;
    /**
     * settings_FAQ (0x014a) precedes settings_about_us (0x014b) because uppercase 'F' (0x46) is
     * below lowercase 'a' (0x61). The order is by character code and is not case-insensitive.
     */
    public static final int settings_FAQ = 0x7f11014a;
    public static final int settings_about_us = 0x7f11014b;
    public static final int settings_auto_connect = 0x7f11014c;
    public static final int settings_cancel_account = 0x7f11014d;
    public static final int settings_customer_feedback = 0x7f11014e;
    public static final int settings_device_list = 0x7f11014f;
    public static final int settings_health_tips = 0x7f110150;
    public static final int settings_help_center = 0x7f110151;
    public static final int settings_instructions = 0x7f110152;
    public static final int settings_logout = 0x7f110153;
    public static final int settings_more = 0x7f110154;
    public static final int settings_my_info = 0x7f110155;
    public static final int settings_update = 0x7f110156;
    public static final int settings_userinfo_default_fail_msg = 0x7f110157;
    /**
     * ss_disable and ss_not_open_tips come before start_connect because, at the second character,
     * 's' < 't'.
     */
    public static final int ss_disable = 0x7f110158;
    public static final int ss_not_open_tips = 0x7f110159;
    public static final int start_connect = 0x7f11015a;
    public static final int start_record = 0x7f11015b;
    public static final int status_bar_notification_info_overflow = 0x7f11015c;
    public static final int stop_record = 0x7f11015d;
    public static final int stop_record_confirm = 0x7f11015e;
    public static final int stop_record_invalid = 0x7f11015f;
    public static final int sun = 0x7f110160;
    public static final int thu = 0x7f110161;
    public static final int tips_report_month = 0x7f110162;
    public static final int tips_report_no_detected = 0x7f110163;
    public static final int tips_report_week = 0x7f110164;
    /**
     * title_guide (0x0165) precedes title_guide0 through title_guide6 (0x0166 to 0x016c), so guide
     * n sits at title_guide's value plus n plus one; for example, title_guide4 = 0x0165 + 5 =
     * 0x016a.
     */
    public static final int title_guide = 0x7f110165;
    public static final int title_guide0 = 0x7f110166;
    public static final int title_guide1 = 0x7f110167;
    public static final int title_guide2 = 0x7f110168;
    public static final int title_guide3 = 0x7f110169;
    public static final int title_guide4 = 0x7f11016a;
    public static final int title_guide5 = 0x7f11016b;
    public static final int title_guide6 = 0x7f11016c;
    public static final int title_more = 0x7f11016d;
    /**
     * today and its three extensions take 0x016e to 0x0171, and today_health_summary precedes
     * today_health_value because 's' < 'v'.
     */
    public static final int today = 0x7f11016e;
    public static final int today_health_summary = 0x7f11016f;
    public static final int today_health_value = 0x7f110170;
    public static final int today_statistics = 0x7f110171;
    public static final int tue = 0x7f110172;
    /**
     * The ucrop_ names take eight consecutive values, 0x0173 through 0x017a.
     */
    public static final int ucrop_crop = 0x7f110173;
    public static final int ucrop_error_input_data_is_absent = 0x7f110174;
    public static final int ucrop_label_edit_photo = 0x7f110175;
    public static final int ucrop_label_original = 0x7f110176;
    public static final int ucrop_menu_crop = 0x7f110177;
    public static final int ucrop_mutate_exception_hint = 0x7f110178;
    public static final int ucrop_rotate = 0x7f110179;
    public static final int ucrop_scale = 0x7f11017a;
    /**
     * The unit_ fields run from 0x017b to 0x0180, and height precedes hour because 'e' < 'o' at
     * the second letter.
     */
    public static final int unit_height = 0x7f11017b;
    public static final int unit_hour = 0x7f11017c;
    public static final int unit_minute = 0x7f11017d;
    public static final int unit_score = 0x7f11017e;
    public static final int unit_times = 0x7f11017f;
    public static final int unit_weight = 0x7f110180;
    public static final int update_description = 0x7f110181;
    public static final int update_now = 0x7f110182;
    public static final int upload_completed_warning = 0x7f110183;
    /**
     * The upsdk_ names take 23 consecutive values, 0x0184 through 0x019a, since 0x19a - 0x184 + 1
     * = 23.
     */
    public static final int upsdk_app_dl_installing = 0x7f110184;
    public static final int upsdk_app_download_info_new = 0x7f110185;
    public static final int upsdk_app_size = 0x7f110186;
    public static final int upsdk_app_version = 0x7f110187;
    public static final int upsdk_cancel = 0x7f110188;
    public static final int upsdk_checking_update_prompt = 0x7f110189;
    public static final int upsdk_choice_update = 0x7f11018a;
    public static final int upsdk_connect_server_fail_prompt_toast = 0x7f11018b;
    public static final int upsdk_detail = 0x7f11018c;
    public static final int upsdk_getting_message_fail_prompt_toast = 0x7f11018d;
    public static final int upsdk_install = 0x7f11018e;
    public static final int upsdk_no_available_network_prompt_toast = 0x7f11018f;
    public static final int upsdk_ota_app_name = 0x7f110190;
    public static final int upsdk_ota_cancel = 0x7f110191;
    public static final int upsdk_ota_force_cancel_new = 0x7f110192;
    public static final int upsdk_ota_notify_updatebtn = 0x7f110193;
    public static final int upsdk_ota_title = 0x7f110194;
    public static final int upsdk_storage_utils = 0x7f110195;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f110196;
    public static final int upsdk_third_app_dl_install_failed = 0x7f110197;
    public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f110198;
    public static final int upsdk_update_check_no_new_version = 0x7f110199;
    public static final int upsdk_updating = 0x7f11019a;
    /**
     * user_agreement (0x019b) precedes its four dialog_ extensions, which follow in the order
     * cancel, content, ok, title (0x019c to 0x019f).
     */
    public static final int user_agreement = 0x7f11019b;
    public static final int user_agreement_dialog_cancel = 0x7f11019c;
    public static final int user_agreement_dialog_content = 0x7f11019d;
    public static final int user_agreement_dialog_ok = 0x7f11019e;
    public static final int user_agreement_dialog_title = 0x7f11019f;
    /**
     * The user_info_ group runs from 0x01a0 to 0x01a4; save precedes save_fail and save_success by
     * the prefix rule, and weight_and_height comes last.
     */
    public static final int user_info_birthday = 0x7f1101a0;
    public static final int user_info_save = 0x7f1101a1;
    public static final int user_info_save_fail = 0x7f1101a2;
    public static final int user_info_save_success = 0x7f1101a3;
    public static final int user_info_weight_and_height = 0x7f1101a4;
    public static final int wed = 0x7f1101a5;
    public static final int week_statistic = 0x7f1101a6;
    /**
     * The five x_recycler_ names take 0x01a7 through 0x01ab and close the sequence.
     */
    public static final int x_recycler_click_load_more = 0x7f1101a7;
    public static final int x_recycler_data_empty = 0x7f1101a8;
    public static final int x_recycler_load_error = 0x7f1101a9;
    public static final int x_recycler_load_more_message = 0x7f1101aa;
    /**
     * This last value has low half 0x01ab, which is 427, its zero-based position, and that gives
     * 428 fields in all. The next unused low value in this sequence is 0x01ac.
     */
    public static final int x_recycler_more_not = 0x7f1101ab;

    /**
     * Private and empty, so no instance can be created outside this class; together with final,
     * this leaves the class as a namespace for the constants above.
     */
    private R$string() {
    }
}
