package com.example.quadroplayer;

public final class R {
   private R() {
   }

   public static final class anim {
      public static int shell_fade_in = 2130772012;
      public static int shell_fade_out = 2130772013;

      private anim() {
      }
   }

   public static final class drawable {
      public static int baseline_play_circle_outline_24 = 2131230841;
      public static int baseline_repeat_24 = 2131230842;
      public static int baseline_shuffle_24 = 2131230843;
      public static int baseline_skip_next_24 = 2131230844;
      public static int baseline_skip_previous_24 = 2131230845;
      public static int bg_bottom_link = 2131230846;
      public static int bg_button_live_premium = 2131230847;
      public static int bg_catalog_card_bottom = 2131230848;
      public static int bg_catalog_chip = 2131230849;
      public static int bg_catalog_focus_stroke = 2131230850;
      public static int bg_device_count_control = 2131230851;
      public static int bg_device_detach_circle = 2131230852;
      public static int bg_device_detach_circle_focused = 2131230853;
      public static int bg_dialog_button_rest = 2131230854;
      public static int bg_dialog_panel_dense = 2131230855;
      public static int bg_dialog_surface_dense = 2131230856;
      public static int bg_dialog_surface_focused = 2131230857;
      public static int bg_empty_glass_circle = 2131230858;
      public static int bg_exit_dialog_overlay = 2131230859;
      public static int bg_exit_dialog_panel = 2131230860;
      public static int bg_focus_soft = 2131230861;
      public static int bg_glass_panel = 2131230862;
      public static int bg_home_overlay = 2131230863;
      public static int bg_live_hero_overlay = 2131230864;
      public static int bg_live_preview_clip = 2131230865;
      public static int bg_loading = 2131230866;
      public static int bg_plan_card = 2131230867;
      public static int bg_playback_hint = 2131230868;
      public static int bg_player_feature_card_focused = 2131230869;
      public static int bg_playlist_action_menu = 2131230870;
      public static int bg_playlist_current_poster_shadow = 2131230871;
      public static int bg_profile_device_card = 2131230872;
      public static int bg_settings_segment_focused = 2131230873;
      public static int bg_settings_toggle_thumb = 2131230874;
      public static int bg_settings_toggle_track_disabled = 2131230875;
      public static int bg_settings_toggle_track_off = 2131230876;
      public static int bg_settings_toggle_track_on = 2131230877;
      public static int bg_side_divider = 2131230878;
      public static int bg_side_panel = 2131230879;
      public static int bg_start_button = 2131230880;
      public static int bg_ticker_panel = 2131230881;
      public static int bg_update_dialog_panel = 2131230882;
      public static int bg_white_focus_outline = 2131230883;
      public static int cart_1 = 2131230892;
      public static int client_logo_demo = 2131230893;
      public static int ic_account_entry = 2131230978;
      public static int ic_heart = 2131230988;
      public static int ic_launcher_background = 2131230990;
      public static int ic_menu_catalog = 2131230994;
      public static int ic_menu_favorites = 2131230995;
      public static int ic_menu_home = 2131230996;
      public static int ic_menu_profile = 2131230997;
      public static int ic_menu_settings = 2131230998;
      public static int ic_pause_hint = 2131231003;
      public static int ic_play_hint = 2131231004;
      public static int ic_quadro_lock = 2131231005;
      public static int logo_quadro_white = 2131231008;
      public static int repeat_one_24dp = 2131231081;
      public static int subscriptions_24dp = 2131231082;
      public static int test_qr = 2131231084;
      public static int tv_banner = 2131231087;

      private drawable() {
      }
   }

   public static final class id {
      public static int accountCard = 2131361840;
      public static int accountCardLabel = 2131361841;
      public static int accountEmailLine = 2131361842;
      public static int accountEntry = 2131361843;
      public static int accountNameLine = 2131361844;
      public static int accountPhoneLine = 2131361845;
      public static int authRoot = 2131361882;
      public static int badgeLock = 2131361887;
      public static int badgeSoon = 2131361888;
      public static int bannerCard = 2131361889;
      public static int bannerImage = 2131361890;
      public static int bannerMediaContainer = 2131361891;
      public static int bannerSubtitleText = 2131361892;
      public static int bannerTitleText = 2131361893;
      public static int bannerVideoView = 2131361894;
      public static int bottomInfoBackground = 2131361902;
      public static int bottomNav = 2131361903;
      public static int btnBackPayment = 2131361908;
      public static int btnCardPayment = 2131361909;
      public static int btnConfirmDetach = 2131361910;
      public static int btnConfirmLogout = 2131361911;
      public static int btnDetachDevice = 2131361912;
      public static int btnDeviceMinus = 2131361913;
      public static int btnDevicePlus = 2131361914;
      public static int btnExitApp = 2131361915;
      public static int btnInlineLogout = 2131361916;
      public static int btnKeepDevice = 2131361917;
      public static int btnLiveStream = 2131361918;
      public static int btnManageSubscription = 2131361919;
      public static int btnOpenManualAuth = 2131361920;
      public static int btnSelectPlan = 2131361921;
      public static int btnStart = 2131361922;
      public static int btnStayInApp = 2131361923;
      public static int btnStayLoggedIn = 2131361924;
      public static int cardRoot = 2131361930;
      public static int catalogRecycler = 2131361932;
      public static int catalogScroll = 2131361933;
      public static int catalogSectionTitle = 2131361934;
      public static int catalogTabsRecycler = 2131361935;
      public static int catalogTitle = 2131361936;
      public static int chipText = 2131361947;
      public static int chooserCard = 2131361948;
      public static int chooserScreen = 2131361949;
      public static int clockText = 2131361955;
      public static int codeCard = 2131361958;
      public static int codeInput = 2131361959;
      public static int container = 2131361965;
      public static int contentView = 2131361968;
      public static int currentDeviceItem = 2131361975;
      public static int currentDeviceSubtitle = 2131361976;
      public static int currentDeviceTitle = 2131361977;
      public static int currentPlanExpires = 2131361978;
      public static int currentPlanTitle = 2131361979;
      public static int currentStatusCard = 2131361981;
      public static int currentStatusLabel = 2131361982;
      public static int currentTitle = 2131361983;
      public static int detachDeviceName = 2131361999;
      public static int detachSubtitle = 2131362000;
      public static int detachTitle = 2131362001;
      public static int deviceCountRow = 2131362002;
      public static int deviceCountText = 2131362003;
      public static int devicePlaceholderItem = 2131362004;
      public static int devicePlaceholderSubtitle = 2131362005;
      public static int devicePlaceholderTitle = 2131362006;
      public static int deviceSubtitle = 2131362007;
      public static int deviceText = 2131362008;
      public static int deviceTitle = 2131362009;
      public static int devicesListContainer = 2131362010;
      public static int epgContainer = 2131362042;
      public static int epgScroll = 2131362043;
      public static int errorText = 2131362044;
      public static int exitSubtitle = 2131362046;
      public static int exitTitle = 2131362047;
      public static int favoriteBadge = 2131362101;
      public static int favoritesContentContainer = 2131362102;
      public static int favoritesRecycler = 2131362103;
      public static int favoritesSectionTitle = 2131362104;
      public static int favoritesTitle = 2131362105;
      public static int focusBorder = 2131362121;
      public static int fullscreenInsertImage = 2131362125;
      public static int hintText = 2131362138;
      public static int linkAbout = 2131362168;
      public static int linkAccess = 2131362169;
      public static int linkPlans = 2131362170;
      public static int livePreview = 2131362173;
      public static int liveProgress = 2131362174;
      public static int loadingView = 2131362175;
      public static int logoTitle = 2131362176;
      public static int logoutFocusBorder = 2131362177;
      public static int logoutSubtitle = 2131362178;
      public static int logoutTitle = 2131362179;
      public static int manageSubFocusBorder = 2131362181;
      public static int manualEntryColumn = 2131362182;
      public static int manualFormScreen = 2131362183;
      public static int menuCatalog = 2131362211;
      public static int menuFavorites = 2131362212;
      public static int menuHome = 2131362213;
      public static int menuProfile = 2131362214;
      public static int menuSettings = 2131362215;
      public static int menuSubscriptions = 2131362216;
      public static int myDevicesCard = 2131362251;
      public static int myDevicesDescription = 2131362252;
      public static int myDevicesTitle = 2131362253;
      public static int otherDevicesContainer = 2131362290;
      public static int overlayLogo = 2131362293;
      public static int paymentPlanDesc = 2131362304;
      public static int paymentPlanPrice = 2131362305;
      public static int paymentPlanTitle = 2131362306;
      public static int paymentProgress = 2131362307;
      public static int paymentScenarioMessage = 2131362308;
      public static int paymentScreenTitle = 2131362309;
      public static int paymentWebContainer = 2131362310;
      public static int paymentWebView = 2131362311;
      public static int paywallAction = 2131362312;
      public static int paywallContainer = 2131362313;
      public static int paywallSubscribeAction = 2131362314;
      public static int paywallSubtitle = 2131362315;
      public static int paywallTitle = 2131362316;
      public static int phoneCard = 2131362319;
      public static int phoneInput = 2131362320;
      public static int pinInput = 2131362322;
      public static int pinRoot = 2131362323;
      public static int planAction = 2131362324;
      public static int planAmbientGlow = 2131362325;
      public static int planBackground = 2131362326;
      public static int planBadge = 2131362327;
      public static int planCardRoot = 2131362328;
      public static int planDescription = 2131362329;
      public static int planFocusStroke = 2131362330;
      public static int planLite = 2131362331;
      public static int planPremium = 2131362332;
      public static int planPremiumYear = 2131362333;
      public static int planPrice = 2131362334;
      public static int planSubPrice = 2131362335;
      public static int planTint = 2131362336;
      public static int planTitle = 2131362337;
      public static int playbackHintIcon = 2131362338;
      public static int playerFeatureOffLabel = 2131362339;
      public static int playerFeatureOnLabel = 2131362340;
      public static int playerFeatureThumb = 2131362341;
      public static int playerFeatureTitle = 2131362342;
      public static int playerFeatureTrack = 2131362343;
      public static int playerView = 2131362344;
      public static int playlistControlCard = 2131362345;
      public static int playlistCurrentPoster = 2131362346;
      public static int playlistCurrentTitle = 2131362347;
      public static int playlistExcludedBadge = 2131362348;
      public static int playlistExcludedScrim = 2131362349;
      public static int playlistHintDivider = 2131362350;
      public static int playlistHintText = 2131362351;
      public static int playlistItemMenuCard = 2131362352;
      public static int playlistItemMenuOverlay = 2131362353;
      public static int playlistMenuDeleteAction = 2131362354;
      public static int playlistMenuToggleAction = 2131362355;
      public static int playlistNextButton = 2131362356;
      public static int playlistPlayButton = 2131362357;
      public static int playlistPrevButton = 2131362358;
      public static int playlistProgressBar = 2131362359;
      public static int playlistRepeatButton = 2131362360;
      public static int playlistShuffleButton = 2131362361;
      public static int playlistStatsText = 2131362362;
      public static int posterView = 2131362366;
      public static int profileScroll = 2131362368;
      public static int profileTitle = 2131362369;
      public static int qrBox = 2131362372;
      public static int qrContainer = 2131362373;
      public static int qrEntryColumn = 2131362374;
      public static int qrFallbackCodeText = 2131362375;
      public static int qrFallbackSiteText = 2131362376;
      public static int qrFallbackTitle = 2131362377;
      public static int qrImage = 2131362378;
      public static int qrLoadingText = 2131362379;
      public static int qrSubtitle = 2131362380;
      public static int qrTitle = 2131362381;
      public static int root = 2131362391;
      public static int screenSubtitle = 2131362399;
      public static int screenTitle = 2131362400;
      public static int sendBtn = 2131362419;
      public static int settings4kCard = 2131362420;
      public static int settingsClockCard = 2131362421;
      public static int settingsGrid = 2131362422;
      public static int settingsLogoCard = 2131362423;
      public static int settingsSyncStatus = 2131362424;
      public static int settingsTickerCard = 2131362425;
      public static int settingsTitle = 2131362426;
      public static int settingsToggleOffLabel = 2131362427;
      public static int settingsToggleOnLabel = 2131362428;
      public static int settingsToggleThumb = 2131362429;
      public static int settingsToggleTitle = 2131362430;
      public static int settingsToggleTrack = 2131362431;
      public static int settingsWeatherCard = 2131362432;
      public static int settingsWeatherCityArea = 2131362433;
      public static int settingsWeatherCityTitle = 2131362434;
      public static int settingsWeatherCityValue = 2131362435;
      public static int settingsWeatherToggleArea = 2131362436;
      public static int settingsWeatherToggleOffLabel = 2131362437;
      public static int settingsWeatherToggleOnLabel = 2131362438;
      public static int settingsWeatherToggleThumb = 2131362439;
      public static int settingsWeatherToggleTitle = 2131362440;
      public static int settingsWeatherToggleTrack = 2131362441;
      public static int shellContentContainer = 2131362444;
      public static int sideMenu = 2131362449;
      public static int splashPlayerView = 2131362462;
      public static int splashVersionLabel = 2131362463;
      public static int statusAccent = 2131362480;
      public static int statusActionButton = 2131362481;
      public static int statusCard = 2131362482;
      public static int statusCardRoot = 2131362483;
      public static int statusEyebrow = 2131362484;
      public static int statusMessage = 2131362485;
      public static int statusText = 2131362486;
      public static int statusTitle = 2131362487;
      public static int stepHint = 2131362489;
      public static int stepTitle = 2131362490;
      public static int subscriptionStatus = 2131362495;
      public static int subscriptionsHint = 2131362496;
      public static int subscriptionsRecycler = 2131362497;
      public static int subscriptionsScroll = 2131362498;
      public static int subtitleText = 2131362499;
      public static int subtitleView = 2131362500;
      public static int tickerBar = 2131362534;
      public static int tickerText = 2131362535;
      public static int titleText = 2131362539;
      public static int titleView = 2131362540;
      public static int updateDialogChangelog = 2131362561;
      public static int updateDialogMessage = 2131362562;
      public static int updateDialogTitle = 2131362563;
      public static int updateDialogVersion = 2131362564;
      public static int updateLaterButton = 2131362565;
      public static int updateNowButton = 2131362566;
      public static int updateProgressBar = 2131362567;
      public static int updateProgressOkButton = 2131362568;
      public static int updateProgressStatus = 2131362569;
      public static int verifyBtn = 2131362571;
      public static int watchProgressBar = 2131362582;
      public static int weatherCard = 2131362583;
      public static int weatherCityEmptyText = 2131362584;
      public static int weatherCityLabel = 2131362585;
      public static int weatherCityList = 2131362586;
      public static int weatherCityName = 2131362587;
      public static int weatherCityProgress = 2131362588;
      public static int weatherCitySearchInput = 2131362589;
      public static int weatherCityText = 2131362590;
      public static int weatherDescText = 2131362591;
      public static int weatherTempText = 2131362592;
      public static int weatherUpdatedText = 2131362593;
      public static int weatherWindText = 2131362594;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_auth = 2131558428;
      public static int activity_main = 2131558429;
      public static int activity_payment = 2131558430;
      public static int activity_pin = 2131558431;
      public static int activity_player = 2131558432;
      public static int activity_splash = 2131558433;
      public static int dialog_app_update = 2131558450;
      public static int dialog_app_update_progress = 2131558451;
      public static int dialog_detach_device_confirm = 2131558452;
      public static int dialog_exit_confirm = 2131558453;
      public static int dialog_logout_confirm = 2131558454;
      public static int dialog_weather_city_picker = 2131558455;
      public static int fragment_catalog = 2131558466;
      public static int fragment_favorites = 2131558467;
      public static int fragment_home = 2131558468;
      public static int fragment_main_shell = 2131558469;
      public static int fragment_plans = 2131558470;
      public static int fragment_profile = 2131558471;
      public static int fragment_settings = 2131558472;
      public static int fragment_start = 2131558473;
      public static int fragment_subscriptions = 2131558474;
      public static int item_catalog_card = 2131558477;
      public static int item_catalog_chip = 2131558478;
      public static int item_profile_device_detach = 2131558479;
      public static int item_profile_device_info = 2131558480;
      public static int item_profile_plan = 2131558481;
      public static int item_subscription_plan = 2131558482;
      public static int item_weather_city_option = 2131558483;
      public static int view_player_feature_toggle_row = 2131558554;
      public static int view_settings_toggle_card = 2131558555;
      public static int view_settings_weather_card = 2131558556;
      public static int view_side_menu = 2131558557;
      public static int view_status_card = 2131558558;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131689472;
      public static int ic_launcher_foreground = 2131689473;

      private mipmap() {
      }
   }

   public static final class raw {
      public static int focus_click = 2131820544;
      public static int focus_move = 2131820545;
      public static int quadro_intro = 2131820546;
      public static int quadro_intro_old = 2131820547;

      private raw() {
      }
   }

   public static final class string {
      public static int about_channel = 2131886107;
      public static int my_access = 2131886289;
      public static int plans = 2131886295;
      public static int start_watch = 2131886302;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_Quadro = 2131952281;

      private style() {
      }
   }

   public static final class xml {
      public static int file_paths = 2132082688;

      private xml() {
      }
   }
}
