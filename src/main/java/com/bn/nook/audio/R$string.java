package com.bn.nook.audio;

/**
 * Every field is a static final int set to a constant, so Java copies the value into each class
 * that reads it at compile time. Classes compiled against older values keep them until they are
 * rebuilt. A number that no longer matches the packaged resource table makes getString and similar
 * calls either resolve a different string or throw Resources.NotFoundException.
 */
public final class R$string {
    /**
     * Each value uses the standard Android resource ID layout 0xPPTTEEEE. For example, 2131623936
     * is 0x7F0E0000: package 0x7F, type 0x0E, entry 0. Every string here shares the 0x7F0E prefix,
     * and the low 16 bits run from 0 to 190. zipHint, at 2131624126, is entry 190.
     */
    public static final int ACTION_CONTENT_UPDATED = 2131623936;
    public static final int ACTION_CONTENT_UPDATE_ERROR = 2131623937;
    public static final int MR_IMAGE_CONTENT_DETAILS_PARAMS = 2131623938;
    public static final int MR_IMAGE_CONTENT_LIST_PARAMS = 2131623939;
    public static final int MR_IMAGE_COVER_BASE = 2131623940;
    public static final int MR_IMAGE_PLAYER_PARAMS_HIGH = 2131623941;

    /**
     * Entry numbers follow the byte order of the names. The upper-case ACTION_ and MR_ names take
     * entries 0 to 5 before any lower-case name, and abc_ starts at entry 6.
     */
    public static final int abc_action_bar_home_description = 2131623942;
    public static final int abc_action_bar_up_description = 2131623943;
    public static final int abc_action_menu_overflow_description = 2131623944;
    public static final int abc_action_mode_done = 2131623945;
    public static final int abc_activity_chooser_view_see_all = 2131623946;
    public static final int abc_activitychooserview_choose_application = 2131623947;
    public static final int abc_searchview_description_clear = 2131623948;
    public static final int abc_searchview_description_query = 2131623949;
    public static final int abc_searchview_description_search = 2131623950;
    public static final int abc_searchview_description_submit = 2131623951;
    public static final int abc_searchview_description_voice = 2131623952;
    public static final int abc_shareactionprovider_share_with = 2131623953;
    public static final int abc_shareactionprovider_share_with_application = 2131623954;

    /**
     * The same ordering puts accountUsernameLabel before account_activity_title, because 'U'
     * (0x55) sorts ahead of '_' (0x5F).
     */
    public static final int accountUsernameLabel = 2131623955;
    public static final int account_activity_title = 2131623956;
    public static final int action_forgot_password = 2131623957;
    public static final int action_register_short = 2131623958;
    public static final int action_reset_short = 2131623959;
    public static final int action_sign_in_short = 2131623960;
    public static final int addCard = 2131623961;
    public static final int addCardTitle = 2131623962;
    public static final int add_card_activity_title = 2131623963;
    public static final int add_message = 2131623964;
    public static final int address1Hint = 2131623965;
    public static final int address2Hint = 2131623966;
    public static final int advance_past_beginning = 2131623967;
    public static final int advance_past_end = 2131623968;
    public static final int appName = 2131623969;
    public static final int appTosString = 2131623970;
    public static final int app_tos_key = 2131623971;
    public static final int app_tos_preference_title = 2131623972;
    public static final int app_tos_website = 2131623973;
    public static final int author = 2131623974;

    public static final int byBN = 2131623976;
    public static final int by_continuing = 2131623977;
    public static final int cab_selection = 2131623978;
    public static final int cancel = 2131623979;
    public static final int category_header = 2131623980;
    public static final int category_list_activity_title = 2131623981;

    public static final int cityHint = 2131623983;
    public static final int classic_literature = 2131623984;
    public static final int clear = 2131623985;
    public static final int confirmEmailPrompt = 2131623986;
    public static final int confirmNoPassword = 2131623987;
    public static final int confirmPasswordPrompt = 2131623988;
    public static final int copiesAvailable = 2131623989;
    public static final int coverDesc = 2131623990;
    public static final int creditCardNumberHint = 2131623991;
    public static final int creditCardsLabel = 2131623992;
    public static final int cvcHint = 2131623993;
    public static final int delete = 2131623994;
    public static final int deleteCard = 2131623995;
    public static final int deleteCardFailed = 2131623996;
    public static final int deleteCardSummary = 2131623997;
    public static final int deleteCardTitle = 2131623998;
    public static final int delete_inbox = 2131623999;
    public static final int download = 2131624000;

    public static final int download_no_space_info = 2131624003;
    public static final int download_wifi_cancel = 2131624004;
    public static final int download_wifi_override = 2131624005;
    public static final int download_wifi_override_prompt = 2131624006;
    public static final int download_wifi_preference_summary = 2131624007;
    public static final int download_wifi_preference_title = 2131624008;
    public static final int download_wifi_title = 2131624009;
    public static final int downloaded = 2131624010;
    public static final int downloading = 2131624011;
    public static final int editCard = 2131624012;
    public static final int emailPrompt = 2131624013;
    public static final int error_empty_email_password_reset = 2131624014;
    public static final int error_field_required = 2131624015;
    public static final int error_incorrect_password = 2131624016;
    public static final int error_invalid_email = 2131624017;
    public static final int error_invalid_password = 2131624018;
    public static final int error_network_message = 2131624019;
    public static final int error_no_match = 2131624020;
    public static final int error_security_question = 2131624021;
    public static final int error_security_questions = 2131624022;
    public static final int fantasy_sci_fi = 2131624023;
    public static final int faq_key = 2131624024;
    public static final int faq_preference_title = 2131624025;
    public static final int faq_website = 2131624026;
    public static final int feedback_failed = 2131624027;
    public static final int feedback_key = 2131624028;
    public static final int feedback_preference_email_address = 2131624029;
    public static final int feedback_preference_email_subject = 2131624030;
    public static final int feedback_preference_summary = 2131624031;
    public static final int feedback_preference_title = 2131624032;
    public static final int fiction = 2131624033;
    public static final int filterMenuLabel = 2131624034;
    public static final int firstNameHint = 2131624035;
    public static final int forgotPasswordGuide = 2131624036;
    public static final int forgotPasswordLink = 2131624037;
    public static final int genre = 2131624038;
    public static final int inbox_summary = 2131624039;
    public static final int inbox_title = 2131624040;
    public static final int ioError = 2131624041;
    public static final int lastNameHint = 2131624042;
    public static final int library_activity_title = 2131624043;
    public static final int loading_progress = 2131624044;
    public static final int login = 2131624045;
    public static final int loginTitle = 2131624046;
    public static final int login_progress_signing_in = 2131624047;
    public static final int logoDescription = 2131624048;
    public static final int logout = 2131624049;
    public static final int mark_read = 2131624050;
    public static final int mark_unread = 2131624051;
    public static final int max_download_dialog_title = 2131624052;
    public static final int max_downloads_message = 2131624053;
    public static final int menu_deselect_all = 2131624054;
    public static final int menu_select_all = 2131624055;
    public static final int nameHint = 2131624056;
    public static final int newSessionMenuLabel = 2131624057;
    public static final int next_not_downloaded = 2131624059;
    public static final int noBooksCloud = 2131624060;
    public static final int noBooksDevice = 2131624061;
    public static final int no_messages = 2131624062;
    public static final int notDownloaded = 2131624063;
    public static final int ok = 2131624064;
    public static final int passwordDialogTitle = 2131624065;
    public static final int passwordPrompt = 2131624066;
    public static final int passwordReqs = 2131624067;
    public static final int password_checkbox = 2131624068;
    public static final int password_key = 2131624069;
    public static final int password_summary = 2131624070;
    public static final int password_title = 2131624071;
    public static final int pause = 2131624072;
    public static final int pause_download = 2131624073;
    public static final int play = 2131624074;
    public static final int playSample = 2131624075;
    public static final int previous_not_downloaded = 2131624076;
    public static final int privacyPolicyString = 2131624077;
    public static final int privacy_policy_key = 2131624078;
    public static final int privacy_policy_preference_title = 2131624079;
    public static final int privacy_website = 2131624080;
    public static final int purchase_failed_action = 2131624081;
    public static final int purchase_failed_message = 2131624082;
    public static final int push_notification_key = 2131624083;
    public static final int push_notification_summary = 2131624084;
    public static final int push_notification_title = 2131624085;
    public static final int recover_activity_title = 2131624086;
    public static final int refresh = 2131624087;
    public static final int refreshMenuLabel = 2131624088;
    public static final int register = 2131624089;
    public static final int registerConfirm = 2131624090;
    public static final int register_activity_title = 2131624091;
    public static final int register_progress = 2131624092;
    public static final int resetButton = 2131624093;
    public static final int resetCancelButton = 2131624094;
    public static final int resume_download = 2131624095;
    public static final int reverseSortMenuLabel = 2131624096;
    public static final int runtime = 2131624097;
    public static final int saveCard = 2131624098;
    public static final int searchHint = 2131624099;
    public static final int searchMenuLabel = 2131624100;
    public static final int securityAnswerPrompt = 2131624101;
    public static final int securityQuestion = 2131624102;
    public static final int settingsMenuLabel = 2131624103;
    public static final int settings_activity_title = 2131624104;
    public static final int size = 2131624105;
    public static final int skip_button_label = 2131624106;
    public static final int sortMenuLabel = 2131624107;
    public static final int stateHint = 2131624108;
    public static final int stopSample = 2131624109;
    public static final int storeNoNetwork = 2131624110;
    public static final int storeTosString = 2131624111;
    public static final int store_activity_title = 2131624112;
    public static final int store_tos_key = 2131624113;
    public static final int store_tos_preference_title = 2131624114;
    public static final int store_tos_website = 2131624115;
    public static final int title = 2131624116;
    public static final int tm_key = 2131624117;
    public static final int tm_preference_title = 2131624118;
    public static final int trademarks_website = 2131624119;
    public static final int unknownNetworkError = 2131624120;
    public static final int version_key = 2131624121;
    public static final int version_title = 2131624122;
    public static final int webview_url_key = 2131624123;
    public static final int western = 2131624124;
    public static final int wifi_key = 2131624125;
    public static final int zipHint = 2131624126;

    /**
     * These four are declared out of alphabetical place, but only their values matter. Each fills
     * its slot in the sorted sequence. back_button_label at 2131623975 sits between author
     * (2131623974) and byBN (2131623976), and chaptersInBook at 2131623982 sits between
     * category_list_activity_title and cityHint. next_button_label at 2131624058 sits between
     * newSessionMenuLabel and next_not_downloaded. Moving a declaration within this class changes
     * nothing; changing its number does.
     */
    public static final int chaptersInBook = 2131623982;
    public static final int back_button_label = 2131623975;
    public static final int next_button_label = 2131624058;
    public static final int downloadPaused = 2131624001;

    /**
     * download_no_space and downloadPaused take 2131624002 and 2131624001, between download
     * (2131624000) and download_no_space_info (2131624003). Two names must never share one value,
     * or lookups by either name return the same string.
     */
    public static final int download_no_space = 2131624002;
}
