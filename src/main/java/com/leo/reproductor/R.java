package com.leo.reproductor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_xplay_album = 2131165628;
        public static int ic_xplay_artist = 2131165629;
        public static int ic_xplay_equalizer = 2131165630;
        public static int ic_xplay_favorite = 2131165631;
        public static int ic_xplay_favorite_border = 2131165632;
        public static int ic_xplay_folder = 2131165633;
        public static int ic_xplay_genre = 2131165634;
        public static int ic_xplay_history = 2131165635;
        public static int ic_xplay_home = 2131165636;
        public static int ic_xplay_library = 2131165637;
        public static int ic_xplay_lyrics = 2131165638;
        public static int ic_xplay_more = 2131165639;
        public static int ic_xplay_music = 2131165640;
        public static int ic_xplay_playlist = 2131165641;
        public static int ic_xplay_queue = 2131165642;
        public static int ic_xplay_repeat = 2131165643;
        public static int ic_xplay_repeat_one = 2131165644;
        public static int ic_xplay_search = 2131165645;
        public static int ic_xplay_shuffle = 2131165646;
        public static int ic_xplay_sleep = 2131165647;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131886080;
        public static int share_paths = 2131886082;

        private xml() {
        }
    }
}
