package com.milelio.master;

public final class R {
    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int splash_content_description = 0x7f050001;
        public static final int splash_skip = 0x7f050002;
        public static final int splash_subtitle = 0x7f050003;
        public static final int splash_title = 0x7f050004;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_stat_gomoku = 0x7f030001;
        public static final int splash_empty_board_art = 0x7f030002;
        public static final int splash_heart_icon = 0x7f030003;
        public static final int splash_heart_icon_animated = 0x7f030004;
        public static final int splash_opening_poster = 0x7f030005;
    }

    public static final class color {
        public static final int splash_accent = 0x7f020000;
        public static final int splash_bg = 0x7f020001;
        public static final int splash_board = 0x7f020002;
        public static final int splash_grid = 0x7f020003;
        public static final int splash_ink = 0x7f020004;
        public static final int splash_stone_dark = 0x7f020005;
        public static final int splash_stone_light = 0x7f020006;
    }

    public static final class animator {
        public static final int splash_heart_outline = 0x7f010000;
        public static final int splash_stones_inner = 0x7f010001;
        public static final int splash_stones_middle = 0x7f010002;
        public static final int splash_stones_outer = 0x7f010003;
    }
}
