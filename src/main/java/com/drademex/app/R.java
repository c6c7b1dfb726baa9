package com.drademex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_launcher_monochrome = 2131165302;
        public static int launch_background = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {
        }

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623972;
        public static int com_google_firebase_crashlytics_version_control_info = 2131623973;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_api_key = 2131623995;
        public static int google_app_id = 2131623996;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int project_id = 2131624001;
        public static int service_desc_short = 2131624003;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;
        public static int ussd_service = 2131820546;
    }
}
