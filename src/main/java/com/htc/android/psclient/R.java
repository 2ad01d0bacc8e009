package com.htc.android.psclient;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int common_divider_list=0x7f020001;
        public static final int ic_list_sync_anim=0x7f020002;
        public static final int list_item_focused=0x7f020003;
        public static final int list_selector_background=0x7f020004;
        public static final int stat_sys_hdmi_on=0x7f020005;
        public static final int toolbar_button=0x7f020006;
        public static final int usb_list_single_item_note=0x7f020007;
        public static final int usb_list_single_item_text_view=0x7f020008;
        public static final int usb_to_pc=0x7f020009;
        public static final int usb_to_pc_notify=0x7f02000a;
        public static final int transparent_background=0x7f02000b;
    }
    public static final class color {
        public static final int ampm_off=0x7f060000;
        public static final int ampm_on=0x7f060001;
        public static final int ltgrey=0x7f060003;
        public static final int grey=0x7f060004;
        public static final int light_grey=0x7f060005;
        public static final int black=0x7f060006;
        public static final int transparent=0x7f060007;
        public static final int red=0x7f060008;
        public static final int top_round_background=0x7f060009;
        public static final int white=0x7f060002;
    }
    public static final class id {
        public static final int done=0x7f0a0010;
        public static final int listview=0x7f0a000d;
        public static final int divider_2=0x7f0a000c;
        public static final int tv_sync_hint2=0x7f0a000b;
        public static final int top_round=0x7f0a000a;
        public static final int layout=0x7f0a0009;
        public static final int bottom_round=0x7f0a000f;
        public static final int syncButton=0x7f0a0007;
        public static final int ok=0x7f0a0008;
        public static final int toolbar=0x7f0a0006;
        public static final int sync_icon=0x7f0a0005;
        public static final int sync_history_text=0x7f0a0004;
        public static final int sync_history_text_label=0x7f0a0003;
        public static final int sync_history=0x7f0a0002;
        public static final int sync_status=0x7f0a0000;
        public static final int sync_status_text=0x7f0a0001;
        public static final int listitem=0x7f0a0012;
        public static final int text_view=0x7f0a0011;
        public static final int notes=0x7f0a0013;
        public static final int toggle=0x7f0a0014;
        public static final int checkbox=0x7f0a000e;
    }
    public static final class layout {
        public static final int usb_connection_type_settings=0x7f030005;
        public static final int usb_list_single_item=0x7f030006;
        public static final int psc_home=0x7f030002;
        public static final int switch_usb_setting_ui_landscape_mode=0x7f030003;
        public static final int switch_usb_setting_ui_portrait_mode=0x7f030004;
        public static final int usb_list_single_item_landscape=0x7f030007;
        public static final int usb_list_single_item_portrait=0x7f030008;
        public static final int pcsync_settings_option=0x7f030001;
        public static final int pcsync_settings_list_content=0x7f030000;
    }
    public static final class xml {
        public static final int pcsync_settings=0x7f040001;
        public static final int psc_home=0x7f040002;
        public static final int timezones=0x7f040004;
        public static final int psc_setting=0x7f040003;
        public static final int dev_category_map=0x7f040000;
    }
    public static final class array {
        public static final int temp_folder=0x7f050000;
    }
    public static final class string {
        public static final int usb_settings_title=0x7f08000e;
        public static final int usb_choose_type=0x7f08000f;
        public static final int usb_choose_connection_type=0x7f080010;
        public static final int usb_htc_sync=0x7f080011;
        public static final int usb_disk_drive=0x7f080012;
        public static final int usb_internet_sharing=0x7f080013;
        public static final int usb_internet_sharing_Verizon=0x7f080014;
        public static final int usb_media_sync=0x7f080015;
        public static final int usb_charge_only=0x7f080016;
        public static final int usb_wireless_modem=0x7f080017;
        public static final int usb_internet_pass_through=0x7f080018;
        public static final int usb_htc_sync_summary=0x7f080019;
        public static final int usb_disk_drive_summary=0x7f08001a;
        public static final int usb_internet_sharing_summary=0x7f08001b;
        public static final int usb_media_sync_summary=0x7f08001c;
        public static final int usb_charge_only_summary=0x7f08001d;
        public static final int usb_wireless_modem_summary=0x7f08001e;
        public static final int usb_internet_pass_through_summary=0x7f08001f;
        public static final int usb_notification_message=0x7f080020;
        public static final int usb_done=0x7f080021;
        public static final int usb_dont_ask=0x7f080022;
        public static final int restore_usb_label=0x7f080023;
        public static final int usb_connection_settings_checkbox_title=0x7f080025;
        public static final int restore_usb_checkbox_title=0x7f080024;
        public static final int restore_usb_checkbox_summary=0x7f080026;
        public static final int restore_usb_preference_info_title=0x7f080027;
        public static final int unmount_SD_card_title=0x7f080028;
        public static final int unmount_internal_storage_title=0x7f080029;
        public static final int message_connecting=0x7f08002b;
        public static final int message_unable_to_connect_1=0x7f08002e;
        public static final int message_unable_to_connect_2=0x7f08002f;
        public static final int check_disable_connect=0x7f080030;
        public static final int pc_sync_settings_options=0x7f080031;
        public static final int sync_when_connecting=0x7f080032;
        public static final int enable_sync_when_connecting=0x7f080033;
        public static final int disable_sync_when_connecting=0x7f080034;
        public static final int message_connect_error=0x7f080035;
        public static final int message_connect_error_no_sdcard=0x7f080036;
        public static final int btn_ok=0x7f080037;
        public static final int btn_help=0x7f080038;
        public static final int message_connect_notification=0x7f08003a;
        public static final int title_connection=0x7f080039;
        public static final int title_connecting=0x7f08002a;
        public static final int title_connect_error=0x7f08002c;
        public static final int title_unable_to_connect=0x7f08002d;
        public static final int psc_app_label=0x7f080000;
        public static final int usb_app_label=0x7f080001;
        public static final int sync_now_label=0x7f080002;
        public static final int sync_cancel_label=0x7f080003;
        public static final int sync_status=0x7f080004;
        public static final int status_disconnected=0x7f080005;
        public static final int status_connected=0x7f080006;
        public static final int status_synchronizing=0x7f080007;
        public static final int status_canceling=0x7f080008;
        public static final int status_sync_failed=0x7f080009;
        public static final int last_sync=0x7f08000b;
        public static final int sync_history=0x7f08000a;
        public static final int no_sync_records=0x7f08000c;
        public static final int sync_settings=0x7f08000d;
        public static final int dopod_message_connect_error=0x7f08003e;
        public static final int dopod_message_connect_error_no_sdcard=0x7f08003f;
        public static final int dopod_message_connecting=0x7f08003b;
        public static final int dopod_message_unable_to_connect_1=0x7f08003c;
        public static final int dopod_message_unable_to_connect_2=0x7f08003d;
        public static final int dopod_title_connection=0x7f080043;
        public static final int htc_private_app=0x7f080044;
        public static final int ap_version_id=0x7f080045;
        public static final int htc_corp_name=0x7f080046;
        public static final int msg_when_usb_disconnected=0x7f080040;
        public static final int notification_message_hdmi=0x7f080041;
        public static final int notification_title_hdmi=0x7f080042;
        public static final int status_no_connected=0x7f080047;
    }
    public static final class dimen {
        public static final int global_margin_left=0x7f070000;
        public static final int global_margin_right=0x7f070001;
        public static final int global_toolbar_margin=0x7f070002;
        public static final int readscreen_subject_label_fontsize=0x7f070003;
        public static final int readscreen_date_label_fontsize=0x7f070004;
        public static final int readscreen_attachment_filename_fontsize=0x7f070005;
        public static final int readscreen_attachment_subname_fontsize=0x7f070006;
        public static final int ask_me_text_high=0x7f070007;
    }
    public static final class style {
        public static final int Theme=0x7f090000;
        public static final int Theme_Transparent=0x7f090001;
        public static final int Theme_Dialog=0x7f090002;
        public static final int ListView=0x7f090003;
        public static final int toolbar_margin=0x7f090004;
        public static final int toolbar_button1=0x7f090005;
        public static final int toolbar_button2=0x7f090006;
        public static final int trans_top_round_small=0x7f090007;
        public static final int trans_bottom_round_small=0x7f090008;
        public static final int top_round_1=0x7f090009;
        public static final int Theme_usb_to_pc=0x7f09000a;
        public static final int bottom_round_1=0x7f09000b;
    }
}
