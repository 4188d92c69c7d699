package xyz.cyritec.loam;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;

    public static int colorPrimary = 2131099695;

    public static int colorPrimaryDark = 2131099696;

    public static int iconBackground = 2131099718;

    public static int notification_icon_color = 2131099733;

    public static int splashscreen_background = 2131099749;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_icon = 2131230844;

    public static int rn_edit_text_material = 2131230852;

    public static int splashscreen = 2131230853;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361797;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689501;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755015;

    public static int ResetEditText = 2131755186;

    public static int Theme_App_SplashScreen = 2131755268;
  }
}
