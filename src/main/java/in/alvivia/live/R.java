package in.alvivia.live;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int gold = 0x7f020004;
        public static int teal = 0x7f020007;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int Theme_ZirconLive = 0x7f0a000f;
        public static int Theme_ZirconLive_Start = 0x7f0a0010;
    }
}
