package il.co.dalrevik.driver;

public final class R {

    private R() {
    }

    public static final class color {

        public static int gogo_bg = 2131034174;
        public static int gogo_card = 2131034175;
        public static int gogo_green = 2131034176;
        public static int gogo_ink = 2131034177;
        public static int gogo_line = 2131034178;
        public static int gogo_muted = 2131034179;
        public static int gogo_off = 2131034180;
        public static int gogo_orange = 2131034181;
        public static int gogo_red = 2131034182;
        public static int gogo_white = 2131034183;
        public static int gogo_yellow = 2131034184;
        public static int gogo_yellow_dark = 2131034185;

        private color() {
        }
    }

    public static final class drawable {

        public static int bg_avatar_ring = 2131165263;
        public static int bg_banner = 2131165264;
        public static int bg_btn_ink = 2131165265;
        public static int bg_btn_light = 2131165266;
        public static int bg_btn_yellow = 2131165267;
        public static int bg_card = 2131165268;
        public static int bg_float = 2131165269;
        public static int bg_go_off = 2131165270;
        public static int bg_go_on = 2131165271;
        public static int bg_input = 2131165272;
        public static int bg_menu_item = 2131165273;
        public static int bg_offer = 2131165274;
        public static int bg_pill = 2131165275;
        public static int bg_pill_dark = 2131165276;
        public static int bg_round_light = 2131165277;
        public static int bg_round_white = 2131165278;
        public static int bg_sheet = 2131165279;
        public static int bg_shutter = 2131165280;
        public static int bg_toggle_off = 2131165281;
        public static int bg_toggle_on = 2131165282;
        public static int bg_warn = 2131165283;
        public static int dot = 2131165316;
        public static int handle = 2131165319;
        public static int ic_compass = 2131165326;
        public static int ic_launcher_fg = 2131165327;
        public static int ic_launcher_mono = 2131165328;
        public static int ic_my_location = 2131165333;
        public static int ic_stat = 2131165334;
        public static int logo_pin = 2131165336;
        public static int logo_pin_off = 2131165337;
        public static int ring_bg = 2131165363;
        public static int ring_big_bg = 2131165364;
        public static int ring_big_fg = 2131165365;
        public static int ring_fg = 2131165366;
        public static int shadow_oval = 2131165368;
        public static int slogan_bar = 2131165371;
        public static int splash_icon = 2131165372;

        private drawable() {
        }
    }

    public static final class id {

        public static int action = 2131230759;
        public static int back = 2131230786;
        public static int banner = 2131230787;
        public static int bar = 2131230788;
        public static int brand = 2131230792;
        public static int btnCompass = 2131230793;
        public static int btnCompassIcon = 2131230794;
        public static int btnContinue = 2131230795;
        public static int btnLogin = 2131230796;
        public static int btnMe = 2131230797;
        public static int btnMeIcon = 2131230798;
        public static int btnMenu = 2131230799;
        public static int btnRides = 2131230800;
        public static int call = 2131230807;
        public static int chipMoney = 2131230811;
        public static int chipPrio = 2131230812;
        public static int code = 2131230814;
        public static int connDot = 2131230817;
        public static int connText = 2131230818;
        public static int desc = 2131230826;
        public static int drawer = 2131230829;
        public static int driverName = 2131230830;
        public static int driverPhoto = 2131230831;
        public static int error = 2131230835;
        public static int gpsText = 2131230846;
        public static int icon = 2131230851;
        public static int idleBox = 2131230854;
        public static int list = 2131230862;
        public static int logo = 2131230865;
        public static int map = 2131230866;
        public static int menu = 2131230867;
        public static int offerBox = 2131230878;
        public static int prioText = 2131230882;
        public static int progress = 2131230883;
        public static int reload = 2131230887;
        public static int rideBox = 2131230889;
        public static int shadow = 2131230907;
        public static int sheet = 2131230908;
        public static int signup = 2131230913;
        public static int slogan = 2131230914;
        public static int sloganBar = 2131230915;
        public static int status = 2131230924;
        public static int title = 2131230946;
        public static int todayNet = 2131230949;
        public static int toggle = 2131230950;
        public static int toggleHint = 2131230951;
        public static int toggleIcon = 2131230952;
        public static int toggleProgress = 2131230953;
        public static int toggleText = 2131230954;
        public static int topArea = 2131230956;
        public static int warn = 2131230967;
        public static int web = 2131230968;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_permissions = 2131427358;
        public static int activity_rides = 2131427359;
        public static int activity_splash = 2131427360;
        public static int item_permission = 2131427365;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131623966;
        public static int brand = 2131623970;
        public static int gcm_defaultSenderId = 2131624022;
        public static int google_api_key = 2131624023;
        public static int google_app_id = 2131624024;
        public static int google_crash_reporting_api_key = 2131624025;
        public static int google_storage_bucket = 2131624026;
        public static int loading = 2131624028;
        public static int project_id = 2131624036;
        public static int slogan = 2131624045;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_GoGo = 2131689745;
        public static int Theme_GoGo_Splash = 2131689746;
        public static int Theme_GoGo_Starting = 2131689747;

        private style() {
        }
    }

    public static final class xml {

        public static int gogo_files = 2131820544;

        private xml() {
        }
    }
}
