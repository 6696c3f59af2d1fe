package com.calvotor.DerbyOC;

public final class R {
	public static final class drawable {
		public static final int notify_panel_notification_icon_bg = 0x7f020004;
		public static final int icon_gray36x36 = 0x7f020003;
		public static final int icon_36x36 = 0x7f020002;
		public static final int app_icon = 0x7f020001;
		public static final int app_banner = 0x7f020000;
		
		public static final int smaad_close = 0x7f020005;
		public static final int smaad_replay = 0x7f020006;
		
		public static final int jp_noahapps_sdk_video_translucent_background = 0x7f02000c;
		public static final int jp_noahapps_sdk_widget_translucent_background = 0x7f02000d;
		
		public static final int unityads_background_button_pause      = 0x7f020007;
		public static final int unityads_icon_play                    = 0x7f020008;
		public static final int unityads_icon_speaker_base            = 0x7f020009;
		public static final int unityads_icon_speaker_triangle        = 0x7f02000a;
		public static final int unityads_icon_speaker_waves           = 0x7f02000b;
	}
	public static final class layout {
		public static final int textlayout      = 0x7f030006;
		
		public static final int gallery      = 0x7f030001;
		
		public static final int download      = 0x7f030000;
		public static final int status_bar_ongoing_event_progress_bar       = 0x7f030005;
		
		public static final int unityads_view_video_paused  = 0x7f030009;
		public static final int unityads_button_pause       = 0x7f030008;
		public static final int unityads_button_audio_toggle = 0x7f030007;
		public static final int unityads_view_video_play    = 0x7f03000a;
		
		public static final int jp_noahapps_sdk_fragment_movie_frame    = 0x7f030002;
		public static final int jp_noahapps_sdk_fragment_video          = 0x7f030003;
		public static final int jp_noahapps_sdk_widget                  = 0x7f030004;
	}
	public static final class integer {
		public static final int google_play_services_version = 2131165184;
	}


	public static final class raw {
		public static final int notification = 2130968576;
	}

	public static final class string {
		public static final int album_return = 2131034154;
		public static final int album_root = 2131034153;
		public static final int album_image_info = 2131034156;
		
		public static final int download = 2131034159;
		public static final int download_verify = 2131034160;
		public static final int download_corrupted = 2131034161;
		public static final int warn_memory = 2131034162;
		public static final int warn_external = 2131034163;
		public static final int album_image_warning = 2131034155;
		
		public static final int album_select = 2131034158;
		public static final int album_image_preview = 2131034157;
		
		public static final int state_completed = 2131034132;
		public static final int state_connecting = 2131034130;
		public static final int state_downloading = 2131034131;
		public static final int state_failed = 2131034144;
		public static final int state_failed_cancelled = 2131034143;
		public static final int state_failed_fetching_url = 2131034141;
		public static final int state_failed_sdcard_full = 2131034142;
		public static final int state_failed_unlicensed = 2131034140;
		public static final int state_fetching_url = 2131034129;
		public static final int state_idle = 2131034128;
		public static final int state_paused_by_request = 2131034135;
		public static final int state_paused_network_setup_failure = 2131034134;
		public static final int state_paused_network_unavailable = 2131034133;
		public static final int state_paused_roaming = 2131034138;
		public static final int state_paused_sdcard_unavailable = 2131034139;
		public static final int state_paused_wifi_disabled = 2131034137;
		public static final int state_paused_wifi_unavailable = 2131034136;
		public static final int state_unknown = 2131034127;
		public static final int text_button_cancel = 2131034121;
		public static final int text_button_cancel_verify = 2131034122;
		public static final int text_button_exit = 2131034123;
		public static final int text_button_pause = 2131034119;
		public static final int text_button_resume = 2131034120;
		public static final int text_button_resume_cellular = 2131034114;
		public static final int text_button_wifi_settings = 2131034115;
		public static final int text_paused_cellular = 2131034112;
		public static final int text_paused_cellular_2 = 2131034113;
		public static final int text_validation_complete = 2131034117;
		public static final int text_validation_failed = 2131034118;
		public static final int text_verifying_download = 2131034116;
		public static final int kilobytes_per_second = 2131034145;
		public static final int notification_download_complete = 2131034125;
		public static final int notification_download_failed = 2131034126;
		public static final int smaad_screen_type = 2131034124;
		public static final int time_remaining = 2131034146;
		public static final int time_remaining_notification = 2131034147;
		public static final int app_name = 2131034148;
		public static final int button_ok= 2131034149;
		public static final int button_cancel= 2131034150;
		public static final int button_exit= 2131034151;
		public static final int button_retry= 2131034152;
		
		public static final int jp_noahapps_sdk_video_err_message = 2131034174;
		public static final int jp_noahapps_sdk_video_err_ok_button = 2131034175;
		public static final int jp_noahapps_sdk_video_err_title = 2131034176;
		public static final int jp_noahapps_sdk_widget_err_message = 2131034177;
		public static final int jp_noahapps_sdk_widget_err_ok_button = 2131034178;
		public static final int jp_noahapps_sdk_widget_err_title = 2131034179;
		
		public static final int unityads_skip_video_text            = 2131034170;
		public static final int unityads_lib_name                   = 2131034166;
		public static final int unityads_buffering_text             = 2131034164;
		public static final int unityads_video_end_prefix           = 2131034172;
		public static final int unityads_video_end_suffix           = 2131034173;
		public static final int unityads_default_video_length_text  = 2131034165;
		public static final int unityads_mute_character             = 2131034167;
		public static final int unityads_skip_video_prefix          = 2131034168;
		public static final int unityads_skip_video_suffix          = 2131034169;
		public static final int unityads_tap_to_continue            = 2131034171;
		
	}

	public static final class id {
		public static final int approveCellular = 2131230731;

		public static final int appIcon     = 2131230754;
		public static final int buttonRow = 2131230734;
		public static final int description = 2131230760;

		public static final int downloaderButtons = 2131230728;
		public static final int downloaderDashboard = 2131230722;
		public static final int exitButton = 2131230730;
		public static final int label = 2131230761;
		public static final int notificationLayout = 2131230753;
		public static final int pauseButton = 2131230729;
		public static final int progressAsFraction = 2131230723;
		public static final int progressAsPercentage = 2131230724;
		public static final int progressAverageSpeed = 2131230726;
		public static final int progressBar = 2131230725;
		public static final int progressTimeRemaining = 2131230727;
		public static final int resumeOverCellular = 2131230735;
		public static final int splashImage = 2131230720;
		public static final int statusText = 2131230721;
		public static final int textPausedParagraph1 = 2131230732;

		public static final int textPausedParagraph2 = 2131230733;
		public static final int title = 2131230756;
		public static final int wifiSettingsButton = 2131230736;
		public static final int progress_text = 2131230755;

		public static final int progress_bar = 2131230759;

		public static final int progress_bar_frame = 2131230758;

		public static final int time_remaining = 2131230757;

		public static final int album_gallery              = 2131230738;
		public static final int album_gallery_layout       = 2131230737;
		
		public static final int jp_noahapps_sdk_movie_frame                      = 2131230739;
		public static final int jp_noahapps_sdk_video_view_layout                = 2131230741;
		public static final int jp_noahapps_sdk_video_layout                     = 2131230740;
		public static final int jp_noahapps_sdk_bg_frame_layout_under            = 2131230742;
		public static final int jp_noahapps_sdk_bg_frame_layout                  = 2131230743;
		public static final int jp_noahapps_sdk_text_header                      = 2131230744;
		public static final int jp_noahapps_sdk_text_under                       = 2131230745;
		public static final int jp_noahapps_sdk_video_fullscreen_backcolor_layout = 2131230746;
		public static final int jp_noahapps_sdk_video_surface_layout             = 2131230747;
		public static final int jp_noahapps_sdk_close_button                     = 2131230748;
		public static final int jp_noahapps_sdk_widget_layout                    = 2131230749;
		public static final int jp_noahapps_sdk_widget_view_layout               = 2131230750;
		public static final int jp_noahapps_sdk_widget_back_image                = 2131230751;
		public static final int jp_noahapps_sdk_widget_webview_layout            = 2131230752;
		
		public static final int unityAdsMuteButtonSpeakerWaves = 2131230762;
		public static final int unityAdsMuteButtonSpeakerX     = 2131230763;
		public static final int unityAdsPauseButton            = 2131230764;
		public static final int unityAdsVideoView              = 2131230765;
		public static final int unityAdsVideoSkipText          = 2131230766;
		public static final int unityAdsVideoBufferingText     = 2131230767;
		public static final int unityAdsVideoCountDown         = 2131230768;
		public static final int unityAdsVideoTimeLeftPrefix    = 2131230769;
		public static final int unityAdsVideoTimeLeftText      = 2131230770;
		public static final int unityAdsVideoTimeLeftSuffix    = 2131230771;
		public static final int unityAdsAudioToggleView        = 2131230772;
	}

	public static final class style {
		public static final int NotificationText = 2131099648;
		public static final int NotificationTextShadow = 2131099649;
		public static final int NotificationTitle = 2131099650;
		public static final int ButtonBackground = 2131099651;
		
		public static final int NotificationTextSecondary = 2131099652;
		
		public static final int Theme_NoahVideoTrans      = 2131099653;

		public static final int Theme_NoahWidgetTrans     = 2131099654;

		public static final int UnityThemeSelector        = 2131099655;
	}
	public static final class attr {
	}
}
