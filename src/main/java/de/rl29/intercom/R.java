package de.rl29.intercom;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accept = 2131034139;
        public static int bg = 2131034146;
        public static int door = 2131034214;
        public static int glass = 2131034219;
        public static int muted = 2131034876;
        public static int primary = 2131034879;
        public static int reject = 2131034888;
        public static int surface = 2131034895;
        public static int surface2 = 2131034896;
        public static int text = 2131034903;
        public static int warn = 2131034906;
    }

    public static final class drawable {
        private drawable() {}

        public static int avatar_circle = 2131165304;
        public static int circle_primary = 2131165315;
        public static int dot = 2131165340;
        public static int ic_arrow_back = 2131165343;
        public static int ic_bell = 2131165345;
        public static int ic_call = 2131165346;
        public static int ic_call_end = 2131165353;
        public static int ic_check_circle = 2131165354;
        public static int ic_close = 2131165357;
        public static int ic_ear = 2131165358;
        public static int ic_launcher_bg = 2131165360;
        public static int ic_launcher_fg = 2131165361;
        public static int ic_lock_open = 2131165362;
        public static int ic_more_vert = 2131165366;
        public static int ic_person = 2131165371;
        public static int ic_play = 2131165372;
        public static int ic_volume_up = 2131165374;
        public static int ic_warning = 2131165375;
        public static int phone_bg = 2131165449;
        public static int scrim_bottom = 2131165450;
        public static int scrim_top = 2131165451;
    }

    public static final class id {
        private id() {}

        public static int advanced = 2131230790;
        public static int advancedToggle = 2131230791;
        public static int appInfo = 2131230798;
        public static int avatar = 2131230806;
        public static int avatarText = 2131230807;
        public static int btnAnswer = 2131230815;
        public static int btnBack = 2131230816;
        public static int btnClose = 2131230817;
        public static int btnDoor = 2131230818;
        public static int btnHangup = 2131230819;
        public static int btnMenu = 2131230820;
        public static int btnPair = 2131230821;
        public static int btnReject = 2131230822;
        public static int btnSpeaker = 2131230823;
        public static int btnUnpair = 2131230824;
        public static int btnUpdate = 2131230825;
        public static int calls = 2131230827;
        public static int checks = 2131230838;
        public static int clock = 2131230844;
        public static int code = 2131230846;
        public static int colAnswer = 2131230847;
        public static int colDoor = 2131230848;
        public static int colHangup = 2131230849;
        public static int colReject = 2131230850;
        public static int colSpeaker = 2131230851;
        public static int deviceInfo = 2131230878;
        public static int empty = 2131230901;
        public static int grid = 2131230931;
        public static int header = 2131230934;
        public static int home = 2131230938;
        public static int info = 2131230949;
        public static int liveCard = 2131230967;
        public static int livePreview = 2131230968;
        public static int liveSub = 2131230969;
        public static int name = 2131231029;
        public static int noPhone = 2131231038;
        public static int pairError = 2131231064;
        public static int persistent = 2131231075;
        public static int phoneBox = 2131231076;
        public static int root = 2131231092;
        public static int server = 2131231118;
        public static int setup = 2131231119;
        public static int snapshot = 2131231131;
        public static int speaker = 2131231133;
        public static int speakerLabel = 2131231134;
        public static int status = 2131231151;
        public static int statusDot = 2131231152;
        public static int swipe = 2131231157;
        public static int thumb = 2131231188;
        public static int time = 2131231189;
        public static int title = 2131231190;
        public static int updateCard = 2131231212;
        public static int updateText = 2131231213;
        public static int video = 2131231215;
        public static int videoBox = 2131231216;
        public static int warnCard = 2131231224;
        public static int warnText = 2131231225;
        public static int what = 2131231226;
    }

    public static final class layout {
        private layout() {}

        public static int activity_call = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_panel = 2131427358;
        public static int activity_settings = 2131427359;
        public static int item_call = 2131427378;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 2131689473;
        public static int isrg_root_x2 = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int CallCol = 2131820832;
        public static int CallFab = 2131820833;
        public static int CallFabSmall = 2131820834;
        public static int CallLabel = 2131820835;
        public static int CallTheme = 2131820836;
        public static int Circle = 2131820840;
        public static int Rounded12 = 2131820875;
        public static int SectionTitle = 2131820893;
    }
}
