package miveren.hlibs;

public final class R {
    private R() {
    }

    public static final class array {
        public static int language_code = 2130903044;
        public static int language_entries = 2130903045;

        private array() {
        }
    }

    public static final class attr {
        public static int src = 2130969587;
        public static int text = 2130969674;

        private attr() {
        }
    }

    public static final class color {
        public static int hn_colorAccent = 2131099743;
        public static int hn_colorPrimary = 2131099744;
        public static int hn_colorPrimaryDark = 2131099745;
        public static int hn_colorText = 2131099746;
        public static int hn_windowsBackgroudDark = 2131099747;
        public static int hn_windowsBackgroudLight = 2131099748;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int app_large_margin = 2131165267;
        public static int app_medium_margin = 2131165268;
        public static int app_small_margin = 2131165269;
        public static int app_super_small_margin = 2131165270;
        public static int dimen_large = 2131165332;
        public static int dimen_large_corner = 2131165333;
        public static int dimen_medium = 2131165334;
        public static int dimen_small = 2131165335;
        public static int dimen_super_large = 2131165336;
        public static int dimen_super_small = 2131165337;
        public static int dimen_toolbar_margin_bottom = 2131165338;
        public static int hn_default_margin = 2131165352;
        public static int hn_default_padding = 2131165353;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int baseline_update = 2131230863;
        public static int hn_ic_autorenew = 2131230877;
        public static int hn_ic_email = 2131230878;
        public static int hn_ic_info = 2131230879;
        public static int hn_ic_message = 2131230880;
        public static int hn_telegram = 2131230881;
        public static int hnlibs_ic_add_box = 2131230882;
        public static int hnlibs_ic_add_location = 2131230883;
        public static int hnlibs_ic_clear = 2131230884;
        public static int hnlibs_ic_delete = 2131230885;
        public static int hnlibs_ic_my_location = 2131230886;
        public static int hnlibs_ic_refresh = 2131230887;
        public static int ic_account_box = 2131230888;
        public static int ic_baseline_system_update_24 = 2131230894;
        public static int ic_bubble = 2131230895;
        public static int ic_bug = 2131230896;
        public static int ic_chevron_left = 2131230897;
        public static int ic_flag_us = 2131230900;
        public static int ic_flag_vi = 2131230901;
        public static int ic_hbug_report = 2131230902;
        public static int ic_image_holder = 2131230903;
        public static int ic_language = 2131230905;
        public static int ic_lock = 2131230907;
        public static int ic_open = 2131230915;
        public static int ic_pageview = 2131230916;
        public static int ic_phone = 2131230917;
        public static int ic_share = 2131230920;
        public static int ic_smartphone = 2131230921;
        public static int ico_back = 2131230922;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_bar = 2131296340;
        public static int btnCancel = 2131296357;
        public static int btnClose = 2131296358;
        public static int btnOtherSettings = 2131296359;
        public static int btnSkipt = 2131296360;
        public static int btnUpdate = 2131296361;
        public static int btn_fab = 2131296362;
        public static int btn_install_myplaces = 2131296363;
        public static int buttonLoadloc = 2131296364;
        public static int buttonSave = 2131296367;
        public static int button_set_auto = 2131296398;
        public static int button_set_en = 2131296399;
        public static int button_set_vi = 2131296400;
        public static int button_system_lang_set = 2131296404;
        public static int card_view = 2131296407;
        public static int card_warning = 2131296408;
        public static int chipGroup = 2131296419;
        public static int drawer_layout = 2131296467;
        public static int editText = 2131296473;
        public static int hnRvListDevices = 2131296515;
        public static int hn_activity_charactor_picker = 2131296516;
        public static int hn_block_change_location = 2131296517;
        public static int hn_btnChangeLocation = 2131296518;
        public static int hn_editext_address = 2131296519;
        public static int hn_editext_label = 2131296520;
        public static int hn_editext_latitude = 2131296521;
        public static int hn_editext_longitude = 2131296522;
        public static int hn_image_view = 2131296523;
        public static int hn_rcvListWifi = 2131296524;
        public static int hn_rd_picked = 2131296525;
        public static int hn_recyleview_listsave_location = 2131296526;
        public static int hn_rv_list_storages = 2131296527;
        public static int hn_textview_loading = 2131296528;
        public static int hn_textview_loading_warnning = 2131296529;
        public static int hn_tv_path = 2131296530;
        public static int hn_tv_title = 2131296531;
        public static int hnlibs_btnAddMoreLocation = 2131296532;
        public static int hnlibs_btnGetlocation = 2131296533;
        public static int htextview_changes = 2131296537;
        public static int imageViewIcon = 2131296545;
        public static int layout = 2131296557;
        public static int mnInstallOpenID = 2131296598;
        public static int mn_clear = 2131296599;
        public static int mn_share = 2131296600;
        public static int progressBar = 2131296672;
        public static int rcListFiles = 2131296694;
        public static int sw_autotheme = 2131296785;
        public static int sw_darktheme = 2131296786;
        public static int text = 2131296804;
        public static int textField = 2131296807;
        public static int textReleaseNote = 2131296808;
        public static int textView = 2131296813;
        public static int textView1 = 2131296814;
        public static int textView11 = 2131296815;
        public static int textView14 = 2131296816;
        public static int textViewAddress = 2131296818;
        public static int textViewDesc = 2131296819;
        public static int textViewLabel = 2131296820;
        public static int textViewShowMoreQuote = 2131296821;
        public static int text_number = 2131296831;
        public static int toolbar = 2131296847;
        public static int txtSize = 2131296859;
        public static int txtdefpath = 2131296860;
        public static int webview = 2131296873;

        private id() {
        }
    }

    public static final class layout {
        public static int appbar = 2131492897;
        public static int appbar_back = 2131492898;
        public static int dialog_language_selector = 2131492930;
        public static int hchanges = 2131492932;
        public static int hn_activity_charactor_picker = 2131492933;
        public static int hn_activity_crash_viewer = 2131492934;
        public static int hn_add_custom_location = 2131492935;
        public static int hn_bt_devices = 2131492936;
        public static int hn_content_wifi_selector = 2131492937;
        public static int hn_dialog_download = 2131492938;
        public static int hn_dialog_facebook_login = 2131492939;
        public static int hn_dialog_getupdate = 2131492940;
        public static int hn_dialog_settings = 2131492941;
        public static int hn_file_selector = 2131492942;
        public static int hn_item_list_storage = 2131492943;
        public static int hn_item_location_view = 2131492944;
        public static int hn_item_one_input = 2131492945;
        public static int hn_item_one_input_password = 2131492946;
        public static int hn_lazy_backable_activity = 2131492947;
        public static int hn_lazy_cardview = 2131492948;
        public static int hn_lazy_content = 2131492949;
        public static int hn_lazy_item_bt_list = 2131492950;
        public static int hn_lazy_item_list = 2131492951;
        public static int hn_lazy_view1 = 2131492952;
        public static int hn_loading = 2131492953;
        public static int hn_location_picker_dialog = 2131492954;
        public static int hn_progress_bar = 2131492955;
        public static int hn_setting_templates = 2131492956;
        public static int hn_sheet_database_fail = 2131492957;
        public static int hn_storage_picker = 2131492958;
        public static int hn_toolbar = 2131492959;
        public static int hn_toolbar_padding = 2131492960;
        public static int hn_toolbar_transparent = 2131492961;
        public static int hn_web_activity = 2131492962;
        public static int hn_wifi_list = 2131492963;
        public static int hsiderbarbutton = 2131492964;
        public static int item_share_profit = 2131492968;
        public static int layout_dialog_number_picker = 2131492970;
        public static int layout_fab_small = 2131492971;
        public static int modal_select_app_icon = 2131492992;

        private layout() {
        }
    }

    public static final class menu {
        public static int crash_report = 2131623936;
        public static int hn_social_setup = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int hn_ic_openid = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int an_error_when_running = 2131886121;
        public static int beta_test_desc = 2131886128;
        public static int black_theme_des = 2131886129;
        public static int bluetooth_not_enable = 2131886130;
        public static int bluetooth_pair = 2131886131;
        public static int bssid = 2131886138;
        public static int bug_reports = 2131886139;
        public static int cancel = 2131886142;
        public static int cat_update = 2131886143;
        public static int cat_update_sum = 2131886144;
        public static int change_default_storage_path = 2131886145;
        public static int clear = 2131886152;
        public static int close = 2131886156;
        public static int conf_acra_report = 2131886159;
        public static int conf_core_lang = 2131886165;
        public static int conf_core_open_system_select = 2131886166;
        public static int conf_core_screen_lang = 2131886167;
        public static int contact_us = 2131886192;
        public static int core_english = 2131886197;
        public static int core_follow_system = 2131886198;
        public static int core_vietnamese = 2131886199;
        public static int daynigh_desc = 2131886200;
        public static int featiure_update = 2131886229;
        public static int from_android_7_0_and_notice = 2131886234;
        public static int get_update = 2131886236;
        public static int hconf_acra = 2131886238;
        public static int help = 2131886239;
        public static int hn_about = 2131886243;
        public static int hn_about_app = 2131886244;
        public static int hn_about_sum = 2131886245;
        public static int hn_acra = 2131886246;
        public static int hn_add = 2131886247;
        public static int hn_address = 2131886248;
        public static int hn_alpha = 2131886249;
        public static int hn_alpha_sum = 2131886250;
        public static int hn_alphawarn = 2131886251;
        public static int hn_anage_your_places = 2131886252;
        public static int hn_another_setting = 2131886253;
        public static int hn_author = 2131886254;
        public static int hn_author_sum = 2131886255;
        public static int hn_beta = 2131886256;
        public static int hn_beta_check = 2131886257;
        public static int hn_beta_sum = 2131886258;
        public static int hn_bug_handle = 2131886259;
        public static int hn_changes = 2131886260;
        public static int hn_changes_sum = 2131886261;
        public static int hn_close = 2131886262;
        public static int hn_download = 2131886263;
        public static int hn_download_failed = 2131886264;
        public static int hn_download_file = 2131886265;
        public static int hn_feedback = 2131886266;
        public static int hn_feedback_email = 2131886267;
        public static int hn_feedback_email_sum = 2131886268;
        public static int hn_feedback_mess = 2131886269;
        public static int hn_feedback_mess_sum = 2131886270;
        public static int hn_feedback_tmess = 2131886271;
        public static int hn_get_loc = 2131886272;
        public static int hn_get_openid_apps = 2131886273;
        public static int hn_handle_bug = 2131886274;
        public static int hn_handle_bug_sum = 2131886275;
        public static int hn_in_update = 2131886276;
        public static int hn_in_update_sum = 2131886277;
        public static int hn_install = 2131886278;
        public static int hn_install_desc = 2131886279;
        public static int hn_intenal_storage = 2131886280;
        public static int hn_label = 2131886281;
        public static int hn_loading = 2131886282;
        public static int hn_manage_your_places = 2131886283;
        public static int hn_may_be_your_sdcard_broken_or_removed_from_phone_insert_it_or_reboot_and_reopen_app = 2131886284;
        public static int hn_move_file = 2131886285;
        public static int hn_other_setting = 2131886286;
        public static int hn_release_sum = 2131886287;
        public static int hn_reset_settings_and_data = 2131886288;
        public static int hn_save = 2131886289;
        public static int hn_select_a_file = 2131886290;
        public static int hn_select_location = 2131886291;
        public static int hn_storage = 2131886292;
        public static int hn_storage_sum = 2131886293;
        public static int hn_unable_read_last_sdcard_data_what_do_you_want = 2131886294;
        public static int hn_update_beta_version = 2131886295;
        public static int hn_version = 2131886296;
        public static int hnlib_unable_get_loc = 2131886297;
        public static int hnlibs_no_facebook = 2131886298;
        public static int hnlibs_tap_open_gps = 2131886299;
        public static int hnlibs_use_current_location = 2131886300;
        public static int hnresume = 2131886301;
        public static int ignore_this_update = 2131886304;
        public static int install_new_update = 2131886307;
        public static int install_openid_apps = 2131886308;
        public static int joint_beta_testing_program = 2131886310;
        public static int language_sum = 2131886312;
        public static int languages = 2131886313;
        public static int lorem_ipsum = 2131886314;
        public static int more_setting = 2131886360;
        public static int new_beta = 2131886425;
        public static int new_update_avaiable = 2131886426;
        public static int ok = 2131886433;
        public static int open = 2131886435;
        public static int privacy = 2131886445;
        public static int release = 2131886447;
        public static int select_app_icon = 2131886457;
        public static int select_app_language = 2131886458;
        public static int select_default_storage_location = 2131886460;
        public static int send_bug_report_direct_to_developer = 2131886465;
        public static int ssid = 2131886494;
        public static int submit_crash = 2131886498;
        public static int this_is_default_path_for_backup_storage_data_and_another_cache_data = 2131886502;
        public static int update = 2131886506;
        public static int update_avaiable = 2131886507;
        public static int update_beta = 2131886508;
        public static int use_black_theme = 2131886509;
        public static int use_day_night_theme = 2131886510;
        public static int view_crash = 2131886516;
        public static int view_crash_sum = 2131886517;
        public static int with_android_4_3_and_lower_sd_cards_are_not_recommended = 2131886522;
        public static int yes = 2131886523;

        private string() {
        }
    }

    public static final class style {
        public static int DefaultTheme = 2131951901;
        public static int Dialog = 2131951902;
        public static int HDark = 2131951903;
        public static int HFTheme = 2131951904;
        public static int HNTheme = 2131951905;
        public static int HNTheme_Base = 2131951906;
        public static int HNTheme_Dark = 2131951907;
        public static int HNTheme_Dark_Base = 2131951908;
        public static int HNTheme_Dialog = 2131951909;
        public static int HNTheme_DialogMin_NoActionBar = 2131951911;
        public static int HNTheme_Dialog_NoActionBar = 2131951910;
        public static int InfinityTheme = 2131951912;
        public static int TrueBlack = 2131952391;
        public static int hnborderlessButtonStyle = 2131952767;
        public static int selectableItemBackground = 2131952768;

        private style() {
        }
    }

    public static final class styleable {
        public static int HSiderBarButton_src;
        public static int HSiderBarButton_text = 1;
        public static int[] HSiderBarButton = {2130969587, 2130969674};

        private styleable() {
        }
    }

    public static final class xml {
        public static int file_path = 2132082688;
        public static int hn_build_changes = 2132082690;
        public static int hn_configure_about = 2132082691;
        public static int hn_configure_update = 2132082692;
        public static int setting_core_bug_report = 2132082695;
        public static int setting_core_classic_languages = 2132082696;
        public static int setting_core_languages = 2132082697;

        private xml() {
        }
    }
}
