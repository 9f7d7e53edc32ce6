package com.jallaza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class bool {
    public static int statusBarDarkText=0x7f040006;

    private bool() {}
  }

  public static final class color {
    public static int headerTextColor=0x7f05006c;
    public static int ic_launcher_background=0x7f05006f;
    public static int mainTextColor=0x7f05020d;
    public static int statusBarColor=0x7f0502f1;
    public static int transparentWithShadow=0x7f0502fa;
    public static int white=0x7f0502fb;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launch=0x7f0700a5;
    public static int ic_link=0x7f0700a6;
    public static int launch_screen=0x7f0700b0;

    private drawable() {}
  }

  public static final class id {
    public static int action_copy=0x7f08003c;
    public static int action_share=0x7f080044;
    public static int toolbar=0x7f0801d8;
    public static int webView=0x7f0801f2;

    private id() {}
  }

  public static final class layout {
    public static int external_web_view=0x7f0b002e;
    public static int main_web_view=0x7f0b0034;

    private layout() {}
  }

  public static final class menu {
    public static int external_web_view_menu=0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
    public static int ic_status_bar_notification=0x7f0e0003;

    private mipmap() {}
  }

  public static final class string {
    public static int alert_no_connection=0x7f11001b;
    public static int alert_no_data=0x7f11001c;
    public static int alert_server_error=0x7f11001d;
    public static int app_name=0x7f11001f;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f110032;
    public static int default_web_client_id=0x7f110046;
    public static int gcm_defaultSenderId=0x7f110050;
    public static int google_api_key=0x7f110051;
    public static int google_app_id=0x7f110052;
    public static int google_crash_reporting_api_key=0x7f110053;
    public static int google_storage_bucket=0x7f110054;
    public static int notification_error_ssl_cert_invalid=0x7f1100bf;
    public static int project_id=0x7f1100c5;
    public static int txt_loading=0x7f1100cd;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f12000b;
    public static int AppTheme_Launcher=0x7f12000c;
    public static int ToolBarStyle=0x7f1202e5;

    private style() {}
  }

  public static final class xml {
    public static int provider_paths=0x7f140002;

    private xml() {}
  }
}
