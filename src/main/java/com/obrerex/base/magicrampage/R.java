package com.obrerex.base.magicrampage;

public final class R {
    public static final class bool {
        public static final int screen_large=0x7f090000;
    }
    public static final class drawable {
        public static final int icon=0x7f02001d;
    }
    public static final class string {
        public static final int app_name=0x7f040035;
        public static final int immersive_toggle_message=0x7f040036;
    }
}
