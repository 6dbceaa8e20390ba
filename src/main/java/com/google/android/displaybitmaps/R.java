package com.google.android.displaybitmaps;

public final class R {

  public static final class string {

    public static final int clear_cache_complete_toast = 0x7f0c0158;

    public static final int clear_cache_menu = 0x7f0c0159;

    public static final int imageview_description = 0x7f0c0194;
  }

  public static final class menu {

    public static final int main_menu = 0x7f150004;
  }

  public static final class id {

    public static final int clear_cache = 0x7f1202ca;
  }

  public static final class drawable {

    public static final int empty_photo = 0x7f0200ba;
  }

  public static final class dimen {

    public static final int image_menu_icon_size = 0x7f0d00c0;

    public static final int image_thumbnail_spacing = 0x7f0d001b;
  }
}
