package app.elvarix.chadao;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_bg = 2130837508;
    public static int parch = 2130837511;

    private color() {}
  }

  public static final class drawable {
    public static int ic_fg = 2130968582;
    public static int parchment = 2130968596;

    private drawable() {}
  }

  public static final class font {
    public static int noto_serif_sc = 2131034112;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_ChaDao = 2131427338;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131558400;

    private xml() {}
  }
}
