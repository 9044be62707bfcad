package com.brimelix.app;

public final class R {
    public static final class color {
        public static int ic_bg=0x7f050035;
        public static int jarvis_bg=0x7f050036;
        public static int jarvis_card=0x7f050037;
        public static int jarvis_cyan=0x7f050038;
        public static int jarvis_cyan_dark=0x7f050039;
        public static int jarvis_green=0x7f05003a;
        public static int jarvis_red=0x7f05003b;
        public static int jarvis_text=0x7f05003c;
        public static int jarvis_text_dim=0x7f05003d;
        private color() {}
    }
    public static final class drawable {
        public static int btn_bg=0x7f07004f;
        public static int edit_bg=0x7f070058;
        public static int ic_launcher_foreground=0x7f07005f;
        public static int ic_stat_mic=0x7f070060;
        public static int ptt_bg=0x7f07006e;
        private drawable() {}
    }
    public static final class id {
        public static int batteryBtn=0x7f08003e;
        public static int closePanel=0x7f080047;
        public static int fabPanel=0x7f080056;
        public static int logText=0x7f080067;
        public static int modelState=0x7f08006a;
        public static int pttPanelBtn=0x7f080077;
        public static int statusLine=0x7f080095;
        public static int updateBtn=0x7f0800b3;
        public static int voicePanel=0x7f0800ba;
        public static int wakeToggle=0x7f0800bb;
        public static int webView=0x7f0800bc;
        private id() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_round=0x7f0c0001;
        private mipmap() {}
    }
    public static final class raw {
        public static int jarvis_ca=0x7f0d0000;
        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f0e001c;
        private string() {}
    }
    public static final class style {
        public static int JarvisButton=0x7f0f00a1;
        public static int JarvisEdit=0x7f0f00a2;
        public static int Theme_Jarvis=0x7f0f010c;
        private style() {}
    }
    public static final class xml {
        public static int file_paths=0x7f110000;
        public static int network_security_config=0x7f110001;
        private xml() {}
    }
    private R() {}
}
