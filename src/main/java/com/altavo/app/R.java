package com.altavo.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 0x7f01000e;
        public static int ic_tab_downloads = 0x7f010012;
        public static int ic_search = 0x7f01000f;
        public static int ic_chevron = 0x7f01000b;
        public static int ic_settings = 0x7f010010;
        public static int ic_btn_analyze = 0x7f010004;
        public static int ic_btn_download = 0x7f010006;
        public static int ic_stat_download = 0x7f010011;
        public static int ic_launcher_foreground = 0x7f01000d;
        public static int ic_launcher_background = 0x7f01000c;
        public static int ic_btn_details = 0x7f010005;
        public static int ic_btn_retry = 0x7f010008;
        public static int ic_btn_status = 0x7f01000a;
        public static int ic_btn_inspect = 0x7f010007;
        public static int ic_btn_selftest = 0x7f010009;
    }
}
