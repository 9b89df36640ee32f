package ru.belrelix.tenvault;

/**
 * Automatic resource management.
 */
@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f070066;
    }

    public static final class id {
        private id() {
        }

        public static int autofill_subtitle = 0x7f08003f;
        public static int autofill_title = 0x7f080040;
    }

    public static final class layout {
        private layout() {
        }

        public static int autofill_item = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int action_refresh = 0x7f0f0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int autofill_service = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
