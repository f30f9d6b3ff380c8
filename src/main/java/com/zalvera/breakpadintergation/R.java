package com.zalvera.breakpadintergation;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int button_send=0x7f060005;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int promt_message=0x7f060004;
        public static final int promt_title=0x7f060003;
        public static final int sending_crash_report=0x7f060006;
    }
}
