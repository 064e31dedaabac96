package vip.goldclaw.clawdesk;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_mark = 0x7f040000;
        public static int ic_call_ongoing = 0x7f040007;
        public static int ic_task_done = 0x7f040008;
        public static int ic_task_failed = 0x7f040009;
        public static int ic_task_working = 0x7f04000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ClawDesk = 0x7f0b000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
