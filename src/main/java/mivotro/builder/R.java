package mivotro.builder;

public final class R {
    private R() {}

    public static final class string {
        public static int shop_items = 2131035020;
        public static int shop_name_hint = 2131035021;
        public static int shop_title = 2131035026;
        public static int shop_about_hint = 2131035013;
        public static int hustle_tip = 2131034562;
        public static int shop_add_cover = 2131035014;
        public static int shop_payment = 2131035023;
        public static int save = 2131034922;
        public static int publish = 2131034810;
        public static int gallery_add = 2131034445;
        public static int show_badges = 2131035028;
        public static int message_box = 2131034615;
        public static int message_box_sub = 2131034616;
        public static int hint_location = 2131034552;
        public static int hint_hours = 2131034551;
        public static int hint_phone = 2131034555;
        public static int hint_momo_name = 2131034554;
        public static int hint_momo = 2131034553;
        public static int gallery_note = 2131034446;
        public static int sec_gallery = 2131034933;
        public static int post_title = 2131034797;
        public static int label_body = 2131034570;
        public static int sec_about = 2131034929;
        public static int label_location = 2131034576;
        public static int label_hours = 2131034575;
        public static int label_phone = 2131034580;
        public static int sec_contact = 2131034930;
        public static int label_currency = 2131034572;
        public static int label_momo_name = 2131034579;
        public static int label_momo = 2131034578;
        public static int posts_note = 2131034798;
        public static int post_add = 2131034792;
        public static int sec_posts = 2131034935;
        public static int cancel = 2131034225;
        public static int cover_add = 2131034289;
        public static int cover_change = 2131034290;
        public static int remove = 2131034845;
        public static int hint_headline = 2131034550;
        public static int hint_body = 2131034549;
        public static int post_text = 2131034796;
        public static int colour_n = 2131034280;
        public static int publish_failed = 2131034811;
        public static int gallery_remove = 2131034447;
        public static int published = 2131034815;
        public static int publish_warning = 2131034814;
        public static int not_running = 2131034667;
        public static int momo_name_missing = 2131034624;
        public static int shop_bad_price = 2131035016;
        public static int preview_full = 2131034799;
        public static int shop_need_item = 2131035022;
        public static int momo_name_note = 2131034625;
        public static int momo_bad = 2131034623;
        public static int publish_note = 2131034813;
        public static int photo_ready = 2131034790;
        public static int sec_page = 2131034934;
        public static int label_headline = 2131034574;
        public static int look_tip = 2131034595;
        public static int builder_title = 2131034204;
        public static int shop_item_photo = 2131035018;
        public static int shop_item_name = 2131035017;
        public static int shop_item_price = 2131035019;
        public static int shop_remove_item = 2131035025;
        public static int logo_add = 2131034588;
        public static int logo_change = 2131034589;
        public static int post_photo_add = 2131034794;
        public static int post_photo_change = 2131034795;
        public static int post_edit = 2131034793;
        public static int shop_published = 2131035024;
        public static int shop_add_item = 2131035015;
        public static int add_photo = 2131034121;
        public static int sec_extras = 2131034932;
        public static int label_colour = 2131034571;
        public static int label_look = 2131034577;
        public static int sec_design = 2131034931;
        public static int label_title = 2131034583;
        public static int look_classic = 2131034590;
        public static int look_notice = 2131034592;
        public static int look_hustle = 2131034591;
        public static int look_shop = 2131034594;
        public static int look_personal = 2131034593;
        public static int hint_title = 2131034556;
        public static int label_font = 2131034573;
        public static int label_photo = 2131034581;

        private string() {}
    }
}
