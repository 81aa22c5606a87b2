package com.syraren.offline;

public final class R {
    private R() {}

    public static final class color {
        public static int bgColor = 2131034145;
        public static int ic_launcher_background = 2131034184;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground_vector = 2131165300;
        public static int ic_notification = 2131165301;
        public static int splash = 2131165316;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558455;
        public static int notif_channel_desc = 2131558461;
        public static int notif_channel_name = 2131558462;
        public static int package_name = 2131558463;
        public static int title_activity_main = 2131558466;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        private xml() {}
    }
}
