package com.quabedor.flippad;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int additional_links_urls = 2130903040;
        public static int base_categories = 2130903041;
        public static int com_google_android_gms_fonts_certs = 2130903042;
        public static int com_google_android_gms_fonts_certs_dev = 2130903043;
        public static int com_google_android_gms_fonts_certs_prod = 2130903044;
        public static int data_menu_icon = 2130903045;
        public static int data_menu_title = 2130903046;
        public static int data_reader_menu_icon = 2130903047;
        public static int data_reader_menu_title = 2130903048;
        public static int preloaded_fonts = 2130903049;
    }

    public static final class bool {
        private bool() {
        }

        public static int CategoriesHeaderVisible = 2131034112;
        public static int InAppPurchasesAvailable = 2131034113;
        public static int LastPublicationHighlighted = 2131034114;
        public static int LocationEnabled = 2131034115;
        public static int PrivateAccessOnly = 2131034116;
        public static int ShowLogoInHeader = 2131034117;
        public static int ga_autoActivityTracking = 2131034124;
        public static int ga_reportUncaughtExceptions = 2131034125;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int account_flexible_space_height = 2131165265;
        public static int account_textview_title_size = 2131165266;
        public static int activity_horizontal_margin = 2131165267;
        public static int activity_vertical_margin = 2131165268;
        public static int default_background_stroke_width = 2131165292;
        public static int default_stroke_width = 2131165293;
        public static int description_space_height = 2131165294;
        public static int design_navigation_horizontal_padding = 2131165319;
        public static int design_navigation_icon_padding = 2131165320;
        public static int flexible_space_height = 2131165363;
        public static int flexible_space_height_button = 2131165364;
        public static int flexible_space_height_negative = 2131165365;
        public static int imageview_flippad_logo = 2131165373;
        public static int item_offset = 2131165374;
        public static int notification_textview_message_size = 2131166007;
        public static int notification_textview_title_size = 2131166008;
        public static int textview_flippad_client = 2131166037;
        public static int textview_flippad_credits = 2131166038;
        public static int textview_flippad_title = 2131166039;
        public static int textview_list_height = 2131166040;
        public static int textview_list_size = 2131166041;
        public static int toolbar_margin_left = 2131166042;
    }

    public static final class anim {
        private anim() {
        }

        public static int fab_anim = 2130771996;
        public static int search_down = 2130772017;
        public static int search_up = 2130772018;
        public static int shake = 2130772019;
        public static int short_fade_in = 2130772020;
        public static int short_fade_out = 2130772021;
        public static int slide_from_right = 2130772022;
        public static int slide_to_right = 2130772023;
        public static int thumb_down = 2130772024;
        public static int thumb_up = 2130772025;
    }

    public static final class animator {
        private animator() {
        }

        public static int card_flip_left_in = 2130837504;
        public static int card_flip_left_out = 2130837505;
        public static int card_flip_right_in = 2130837506;
        public static int card_flip_right_out = 2130837507;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int about_logo_216 = 2131230840;
        public static int action_button = 2131230841;
        public static int action_button_2 = 2131230842;
        public static int activated_background = 2131230843;
        public static int black_buttons = 2131230846;
        public static int blur = 2131230847;
        public static int book = 2131230848;
        public static int bookmark_outline_white_48 = 2131230849;
        public static int buttontypeeye = 2131230858;
        public static int buttontypefav = 2131230859;
        public static int buttontypehelp = 2131230860;
        public static int buttontypeinfo = 2131230861;
        public static int buttontypelike = 2131230862;
        public static int buttontypemail = 2131230863;
        public static int buttontypephone = 2131230864;
        public static int buttontypephoto = 2131230865;
        public static int buttontypeplus = 2131230866;
        public static int buttontypeprint = 2131230867;
        public static int buttontypeshare = 2131230868;
        public static int buttontypesound = 2131230869;
        public static int buttontypevideo = 2131230870;
        public static int buttontypeweb = 2131230871;
        public static int buttontypezoom = 2131230872;
        public static int close_gray_24 = 2131230873;
        public static int close_gray_48 = 2131230874;
        public static int close_white_48 = 2131230875;
        public static int cover_fail = 2131230895;
        public static int cover_loading = 2131230896;
        public static int cover_notfound = 2131230897;
        public static int cover_placeholder = 2131230898;
        public static int darker_gray_rounded_button = 2131230899;
        public static int delete_button = 2131230900;
        public static int disclosure_indicator_48 = 2131230906;
        public static int divider_line = 2131230907;
        public static int down_white_48 = 2131230908;
        public static int download_black_48 = 2131230909;
        public static int download_white_48 = 2131230910;
        public static int facebook_white_72 = 2131230911;
        public static int gradient_color = 2131230914;
        public static int home_border_cardview = 2131230915;
        public static int home_border_cardview_bottom = 2131230916;
        public static int home_border_separator = 2131230917;
        public static int home_border_top = 2131230918;
        public static int home_border_top_first = 2131230919;
        public static int home_buttons = 2131230920;
        public static int home_gray_24 = 2131230921;
        public static int home_gray_48 = 2131230922;
        public static int home_white_48 = 2131230923;
        public static int ic_launcher_foreground = 2131230930;
        public static int ic_notification = 2131230938;
        public static int icon_subscribe_white_48 = 2131230940;
        public static int infos_white_48 = 2131230941;
        public static int instagram_white_48 = 2131230942;
        public static int intro_image = 2131230943;
        public static int launchscreen = 2131230944;
        public static int list_bullet_rectangle = 2131230945;
        public static int location_icon_24_white = 2131230946;
        public static int location_icon_48_white = 2131230947;
        public static int logo_flippad = 2131230948;
        public static int logo_toolbar = 2131230949;
        public static int menu_gray_24 = 2131230972;
        public static int menu_gray_48 = 2131230973;
        public static int menu_white_24 = 2131230974;
        public static int menu_white_48 = 2131230975;
        public static int news_white_48 = 2131231014;
        public static int next_gray_24 = 2131231015;
        public static int next_white_48 = 2131231016;
        public static int previous_gray_24 = 2131231030;
        public static int previous_white_48 = 2131231031;
        public static int refresh_white_48 = 2131231037;
        public static int restore_white_48 = 2131231038;
        public static int round_background = 2131231039;
        public static int round_shape = 2131231040;
        public static int rounded_background = 2131231041;
        public static int search_background = 2131231042;
        public static int search_white_24 = 2131231043;
        public static int search_white_48 = 2131231044;
        public static int shape = 2131231045;
        public static int shape_category = 2131231046;
        public static int shape_connection = 2131231047;
        public static int share_white_24 = 2131231048;
        public static int share_white_48 = 2131231049;
        public static int summary_arrow_down = 2131231050;
        public static int summary_arrow_forward = 2131231051;
        public static int summary_arrow_off = 2131231052;
        public static int summary_white_24 = 2131231053;
        public static int summary_white_48 = 2131231054;
        public static int test_round_background = 2131231056;
        public static int up_grey_48 = 2131231059;
        public static int user_white_48 = 2131231060;
        public static int white_buttons = 2131231061;
        public static int youtubex3 = 2131231062;
    }

    public static final class id {
        private id() {
        }

        public static int RelativeLayout01 = 2131296263;
        public static int activity = 2131296324;
        public static int activity_main_drawer_instagram = 2131296326;
        public static int activity_main_drawer_kiosk = 2131296327;
        public static int activity_main_drawer_library = 2131296328;
        public static int activity_main_drawer_location = 2131296329;
        public static int activity_main_drawer_news = 2131296330;
        public static int activity_reader_drawer_search = 2131296331;
        public static int activity_reader_drawer_share = 2131296332;
        public static int activity_reader_drawer_summary = 2131296333;
        public static int actual_content = 2131296334;
        public static int addBookmarkButton = 2131296336;
        public static int adsImageView = 2131296339;
        public static int articleDate = 2131296348;
        public static int articleImageView = 2131296349;
        public static int articleSummary = 2131296350;
        public static int articleTitle = 2131296351;
        public static int articlesList = 2131296352;
        public static int bookmarks_recycler_view = 2131296367;
        public static int bookmarks_tool_header = 2131296368;
        public static int bookmarks_tool_header_arrow = 2131296369;
        public static int bookmarks_tool_header_container = 2131296370;
        public static int bookmarks_tool_header_icon = 2131296371;
        public static int bookmarks_tool_header_label = 2131296372;
        public static int bottomToolbar = 2131296374;
        public static int btn_connect = 2131296379;
        public static int button1 = 2131296380;
        public static int button2 = 2131296381;
        public static int button3 = 2131296382;
        public static int button4 = 2131296383;
        public static int button_container = 2131296385;
        public static int category_buttons = 2131296388;
        public static int circularPB = 2131296400;
        public static int classic_mode = 2131296401;
        public static int closeButton = 2131296406;
        public static int closeButton2 = 2131296407;
        public static int close_button = 2131296408;
        public static int cloudImageView = 2131296409;
        public static int connexionProgressBar = 2131296413;
        public static int connexion_item = 2131296414;
        public static int container = 2131296415;
        public static int container_view = 2131296416;
        public static int content_frame_0 = 2131296419;
        public static int content_frame_1 = 2131296420;
        public static int content_frame_container = 2131296421;
        public static int coverImageView = 2131296426;
        public static int cover_view = 2131296427;
        public static int dataArticlesDetailRecyclerView = 2131296433;
        public static int dataArticlesDetailSpinner = 2131296434;
        public static int dataArticlesDetailWebView = 2131296435;
        public static int dataHomeTitle = 2131296436;
        public static int dataMode = 2131296437;
        public static int dataReaderHeaderView = 2131296438;
        public static int dataReaderHeaderView2 = 2131296439;
        public static int data_home_article_item = 2131296440;
        public static int date_view = 2131296442;
        public static int deleteBookmarkButton = 2131296447;
        public static int deleteButton = 2131296448;
        public static int descriptionContent = 2131296450;
        public static int descriptionTitleView = 2131296451;
        public static int detail_button = 2131296457;
        public static int downloadIcon = 2131296465;
        public static int downloadLabel = 2131296466;
        public static int drawer_facebook = 2131296473;
        public static int drawer_header = 2131296474;
        public static int drawer_layout = 2131296475;
        public static int drawer_youtube = 2131296476;
        public static int examples_button = 2131296490;
        public static int feedTitleView = 2131296495;
        public static int feed_detail_recycler_view = 2131296496;
        public static int feed_detail_webview = 2131296497;
        public static int feed_recycler_view = 2131296498;
        public static int fragment_container = 2131296516;
        public static int gallery_imageview = 2131296519;
        public static int gallery_view = 2131296520;
        public static int group_actions = 2131296527;
        public static int group_additional_links = 2131296528;
        public static int group_categories = 2131296529;
        public static int group_feature = 2131296531;
        public static int header_image = 2131296533;
        public static int header_image3 = 2131296534;
        public static int header_image7 = 2131296535;
        public static int home_toolbar = 2131296540;
        public static int iconRefresh = 2131296543;
        public static int identiferLabel = 2131296547;
        public static int imageButton = 2131296552;
        public static int imageView = 2131296553;
        public static int imageView2 = 2131296554;
        public static int imageView3 = 2131296555;
        public static int imageView4 = 2131296556;
        public static int imageView5 = 2131296557;
        public static int imageView6 = 2131296558;
        public static int image_view = 2131296559;
        public static int img_container = 2131296560;
        public static int infos_button = 2131296563;
        public static int infos_flippad_client = 2131296564;
        public static int infos_flippad_credits = 2131296565;
        public static int infos_flippad_infos = 2131296566;
        public static int infos_flippad_logo = 2131296567;
        public static int infos_flippad_title = 2131296568;
        public static int initialize = 2131296569;
        public static int insta_recycler_view = 2131296570;
        public static int introMenuFragment = 2131296571;
        public static int kioskScrollView = 2131296580;
        public static int kiosk_menu_button = 2131296581;
        public static int lblListHeader = 2131296584;
        public static int lblListItem = 2131296585;
        public static int left_drawer = 2131296588;
        public static int left_drawer_list = 2131296589;
        public static int lineView = 2131296594;
        public static int linkWebView = 2131296596;
        public static int linksOverlayContainer = 2131296597;
        public static int loading_label = 2131296600;
        public static int login_button = 2131296602;
        public static int login_navigation = 2131296603;
        public static int menu_icon = 2131296631;
        public static int menu_title = 2131296632;
        public static int navigationmenu = 2131296679;
        public static int nextIcon = 2131296681;
        public static int no_publication = 2131296683;
        public static int no_webview = 2131296684;
        public static int notificationMessage = 2131296687;
        public static int notificationTitle = 2131296688;
        public static int pageIndexLabel = 2131296711;
        public static int pageThumbImageView = 2131296712;
        public static int page_index_label = 2131296713;
        public static int page_nb = 2131296714;
        public static int password = 2131296720;
        public static int pb = 2131296724;
        public static int pdfView = 2131296725;
        public static int play = 2131296729;
        public static int preview_label = 2131296737;
        public static int previousIcon = 2131296738;
        public static int price_button = 2131296739;
        public static int privacy_policy = 2131296740;
        public static int privacy_policy2 = 2131296741;
        public static int progressBar = 2131296742;
        public static int progressBar4 = 2131296743;
        public static int progressbar_webview = 2131296746;
        public static int publicationCard = 2131296747;
        public static int publicationCardFeatured = 2131296748;
        public static int publicationCover = 2131296749;
        public static int publicationCoverFrame = 2131296750;
        public static int publicationDescription = 2131296751;
        public static int publicationDetailSubtitle = 2131296752;
        public static int publicationSubtitle = 2131296753;
        public static int publicationTitle = 2131296754;
        public static int readMoreCloseButton = 2131296757;
        public static int readMoreTextView = 2131296758;
        public static int readMoreTitleView = 2131296759;
        public static int readMoreToolbar = 2131296760;
        public static int reader_close_button = 2131296761;
        public static int reader_dr_layout = 2131296762;
        public static int reader_menu_button = 2131296763;
        public static int reader_tools_scrollview = 2131296764;
        public static int reader_tools_stack = 2131296765;
        public static int reading_mode_dialog = 2131296766;
        public static int recycler_view_featured_publication = 2131296769;
        public static int recycler_view_publications = 2131296770;
        public static int regionCheckBox = 2131296771;
        public static int regionImageView = 2131296772;
        public static int regionItem = 2131296773;
        public static int regionLabel = 2131296774;
        public static int regions = 2131296775;
        public static int regionsCancelButton = 2131296776;
        public static int regionsTable = 2131296777;
        public static int regionsValidateButton = 2131296778;
        public static int restore_item = 2131296780;
        public static int root_coorinator = 2131296786;
        public static int searchBar = 2131296800;
        public static int searchResultsList = 2131296801;
        public static int searchToolContainer = 2131296802;
        public static int searchView = 2131296803;
        public static int searchViewBG = 2131296804;
        public static int searching_tool_header = 2131296815;
        public static int searching_tool_header_arrow = 2131296816;
        public static int searching_tool_header_icon = 2131296817;
        public static int searching_tool_header_label = 2131296818;
        public static int sectionConstraintView = 2131296819;
        public static int sectionHeaderImageView = 2131296820;
        public static int sectionHeaderText = 2131296821;
        public static int sectionHeaderTitle = 2131296822;
        public static int sectionScrollView = 2131296823;
        public static int sectionTitle = 2131296824;
        public static int segmented_control = 2131296827;
        public static int selectionLine = 2131296830;
        public static int share_icon_view = 2131296832;
        public static int sharing_tool_header = 2131296833;
        public static int sharing_tool_header_icon = 2131296834;
        public static int sharing_tool_header_label = 2131296835;
        public static int skipButton = 2131296845;
        public static int spinner = 2131296856;
        public static int splashlogo = 2131296857;
        public static int subscribe_item = 2131296878;
        public static int subscriptionToolbar = 2131296879;
        public static int subtitleView = 2131296880;
        public static int summary_arrow_view = 2131296881;
        public static int summary_tool_header = 2131296882;
        public static int summary_tool_header_arrow = 2131296883;
        public static int summary_tool_header_icon = 2131296884;
        public static int summary_tool_header_label = 2131296885;
        public static int summary_view = 2131296886;
        public static int swipeView = 2131296887;
        public static int swipe_container = 2131296888;
        public static int tb_title = 2131296904;
        public static int testLabel = 2131296905;
        public static int textLabel = 2131296909;
        public static int textView = 2131296914;
        public static int textView10 = 2131296915;
        public static int textView11 = 2131296916;
        public static int textView3 = 2131296917;
        public static int textView4 = 2131296918;
        public static int textView5 = 2131296919;
        public static int textView8 = 2131296920;
        public static int textView9 = 2131296921;
        public static int thumb_container = 2131296931;
        public static int thumbnailloader = 2131296932;
        public static int thumbsContainer = 2131296933;
        public static int thumbs_button = 2131296934;
        public static int thumbs_view = 2131296935;
        public static int titleTextView = 2131296939;
        public static int titleView = 2131296940;
        public static int title_view = 2131296942;
        public static int toggleButton = 2131296944;
        public static int toolbar = 2131296945;
        public static int toolbar2 = 2131296946;
        public static int toolbarDescription = 2131296947;
        public static int toolbarFeedDetail = 2131296948;
        public static int toolbarFeedDetail2 = 2131296949;
        public static int toolbarFeedDetail3 = 2131296950;
        public static int toolbarGallery = 2131296951;
        public static int toolbarLinkWebView = 2131296952;
        public static int toolbarLogo = 2131296953;
        public static int toolbarMediaPlayer = 2131296954;
        public static int toolbarNotification = 2131296955;
        public static int topContainer = 2131296957;
        public static int username = 2131296973;
        public static int videoView = 2131296974;
        public static int videoid = 2131296975;
        public static int view = 2131296976;
        public static int view2 = 2131296977;
        public static int view_pager = 2131296979;
        public static int webview = 2131296986;
        public static int webviewTitleView = 2131296987;
        public static int youtubeplayerview = 2131296994;
        public static int zoomLayout = 2131296995;
    }

    public static final class integer {
        private integer() {
        }

        public static int card_flip_time_full = 2131361797;
        public static int card_flip_time_half = 2131361798;
        public static int slide_animation_duration = 2131361865;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_connection = 2131492892;
        public static int activity_detail_center = 2131492893;
        public static int activity_feed_detail = 2131492894;
        public static int activity_feed_reader = 2131492895;
        public static int activity_gallery = 2131492896;
        public static int activity_gallery_row = 2131492897;
        public static int activity_home_multi_bottomnavigation = 2131492898;
        public static int activity_home_multi_fragment_downloads = 2131492899;
        public static int activity_home_multi_fragment_publications = 2131492900;
        public static int activity_home_multi_fragment_webview = 2131492901;
        public static int activity_home_multi_grid = 2131492902;
        public static int activity_home_multi_row_featured = 2131492903;
        public static int activity_home_toolbar = 2131492904;
        public static int activity_instagram = 2131492905;
        public static int activity_instagram_detail = 2131492906;
        public static int activity_mediaplayer = 2131492907;
        public static int activity_notification = 2131492908;
        public static int activity_splash = 2131492909;
        public static int activity_subscription = 2131492910;
        public static int activity_video = 2131492911;
        public static int activity_videoplayer = 2131492912;
        public static int activity_youtube = 2131492913;
        public static int ads_viewer = 2131492914;
        public static int arrow_layout = 2131492915;
        public static int bookmark_item = 2131492916;
        public static int data_articles_detail = 2131492919;
        public static int data_articles_detail_item = 2131492920;
        public static int data_home_article_item = 2131492921;
        public static int data_home_layout = 2131492922;
        public static int data_home_section_header = 2131492923;
        public static int data_home_section_item = 2131492924;
        public static int dialog_infos = 2131492940;
        public static int dialog_popup = 2131492941;
        public static int dialog_read_more = 2131492942;
        public static int dialog_regions = 2131492943;
        public static int feed_detail_item = 2131492945;
        public static int feed_item = 2131492946;
        public static int gallery_activity = 2131492948;
        public static int instagram_detail_item = 2131492950;
        public static int instagram_item = 2131492951;
        public static int intro_layout = 2131492952;
        public static int intro_menu_fragment = 2131492953;
        public static int linkwebview = 2131492955;
        public static int list_group_child = 2131492956;
        public static int list_group_header = 2131492957;
        public static int listview_menu_row = 2131492958;
        public static int reader = 2131493041;
        public static int reader_thumbs_cardview = 2131493042;
        public static int reading_mode_dialog = 2131493043;
        public static int region_item = 2131493044;
        public static int search_result_adapter = 2131493045;
        public static int test = 2131493051;
        public static int toolbar = 2131493052;
        public static int webvideoactivity = 2131493053;
    }

    public static final class menu {
        private menu() {
        }

        public static int actionbar_main_connection = 2131623936;
        public static int main_menu = 2131623937;
        public static int menu_home_black = 2131623938;
        public static int menu_home_grey = 2131623939;
        public static int menu_home_white = 2131623940;
        public static int reader_menu = 2131623941;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int login_navigation = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int ADMIN_CONNEXION_URL = 2131951616;
        public static int API_CLIENT = 2131951617;
        public static int API_CODE = 2131951618;
        public static int API_REDIRECT = 2131951619;
        public static int API_SECRET = 2131951620;
        public static int FACEBOOK_URL = 2131951621;
        public static int FEED_URL = 2131951622;
        public static int INSTAGRAM_URL = 2131951623;
        public static int Preview = 2131951624;
        public static int REFRESH_TOKEN = 2131951625;
        public static int Subscribe = 2131951626;
        public static int USER_CONNEXION_URL = 2131951627;
        public static int YOUTUBE_URL = 2131951628;
        public static int about = 2131951656;
        public static int acc_s_abonn = 2131951657;
        public static int activityhomemulti_text_also_available = 2131951658;
        public static int annot_fail = 2131951660;
        public static int annot_failwrite = 2131951661;
        public static int annot_processtext = 2131951662;
        public static int annot_todocopytext = 2131951663;
        public static int api_key = 2131951664;
        public static int app_account = 2131951665;
        public static int app_color = 2131951666;
        public static int app_drawer = 2131951667;
        public static int app_edited_by = 2131951668;
        public static int app_name = 2131951669;
        public static int app_package = 2131951670;
        public static int app_type = 2131951671;
        public static int bookmarks = 2131951673;
        public static int cancel = 2131951680;
        public static int cat_first_access = 2131951681;
        public static int cat_first_code = 2131951682;
        public static int cat_first_tab = 2131951683;
        public static int cat_second_access = 2131951684;
        public static int cat_second_code = 2131951685;
        public static int cat_second_tab = 2131951686;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951691;
        public static int config_about_title = 2131951710;
        public static int config_manage_publication_delete_button = 2131951711;
        public static int config_manage_publication_delete_dialog_description_1 = 2131951712;
        public static int config_manage_publication_delete_dialog_description_2 = 2131951713;
        public static int config_manage_publication_delete_dialog_title = 2131951714;
        public static int config_manage_publication_description = 2131951715;
        public static int config_manage_publication_title = 2131951716;
        public static int config_receive_push_description = 2131951717;
        public static int config_receive_push_title = 2131951718;
        public static int config_title = 2131951719;
        public static int connect_button = 2131951720;
        public static int connect_description = 2131951721;
        public static int connect_error_0 = 2131951722;
        public static int connect_error_1 = 2131951723;
        public static int connect_error_date = 2131951724;
        public static int connect_error_empty = 2131951725;
        public static int connect_error_unknown = 2131951726;
        public static int connect_id = 2131951727;
        public static int connect_id_field = 2131951728;
        public static int connect_password = 2131951729;
        public static int connect_password_field = 2131951730;
        public static int connect_succeed = 2131951731;
        public static int connect_title = 2131951732;
        public static int connect_wait = 2131951733;
        public static int connected_as = 2131951734;
        public static int connexion = 2131951735;
        public static int content = 2131951736;
        public static int deconnect_button = 2131951738;
        public static int deconnect_error = 2131951739;
        public static int deconnect_message_0 = 2131951740;
        public static int deconnect_succeed = 2131951741;
        public static int deconnect_wait = 2131951742;
        public static int delete = 2131951745;
        public static int delete_finish = 2131951746;
        public static int delete_progress = 2131951747;
        public static int devise = 2131951749;
        public static int dialog_internet_lost_button = 2131951750;
        public static int dialog_internet_lost_desc = 2131951751;
        public static int dialog_internet_lost_title = 2131951752;
        public static int dialog_receive_push_description = 2131951753;
        public static int dialog_receive_push_no = 2131951754;
        public static int dialog_receive_push_title = 2131951755;
        public static int dialog_receive_push_yes = 2131951756;
        public static int dl_extractdocs = 2131951757;
        public static int dl_folderads = 2131951758;
        public static int dl_foldercovers = 2131951759;
        public static int dl_folderdocs = 2131951760;
        public static int dl_foldername = 2131951761;
        public static int dl_fulldocs = 2131951762;
        public static int dl_publication_plist = 2131951763;
        public static int dl_servername = 2131951764;
        public static int dl_uri_plist = 2131951765;
        public static int download = 2131951766;
        public static int download_finish = 2131951767;
        public static int download_page_finish = 2131951768;
        public static int download_page_progress = 2131951769;
        public static int download_progress = 2131951770;
        public static int download_uri_finish = 2131951771;
        public static int download_uri_progress = 2131951772;
        public static int drawer_about = 2131951773;
        public static int drawer_close = 2131951774;
        public static int drawer_config = 2131951775;
        public static int drawer_open = 2131951776;
        public static int enr_buttonTypeEye = 2131951777;
        public static int enr_buttonTypeFav = 2131951778;
        public static int enr_buttonTypeHelp = 2131951779;
        public static int enr_buttonTypeInfo = 2131951780;
        public static int enr_buttonTypeLike = 2131951781;
        public static int enr_buttonTypeMail = 2131951782;
        public static int enr_buttonTypePhone = 2131951783;
        public static int enr_buttonTypePhoto = 2131951784;
        public static int enr_buttonTypePlus = 2131951785;
        public static int enr_buttonTypePrint = 2131951786;
        public static int enr_buttonTypeShare = 2131951787;
        public static int enr_buttonTypeSound = 2131951788;
        public static int enr_buttonTypeVideo = 2131951789;
        public static int enr_buttonTypeWeb = 2131951790;
        public static int enr_buttonTypeZoom = 2131951791;
        public static int enr_call = 2131951792;
        public static int enr_embed = 2131951793;
        public static int enr_mailto = 2131951794;
        public static int enr_popup = 2131951795;
        public static int enr_print = 2131951796;
        public static int enr_printPages = 2131951797;
        public static int enr_send = 2131951798;
        public static int enr_sendPages = 2131951799;
        public static int error_buy = 2131951801;
        public static int error_iab = 2131951802;
        public static int extract = 2131951806;
        public static int flippad_credits = 2131951811;
        public static int ga_act_event_dl_complete = 2131951812;
        public static int ga_act_event_dl_extract = 2131951813;
        public static int ga_act_event_read_complete = 2131951814;
        public static int ga_act_event_read_extract = 2131951815;
        public static int ga_cat_event_publication = 2131951816;
        public static int ga_trackingId = 2131951817;
        public static int gcm_active = 2131951818;
        public static int gcm_sender_id = 2131951821;
        public static int gcm_server_url = 2131951822;
        public static int gcm_test_url = 2131951823;
        public static int identifiant = 2131951831;
        public static int inapp_app_subscription = 2131951832;
        public static int inapp_app_subscription_category = 2131951833;
        public static int inapp_app_subscription_issues_number = 2131951834;
        public static int inapp_app_subscription_price = 2131951835;
        public static int inapp_app_subscription_title = 2131951836;
        public static int infos_title = 2131951837;
        public static int kiosk = 2131951839;
        public static int loading = 2131951849;
        public static int loading_file = 2131951850;
        public static int loading_percent = 2131951851;
        public static int locations_url = 2131951852;
        public static int mail_body = 2131951869;
        public static int mail_noclient = 2131951870;
        public static int mail_send = 2131951871;
        public static int mail_subject = 2131951872;
        public static int menu_about = 2131951895;
        public static int menu_home_account = 2131951896;
        public static int menu_home_config = 2131951897;
        public static int menu_index = 2131951898;
        public static int menu_search = 2131951899;
        public static int menu_share = 2131951900;
        public static int mot_de_passe = 2131951901;
        public static int multi_description_lines_height = 2131951964;
        public static int my_access = 2131951965;
        public static int my_library = 2131951966;
        public static int no_catalog_title = 2131951969;
        public static int no_internet_desc = 2131951970;
        public static int no_internet_title = 2131951971;
        public static int no_more_found = 2131951972;
        public static int not_found = 2131951973;
        public static int note_content = 2131951975;
        public static int notif_download_complete = 2131951976;
        public static int notif_download_progress = 2131951977;
        public static int notif_loading = 2131951978;
        public static int notif_name = 2131951979;
        public static int notifications_download = 2131951980;
        public static int opening_extract = 2131951981;
        public static int opening_file = 2131951982;
        public static int plist_found = 2131951988;
        public static int plist_not_found = 2131951989;
        public static int privacy_policy = 2131951991;
        public static int publisher_infos = 2131951993;
        public static int publisher_name = 2131951994;
        public static int publisher_url = 2131951995;
        public static int push_activity_title = 2131951996;
        public static int quit = 2131951997;
        public static int quit_desc = 2131951998;
        public static int quit_no = 2131951999;
        public static int quit_title = 2131952000;
        public static int quit_yes = 2131952001;
        public static int read_file = 2131952002;
        public static int read_more_title = 2131952003;
        public static int rsa_key = 2131952004;
        public static int s_act = 2131952005;
        public static int s_edit = 2131952006;
        public static int s_end = 2131952007;
        public static int s_find = 2131952008;
        public static int s_ink = 2131952009;
        public static int s_next = 2131952010;
        public static int s_prev = 2131952011;
        public static int s_rect = 2131952012;
        public static int s_remove = 2131952013;
        public static int s_save = 2131952014;
        public static int s_saveas = 2131952015;
        public static int s_search = 2131952016;
        public static int s_summary = 2131952017;
        public static int s_summary_empty = 2131952018;
        public static int saisissez_vos_identifiants_ci_dessous = 2131952019;
        public static int search = 2131952020;
        public static int share = 2131952025;
        public static int share_app = 2131952026;
        public static int share_news_link = 2131952027;
        public static int share_video_link = 2131952028;
        public static int skip_ad = 2131952031;
        public static int status_bar = 2131952032;
        public static int subscription = 2131952034;
        public static int validate = 2131952038;
    }

    public static final class style {
        private style() {
        }

        public static int AppSearchView = 2132017163;
        public static int AppTheme = 2132017164;
        public static int AppThemeMyLight = 2132017166;
        public static int AppTheme_TextStyle = 2132017165;
        public static int Theme_MyTheme = 2132017827;
        public static int Theme_MyTheme_Infos_Client = 2132017828;
        public static int Theme_MyTheme_Infos_Credits = 2132017829;
        public static int Theme_MyTheme_Infos_Title = 2132017830;
        public static int Theme_MyTheme_Publication_Description_Content = 2132017831;
        public static int Theme_MyTheme_Publication_Description_Subtitle = 2132017832;
        public static int Theme_MyTheme_Publication_Description_Title = 2132017833;
        public static int Theme_MyTheme_ToolBar_Home_ButtonOverflow = 2132017834;
        public static int Theme_MyTheme_ToolBar_Home_TabStyle = 2132017835;
        public static int Theme_MyTheme_ToolBar_Home_Title = 2132017836;
        public static int Theme_MyTheme_Toolbar_Description = 2132017837;
        public static int Theme_MyTheme_Toolbar_Home = 2132017838;
        public static int Theme_MyTheme_Toolbar_ReaderActivity = 2132017839;
        public static int Theme_Transparent = 2132017841;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] CircularProgressBar = {2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930};
        public static int CircularProgressBar_cpb_background_progressbar_color = 0;
        public static int CircularProgressBar_cpb_background_progressbar_width = 1;
        public static int CircularProgressBar_cpb_indeterminate_mode = 2;
        public static int CircularProgressBar_cpb_progress = 3;
        public static int CircularProgressBar_cpb_progress_max = 4;
        public static int CircularProgressBar_cpb_progressbar_color = 5;
        public static int CircularProgressBar_cpb_progressbar_width = 6;
    }

    public static final class xml {
        private xml() {
        }

        public static int preferences = 2132148225;
    }

    public static final class attr {
        private attr() {
        }

        public static int cpb_background_progressbar_color = 2130968924;
        public static int cpb_background_progressbar_width = 2130968925;
        public static int cpb_indeterminate_mode = 2130968926;
        public static int cpb_progress = 2130968927;
        public static int cpb_progress_max = 2130968928;
        public static int cpb_progressbar_color = 2130968929;
        public static int cpb_progressbar_width = 2130968930;
    }

    public static final class color {
        private color() {
        }

        public static int account_form_color = 2131099675;
        public static int activityhomemulti_cardview_background_share = 2131099676;
        public static int activityhomemulti_cardview_border = 2131099677;
        public static int activityhomemulti_cardview_featured_background = 2131099678;
        public static int activityhomemulti_cardview_featured_text_available = 2131099679;
        public static int activityhomemulti_cardview_featured_title = 2131099680;
        public static int activityhomemulti_cardview_text_description = 2131099681;
        public static int activityhomemulti_cardview_text_title = 2131099682;
        public static int activitynotification_cardview_text_message = 2131099683;
        public static int activitynotification_cardview_text_title = 2131099684;
        public static int alpha_black = 2131099685;
        public static int app_color_1 = 2131099689;
        public static int app_color_2 = 2131099690;
        public static int dialogdescription_background = 2131099761;
        public static int dialogdescription_button_delete_background = 2131099762;
        public static int dialogdescription_button_delete_text = 2131099763;
        public static int dialogdescription_button_download_background = 2131099764;
        public static int dialogdescription_button_download_text = 2131099765;
        public static int dialogdescription_progressbar_reached = 2131099766;
        public static int dialogdescription_progressbar_unreached = 2131099767;
        public static int dialogdescription_text_content = 2131099768;
        public static int dialogdescription_text_title = 2131099769;
        public static int dialoginfos_text_content = 2131099770;
        public static int dialoginfos_text_title = 2131099771;
        public static int fond_activityhomemulti_actionbar = 2131099778;
        public static int fond_activityhomemulti_background = 2131099779;
        public static int fond_activityhomemulti_borderseparator = 2131099780;
        public static int fond_activityhomemulti_bordertop = 2131099781;
        public static int fond_activityhomemulti_buttons = 2131099782;
        public static int fond_activityhomemulti_buttons_text = 2131099783;
        public static int fond_activityhomemulti_covers = 2131099784;
        public static int fond_activityhomemulti_drawer_background = 2131099785;
        public static int fond_activityhomemulti_logo = 2131099786;
        public static int fond_activityhomemulti_statusbar = 2131099787;
        public static int fond_activityhomemulti_tabs_background = 2131099788;
        public static int fond_activityhomemulti_tabs_icons_active = 2131099789;
        public static int fond_activityhomemulti_tabs_icons_inactive = 2131099790;
        public static int fond_activityhomemulti_tabs_indicator = 2131099791;
        public static int fond_activityhomemulti_tabs_text = 2131099792;
        public static int ic_launcher_background = 2131099802;
        public static int menu_item_background_color = 2131100372;
        public static int notification_background = 2131100429;
        public static int pdfreaderact_pdfreader_background = 2131100432;
        public static int pdfreaderact_pdfreader_overlay = 2131100433;
        public static int pdfreaderact_toolbar_background = 2131100434;
        public static int text_activityhomemulti_actionbar = 2131100458;
        public static int toolbar_arrow = 2131100459;
        public static int widget_accent = 2131100462;
    }
}
