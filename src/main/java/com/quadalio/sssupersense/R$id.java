/*
 * Maps each of 638 names to a distinct int, as public static final constants whose values run one
 * apart from 2131296256 (ALT) to 2131296893 (year). The order of the values follows the names
 * sorted by character code, so uppercase names come first, '_' comes between uppercase and
 * lowercase, and a shorter prefix comes before its longer forms. The class holds no state and no
 * methods, and it cannot be instantiated. Every value is a compile-time constant, so Java copies
 * it into any class that reads it when that class is compiled.
 */
package com.quadalio.sssupersense;

/**
 * Declared final and given only a private constructor, so it can be neither subclassed nor
 * instantiated. The constants are its only members, and each is reached as R$id.name.
 */
public final class R$id {
  /**
   * Lowest value in the class, at offset 0 from 2131296256. It comes first because the uppercase
   * names sort before every lowercase one, and "ALT" sorts before "BOTTOM_END".
   */
  public static final int ALT = 2131296256;
  
  public static final int BOTTOM_END = 2131296257;
  
  public static final int BOTTOM_START = 2131296258;
  
  public static final int CTRL = 2131296259;
  
  public static final int FUNCTION = 2131296260;
  
  public static final int META = 2131296261;
  
  public static final int SHIFT = 2131296262;
  
  public static final int SYM = 2131296263;
  
  public static final int TOP_END = 2131296264;
  
  /**
   * Last uppercase name, at offset 9 (2131296256 + 9 = 2131296265). END sorts before START, so
   * TOP_END sits one value lower, and BOTTOM_END and BOTTOM_START follow the same rule.
   */
  public static final int TOP_START = 2131296265;
  
  /**
   * First lowercase name, at offset 10 = 2131296266, directly after TOP_START. There is no gap
   * between the uppercase block and the lowercase block.
   */
  public static final int aboutUsLayout = 2131296266;
  
  /**
   * Offset 11 = 2131296267. It sorts before the accessibility_custom_action_ names because, after
   * the shared "accessibility_", 'a' comes before 'c'.
   */
  public static final int accessibility_action_clickable_span = 2131296267;
  
  /**
   * Offset 12 = 2131296268, the first of 32 custom-action names, _0 through _31, which fill
   * 2131296268 to 2131296299. Because they are sorted as text and not as numbers, their suffixes
   * run 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, 4 to 9.
   */
  public static final int accessibility_custom_action_0 = 2131296268;
  
  /**
   * Value 2131296269. The next names are _10 to _19, not _2, because "1" is a prefix of "10" and a
   * prefix sorts first.
   */
  public static final int accessibility_custom_action_1 = 2131296269;
  
  public static final int accessibility_custom_action_10 = 2131296270;
  
  public static final int accessibility_custom_action_11 = 2131296271;
  
  public static final int accessibility_custom_action_12 = 2131296272;
  
  public static final int accessibility_custom_action_13 = 2131296273;
  
  public static final int accessibility_custom_action_14 = 2131296274;
  
  public static final int accessibility_custom_action_15 = 2131296275;
  
  public static final int accessibility_custom_action_16 = 2131296276;
  
  public static final int accessibility_custom_action_17 = 2131296277;
  
  public static final int accessibility_custom_action_18 = 2131296278;
  
  public static final int accessibility_custom_action_19 = 2131296279;
  
  /**
   * Value 2131296280, which is 11 above _1 (2131296269) because the ten names _10 to _19 sit
   * between them. The suffix number cannot be turned into a value by adding it to _0.
   */
  public static final int accessibility_custom_action_2 = 2131296280;
  
  public static final int accessibility_custom_action_20 = 2131296281;
  
  public static final int accessibility_custom_action_21 = 2131296282;
  
  public static final int accessibility_custom_action_22 = 2131296283;
  
  public static final int accessibility_custom_action_23 = 2131296284;
  
  public static final int accessibility_custom_action_24 = 2131296285;
  
  public static final int accessibility_custom_action_25 = 2131296286;
  
  public static final int accessibility_custom_action_26 = 2131296287;
  
  public static final int accessibility_custom_action_27 = 2131296288;
  
  public static final int accessibility_custom_action_28 = 2131296289;
  
  public static final int accessibility_custom_action_29 = 2131296290;
  
  public static final int accessibility_custom_action_3 = 2131296291;
  
  public static final int accessibility_custom_action_30 = 2131296292;
  
  /**
   * Offset 37 = 2131296293, the highest suffix. _4 follows at 2131296294 because "31" sorts before
   * "4".
   */
  public static final int accessibility_custom_action_31 = 2131296293;
  
  public static final int accessibility_custom_action_4 = 2131296294;
  
  public static final int accessibility_custom_action_5 = 2131296295;
  
  public static final int accessibility_custom_action_6 = 2131296296;
  
  public static final int accessibility_custom_action_7 = 2131296297;
  
  public static final int accessibility_custom_action_8 = 2131296298;
  
  /**
   * Offset 43 = 2131296299, the last custom-action value. It is 31 above _0 (2131296268), so the
   * 32 names fill a run with no gaps.
   */
  public static final int accessibility_custom_action_9 = 2131296299;
  
  /**
   * Offset 44 = 2131296300. Names in camelCase and snake_case share one sequence, and after the
   * shared "acc", "o" follows "e".
   */
  public static final int accountTipsTv = 2131296300;
  
  /**
   * Offset 45 = 2131296301. It comes before action_bar and the other action_ names because a name
   * that is a prefix of another sorts first.
   */
  public static final int action = 2131296301;
  
  public static final int action_bar = 2131296302;
  
  public static final int action_bar_activity_content = 2131296303;
  
  public static final int action_bar_container = 2131296304;
  
  public static final int action_bar_root = 2131296305;
  
  public static final int action_bar_spinner = 2131296306;
  
  public static final int action_bar_subtitle = 2131296307;
  
  public static final int action_bar_title = 2131296308;
  
  public static final int action_container = 2131296309;
  
  public static final int action_context_bar = 2131296310;
  
  public static final int action_divider = 2131296311;
  
  public static final int action_image = 2131296312;
  
  public static final int action_menu_divider = 2131296313;
  
  public static final int action_menu_presenter = 2131296314;
  
  public static final int action_mode_bar = 2131296315;
  
  public static final int action_mode_bar_stub = 2131296316;
  
  public static final int action_mode_close_button = 2131296317;
  
  public static final int action_save = 2131296318;
  
  public static final int action_text = 2131296319;
  
  /**
   * Offset 64 = 2131296320. It follows action_text and not action because '_' has a lower
   * character code than 's', so all nineteen action_ names come first.
   */
  public static final int actions = 2131296320;
  
  public static final int activity_chooser_view_content = 2131296321;
  
  public static final int add = 2131296322;
  
  public static final int album_cover = 2131296323;
  
  public static final int album_media_count = 2131296324;
  
  public static final int album_name = 2131296325;
  
  public static final int alertTitle = 2131296326;
  
  public static final int all = 2131296327;
  
  /**
   * Offset 72 = 2131296328. After the shared "all", 's' sorts before 'w', so this comes between
   * all (2131296327) and always (2131296329).
   */
  public static final int allsize_textview = 2131296328;
  
  public static final int always = 2131296329;
  
  public static final int answerListLayout = 2131296330;
  
  /**
   * Offset 75 = 2131296331. Uppercase 'N', 'U' and 'V' sort before '_', so the four appX names
   * come before app_update_info (2131296335), and appsize_textview (2131296336) comes after it
   * because 's' is above '_'.
   */
  public static final int appNewVersionTipIv = 2131296331;
  
  public static final int appUpdateBtn = 2131296332;
  
  public static final int appUpdateCaptionTv = 2131296333;
  
  public static final int appVersionName = 2131296334;
  
  public static final int app_update_info = 2131296335;
  
  public static final int appsize_textview = 2131296336;
  
  /**
   * Offset 81 = 2131296337. It follows appsize_textview because 'p' sorts before 's' in the second
   * letter.
   */
  public static final int async = 2131296337;
  
  public static final int auto = 2131296338;
  
  public static final int autoConnectBtn = 2131296339;
  
  public static final int autoConnectLayout = 2131296340;
  
  public static final int avatarIv = 2131296341;
  
  public static final int avatarOpenIv = 2131296342;
  
  public static final int averageTimeCaptionTv = 2131296343;
  
  public static final int averageTimeTv = 2131296344;
  
  /**
   * Offset 89 = 2131296345, the first name starting with 'b'. The 'a' block ends at
   * autoConnectLayout and avatar..., up to averageTimeTv at 2131296344.
   */
  public static final int barrier = 2131296345;
  
  public static final int batteryIv = 2131296346;
  
  public static final int batteryLevelTv = 2131296347;
  
  /**
   * Offset 92 = 2131296348. The sequence is not grouped by meaning: this sits between
   * batteryLevelTv and big_pic only because of the letters.
   */
  public static final int beginning = 2131296348;
  
  public static final int big_pic = 2131296349;
  
  public static final int birthdayLayout = 2131296350;
  
  public static final int birthdayOpenIv = 2131296351;
  
  public static final int birthdayTv = 2131296352;
  
  public static final int blocking = 2131296353;
  
  public static final int bodyDataLayout = 2131296354;
  
  public static final int both_month_week_view = 2131296355;
  
  /**
   * Offset 100 = 2131296356. After "bottom", 'L' and 'N' sort before '_', so bottomLayout
   * (2131296357) and bottomNavView (2131296358) come before bottom_toolbar (2131296359).
   */
  public static final int bottom = 2131296356;
  
  public static final int bottomLayout = 2131296357;
  
  public static final int bottomNavView = 2131296358;
  
  public static final int bottom_toolbar = 2131296359;
  
  /**
   * Offset 104 = 2131296360. It comes before btnCancel because after "bt" uppercase 'I' has a
   * lower code than lowercase 'n'.
   */
  public static final int btIv = 2131296360;
  
  public static final int btnCancel = 2131296361;
  
  public static final int btnSubmit = 2131296362;
  
  public static final int buttonLayout = 2131296363;
  
  public static final int buttonPanel = 2131296364;
  
  public static final int button_apply = 2131296365;
  
  public static final int button_back = 2131296366;
  
  public static final int button_preview = 2131296367;
  
  /**
   * Offset 112 = 2131296368, the first 'c' name. The 'b' names end just below it, with
   * button_preview at 2131296367.
   */
  public static final int calendarView = 2131296368;
  
  public static final int cancelAccountLayout = 2131296369;
  
  public static final int cancelBtn = 2131296370;
  
  public static final int cancelBtnLayout = 2131296371;
  
  /**
   * Offset 116 = 2131296372. It follows cancelBtn and cancelBtnLayout because, after "cancel", 'B'
   * sorts before '_'.
   */
  public static final int cancel_bg = 2131296372;
  
  public static final int cancel_button = 2131296373;
  
  public static final int cancel_imageview = 2131296374;
  
  public static final int captchaEt = 2131296375;
  
  public static final int cardHealthSummaryTv = 2131296376;
  
  public static final int cardHealthValueTv = 2131296377;
  
  public static final int cardView = 2131296378;
  
  public static final int center = 2131296379;
  
  public static final int center_horizontal = 2131296380;
  
  public static final int center_vertical = 2131296381;
  
  public static final int chains = 2131296382;
  
  public static final int changeAvatarLayout = 2131296383;
  
  public static final int changeToScoreBtn = 2131296384;
  
  public static final int changeUserNameLayout = 2131296385;
  
  public static final int chartLayout = 2131296386;
  
  public static final int check_view = 2131296387;
  
  public static final int checkbox = 2131296388;
  
  public static final int checked = 2131296389;
  
  public static final int chip = 2131296390;
  
  public static final int chip_group = 2131296391;
  
  public static final int chronometer = 2131296392;
  
  public static final int clear_text = 2131296393;
  
  /**
   * Offset 138 = 2131296394. Paired names that differ only in their last word sort by that word,
   * so clip_horizontal is one below clip_vertical.
   */
  public static final int clip_horizontal = 2131296394;
  
  public static final int clip_vertical = 2131296395;
  
  public static final int collapseActionView = 2131296396;
  
  public static final int completeBtn = 2131296397;
  
  public static final int completedBtn = 2131296398;
  
  public static final int confirm_button = 2131296399;
  
  public static final int connectBtn = 2131296400;
  
  public static final int connectStatusTv = 2131296401;
  
  public static final int connectTipsTv = 2131296402;
  
  /**
   * Offset 147 = 2131296403. The names container, content, contentLayout and content_container
   * show the prefix rule, then uppercase before '_'.
   */
  public static final int container = 2131296403;
  
  public static final int content = 2131296404;
  
  public static final int contentLayout = 2131296405;
  
  public static final int contentPanel = 2131296406;
  
  public static final int contentTv = 2131296407;
  
  public static final int contentVp = 2131296408;
  
  public static final int content_container = 2131296409;
  
  public static final int content_layout = 2131296410;
  
  public static final int content_textview = 2131296411;
  
  public static final int controls_shadow = 2131296412;
  
  public static final int controls_wrapper = 2131296413;
  
  public static final int coordinator = 2131296414;
  
  /**
   * Offset 159 = 2131296415. currentMonthBtn, currentMonthNameTv and currentWeekNameTv sit one
   * apart, ordered by 'M' before 'W' and then 'B' before 'N'.
   */
  public static final int currentMonthBtn = 2131296415;
  
  public static final int currentMonthNameTv = 2131296416;
  
  public static final int currentWeekNameTv = 2131296417;
  
  public static final int custom = 2131296418;
  
  public static final int customPanel = 2131296419;
  
  public static final int cut = 2131296420;
  
  public static final int dateSelectorIv = 2131296421;
  
  public static final int dateTv = 2131296422;
  
  public static final int date_picker_actions = 2131296423;
  
  /**
   * Offset 168 = 2131296424, the first 'd' name. It is followed by dayDataListRv, dayRv and
   * daySelector, because "day" is a prefix of each.
   */
  public static final int day = 2131296424;
  
  public static final int dayDataListRv = 2131296425;
  
  public static final int dayRv = 2131296426;
  
  public static final int daySelector = 2131296427;
  
  public static final int daySummaryTitleTv = 2131296428;
  
  public static final int debugVersionInfo = 2131296429;
  
  public static final int decor_content_parent = 2131296430;
  
  public static final int defaultCb = 2131296431;
  
  public static final int default_activity_button = 2131296432;
  
  public static final int default_mode = 2131296433;
  
  public static final int design_bottom_sheet = 2131296434;
  
  public static final int design_menu_item_action_area = 2131296435;
  
  public static final int design_menu_item_action_area_stub = 2131296436;
  
  public static final int design_menu_item_text = 2131296437;
  
  public static final int design_navigation_view = 2131296438;
  
  /**
   * Offset 183 = 2131296439. The five device names here run 2131296440 to 2131296446, in the
   * letter order of their second words.
   */
  public static final int detailListRv = 2131296439;
  
  public static final int deviceIndexTv = 2131296440;
  
  public static final int deviceList = 2131296441;
  
  public static final int deviceListRv = 2131296442;
  
  public static final int deviceNameTv = 2131296443;
  
  public static final int deviceTipsLayout = 2131296444;
  
  public static final int deviceUpdateCaptionTv = 2131296445;
  
  public static final int deviceVersionName = 2131296446;
  
  public static final int dialog_button = 2131296447;
  
  /**
   * Offset 192 = 2131296448. There are 638 names in all, so values range over 2131296256 + 0 to
   * 2131296256 + 637.
   */
  public static final int dimensions = 2131296448;
  
  public static final int direct = 2131296449;
  
  public static final int disableHome = 2131296450;
  
  public static final int disableStatusBtn = 2131296451;
  
  public static final int disabled = 2131296452;
  
  public static final int divider = 2131296453;
  
  public static final int downloadTipsTv = 2131296454;
  
  public static final int download_info_progress = 2131296455;
  
  public static final int dropdown_menu = 2131296456;
  
  public static final int durationTv = 2131296457;
  
  public static final int editUserInfoLayout = 2131296458;
  
  public static final int edit_query = 2131296459;
  
  /**
   * Offset 204 = 2131296460. It comes before emptyDataView because, after "emptyData", 'N' sorts
   * before 'V'.
   */
  public static final int emptyDataNotConnectedView = 2131296460;
  
  public static final int emptyDataView = 2131296461;
  
  public static final int emptyIv = 2131296462;
  
  public static final int emptyNotConnectedIv = 2131296463;
  
  public static final int emptyNotConnectedTips1Tv = 2131296464;
  
  public static final int emptyNotConnectedTips2Tv = 2131296465;
  
  public static final int emptyReportView = 2131296466;
  
  public static final int emptyTips1Tv = 2131296467;
  
  public static final int emptyTips2Tv = 2131296468;
  
  public static final int empty_view = 2131296469;
  
  public static final int empty_view_content = 2131296470;
  
  /**
   * Offset 215 = 2131296471. It is lower than endTimeTv, and than start (2131296762), because each
   * prefix or earlier letter sorts first.
   */
  public static final int end = 2131296471;
  
  public static final int endTimeTv = 2131296472;
  
  public static final int enterAlways = 2131296473;
  
  public static final int enterAlwaysCollapsed = 2131296474;
  
  public static final int errorTv = 2131296475;
  
  public static final int exitUntilCollapsed = 2131296476;
  
  public static final int expand = 2131296477;
  
  public static final int expand_activities_button = 2131296478;
  
  public static final int expanded_menu = 2131296479;
  
  /**
   * Offset 224 = 2131296480, the first 'f' name. No values are skipped between letters, so the 'e'
   * block ends at 2131296479.
   */
  public static final int fade = 2131296480;
  
  public static final int feedbackLayout = 2131296481;
  
  /**
   * Offset 226 = 2131296482. After "fill", '_' sorts below 'e', so the order is fill,
   * fill_horizontal, fill_vertical and then filled at 2131296485.
   */
  public static final int fill = 2131296482;
  
  public static final int fill_horizontal = 2131296483;
  
  public static final int fill_vertical = 2131296484;
  
  public static final int filled = 2131296485;
  
  public static final int filter_chip = 2131296486;
  
  public static final int finishBtn = 2131296487;
  
  public static final int firmwareUpdateLayout = 2131296488;
  
  public static final int first_day_of_month = 2131296489;
  
  public static final int fitToContents = 2131296490;
  
  public static final int fixed = 2131296491;
  
  public static final int forever = 2131296492;
  
  public static final int frameContent = 2131296493;
  
  /**
   * Offset 238 = 2131296494. getCaptchaBtn comes before getVerifyCodeBtn because 'C' has a lower
   * code than 'V'.
   */
  public static final int getCaptchaBtn = 2131296494;
  
  public static final int getVerifyCodeBtn = 2131296495;
  
  public static final int ghost_view = 2131296496;
  
  public static final int ghost_view_holder = 2131296497;
  
  public static final int gif = 2131296498;
  
  public static final int glide_custom_view_target_tag = 2131296499;
  
  public static final int gone = 2131296500;
  
  public static final int group_divider = 2131296501;
  
  public static final int groups = 2131296502;
  
  /**
   * Offset 247 = 2131296503. The seven health names run 2131296503 to 2131296509, ordered by the
   * letters that follow "health".
   */
  public static final int healthDegreeIv = 2131296503;
  
  public static final int healthDegreeLayout = 2131296504;
  
  public static final int healthLevelTv = 2131296505;
  
  public static final int healthSummaryTv = 2131296506;
  
  public static final int healthValueCaptionTv = 2131296507;
  
  public static final int healthValueIv = 2131296508;
  
  public static final int healthValueTv = 2131296509;
  
  public static final int heightEt = 2131296510;
  
  public static final int heightUnitTv = 2131296511;
  
  public static final int helpBtn = 2131296512;
  
  public static final int hideable = 2131296513;
  
  public static final int hint = 2131296514;
  
  public static final int historyDataChart = 2131296515;
  
  /**
   * Offset 260 = 2131296516. The three hms_ names are consecutive (2131296516 to 2131296518)
   * because nothing sorts between them.
   */
  public static final int hms_message_text = 2131296516;
  
  public static final int hms_progress_bar = 2131296517;
  
  public static final int hms_progress_text = 2131296518;
  
  public static final int home = 2131296519;
  
  public static final int homeAsUp = 2131296520;
  
  public static final int hour = 2131296521;
  
  /**
   * Offset 266 = 2131296522, the first 'i' name. It is directly followed by icon_group, since the
   * prefix sorts first.
   */
  public static final int icon = 2131296522;
  
  public static final int icon_group = 2131296523;
  
  public static final int ifRoom = 2131296524;
  
  public static final int image = 2131296525;
  
  public static final int image_view = 2131296526;
  
  public static final int image_view_crop = 2131296527;
  
  public static final int image_view_logo = 2131296528;
  
  public static final int image_view_state_aspect_ratio = 2131296529;
  
  public static final int image_view_state_rotate = 2131296530;
  
  public static final int image_view_state_scale = 2131296531;
  
  /**
   * Offset 276 = 2131296532. indicatorTv and indicatorView follow one by one, with 'T' sorted
   * before 'V'.
   */
  public static final int indicator = 2131296532;
  
  public static final int indicatorTv = 2131296533;
  
  public static final int indicatorView = 2131296534;
  
  public static final int info = 2131296535;
  
  public static final int innerProgressBar = 2131296536;
  
  public static final int installTipsTv = 2131296537;
  
  public static final int installingTipsTv = 2131296538;
  
  public static final int invisible = 2131296539;
  
  public static final int isAddTv = 2131296540;
  
  public static final int italic = 2131296541;
  
  public static final int itemFAQ = 2131296542;
  
  public static final int itemGuide = 2131296543;
  
  public static final int itemHelpCenter = 2131296544;
  
  public static final int itemInstructions = 2131296545;
  
  public static final int itemMore = 2131296546;
  
  public static final int itemMyInfo = 2131296547;
  
  public static final int itemTips = 2131296548;
  
  public static final int itemUpdate = 2131296549;
  
  public static final int itemView = 2131296550;
  
  public static final int item_touch_helper_previous_elevation = 2131296551;
  
  /**
   * Offset 296 = 2131296552. There are only two 'j' names, so labeled begins the 'l' block at
   * 2131296554.
   */
  public static final int jumpBtn = 2131296552;
  
  public static final int jumpToReportLayout = 2131296553;
  
  public static final int labeled = 2131296554;
  
  public static final int largeLabel = 2131296555;
  
  public static final int lastMonthBtn = 2131296556;
  
  public static final int lastMonthIv = 2131296557;
  
  public static final int lastMonthTv = 2131296558;
  
  public static final int lastQuestionBtn = 2131296559;
  
  public static final int lastWeekBtn = 2131296560;
  
  public static final int lastWeekIv = 2131296561;
  
  public static final int lastWeekTv = 2131296562;
  
  /**
   * Offset 307 = 2131296563. It follows lastWeekTv because, after "last", uppercase 'W' sorts
   * before '_'.
   */
  public static final int last_select_day = 2131296563;
  
  public static final int last_select_day_ignore_current = 2131296564;
  
  public static final int layout_aspect_ratio = 2131296565;
  
  public static final int layout_rotate_wheel = 2131296566;
  
  public static final int layout_scale_wheel = 2131296567;
  
  public static final int left = 2131296568;
  
  public static final int line = 2131296569;
  
  /**
   * Offset 314 = 2131296570. line3 is the very next value, 2131296571, because no line2 exists and
   * values are packed only over names that are present.
   */
  public static final int line1 = 2131296570;
  
  public static final int line3 = 2131296571;
  
  public static final int linear_buttons = 2131296572;
  
  public static final int linear_icons = 2131296573;
  
  public static final int listMode = 2131296574;
  
  public static final int list_item = 2131296575;
  
  public static final int ll_week = 2131296576;
  
  public static final int loginBtn = 2131296577;
  
  public static final int logoIv = 2131296578;
  
  public static final int logoutLayout = 2131296579;
  
  /**
   * Offset 324 = 2131296580, the first 'm' name. The 'l' block ends at logoutLayout, 2131296579.
   */
  public static final int masked = 2131296580;
  
  public static final int media_thumbnail = 2131296581;
  
  public static final int menu_crop = 2131296582;
  
  public static final int menu_loader = 2131296583;
  
  public static final int message = 2131296584;
  
  public static final int messageTv = 2131296585;
  
  public static final int middle = 2131296586;
  
  public static final int min = 2131296587;
  
  public static final int mini = 2131296588;
  
  /**
   * Offset 333 = 2131296589. The three mode_ names sort by their last words: all, fix,
   * only_current.
   */
  public static final int mode_all = 2131296589;
  
  public static final int mode_fix = 2131296590;
  
  public static final int mode_only_current = 2131296591;
  
  /**
   * Offset 336 = 2131296592. It sorts before month at 2131296593 because "mon" is a prefix of
   * "month".
   */
  public static final int mon = 2131296592;
  
  public static final int month = 2131296593;
  
  public static final int monthControllerLayout = 2131296594;
  
  public static final int monthSummaryTitleTv = 2131296595;
  
  public static final int month_grid = 2131296596;
  
  public static final int month_navigation_bar = 2131296597;
  
  public static final int month_navigation_fragment_toggle = 2131296598;
  
  public static final int month_navigation_next = 2131296599;
  
  public static final int month_navigation_previous = 2131296600;
  
  public static final int month_title = 2131296601;
  
  /**
   * Offset 346 = 2131296602, the first of 20 mtrl_ names filling 2131296602 to 2131296621. They
   * come after the month names because 'o' sorts before 't'.
   */
  public static final int mtrl_calendar_day_selector_frame = 2131296602;
  
  public static final int mtrl_calendar_days_of_week = 2131296603;
  
  public static final int mtrl_calendar_frame = 2131296604;
  
  public static final int mtrl_calendar_main_pane = 2131296605;
  
  public static final int mtrl_calendar_months = 2131296606;
  
  public static final int mtrl_calendar_selection_frame = 2131296607;
  
  public static final int mtrl_calendar_text_input_frame = 2131296608;
  
  public static final int mtrl_calendar_year_selector_frame = 2131296609;
  
  public static final int mtrl_card_checked_layer_id = 2131296610;
  
  public static final int mtrl_child_content_container = 2131296611;
  
  public static final int mtrl_internal_children_alpha_tag = 2131296612;
  
  public static final int mtrl_picker_fullscreen = 2131296613;
  
  public static final int mtrl_picker_header = 2131296614;
  
  public static final int mtrl_picker_header_selection_text = 2131296615;
  
  public static final int mtrl_picker_header_title_and_selection = 2131296616;
  
  public static final int mtrl_picker_header_toggle = 2131296617;
  
  public static final int mtrl_picker_text_input_date = 2131296618;
  
  public static final int mtrl_picker_text_input_range_end = 2131296619;
  
  public static final int mtrl_picker_text_input_range_start = 2131296620;
  
  public static final int mtrl_picker_title_text = 2131296621;
  
  public static final int multi_mode = 2131296622;
  
  public static final int multiply = 2131296623;
  
  /**
   * Offset 368 = 2131296624, the first 'n' name. It is followed by name_textview and the four
   * navigation names.
   */
  public static final int name_layout = 2131296624;
  
  public static final int name_textview = 2131296625;
  
  public static final int navigation_data = 2131296626;
  
  public static final int navigation_header_container = 2131296627;
  
  public static final int navigation_home = 2131296628;
  
  public static final int navigation_me = 2131296629;
  
  public static final int navigation_report = 2131296630;
  
  /**
   * Offset 375 = 2131296631. In this block "ne" sorts before "no" and "nu", so never is followed
   * by the next names and then noScroll.
   */
  public static final int never = 2131296631;
  
  public static final int nextBtn = 2131296632;
  
  public static final int nextMonthBtn = 2131296633;
  
  public static final int nextMonthIv = 2131296634;
  
  public static final int nextMonthTv = 2131296635;
  
  public static final int nextQuestionBtn = 2131296636;
  
  public static final int nextWeekBtn = 2131296637;
  
  public static final int nextWeekIv = 2131296638;
  
  public static final int nextWeekTv = 2131296639;
  
  public static final int noScroll = 2131296640;
  
  public static final int none = 2131296641;
  
  public static final int normal = 2131296642;
  
  public static final int notScoreLayout = 2131296643;
  
  /**
   * Offset 388 = 2131296644, the first of eight notification_ names, which run to 2131296651.
   * Within that block, large_icon1 and large_icon2 are adjacent.
   */
  public static final int notification_background = 2131296644;
  
  public static final int notification_bar_image = 2131296645;
  
  public static final int notification_large_icon1 = 2131296646;
  
  public static final int notification_large_icon2 = 2131296647;
  
  public static final int notification_main_column = 2131296648;
  
  public static final int notification_main_column_container = 2131296649;
  
  public static final int notification_text = 2131296650;
  
  public static final int notification_title = 2131296651;
  
  /**
   * Offset 396 = 2131296652, the first 'o' name. off comes before okBtn, then on, because 'f' <
   * 'k' < 'n'.
   */
  public static final int off = 2131296652;
  
  public static final int okBtn = 2131296653;
  
  public static final int okBtnLayout = 2131296654;
  
  public static final int on = 2131296655;
  
  public static final int only_month_view = 2131296656;
  
  public static final int only_week_view = 2131296657;
  
  public static final int openBtBtn = 2131296658;
  
  public static final int openIv = 2131296659;
  
  /**
   * Offset 404 = 2131296660. Digits sort below letters, so options1 to options3 (2131296660 to
   * 2131296662) come before optionspicker (2131296663).
   */
  public static final int options1 = 2131296660;
  
  public static final int options2 = 2131296661;
  
  public static final int options3 = 2131296662;
  
  public static final int optionspicker = 2131296663;
  
  public static final int orderTv = 2131296664;
  
  public static final int original = 2131296665;
  
  public static final int originalLayout = 2131296666;
  
  public static final int outline = 2131296667;
  
  public static final int outmost_container = 2131296668;
  
  /**
   * Offset 413 = 2131296669, the first 'p' name. The 'o' block ends at outmost_container,
   * 2131296668.
   */
  public static final int packed = 2131296669;
  
  public static final int pager = 2131296670;
  
  public static final int parallax = 2131296671;
  
  public static final int parent = 2131296672;
  
  public static final int parentPanel = 2131296673;
  
  /**
   * Offset 418 = 2131296674. After "parent", uppercase 'P' sorts before '_', so parentPanel is one
   * value lower.
   */
  public static final int parent_matrix = 2131296674;
  
  public static final int password_toggle = 2131296675;
  
  public static final int peekHeight = 2131296676;
  
  public static final int percent = 2131296677;
  
  public static final int phoneNumberEt = 2131296678;
  
  public static final int phoneTv = 2131296679;
  
  public static final int pin = 2131296680;
  
  public static final int preBtn = 2131296681;
  
  public static final int privacyPolicyBtn = 2131296682;
  
  public static final int progressBar = 2131296683;
  
  public static final int progressLayout = 2131296684;
  
  public static final int progressValueTv = 2131296685;
  
  public static final int progress_bar = 2131296686;
  
  public static final int progress_circular = 2131296687;
  
  public static final int progress_horizontal = 2131296688;
  
  public static final int progressbar = 2131296689;
  
  /**
   * Offset 434 = 2131296690. There are only two 'q' names, so radio at 2131296692 begins the 'r'
   * block.
   */
  public static final int questionnaireLayout = 2131296690;
  
  public static final int questionnaireOpenIv = 2131296691;
  
  public static final int radio = 2131296692;
  
  public static final int range_mode = 2131296693;
  
  public static final int recordControlLayout = 2131296694;
  
  public static final int record_caption = 2131296695;
  
  public static final int recyclerview = 2131296696;
  
  public static final int refreshLayout = 2131296697;
  
  public static final int reportTipsTv = 2131296698;
  
  public static final int right = 2131296699;
  
  public static final int right_btn = 2131296700;
  
  public static final int right_icon = 2131296701;
  
  public static final int right_side = 2131296702;
  
  public static final int root = 2131296703;
  
  public static final int rotate_scroll_wheel = 2131296704;
  
  public static final int rounded = 2131296705;
  
  public static final int rv_topbar = 2131296706;
  
  /**
   * Offset 451 = 2131296707, the first 's' name. The 's' block is one of the longest and runs up
   * to swipe_right at 2131296781.
   */
  public static final int sat = 2131296707;
  
  public static final int save_non_transition_alpha = 2131296708;
  
  public static final int save_overlay_view = 2131296709;
  
  public static final int scale = 2131296710;
  
  public static final int scale_scroll_wheel = 2131296711;
  
  public static final int scanResultListRv = 2131296712;
  
  public static final int scoreLayout = 2131296713;
  
  public static final int screen = 2131296714;
  
  public static final int scroll = 2131296715;
  
  /**
   * Offset 460 = 2131296716. After "scroll", uppercase 'I' sorts before '_' and lowercase, so the
   * order is scroll, the two scrollIndicator names, scrollView, scroll_layout and scrollable.
   */
  public static final int scrollIndicatorDown = 2131296716;
  
  public static final int scrollIndicatorUp = 2131296717;
  
  public static final int scrollView = 2131296718;
  
  public static final int scroll_layout = 2131296719;
  
  public static final int scrollable = 2131296720;
  
  /**
   * Offset 465 = 2131296721, the first of ten search_ names, which run to 2131296730 and are
   * ordered by the word after "search_".
   */
  public static final int search_badge = 2131296721;
  
  public static final int search_bar = 2131296722;
  
  public static final int search_button = 2131296723;
  
  public static final int search_close_btn = 2131296724;
  
  public static final int search_edit_frame = 2131296725;
  
  public static final int search_go_btn = 2131296726;
  
  public static final int search_mag_icon = 2131296727;
  
  public static final int search_plate = 2131296728;
  
  public static final int search_src_text = 2131296729;
  
  public static final int search_voice_btn = 2131296730;
  
  public static final int second = 2131296731;
  
  public static final int selectLayout = 2131296732;
  
  public static final int select_dialog_listview = 2131296733;
  
  public static final int selected = 2131296734;
  
  public static final int selected_album = 2131296735;
  
  public static final int shortcut = 2131296736;
  
  public static final int showCustom = 2131296737;
  
  public static final int showHome = 2131296738;
  
  public static final int showTitle = 2131296739;
  
  public static final int shrink = 2131296740;
  
  public static final int single_mode = 2131296741;
  
  public static final int size = 2131296742;
  
  public static final int size_layout = 2131296743;
  
  public static final int skipCollapsed = 2131296744;
  
  public static final int slide = 2131296745;
  
  public static final int smallLabel = 2131296746;
  
  public static final int small_btn = 2131296747;
  
  public static final int smallicon = 2131296748;
  
  public static final int snackbar_action = 2131296749;
  
  public static final int snackbar_text = 2131296750;
  
  public static final int snap = 2131296751;
  
  public static final int snapMargins = 2131296752;
  
  public static final int spaceView = 2131296753;
  
  public static final int spacer = 2131296754;
  
  public static final int split_action_bar = 2131296755;
  
  public static final int spread = 2131296756;
  
  public static final int spread_inside = 2131296757;
  
  public static final int src_atop = 2131296758;
  
  public static final int src_in = 2131296759;
  
  public static final int src_over = 2131296760;
  
  public static final int standard = 2131296761;
  
  /**
   * Offset 506 = 2131296762. It sits 291 above end (2131296471), a gap that comes only from how
   * many names fall between them in sorted order.
   */
  public static final int start = 2131296762;
  
  public static final int startConnectBtn = 2131296763;
  
  public static final int startRecordBtn = 2131296764;
  
  public static final int startTimeTv = 2131296765;
  
  public static final int state_aspect_ratio = 2131296766;
  
  public static final int state_rotate = 2131296767;
  
  public static final int state_scale = 2131296768;
  
  public static final int static_loading = 2131296769;
  
  public static final int status_bar_latest_event_content = 2131296770;
  
  public static final int stopRecordBtn = 2131296771;
  
  public static final int stopRecordLayout = 2131296772;
  
  public static final int stretch = 2131296773;
  
  public static final int submenuarrow = 2131296774;
  
  public static final int submitBtn = 2131296775;
  
  public static final int submit_area = 2131296776;
  
  public static final int summaryCv = 2131296777;
  
  public static final int sun = 2131296778;
  
  public static final int swipe_content = 2131296779;
  
  public static final int swipe_left = 2131296780;
  
  public static final int swipe_right = 2131296781;
  
  /**
   * Offset 526 = 2131296782, the first 't' name. tabLayout comes before tabMode because 'L' sorts
   * before 'M'.
   */
  public static final int tabLayout = 2131296782;
  
  public static final int tabMode = 2131296783;
  
  /**
   * Offset 528 = 2131296784, the first of eight tag_ names, which run to 2131296791.
   */
  public static final int tag_accessibility_actions = 2131296784;
  
  public static final int tag_accessibility_clickable_spans = 2131296785;
  
  public static final int tag_accessibility_heading = 2131296786;
  
  public static final int tag_accessibility_pane_title = 2131296787;
  
  public static final int tag_screen_reader_focusable = 2131296788;
  
  public static final int tag_transition_group = 2131296789;
  
  public static final int tag_unhandled_key_event_manager = 2131296790;
  
  public static final int tag_unhandled_key_listeners = 2131296791;
  
  public static final int test_checkbox_android_button_tint = 2131296792;
  
  public static final int test_checkbox_app_button_tint = 2131296793;
  
  public static final int text = 2131296794;
  
  public static final int text2 = 2131296795;
  
  public static final int textEnd = 2131296796;
  
  public static final int textSpacerNoButtons = 2131296797;
  
  public static final int textSpacerNoTitle = 2131296798;
  
  public static final int textStart = 2131296799;
  
  public static final int text_input_end_icon = 2131296800;
  
  public static final int text_input_start_icon = 2131296801;
  
  public static final int text_view_crop = 2131296802;
  
  public static final int text_view_rotate = 2131296803;
  
  public static final int text_view_scale = 2131296804;
  
  public static final int textinput_counter = 2131296805;
  
  public static final int textinput_error = 2131296806;
  
  public static final int textinput_helper_text = 2131296807;
  
  public static final int third_app_dl_progress_text = 2131296808;
  
  public static final int third_app_dl_progressbar = 2131296809;
  
  public static final int third_app_warn_text = 2131296810;
  
  public static final int time = 2131296811;
  
  public static final int timeLayout = 2131296812;
  
  public static final int timeTv = 2131296813;
  
  public static final int timepicker = 2131296814;
  
  public static final int timerTv = 2131296815;
  
  public static final int timesLayout = 2131296816;
  
  public static final int timesTv = 2131296817;
  
  public static final int tips1Tv = 2131296818;
  
  /**
   * Offset 563 = 2131296819. title is followed by titleDividerNoCustom, titleLayout and titleTv,
   * and then title_template, because uppercase sorts before '_'.
   */
  public static final int title = 2131296819;
  
  public static final int titleDividerNoCustom = 2131296820;
  
  public static final int titleLayout = 2131296821;
  
  public static final int titleTv = 2131296822;
  
  public static final int title_template = 2131296823;
  
  public static final int todayCharListRv = 2131296824;
  
  public static final int toolbar = 2131296825;
  
  public static final int toolbar_title = 2131296826;
  
  public static final int top = 2131296827;
  
  public static final int topFragmentView = 2131296828;
  
  public static final int topFrame = 2131296829;
  
  public static final int topLayout = 2131296830;
  
  public static final int topPanel = 2131296831;
  
  public static final int topView = 2131296832;
  
  public static final int top_toolbar = 2131296833;
  
  public static final int totalTimesCaptionTv = 2131296834;
  
  public static final int totalTimesTv = 2131296835;
  
  public static final int touch_outside = 2131296836;
  
  /**
   * Offset 581 = 2131296837. The five transition_ names run 2131296837 to 2131296841 in the order
   * of their last words.
   */
  public static final int transition_current_scene = 2131296837;
  
  public static final int transition_layout_save = 2131296838;
  
  public static final int transition_position = 2131296839;
  
  public static final int transition_scene_layoutid_cache = 2131296840;
  
  public static final int transition_transform = 2131296841;
  
  public static final int tvTitle = 2131296842;
  
  public static final int tv_load_more_message = 2131296843;
  
  /**
   * Offset 588 = 2131296844, the first 'u' name. ucrop_frame and ucrop_photobox follow because the
   * prefix sorts first.
   */
  public static final int ucrop = 2131296844;
  
  public static final int ucrop_frame = 2131296845;
  
  public static final int ucrop_photobox = 2131296846;
  
  public static final int unchecked = 2131296847;
  
  public static final int uniform = 2131296848;
  
  public static final int unlabeled = 2131296849;
  
  public static final int up = 2131296850;
  
  public static final int updateContentTv = 2131296851;
  
  public static final int updateWarningTv = 2131296852;
  
  /**
   * Offset 597 = 2131296853. It follows updateWarningTv because, in the second letter, 'p' then
   * 'd' is compared against 'p' then 'u'.
   */
  public static final int upush_notification1 = 2131296853;
  
  public static final int upush_notification2 = 2131296854;
  
  public static final int useLogo = 2131296855;
  
  public static final int userAgreementBtn = 2131296856;
  
  public static final int userNameCaptionTv = 2131296857;
  
  public static final int userNameEt = 2131296858;
  
  public static final int userNameOpenIv = 2131296859;
  
  public static final int userNameTv = 2131296860;
  
  /**
   * Offset 605 = 2131296861. For N from 1 to 5, valueNIv equals 2131296860 + N. For example,
   * value3Iv = 2131296863.
   */
  public static final int value1Iv = 2131296861;
  
  public static final int value2Iv = 2131296862;
  
  public static final int value3Iv = 2131296863;
  
  public static final int value4Iv = 2131296864;
  
  public static final int value5Iv = 2131296865;
  
  public static final int valueLayout = 2131296866;
  
  public static final int verifyCodeEt = 2131296867;
  
  public static final int verifyCodeTv = 2131296868;
  
  /**
   * Offset 613 = 2131296869. It comes after verifyCodeTv because, after "ve", 'r' sorts before
   * 's'.
   */
  public static final int version_layout = 2131296869;
  
  public static final int version_textview = 2131296870;
  
  public static final int videoView = 2131296871;
  
  public static final int video_duration = 2131296872;
  
  public static final int video_play_button = 2131296873;
  
  public static final int view_offset_helper = 2131296874;
  
  public static final int view_overlay = 2131296875;
  
  public static final int visible = 2131296876;
  
  /**
   * Offset 621 = 2131296877. vp_month is one below vp_week because 'm' sorts before 'w'.
   */
  public static final int vp_month = 2131296877;
  
  public static final int vp_week = 2131296878;
  
  /**
   * Offset 623 = 2131296879, the first 'w' name. The 'v' block ends at vp_week, 2131296878.
   */
  public static final int warning = 2131296879;
  
  public static final int warningIv = 2131296880;
  
  public static final int webView = 2131296881;
  
  public static final int weekDataChart = 2131296882;
  
  public static final int weekDataViewPager = 2131296883;
  
  public static final int weightEt = 2131296884;
  
  public static final int weightUnitTv = 2131296885;
  
  /**
   * Offset 630 = 2131296886. It comes before wrap because 'i' sorts before 'r'.
   */
  public static final int withText = 2131296886;
  
  public static final int wrap = 2131296887;
  
  public static final int wrap_content = 2131296888;
  
  /**
   * Offset 633 = 2131296889. The four wrapper_ names follow wrap_content, since "wrap_" shares the
   * prefix and 'c' sorts before 'p'.
   */
  public static final int wrapper_controls = 2131296889;
  
  public static final int wrapper_reset_rotate = 2131296890;
  
  public static final int wrapper_rotate_by_angle = 2131296891;
  
  public static final int wrapper_states = 2131296892;
  
  /**
   * Offset 637 = 2131296893, the highest value. It is exactly 637 above ALT, so the 638 constants
   * fill the range with no gaps and no repeated value.
   */
  public static final int year = 2131296893;
  
  /**
   * A private, empty constructor stops any other class from creating an instance. Together with
   * the final modifier, the class acts only as a holder of constants.
   */
  private R$id() {}
}
