package net.prirotra.app;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left=0x7f01004d;

    public static int slide_in_right=0x7f01004e;

    public static int slide_out_left=0x7f01004f;

    public static int slide_out_right=0x7f010050;
  }

  public static final class color {
    private color() {}

    public static int av_accent_background=0x7f06001d;

    public static int av_accent_border=0x7f06001e;

    public static int av_background=0x7f06001f;

    public static int av_destructive=0x7f060020;

    public static int av_icon=0x7f060021;

    public static int av_info=0x7f060022;

    public static int av_info_background=0x7f060023;

    public static int av_loading_overlay=0x7f060024;

    public static int av_primary=0x7f060025;

    public static int av_primary_ripple=0x7f060026;

    public static int av_primary_surface_text=0x7f060027;

    public static int av_secondary=0x7f060028;

    public static int av_selected_row_background=0x7f060029;

    public static int av_success=0x7f06002a;

    public static int av_success_background=0x7f06002b;

    public static int av_tertiary=0x7f06002c;

    public static int av_text=0x7f06002d;

    public static int av_text_muted=0x7f06002e;

    public static int av_toast_error_background=0x7f06002f;

    public static int av_toast_error_border=0x7f060030;

    public static int av_toast_error_icon=0x7f060031;

    public static int av_toast_success_background=0x7f060032;

    public static int av_toast_success_border=0x7f060033;

    public static int av_toast_success_icon=0x7f060034;

    public static int av_warning=0x7f060035;

    public static int av_warning_background=0x7f060036;

    public static int colorPrimaryDark=0x7f060050;

    public static int ic_launcher_background=0x7f060081;

    public static int iconBackground=0x7f060082;

    public static int password_field_stroke_color=0x7f0603bf;

    public static int primary=0x7f0603c0;

    public static int splashscreen_background=0x7f0603cf;
  }

  public static final class dimen {
    private dimen() {}

    public static int dialog_content_padding=0x7f070093;

    public static int pin_dot_size=0x7f070404;

    public static int pin_dot_spacing=0x7f070405;
  }

  public static final class drawable {
    private drawable() {}

    public static int av_logo=0x7f08007b;

    public static int ic_arrow_back=0x7f080090;

    public static int ic_arrow_forward=0x7f080092;

    public static int ic_error=0x7f08009b;

    public static int ic_launcher_background=0x7f08009f;

    public static int ic_launcher_foreground=0x7f0800a0;

    public static int ic_launcher_monochrome=0x7f0800a1;

    public static int ic_lock=0x7f0800a2;

    public static int ic_search=0x7f0800ad;

    public static int ic_ui_document_duplicate=0x7f0800af;

    public static int ic_ui_eye=0x7f0800b0;

    public static int ic_ui_hashtag=0x7f0800b1;

    public static int ic_ui_key=0x7f0800b2;

    public static int ic_ui_mail=0x7f0800b3;

    public static int ic_ui_merge=0x7f0800b4;

    public static int ic_ui_pencil_alt=0x7f0800b5;

    public static int ic_ui_trash=0x7f0800b6;

    public static int ic_ui_user=0x7f0800b7;

    public static int ic_ui_x=0x7f0800b8;

    public static int info_notice_background=0x7f0800ba;

    public static int info_row_background=0x7f0800bb;

    public static int loading_container_background=0x7f0800bc;

    public static int loading_dot=0x7f0800bd;

    public static int node_modules_exporouter_assets_arrow_down=0x7f0800fa;

    public static int node_modules_exporouter_assets_arrow_right=0x7f0800fb;

    public static int node_modules_exporouter_assets_checkmark=0x7f0800fc;

    public static int node_modules_exporouter_assets_error=0x7f0800fd;

    public static int node_modules_exporouter_assets_file=0x7f0800fe;

    public static int node_modules_exporouter_assets_forward=0x7f0800ff;

    public static int node_modules_exporouter_assets_pkg=0x7f080100;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f080101;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f080102;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f080103;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f080104;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f080105;

    public static int node_modules_exporouter_assets_sitemap=0x7f080106;

    public static int node_modules_exporouter_assets_unmatched=0x7f080107;

    public static int passkey_item_background=0x7f080115;

    public static int password_unlock_gradient=0x7f080116;

    public static int pin_dot_empty=0x7f080119;

    public static int pin_dot_filled=0x7f08011a;

    public static int rounded_corner_background=0x7f08011e;

    public static int splashscreen_logo=0x7f08011f;
  }

  public static final class id {
    private id() {}

    public static int appCardIcon=0x7f090064;

    public static int appCardLabel=0x7f090065;

    public static int appCardPackage=0x7f090066;

    public static int backButton=0x7f090075;

    public static int btn0=0x7f090087;

    public static int btn1=0x7f090088;

    public static int btn2=0x7f090089;

    public static int btn3=0x7f09008a;

    public static int btn4=0x7f09008b;

    public static int btn5=0x7f09008c;

    public static int btn6=0x7f09008d;

    public static int btn7=0x7f09008e;

    public static int btn8=0x7f09008f;

    public static int btn9=0x7f090090;

    public static int btnBackspace=0x7f090091;

    public static int cancelButton=0x7f090096;

    public static int closeButton=0x7f0900a9;

    public static int continueButton=0x7f0900b3;

    public static int createNewButton=0x7f0900b9;

    public static int displayNameInput=0x7f0900d3;

    public static int displayNameLayout=0x7f0900d4;

    public static int dotsContainer=0x7f0900d5;

    public static int errorActionButton=0x7f0900ee;

    public static int errorAppCard=0x7f0900ef;

    public static int errorContainer=0x7f0900f0;

    public static int errorDetailsContainer=0x7f0900f1;

    public static int errorDetailsCopyButton=0x7f0900f2;

    public static int errorDetailsText=0x7f0900f3;

    public static int errorDetailsToggle=0x7f0900f4;

    public static int errorMessage=0x7f0900f5;

    public static int errorText=0x7f0900f6;

    public static int errorTextView=0x7f0900f7;

    public static int errorTitle=0x7f0900f8;

    public static int existingItemsContainer=0x7f0900fa;

    public static int existingItemsSection=0x7f0900fb;

    public static int existingPasskeysContainer=0x7f0900fc;

    public static int existingPasskeysSection=0x7f0900fd;

    public static int fragmentContainer=0x7f090117;

    public static int headerSection=0x7f090123;

    public static int headerSubtitle=0x7f090124;

    public static int headerTitle=0x7f090125;

    public static int icon=0x7f09012e;

    public static int infoExplanationText=0x7f090139;

    public static int loadingDot1=0x7f09014d;

    public static int loadingDot2=0x7f09014e;

    public static int loadingDot3=0x7f09014f;

    public static int loadingDot4=0x7f090150;

    public static int loadingIndicator=0x7f090151;

    public static int loadingMessage=0x7f090152;

    public static int loadingOverlay=0x7f090153;

    public static int logoImage=0x7f090156;

    public static int logoImageView=0x7f090157;

    public static int numpadContainer=0x7f0901aa;

    public static int passkeyDisplayName=0x7f0901c8;

    public static int passkeySubtitle=0x7f0901c9;

    public static int passwordEditText=0x7f0901ca;

    public static int passwordInputLayout=0x7f0901cb;

    public static int pinDotsContainer=0x7f0901d2;

    public static int pinTextView=0x7f0901d3;

    public static int progressBar=0x7f0901d8;

    public static int saveButton=0x7f0901f3;

    public static int scrollView=0x7f0901fc;

    public static int subtitleTextView=0x7f090233;

    public static int text=0x7f090246;

    public static int titleTextView=0x7f090259;

    public static int unlockButton=0x7f090271;

    public static int usernameContainer=0x7f090275;

    public static int usernameText=0x7f090276;

    public static int websiteText=0x7f090284;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0a0046;
  }

  public static final class layout {
    private layout() {}

    public static int activity_loading=0x7f0c001c;

    public static int activity_passkey_registration_container=0x7f0c001d;

    public static int activity_password_unlock=0x7f0c001e;

    public static int activity_pin_unlock=0x7f0c001f;

    public static int app_card=0x7f0c0021;

    public static int autofill_dataset_item=0x7f0c0022;

    public static int autofill_dataset_item_icon=0x7f0c0023;

    public static int autofill_dataset_item_logo=0x7f0c0024;

    public static int fragment_passkey_form=0x7f0c003b;

    public static int fragment_passkey_selection=0x7f0c003c;

    public static int item_existing_passkey=0x7f0c003f;

    public static int loading_indicator=0x7f0c0040;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_round=0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_spacemonoregular=0x7f100000;

    public static int keep=0x7f100001;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f100002;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f100003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f100004;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f100005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f100006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f100007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f100008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f100009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f10000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f10000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f10000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f10000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f10000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f10000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f100010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f100011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f100012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f100013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f100014;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f100015;

    public static int privileged_apps=0x7f100016;
  }

  public static final class string {
    private string() {}

    public static int add_passkey=0x7f11001d;

    public static int add_passkey_subtitle=0x7f11001e;

    public static int prirotra_icon=0x7f110020;

    public static int app_name=0x7f110024;

    public static int autofill_confirm_fill_title=0x7f110027;

    public static int autofill_failed_to_retrieve=0x7f110028;

    public static int autofill_no_match_found=0x7f110029;

    public static int autofill_open_app=0x7f11002a;

    public static int autofill_service_description=0x7f11002b;

    public static int autofill_trust_app=0x7f11002c;

    public static int autofill_trust_app_message=0x7f11002d;

    public static int autofill_trust_app_title=0x7f11002e;

    public static int autofill_vault_locked=0x7f11002f;

    public static int biometric_store_key_subtitle=0x7f110032;

    public static int biometric_store_key_title=0x7f110033;

    public static int biometric_unlock_vault_subtitle=0x7f110034;

    public static int biometric_unlock_vault_title=0x7f110035;

    public static int common_back=0x7f11006c;

    public static int common_cancel=0x7f11006d;

    public static int common_close=0x7f11006e;

    public static int common_copied_to_clipboard=0x7f11006f;

    public static int common_copy=0x7f110070;

    public static int common_hide_details=0x7f110071;

    public static int common_next=0x7f110072;

    public static int common_show_details=0x7f110073;

    public static int connection_error_message=0x7f110075;

    public static int connection_error_title=0x7f110076;

    public static int create_passkey_subtitle=0x7f110078;

    public static int create_passkey_title=0x7f110079;

    public static int error_biometric_cancelled=0x7f11007d;

    public static int error_encryption_key_failed=0x7f11007e;

    public static int error_unlock_method_required=0x7f110080;

    public static int error_unlock_vault_first=0x7f110081;

    public static int error_vault_decrypt_failed=0x7f110082;

    public static int expo_splash_screen_resize_mode=0x7f110083;

    public static int expo_splash_screen_status_bar_translucent=0x7f110084;

    public static int expo_system_ui_user_interface_style=0x7f110085;

    public static int link_url_prompt_link_action=0x7f1100ac;

    public static int link_url_prompt_message=0x7f1100ad;

    public static int link_url_prompt_skip_action=0x7f1100ae;

    public static int network_error_message=0x7f11011d;

    public static int network_error_title=0x7f11011e;

    public static int passkey_add_to_existing=0x7f11011f;

    public static int passkey_authenticating=0x7f110120;

    public static int passkey_blocked_message=0x7f110121;

    public static int passkey_blocked_title=0x7f110122;

    public static int passkey_checking_connection=0x7f110123;

    public static int passkey_create_button=0x7f110124;

    public static int passkey_create_explanation=0x7f110125;

    public static int passkey_create_new_button=0x7f110126;

    public static int passkey_creating=0x7f110127;

    public static int passkey_creation_failed=0x7f110128;

    public static int passkey_display_name_hint=0x7f110129;

    public static int passkey_display_name_label=0x7f11012a;

    public static int passkey_error_empty_name=0x7f11012b;

    public static int passkey_error_title=0x7f11012c;

    public static int passkey_info_icon=0x7f11012d;

    public static int passkey_merge_explanation=0x7f11012e;

    public static int passkey_registration_title=0x7f11012f;

    public static int passkey_replace_explanation=0x7f110130;

    public static int passkey_replacing=0x7f110131;

    public static int passkey_retrieving=0x7f110132;

    public static int passkey_retry_button=0x7f110133;

    public static int passkey_saving=0x7f110134;

    public static int passkey_select_to_replace=0x7f110135;

    public static int passkey_syncing=0x7f110136;

    public static int passkey_username_label=0x7f110137;

    public static int passkey_verifying=0x7f110138;

    public static int passkey_website_label=0x7f110139;

    public static int password_changed_message=0x7f11013a;

    public static int password_changed_title=0x7f11013b;

    public static int password_description=0x7f11013c;

    public static int password_unlock_attempts_warning=0x7f11013d;

    public static int password_unlock_button=0x7f11013e;

    public static int password_unlock_error=0x7f11013f;

    public static int password_unlock_incorrect=0x7f110140;

    public static int password_unlock_max_attempts_reached=0x7f110141;

    public static int password_unlock_password_hint=0x7f110142;

    public static int password_unlock_subtitle=0x7f110143;

    public static int password_unlock_title=0x7f110144;

    public static int pin_confirm_description=0x7f110149;

    public static int pin_confirm_title=0x7f11014a;

    public static int pin_device_not_unlocked=0x7f11014b;

    public static int pin_enter_to_unlock=0x7f11014c;

    public static int pin_incorrect_attempts_remaining=0x7f11014d;

    public static int pin_locked_max_attempts=0x7f11014e;

    public static int pin_mismatch=0x7f11014f;

    public static int pin_setup_description=0x7f110150;

    public static int pin_setup_title=0x7f110151;

    public static int pin_unlock_vault=0x7f110152;

    public static int react_native_dev_server_ip=0x7f110155;

    public static int replace_passkey=0x7f110156;

    public static int server_unavailable_message=0x7f11015e;

    public static int server_unavailable_title=0x7f11015f;

    public static int server_version_not_supported_message=0x7f110160;

    public static int server_version_not_supported_title=0x7f110161;

    public static int session_expired_message=0x7f110162;

    public static int session_expired_title=0x7f110163;

    public static int unknown_error=0x7f110173;

    public static int version_not_supported_message=0x7f11017b;

    public static int version_not_supported_title=0x7f11017c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000d;

    public static int PinNumpadButton=0x7f12014e;

    public static int PopupMenuText=0x7f12015d;

    public static int ResetEditText=0x7f12015e;

    public static int Theme_App_Dialog=0x7f120264;

    public static int Theme_App_NoDisplay=0x7f120265;

    public static int Theme_App_Overlay=0x7f120266;

    public static int Theme_App_SplashScreen=0x7f120267;
  }

  public static final class xml {
    private xml() {}

    public static int autofill_service=0x7f140000;

    public static int credential_provider_config=0x7f140002;

    public static int data_extraction_rules=0x7f140003;

    public static int locales_config=0x7f140007;

    public static int network_security_config=0x7f14000c;

    public static int network_security_config_debug=0x7f14000d;
  }
}
