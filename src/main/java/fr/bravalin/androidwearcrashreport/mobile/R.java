package fr.bravalin.androidwearcrashreport.mobile;

public final class R {

	public static final class styleable {

		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_circleCrop = 2;

		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;

		public static final int[] LoadingImageView = { R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop };
		public static final int[] SignInButton = { R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris };

	}

	public static final class string {
		public static final int common_google_play_services_api_unavailable_text = 0x7f090013;
		public static final int common_google_play_services_enable_button = 0x7f090014;
		public static final int common_google_play_services_enable_text = 0x7f090015;
		public static final int common_google_play_services_enable_title = 0x7f090016;
		public static final int common_google_play_services_install_button = 0x7f090017;
		public static final int common_google_play_services_install_text_phone = 0x7f090018;
		public static final int common_google_play_services_install_text_tablet = 0x7f090019;
		public static final int common_google_play_services_install_title = 0x7f09001a;
		public static final int common_google_play_services_invalid_account_text = 0x7f09001b;
		public static final int common_google_play_services_invalid_account_title = 0x7f09001c;
		public static final int common_google_play_services_network_error_text = 0x7f09001d;
		public static final int common_google_play_services_network_error_title = 0x7f09001e;
		public static final int common_google_play_services_notification_ticker = 0x7f09001f;
		public static final int common_google_play_services_restricted_profile_text = 0x7f090020;
		public static final int common_google_play_services_restricted_profile_title = 0x7f090021;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f090022;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f090023;
		public static final int common_google_play_services_unknown_issue = 0x7f090024;
		public static final int common_google_play_services_unsupported_text = 0x7f090025;
		public static final int common_google_play_services_unsupported_title = 0x7f090026;
		public static final int common_google_play_services_update_button = 0x7f090027;
		public static final int common_google_play_services_update_text = 0x7f090028;
		public static final int common_google_play_services_update_title = 0x7f090029;
		public static final int common_google_play_services_updating_text = 0x7f09002a;
		public static final int common_google_play_services_updating_title = 0x7f09002b;
		public static final int common_google_play_services_wear_update_text = 0x7f09002c;
		public static final int common_open_on_phone = 0x7f09002d;
		public static final int common_signin_button_text = 0x7f09002e;
		public static final int common_signin_button_text_long = 0x7f09002f;
		public static final int app_name = 0x7f09004a;

		public static final int auth_google_play_services_client_facebook_display_name = 0x7f09004d;
		public static final int auth_google_play_services_client_google_display_name = 0x7f09004e;
		
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0d0004;
	}

	public static final class id {
		public static final int adjust_height = 0x7f10001d;
		public static final int adjust_width = 0x7f10001e;
		public static final int auto = 0x7f10002f;
		public static final int dark = 0x7f100030;
		public static final int icon_only = 0x7f10002c;
		public static final int light = 0x7f100031;
		public static final int none = 0x7f10000f;
		public static final int standard = 0x7f10002d;
		public static final int wide = 0x7f10002e;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f020051;
		public static final int common_google_signin_btn_icon_dark = 0x7f020052;
		public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020053;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020054;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020055;
		public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020056;
		public static final int common_google_signin_btn_icon_light = 0x7f020057;
		public static final int common_google_signin_btn_icon_light_disabled = 0x7f020058;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f020059;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f02005a;
		public static final int common_google_signin_btn_icon_light_pressed = 0x7f02005b;
		public static final int common_google_signin_btn_text_dark = 0x7f02005c;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f02005d;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f02005e;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f02005f;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f020060;
		public static final int common_google_signin_btn_text_light = 0x7f020061;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f020062;
		public static final int common_google_signin_btn_text_light_focused = 0x7f020063;
		public static final int common_google_signin_btn_text_light_normal = 0x7f020064;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f020065;
		public static final int common_ic_googleplayservices = 0x7f020066;
		public static final int common_plus_signin_btn_icon_dark = 0x7f020067;
		public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f020068;
		public static final int common_plus_signin_btn_icon_dark_focused = 0x7f020069;
		public static final int common_plus_signin_btn_icon_dark_normal = 0x7f02006a;
		public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f02006b;
		public static final int common_plus_signin_btn_icon_light = 0x7f02006c;
		public static final int common_plus_signin_btn_icon_light_disabled = 0x7f02006d;
		public static final int common_plus_signin_btn_icon_light_focused = 0x7f02006e;
		public static final int common_plus_signin_btn_icon_light_normal = 0x7f02006f;
		public static final int common_plus_signin_btn_icon_light_pressed = 0x7f020070;
		public static final int common_plus_signin_btn_text_dark = 0x7f020071;
		public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020072;
		public static final int common_plus_signin_btn_text_dark_focused = 0x7f020073;
		public static final int common_plus_signin_btn_text_dark_normal = 0x7f020074;
		public static final int common_plus_signin_btn_text_dark_pressed = 0x7f020075;
		public static final int common_plus_signin_btn_text_light = 0x7f020076;
		public static final int common_plus_signin_btn_text_light_disabled = 0x7f020077;
		public static final int common_plus_signin_btn_text_light_focused = 0x7f020078;
		public static final int common_plus_signin_btn_text_light_normal = 0x7f020079;
		public static final int common_plus_signin_btn_text_light_pressed = 0x7f02007a;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f0f0018;
		public static final int common_google_signin_btn_text_dark = 0x7f0f005b;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0f0019;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0f001a;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0f001b;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0f001c;
		public static final int common_google_signin_btn_text_light = 0x7f0f005c;
		public static final int common_google_signin_btn_text_light_default = 0x7f0f001d;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0f001e;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0f001f;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0f0020;
		public static final int common_plus_signin_btn_text_dark = 0x7f0f005d;
		public static final int common_plus_signin_btn_text_dark_default = 0x7f0f0021;
		public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0f0022;
		public static final int common_plus_signin_btn_text_dark_focused = 0x7f0f0023;
		public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0f0024;
		public static final int common_plus_signin_btn_text_light = 0x7f0f005e;
		public static final int common_plus_signin_btn_text_light_default = 0x7f0f0025;
		public static final int common_plus_signin_btn_text_light_disabled = 0x7f0f0026;
		public static final int common_plus_signin_btn_text_light_focused = 0x7f0f0027;
		public static final int common_plus_signin_btn_text_light_pressed = 0x7f0f0028;
	}

	public static final class attr {
		public static final int buttonSize = 0x7f0100d0;
		public static final int circleCrop = 0x7f0100ba;
		public static final int colorScheme = 0x7f0100d1;
		public static final int imageAspectRatio = 0x7f0100b9;
		public static final int imageAspectRatioAdjust = 0x7f0100b8;
		public static final int scopeUris = 0x7f0100d2;
	}

}
