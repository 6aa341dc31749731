package com.selvovel.app;

/**
 * Resource ids for the app's resources.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d0029;
        public static int package_name = 0x7f0d0026;
        public static int custom_url_scheme = 0x7f0d0024;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f070070;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int colorAccent = 0x7f05002b;
        public static int splash_background = 0x7f050055;
    }
}
