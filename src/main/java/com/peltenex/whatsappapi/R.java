package com.peltenex.whatsappapi;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131361798;
        public static int nav_home = 2131361929;
        public static int nav_settings = 2131361930;
        public static int nav_tests = 2131361931;
        public static int btn_sms_sim0 = 2131361815;
        public static int btn_sms_sim1 = 2131361816;
        public static int btn_sms_both = 2131361814;
        public static int btn_wa_text = 2131361820;
        public static int btn_wa_image = 2131361819;
        public static int hint_phone = 2131361860;
        public static int hint_message = 2131361859;
        public static int no_phone_state_perm = 2131361933;
        public static int warn_sim_not_found = 2131361995;
        public static int warn_no_phone_perm = 2131361994;
        public static int sim_not_found = 2131361971;
        public static int label_slot = 2131361869;
        public static int label_operator = 2131361866;
        public static int label_number = 2131361865;
        public static int number_unavailable = 2131361935;
        public static int label_status = 2131361870;
        public static int status_active = 2131361976;
        public static int status_disabled = 2131361979;
        public static int perm_sim = 2131361941;
        public static int status_error = 2131361980;
        public static int status_cleared = 2131361978;
        public static int status_not_registered = 2131361981;
        public static int perm_wa_read = 2131361944;
        public static int perm_gallery = 2131361936;
        public static int perm_wa_send = 2131361945;
        public static int status_registered = 2131361982;
        public static int perm_sms_send = 2131361943;
        public static int perm_sms_read = 2131361942;
        public static int perm_rcs_send = 2131361940;
        public static int perm_rcs_read = 2131361939;
        public static int btn_allow_notification = 2131361802;
        public static int btn_allow_accessibility = 2131361801;
        public static int btn_request_sms_perms = 2131361812;
        public static int perm_ok = 2131361938;
        public static int perm_no = 2131361937;
        public static int btn_clear = 2131361803;
        public static int btn_load_sims = 2131361808;
        public static int btn_request_media_perms = 2131361811;
        public static int test_msg_sms = 2131361990;
        public static int test_msg_wa = 2131361991;
        public static int test_msg_rcs = 2131361989;
        public static int btn_rcs_send = 2131361809;
        public static int label_version = 2131361871;
        public static int label_build = 2131361863;
        public static int label_last_poll = 2131361864;
        public static int agent_polling = 2131361795;
        public static int agent_sleeping = 2131361796;
        public static int btn_run_agent = 2131361813;
        public static int section_sim = 2131361963;
        public static int section_active_sims = 2131361953;
        public static int section_sms = 2131361964;
        public static int section_wa_business = 2131361967;
        public static int section_wa_personal = 2131361968;
        public static int section_test_send = 2131361965;
        public static int section_permissions = 2131361961;
        public static int section_rcs = 2131361962;
        public static int section_diagnostics = 2131361957;
        public static int section_device = 2131361956;
        public static int section_app = 2131361955;
        public static int section_agent = 2131361954;
        public static int btn_about = 2131361800;
        public static int about_title = 2131361794;
        public static int section_website = 2131361969;
        public static int section_about = 2131361952;
        public static int about_app_active = 2131361792;
        public static int about_description = 2131361793;
        public static int btn_register = 2131361810;
        public static int project_id = 2131361946;
        public static int gcm_defaultSenderId = 2131361854;
        public static int google_storage_bucket = 2131361858;
        public static int google_app_id = 2131361856;
        public static int google_crash_reporting_api_key = 2131361857;
        public static int registering = 2131361949;
        public static int btn_get_fcm = 2131361807;
        public static int requesting = 2131361951;
        public static int section_fcm = 2131361958;
        public static int fcm_status_yes = 2131361853;
        public static int fcm_status_no = 2131361852;
        public static int label_reason = 2131361867;
        public static int btn_clear_logs = 2131361805;
        public static int section_logs = 2131361960;
        public static int test_msg_default = 2131361988;
        public static int section_incoming = 2131361959;
        public static int google_api_key = 2131361855;
        public static int label_remaining = 2131361868;
        public static int btn_start = 2131361817;
        public static int btn_stop = 2131361818;
        public static int btn_clear_device = 2131361804;
        public static int btn_config = 2131361806;
        public static int remaining_window = 2131361950;
        public static int section_version = 2131361966;
        public static int test_image_caption = 2131361986;
        public static int test_image_caption_business = 2131361987;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_smsgateway24 = 2130968606;
        public static int ic_launcher_foreground = 2130968605;
        public static int ic_launcher_background = 2130968604;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class color {
        private color() {}

        public static int teal_200 = 2130837525;
        public static int teal_700 = 2130837526;
        public static int black = 2130837506;
        public static int white = 2130837529;
        public static int purple_200 = 2130837522;
        public static int purple_500 = 2130837523;
        public static int purple_700 = 2130837524;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2131558400;
        public static int messages_accessibility_config = 2131558404;
        public static int backup_rules = 2131558401;
        public static int data_extraction_rules = 2131558402;
        public static int file_paths = 2131558403;
    }

    public static final class style {
        private style() {}

        public static int Theme_WhatsappAPI = 2131427337;
    }
}
