package app.obdador.vcardr;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int splash_bg = 2130968622;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131099687;

        public static int ic_launcher_card = 2131099688;

        public static int ic_launcher_foreground = 2131099689;

        public static int splash_card = 2131099704;

        public static int vc_logo_mark = 2131099705;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
    }

    public static final class string {
        private string() {
        }

        public static int a11y_brightness = 2131558400;

        public static int a11y_cover = 2131558401;

        public static int a11y_reveal = 2131558402;

        public static int app_name = 2131558404;

        public static int cancel = 2131558413;

        public static int choose_contact = 2131558414;

        public static int confirm = 2131558417;

        public static int empty_body = 2131558421;

        public static int empty_title = 2131558422;

        public static int event = 2131558423;

        public static int event_admin = 2131558424;

        public static int event_analysis_complete = 2131558425;

        public static int event_analysis_end = 2131558426;

        public static int event_analysis_image = 2131558427;

        public static int event_analysis_name = 2131558428;

        public static int event_analysis_not_found = 2131558429;

        public static int event_analysis_pending = 2131558430;

        public static int event_analysis_running = 2131558431;

        public static int event_analysis_start = 2131558432;

        public static int event_analysis_theme = 2131558433;

        public static int event_analysis_unavailable = 2131558434;

        public static int event_analysis_unknown = 2131558435;

        public static int event_back = 2131558436;

        public static int event_cached = 2131558437;

        public static int event_clear_key = 2131558438;

        public static int event_close = 2131558439;

        public static int event_company = 2131558440;

        public static int event_confirm_close = 2131558441;

        public static int event_confirm_key_title = 2131558442;

        public static int event_confirm_leave = 2131558443;

        public static int event_confirm_remove = 2131558444;

        public static int event_confirm_revoke = 2131558445;

        public static int event_confirm_revoke_publication = 2131558446;

        public static int event_confirm_rotate = 2131558447;

        public static int event_confirm_window = 2131558448;

        public static int event_consent_confirmation = 2131558449;

        public static int event_consent_window = 2131558450;

        public static int event_create = 2131558451;

        public static int event_creator = 2131558452;

        public static int event_dates_timezone = 2131558453;

        public static int event_directory = 2131558454;

        public static int event_directory_empty = 2131558455;

        public static int event_discovery_reconnecting = 2131558456;

        public static int event_discovery_retry = 2131558457;

        public static int event_discovery_subtitle = 2131558458;

        public static int event_discovery_title = 2131558459;

        public static int event_empty = 2131558460;

        public static int event_end_date_inclusive = 2131558461;

        public static int event_expired = 2131558462;

        public static int event_hide_publish = 2131558463;

        public static int event_import_key = 2131558464;

        public static int event_include_key = 2131558465;

        public static int event_include_photo = 2131558466;

        public static int event_invalid_key_body = 2131558467;

        public static int event_invalid_key_title = 2131558468;

        public static int event_invitation = 2131558469;

        public static int event_invite_not_on_device = 2131558470;

        public static int event_join = 2131558471;

        public static int event_join_notice = 2131558472;

        public static int event_key_email_mismatch = 2131558473;

        public static int event_key_optional = 2131558474;

        public static int event_leave = 2131558475;

        public static int event_name = 2131558476;

        public static int event_no_card = 2131558477;

        public static int event_no_participants = 2131558478;

        public static int event_no_photo = 2131558479;

        public static int event_offline = 2131558480;

        public static int event_online = 2131558481;

        public static int event_openpgp = 2131558482;

        public static int event_participants = 2131558483;

        public static int event_photo = 2131558484;

        public static int event_photo_preview = 2131558485;

        public static int event_profile_expired = 2131558486;

        public static int event_profile_not_published = 2131558487;

        public static int event_profile_published = 2131558488;

        public static int event_publish = 2131558489;

        public static int event_qr_description = 2131558490;

        public static int event_remove = 2131558491;

        public static int event_remove_rotates_invite = 2131558492;

        public static int event_removed = 2131558493;

        public static int event_renewal_action = 2131558494;

        public static int event_renewal_notice = 2131558495;

        public static int event_review_profile = 2131558496;

        public static int event_revoke_invite = 2131558497;

        public static int event_revoke_publication = 2131558498;

        public static int event_rotate = 2131558499;

        public static int event_search = 2131558500;

        public static int event_share_invite = 2131558501;

        public static int event_start_date = 2131558502;

        public static int event_sync = 2131558503;

        public static int event_update_publication = 2131558504;

        public static int event_update_window = 2131558505;

        public static int event_use_key = 2131558506;

        public static int event_valid_from = 2131558507;

        public static int event_valid_until = 2131558508;

        public static int event_validity = 2131558509;

        public static int event_your_events = 2131558510;

        public static int grant_permission = 2131558514;

        public static int onboard_title = 2131558576;

        public static int permission_body = 2131558577;

        public static int qr_content_description = 2131558578;

        public static int qr_overflow = 2131558579;

        public static int qr_overflow_swipe = 2131558580;

        public static int qr_too_large = 2131558581;

        public static int reset_confirm = 2131558584;

        public static int reset_message = 2131558585;

        public static int reset_title = 2131558586;

        public static int save = 2131558591;

        public static int segment_my = 2131558587;

        public static int segment_other = 2131558588;

        public static int select_my_contact = 2131558589;

        public static int select_other_contact = 2131558590;

        public static int set_my_card = 2131558592;

        public static int theme_dark = 2131558601;

        public static int theme_light = 2131558602;

        public static int theme_system = 2131558603;

        public static int widget_description = 2131558606;

        public static int widget_empty_body = 2131558607;

        public static int widget_name = 2131558608;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_VCardr = 2131623988;

        public static int Theme_VCardr_Splash = 2131623989;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;

        public static int event_network_security_config = 2131755010;

        public static int my_code_widget_info = 2131755011;
    }
}
