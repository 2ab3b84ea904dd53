package cn.raltania.biometric;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_biometric_auth = 0x7f0d001d;
    }

    public static final class id {
        private id() {
        }

        public static int hintTextView = 0x7f0a01bb;
        public static int iconImageView = 0x7f0a01c7;
        public static int statusTextView = 0x7f0a038a;
        public static int retryButton = 0x7f0a0320;
        public static int cancelButton = 0x7f0a009f;
        public static int rippleView = 0x7f0a0329;
        public static int overlayView = 0x7f0a02df;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f130093;
        public static int auth_title = 0x7f13009a;
        public static int auth_hint = 0x7f130097;
        public static int auth_failed = 0x7f130096;
        public static int auth_success = 0x7f130099;
        public static int auth_error = 0x7f130095;
        public static int retry = 0x7f130318;
        public static int cancel = 0x7f1300b4;
    }

    public static final class color {
        private color() {
        }

        public static int biometric_icon_normal = 0x7f060023;
        public static int biometric_icon_success = 0x7f060024;
        public static int biometric_icon_error = 0x7f060022;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_fingerprint = 0x7f080169;
        public static int ic_success = 0x7f080181;
        public static int ic_error = 0x7f080168;
        public static int bg_auth_dialog = 0x7f08008a;
        public static int bg_button_outline = 0x7f08008b;
        public static int bg_button_primary = 0x7f08008c;
        public static int bg_ripple = 0x7f08008d;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Transparent = 0x7f1402be;
    }
}
