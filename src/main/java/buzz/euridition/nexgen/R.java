package buzz.euridition.nexgen;

public final class R {
    private R() {}

    public static final class color {
        public static int cream = 0x7f04000f;
        public static int gold = 0x7f040010;
        public static int navy = 0x7f040011;

        private color() {}
    }

    public static final class drawable {
        public static int splash_background = 0x7f060028;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int nexgen_bell = 0x7f0b0001;
        public static int study_chime = 0x7f0b0002;

        private raw() {}
    }

    public static final class style {
        public static int Theme_Euridition = 0x7f0d0005;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
