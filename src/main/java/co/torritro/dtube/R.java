package co.torritro.dtube;

public final class R {
    private R() {}

    public static final class layout { private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class color { private color() {}
        public static int background = 0x7f05001f;
        public static int surface    = 0x7f050055;
        public static int accent     = 0x7f050019;
        public static int accent_ink = 0x7f05001a;
        public static int text       = 0x7f05005c;
        public static int muted      = 0x7f050044;
    }

    public static final class string { private string() {}
        public static int app_name           = 0x7f0d001c;
        public static int error_title        = 0x7f0d002a;
        public static int error_text         = 0x7f0d0029;
        public static int error_retry        = 0x7f0d0028;
        public static int no_app_for_link    = 0x7f0d002b;
        public static int channel_live_name        = 0x7f0d0025;
        public static int channel_live_description = 0x7f0d0024;
        public static int channel_new_name         = 0x7f0d0027;
        public static int channel_new_description  = 0x7f0d0026;
    }

    public static final class drawable { private drawable() {}
        public static int button_primary = 0x7f070057;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_launcher_monochrome = 0x7f07005f;
        public static int ic_notification = 0x7f070060;
    }

    public static final class id { private id() {}
        public static int root       = 0x7f08007a;
        public static int web        = 0x7f0800b7;
        public static int error      = 0x7f080052;
        public static int retry      = 0x7f080077;
        public static int loading    = 0x7f080066;
        public static int fullscreen = 0x7f080057;
    }

    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style { private style() {}
        public static int Theme_DTube = 0x7f0e010a;
    }

    public static final class xml { private xml() {}
        public static int data_extraction_rules = 0x7f100000;
    }
}
