package com.misarix.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int account_base_url = 2131689501;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }
}
