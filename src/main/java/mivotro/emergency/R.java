package mivotro.emergency;

public final class R {
    private R() {}

    public static final class string {
        public static int hint_alert = 2131034547;
        public static int confirm_alert = 2131034281;
        public static int label_severity = 2131034582;
        public static int alert_send_now = 2131034127;
        public static int hint_area = 2131034548;
        public static int label_what = 2131034584;
        public static int label_where = 2131034585;
        public static int alert_title = 2131034130;
        public static int back = 2131034142;
        public static int alert_need_text = 2131034126;
        public static int alert_signed_note = 2131034129;
        public static int sev1 = 2131034943;
        public static int sev2 = 2131034944;
        public static int sev3 = 2131034945;
        public static int sev4 = 2131034946;
        public static int alert_failed = 2131034125;
        public static int alert_sent = 2131034128;
        public static int alert_explain = 2131034124;

        private string() {}
    }
}
