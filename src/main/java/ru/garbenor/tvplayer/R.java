package ru.garbenor.tvplayer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f060021;
        public static int bg_card = 0x7f060022;
        public static int bg_card_focused = 0x7f060023;
        public static int error = 0x7f060032;
        public static int gold = 0x7f06003e;
        public static int overlay_scrim = 0x7f060050;
        public static int text_primary = 0x7f060065;
        public static int text_secondary = 0x7f060066;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f08004f;
        public static int button_bg = 0x7f080058;
        public static int card_bg = 0x7f080059;
        public static int chip_bg = 0x7f08005a;
        public static int chip_bg_selected = 0x7f08005b;
        public static int edittext_bg = 0x7f08005c;
        public static int logo_placeholder = 0x7f0800b4;
        public static int st_logo = 0x7f0800c2;
    }

    public static final class font {
        private font() {}
        public static int cinzel = 0x7f090000;
    }

    public static final class id {
        private id() {}
        public static int activateButton = 0x7f0a003a;
        public static int activationProgress = 0x7f0a003b;
        public static int activationStatus = 0x7f0a003c;
        public static int appUpdateButton = 0x7f0a0042;
        public static int buffering = 0x7f0a0047;
        public static int channelDrawer = 0x7f0a004c;
        public static int channelGrid = 0x7f0a004d;
        public static int channelLogo = 0x7f0a004e;
        public static int channelName = 0x7f0a004f;
        public static int channelNumber = 0x7f0a0050;
        public static int channelOverlay = 0x7f0a0051;
        public static int channelProg = 0x7f0a0052;
        public static int chipsRow = 0x7f0a0055;
        public static int codeInput = 0x7f0a0057;
        public static int currentSource = 0x7f0a005b;
        public static int deviceIdText = 0x7f0a0060;
        public static int digitText = 0x7f0a0062;
        public static int drawerList = 0x7f0a0064;
        public static int errorText = 0x7f0a0069;
        public static int groupTitle = 0x7f0a00a5;
        public static int loadUrlButton = 0x7f0a00b6;
        public static int overlayGroup = 0x7f0a00c5;
        public static int overlayName = 0x7f0a00c6;
        public static int overlayNext = 0x7f0a00c7;
        public static int overlayNow = 0x7f0a00c8;
        public static int overlayNumber = 0x7f0a00c9;
        public static int overlayProgress = 0x7f0a00ca;
        public static int pickFileButton = 0x7f0a00cc;
        public static int pinDots = 0x7f0a00cd;
        public static int pinError = 0x7f0a00ce;
        public static int pinInput = 0x7f0a00cf;
        public static int pinOverlay = 0x7f0a00d0;
        public static int playerView = 0x7f0a00d1;
        public static int progress = 0x7f0a00d3;
        public static int savePinButton = 0x7f0a00da;
        public static int settingsButton = 0x7f0a00ea;
        public static int settingsProgress = 0x7f0a00eb;
        public static int settingsStatus = 0x7f0a00ec;
        public static int statusText = 0x7f0a00f8;
        public static int subtitle = 0x7f0a00fc;
        public static int updateButton = 0x7f0a011a;
        public static int urlInput = 0x7f0a011b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_activation = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_player = 0x7f0d001e;
        public static int activity_settings = 0x7f0d001f;
        public static int item_channel = 0x7f0d002d;
        public static int item_channel_compact = 0x7f0d002e;
        public static int item_group_header = 0x7f0d002f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class plurals {
        private plurals() {}
        public static int channel_count = 0x7f0f0000;
    }

    public static final class string {
        private string() {}
        public static int activation_button = 0x7f10001b;
        public static int activation_code_hint = 0x7f10001c;
        public static int activation_ok_lifetime = 0x7f10001d;
        public static int activation_ok_until = 0x7f10001e;
        public static int activation_title = 0x7f10001f;
        public static int app_name = 0x7f100021;
        public static int brand_rest = 0x7f100022;
        public static int brand_tagline = 0x7f100023;
        public static int brand_tv = 0x7f100024;
        public static int category_all = 0x7f10002c;
        public static int current_source_file = 0x7f10002d;
        public static int current_source_none = 0x7f10002e;
        public static int current_source_url = 0x7f10002f;
        public static int device_id_label = 0x7f100030;
        public static int enter_url_hint = 0x7f100031;
        public static int epg_next = 0x7f100032;
        public static int epg_now = 0x7f100033;
        public static int hint_keys = 0x7f100068;
        public static int load_error = 0x7f100069;
        public static int load_from_url = 0x7f10006a;
        public static int no_source_hint = 0x7f10006b;
        public static int pick_file = 0x7f10006c;
        public static int pin_hint = 0x7f10006d;
        public static int pin_invalid = 0x7f10006e;
        public static int pin_save = 0x7f10006f;
        public static int pin_saved = 0x7f100070;
        public static int pin_settings_hint = 0x7f100071;
        public static int pin_settings_title = 0x7f100072;
        public static int pin_title = 0x7f100073;
        public static int pin_wrong = 0x7f100074;
        public static int playlist_loaded = 0x7f100075;
        public static int playlist_source = 0x7f100076;
        public static int playlist_url_label = 0x7f100077;
        public static int settings = 0x7f100079;
        public static int settings_update_button = 0x7f10007a;
        public static int settings_update_title = 0x7f10007b;
        public static int stream_error = 0x7f10007d;
        public static int update_available = 0x7f10007e;
        public static int update_checking = 0x7f10007f;
        public static int update_downloading = 0x7f100080;
        public static int update_failed = 0x7f100081;
        public static int update_none = 0x7f100082;
        public static int url_hint = 0x7f100083;
    }

    public static final class style {
        private style() {}
        public static int Theme_TVPlayer = 0x7f11012f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }
}
