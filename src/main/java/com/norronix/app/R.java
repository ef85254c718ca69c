package com.norronix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099742;

        private color() {
        }
    }

    public static final class drawable {
        public static int norronix_tv_app_mark = 2131230799;
        public static int android_tv_icon = 2131230800;
        public static int fire_tv_icon = 2131230965;
        public static int fire_tv_square_icon = 2131230966;
        public static int home_feature_banner = 2131230969;
        public static int ic_splash_logo = 2131231150;
        public static int ic_splash_logo_fixed = 2131231151;
        public static int library_splash_logo = 2131231162;
        public static int tv_banner = 2131231250;

        private drawable() {
        }
    }

    public static final class id {
        public static int aki_player_view = 2131361861;

        private id() {
        }
    }

    public static final class layout {
        public static int aki_player_view = 2131558428;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int norronix_startup = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_NorroNix_Cast = 2131886422;
        public static int Theme_NorroNix = 2131886391;
        public static int Theme_NorroNix_Splash = 2131886392;

        private style() {
        }
    }
}
