package com.velvaria.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int brand_background = 0x7f050021;
    public static int brand_on_background = 0x7f050022;
    public static int brand_on_background_muted = 0x7f050023;
    public static int brand_on_primary = 0x7f050024;
    public static int brand_primary = 0x7f050025;
    public static int launch_background = 0x7f05006f;
    public static int launch_on_background = 0x7f050070;
    public static int launch_on_background_muted = 0x7f050071;
    public static int launch_track = 0x7f050072;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f0700a5;
    public static int logo_brand = 0x7f0700af;
    public static int logo_brand_full = 0x7f0700b0;
    public static int logo_splash = 0x7f0700b1;
    public static int logo_splash_full = 0x7f0700b2;
  }
  public static final class id {
    private id() {}
    public static int errorGroup = 0x7f0800b6;
    public static int errorSubtitle = 0x7f0800b7;
    public static int errorTitle = 0x7f0800b8;
    public static int launchSplashOverlay = 0x7f0800ef;
    public static int loadingOverlay = 0x7f0800fa;
    public static int retryButton = 0x7f080172;
    public static int swipeRefresh = 0x7f0801b7;
    public static int webView = 0x7f0801f7;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }
  public static final class string {
    private string() {}
    public static int app_logo = 0x7f10001c;
    public static int app_name = 0x7f10001d;
    public static int cancel_action = 0x7f10002c;
    public static int close_app_action = 0x7f100031;
    public static int close_app_keep_login_message = 0x7f100032;
    public static int close_app_message = 0x7f100033;
    public static int close_app_title = 0x7f100034;
    public static int file_picker_unavailable = 0x7f10004d;
    public static int load_error_message = 0x7f100051;
    public static int load_error_title = 0x7f100052;
    public static int logout_confirm_message = 0x7f100053;
    public static int logout_confirm_title = 0x7f100054;
    public static int logout_now = 0x7f100055;
    public static int no_browser_found = 0x7f1000ba;
    public static int result_notification_channel_description = 0x7f1000c0;
    public static int result_notification_channel_id = 0x7f1000c1;
    public static int result_notification_channel_name = 0x7f1000c2;
    public static int result_notification_fallback_body = 0x7f1000c3;
    public static int result_notification_fallback_title = 0x7f1000c4;
    public static int retry = 0x7f1000c5;
    public static int stay_logged_in = 0x7f1000cd;
  }
  public static final class style {
    private style() {}
    public static int Theme_VelvaRia = 0x7f110274;
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f130000;
  }
}
