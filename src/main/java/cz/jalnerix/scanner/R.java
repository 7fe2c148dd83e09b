package cz.jalnerix.scanner;

/** Generated resource identifiers. */
public final class R {
    private R() {}
    public static final class color {
        public static int surface=2130771974; public static int bg=2130771968; public static int text=2130771975; public static int muted=2130771971;
        public static int dark=2130771969; public static int ok=2130771972; public static int error=2130771970; public static int reward=2130771973;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_fg=2130837504; public static int ic_stat_scan=2130837505;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=2130903040;
        private mipmap() {}
    }
    public static final class plurals {
        public static int res_reward_earned_n=2130968576; public static int service_queue=2130968577;
        private plurals() {}
    }
    public static final class string {
        public static int app_name=2131034112; public static int btn_close=2131034113; public static int btn_open=2131034114;
        public static int btn_redeem=2131034115; public static int btn_stamp=2131034116; public static int btn_use=2131034117;
        public static int btn_use_coupon=2131034118; public static int cancel=2131034119; public static int channel_scans=2131034120;
        public static int channel_service=2131034121; public static int chk_battery=2131034122; public static int chk_fix=2131034123;
        public static int chk_notifications=2131034124; public static int chk_ok=2131034125; public static int chk_overlay=2131034126;
        public static int err_check_web=2131034127; public static int err_foreign_pairing=2131034128; public static int err_server_old=2131034129;
        public static int holder_default=2131034130; public static int main_checks=2131034131; public static int main_intro=2131034132;
        public static int main_open_web=2131034133; public static int main_pair_manual=2131034134; public static int main_paired=2131034135;
        public static int main_reader=2131034136; public static int main_reader_none=2131034137; public static int main_status=2131034138;
        public static int main_test_hint=2131034139; public static int main_title=2131034140; public static int main_unpair=2131034141;
        public static int main_unpaired=2131034142; public static int main_usb_devices=2131034143; public static int pair_dialog_hint=2131034144;
        public static int pair_dialog_ok=2131034145; public static int pair_dialog_title=2131034146; public static int queue_rejected=2131034147;
        public static int queue_sent=2131034148; public static int res_android_plan=2131034149; public static int res_android_plan_sub=2131034150;
        public static int res_checkin=2131034151; public static int res_cooldown=2131034152; public static int res_coupon=2131034153;
        public static int res_coupon_redeemed=2131034154; public static int res_coupon_used=2131034155; public static int res_duplicate=2131034156;
        public static int res_error=2131034157; public static int res_gift=2131034158; public static int res_network=2131034159;
        public static int res_not_jalnerix=2131034160; public static int res_paired=2131034161; public static int res_points=2131034162;
        public static int res_progress=2131034163; public static int res_queued=2131034164; public static int res_revoked=2131034165;
        public static int res_reward_earned=2131034166; public static int res_reward_ready=2131034167; public static int res_reward_ready_sub=2131034168;
        public static int res_reward_redeemed=2131034169; public static int res_stamp=2131034170; public static int res_ticket_used=2131034171;
        public static int res_unpaired=2131034172; public static int res_visit=2131034173; public static int service_no_permission=2131034174;
        public static int service_no_reader=2131034175; public static int service_ready=2131034176; public static int service_title=2131034177;
        public static int service_unpaired=2131034178; public static int usb_not_serial=2131034179; public static int version=2131034180;
        public static int web_scanner=2131034181;
        private string() {}
    }
    public static final class style {
        public static int Theme_Jalnerix=2131099648;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules=2131165184; public static int device_filter=2131165185;
        private xml() {}
    }
}
