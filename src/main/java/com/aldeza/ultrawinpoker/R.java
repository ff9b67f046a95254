package com.aldeza.ultrawinpoker;

public final class R {
  private R() {
  }

  public static final class color {
    public static int colorAccent = 2131034160;

    private color() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131623965;
    public static int default_notification_channel_id = 2131624008;
    public static int default_web_client_id = 2131624009;
    public static int facebook_app_id = 2131624011;
    public static int facebook_client_token = 2131624012;
    public static int fb_file_provider = 2131624016;
    public static int fb_login_protocol_scheme = 2131624017;
    public static int gcm_defaultSenderId = 2131624019;
    public static int google_api_key = 2131624021;
    public static int google_app_id = 2131624022;
    public static int google_crash_reporting_api_key = 2131624023;
    public static int google_storage_bucket = 2131624024;
    public static int project_id = 2131624040;
    public static int server_client_id = 2131624051;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class xml {
    public static int provider_paths = 2131820546;

    private xml() {
    }
  }
}
