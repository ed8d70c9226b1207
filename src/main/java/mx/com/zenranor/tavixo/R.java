package mx.com.zenranor.tavixo;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int tavixo_icon = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}

        public static int tavixo_icon_foreground = 0x7f040013;
        public static int tavixo_logo = 0x7f040014;
    }

    public static final class color {
        private color() {}

        public static int tavixo_terracotta = 0x7f020006;
    }

    public static final class style {
        private style() {}

        public static int Theme_Tavixo = 0x7f0b000a;
    }

    public static final class font {
        private font() {}

        public static int manrope = 0x7f050000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;
    }
}
