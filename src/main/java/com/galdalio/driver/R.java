package com.galdalio.driver;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f080075;
        public static int rn_edit_text_material = 0x7f080088;
        public static int splashscreen_logo = 0x7f080089;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001d;
        public static int gcm_defaultSenderId = 0x7f0f0062;
        public static int google_api_key = 0x7f0f0066;
        public static int google_app_id = 0x7f0f0067;
        public static int project_id = 0x7f0f0070;
        public static int react_native_dev_server_ip = 0x7f0f0072;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100007;
        public static int Theme_App_SplashScreen = 0x7f100104;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 0x7f06002e;
        public static int colorPrimaryDark = 0x7f06002f;
        public static int splashscreen_background = 0x7f060062;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0a0005;
    }

    public static final class raw {
        private raw() {}
        public static int __business_1forprofit_jeremyrtriesler_galdalio_taxidispatch_driverapp_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f0e0000;
        public static int __business_1forprofit_jeremyrtrieslerllc_businessventures_galdalio_taxidispatch_driverapp_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f0e0001;
        public static int keep = 0x7f0e0003;
    }

    public static final class xml {
        private xml() {}
        public static int driver_update_paths = 0x7f120000;
        public static int receipt_photo_paths = 0x7f120002;
    }

}
