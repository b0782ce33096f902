package it.pelnoren.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f060000;
        public static int notification_icon = 0x7f06001d;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }
}
