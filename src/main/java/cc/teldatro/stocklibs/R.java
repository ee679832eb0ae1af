package cc.teldatro.stocklibs;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_bg=0x7f040006;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f0a0000;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;

    private xml() {}
  }
}
