package ru.zenvabex.starsvpn;

/**
 * Resource identifiers.
 */
public final class R {

    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 2131296257;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_app_icon = 2130968582;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_launcher_mascot_foreground = 2130968585;
        public static int stars_app_icon = 2130968599;
        public static int stars_badge = 2130968600;
        public static int stars_mascot = 2130968601;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131361792;
    }
}
