package custom.android.res;

public final class R {
    private R() {}

    public static final class bool {
        public static final int ga_autoActivityTracking = 2130968582;
        public static final int ga_reportUncaughtExceptions = 2130968583;

        private bool() {}
    }

    public static final class color {
        public static final int colorAccent = 2131034160;
        public static final int colorPrimary = 2131034161;
        public static final int colorPrimaryDark = 2131034162;

        private color() {}
    }

    public static final class drawable {
        public static final int app_icon = 2131165290;
        public static final int az_list_bt_free = 2131165291;
        public static final int az_list_bt_install = 2131165292;
        public static final int az_list_bt_pay = 2131165293;
        public static final int az_list_bt_web = 2131165294;
        public static final int blue_box = 2131165295;
        public static final int btn_long_normal = 2131165300;
        public static final int btn_long_pressed = 2131165301;
        public static final int close = 2131165306;
        public static final int coin_icon = 2131165307;
        public static final int green_box = 2131165353;
        public static final int grey_box = 2131165354;
        public static final int ic_arrow_left_disabled = 2131165355;
        public static final int ic_arrow_left_normal = 2131165356;
        public static final int ic_arrow_right_disabled = 2131165357;
        public static final int ic_arrow_right_normal = 2131165358;
        public static final int ic_check_normal = 2131165359;
        public static final int ic_check_pressed = 2131165360;
        public static final int ic_launcher = 2131165361;
        public static final int ic_stat_ic_notification = 2131165362;
        public static final int list_header_bg = 2131165397;
        public static final int list_item_down = 2131165398;
        public static final int list_item_normal = 2131165399;
        public static final int orange_box = 2131165437;
        public static final int popup_black_box = 2131165438;

        private drawable() {}
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 2131820544;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296260;

        private integer() {}
    }

    public static final class string {
        private string() {}

        public static final int achievement__test1 = 2131623968;
        public static final int achievement__test2 = 2131623969;
        public static final int achievement__test3 = 2131623970;
        public static final int achievement__test4 = 2131623971;
        public static final int achievement__test5 = 2131623972;
        public static final int app_id = 2131623974;
        public static final int app_name = 2131623975;
        public static final int default_notification_channel_id = 2131624019;
        public static final int ga_trackingId = 2131624026;
    }
}
