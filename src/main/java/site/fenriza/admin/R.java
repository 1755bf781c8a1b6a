package site.fenriza.admin;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
        public static int ic_launcher_round = 2130968583;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131230723;
    }
    public static final class style {
        private style() {}
        public static int Theme_FenriZaAdmin = 2131296265;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131427328;
        public static int data_extraction_rules = 2131427329;
        public static int file_paths = 2131427330;
    }
}
