package com.evnolin.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;

        public static int vpn_disclosure_body = 0x7f090058;

        public static int vpn_disclosure_accept = 0x7f090057;
        public static int vpn_disclosure_decline = 0x7f090059;

        public static int vpn_disclosure_title = 0x7f09005a;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_EvnoLin = 0x7f0a000a;
    }
}
