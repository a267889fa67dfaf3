package se.elvenia.taxijaktdriver;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int notification_icon = 2130968604;
    }

    public static final class id {
        private id() {}

        public static int permissionButton = 2131034154;
        public static int permissionContainer = 2131034155;
        public static int webViewcontainer = 2131034170;
    }

    public static final class layout {
        private layout() {}

        public static int main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_adaptive_back = 2131230721;
        public static int ic_launcher_adaptive_fore = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int Copied = 2131296256;
        public static int app_name = 2131296257;
        public static int canDrawPermission = 2131296258;
        public static int draw_permission = 2131296277;
        public static int gps_not_active = 2131296278;
        public static int new_alarm = 2131296279;
        public static int open_app = 2131296280;
        public static int open_settings = 2131296281;
        public static int permission_needed = 2131296282;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131361792;
        public static int AppTheme = 2131361793;
    }
}
