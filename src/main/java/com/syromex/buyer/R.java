package com.syromex.buyer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f020004;

    public static int splash_background=0x7f020007;
  }

  public static final class drawable {
    private drawable() {}

    public static int logo=0x7f040007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_512=0x7f080001;

    public static int ic_launcher_foreground=0x7f080002;

    public static int ic_launcher_round=0x7f080003;
  }

  public static final class raw {
    private raw() {}

    public static int buyer_logo=0x7f090000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Syromex=0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0d0000;

    public static int network_security_config=0x7f0d0001;
  }
}
