package com.quameza.android;

public final class R {
    public static final class string {
        private string() {}
        public static int app_name = 2131492864;
    }

    public static final class color {
        private color() {}
        public static int acp_bg = 2130968577;
        public static int acp_surface = 2130968581;
        public static int acp_surface_alt = 2130968582;
        public static int acp_primary = 2130968579;
        public static int acp_primary_dark = 2130968580;
        public static int acp_accent = 2130968576;
        public static int acp_text = 2130968583;
        public static int acp_muted = 2130968578;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131099669;
        public static int ic_launcher_foreground = 2131099670;
        public static int ic_nav_cache = 2131099671;
        public static int ic_nav_home = 2131099672;
        public static int ic_nav_limit = 2131099673;
        public static int ic_nav_profile = 2131099674;
        public static int ic_nav_renewal = 2131099675;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_QuameZa = 2131558405;
    }

    private R() {}
}
