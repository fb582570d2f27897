package cz.renlelix.android;

public final class R {
    private R() {}
    public static final class style { private style() {} public static int AppTheme = 0x7f090000; }
    public static final class xml { private xml() {} public static int data_extraction_rules = 0x7f0b0000; public static int file_paths = 0x7f0b0001; }
    public static final class drawable { private drawable() {} public static int svj_icon = 0x7f040013; }
}
