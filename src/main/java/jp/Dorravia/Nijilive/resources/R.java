package jp.Dorravia.Nijilive.resources;

public final class R {
private R() {}

  public static final class color {
    private color() {}

    public static final int ic_launcher_background = 2130968635;
  }

public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 2131361792;

    public static final int ic_launcher_background = 2131361793;

    public static final int ic_launcher_foreground = 2131361794;

    public static final int ic_launcher_round = 2131361795;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background = 2131099756;

    public static final int ic_launcher_foreground = 2131099757;
  }

}
