package com.cydevan.monsters.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon_small = 0x7f06006d;
        public static final int icon_large = 0x7f06006c;

        private drawable() {
        }
    }

    public static final class string {
        public static final int appcenter_app_secret = 0x7f0b0028;
        public static final int appcenter_startup_type = 0x7f0b003d;
        public static final int appcenter_initial_log_level = 0x7f0b003c;
        public static final int appcenter_use_crashes = 0x7f0b003e;

        private string() {
        }

    }
}
