package net.welberia.dianhuatv;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2130968578;
        public static final int blue = 2130968580;
        public static final int color_text_player_scream_size = 2130968588;
        public static final int dialog_bg = 2130968582;
        public static final int dialog_message_bg = 2130968583;
        public static final int green = 2130968581;
        public static final int orange = 2130968576;
        public static final int red = 2130968579;
        public static final int transparent_0 = 2130968587;
        public static final int transparent_25 = 2130968586;
        public static final int transparent_50 = 2130968585;
        public static final int transparent_75 = 2130968584;
        public static final int white = 2130968577;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        public static final int bg = 2130837504;
        public static final int course_focus = 2130837505;
        public static final int course_item_default_focused = 2130837506;
        public static final int course_item_default_normal = 2130837507;
        public static final int course_title_guohua = 2130837508;
        public static final int course_title_maobi = 2130837509;
        public static final int course_title_yingbi = 2130837510;
        public static final int course_title_yingbi_xiaoxue = 2130837511;
        public static final int dialog_exit_bg = 2130837512;
        public static final int dialog_exit_text = 2130837513;
        public static final int dialog_negative = 2130837514;
        public static final int dialog_negative_focused = 2130837515;
        public static final int dialog_negative_normal = 2130837516;
        public static final int dialog_positive = 2130837517;
        public static final int dialog_positive_focused = 2130837518;
        public static final int dialog_positive_normal = 2130837519;
        public static final int ic_launcher = 2130837520;
        public static final int loading = 2130837521;
        public static final int loading_1 = 2130837522;
        public static final int loading_2 = 2130837523;
        public static final int loading_3 = 2130837524;
        public static final int loading_4 = 2130837525;
        public static final int loading_5 = 2130837526;
        public static final int loading_6 = 2130837527;
        public static final int loading_7 = 2130837528;
        public static final int loading_8 = 2130837529;
        public static final int login_confirm = 2130837530;
        public static final int login_confirm_focused = 2130837531;
        public static final int login_confirm_normal = 2130837532;
        public static final int login_edit_bg = 2130837533;
        public static final int login_edit_cursor = 2130837534;
        public static final int login_password_icon = 2130837535;
        public static final int login_title = 2130837536;
        public static final int login_username_icon = 2130837537;
        public static final int main_guohua = 2130837538;
        public static final int main_guohua_disable = 2130837539;
        public static final int main_guohua_disable_focused = 2130837540;
        public static final int main_guohua_disable_normal = 2130837541;
        public static final int main_guohua_focused = 2130837542;
        public static final int main_guohua_free = 2130837543;
        public static final int main_guohua_free_focused = 2130837544;
        public static final int main_guohua_free_normal = 2130837545;
        public static final int main_guohua_normal = 2130837546;
        public static final int main_introduction = 2130837547;
        public static final int main_login = 2130837548;
        public static final int main_login_focused = 2130837549;
        public static final int main_login_normal = 2130837550;
        public static final int main_maobi = 2130837551;
        public static final int main_maobi_disable = 2130837552;
        public static final int main_maobi_disable_focused = 2130837553;
        public static final int main_maobi_disable_normal = 2130837554;
        public static final int main_maobi_focused = 2130837555;
        public static final int main_maobi_free = 2130837556;
        public static final int main_maobi_free_focused = 2130837557;
        public static final int main_maobi_free_normal = 2130837558;
        public static final int main_maobi_normal = 2130837559;
        public static final int main_register = 2130837560;
        public static final int main_register_focused = 2130837561;
        public static final int main_register_normal = 2130837562;
        public static final int main_switch = 2130837563;
        public static final int main_switch_focused = 2130837564;
        public static final int main_switch_normal = 2130837565;
        public static final int main_title = 2130837566;
        public static final int main_user_icon_default = 2130837567;
        public static final int main_website = 2130837568;
        public static final int main_website_focused = 2130837569;
        public static final int main_website_normal = 2130837570;
        public static final int main_yingbi = 2130837571;
        public static final int main_yingbi_disable = 2130837572;
        public static final int main_yingbi_disable_focused = 2130837573;
        public static final int main_yingbi_disable_normal = 2130837574;
        public static final int main_yingbi_focused = 2130837575;
        public static final int main_yingbi_free = 2130837576;
        public static final int main_yingbi_free_focused = 2130837577;
        public static final int main_yingbi_free_normal = 2130837578;
        public static final int main_yingbi_normal = 2130837579;
        public static final int main_yingbi_xiaoxue = 2130837580;
        public static final int main_yingbi_xiaoxue_disable = 2130837581;
        public static final int main_yingbi_xiaoxue_disable_focused = 2130837582;
        public static final int main_yingbi_xiaoxue_disable_normal = 2130837583;
        public static final int main_yingbi_xiaoxue_focused = 2130837584;
        public static final int main_yingbi_xiaoxue_free = 2130837585;
        public static final int main_yingbi_xiaoxue_free_focused = 2130837586;
        public static final int main_yingbi_xiaoxue_free_normal = 2130837587;
        public static final int main_yingbi_xiaoxue_normal = 2130837588;
        public static final int player_pause = 2130837589;
        public static final int player_progress = 2130837590;
        public static final int register_confirm = 2130837591;
        public static final int register_confirm_focused = 2130837592;
        public static final int register_confirm_normal = 2130837593;
        public static final int register_email_icon = 2130837594;
        public static final int register_password_icon = 2130837595;
        public static final int register_title = 2130837596;
        public static final int register_username_icon = 2130837597;
        public static final int scream_bg = 2130837598;
        public static final int scream_lasheng = 2130837599;
        public static final int scream_lasheng_focused = 2130837600;
        public static final int scream_lasheng_normal = 2130837601;
        public static final int scream_quanping = 2130837602;
        public static final int scream_quanping_focused = 2130837603;
        public static final int scream_quanping_normal = 2130837604;
        public static final int scream_yuanshi = 2130837605;
        public static final int scream_yuanshi_focused = 2130837606;
        public static final int scream_yuanshi_normal = 2130837607;
        public static final int test1 = 2130837608;
        public static final int test2 = 2130837609;
        public static final int welcome = 2130837610;
    }

    public static final class id {
        public static final int action_settings = 2131296309;
        public static final int course_focus = 2131296281;
        public static final int course_list = 2131296258;
        public static final int course_title = 2131296257;
        public static final int dialog_alert_msg = 2131296301;
        public static final int dialog_exit_msg = 2131296302;
        public static final int dialog_exit_negative = 2131296304;
        public static final int dialog_exit_positive = 2131296303;
        public static final int item_course_list_item0 = 2131296305;
        public static final int item_course_list_item1 = 2131296306;
        public static final int item_course_list_item2 = 2131296307;
        public static final int item_course_list_item3 = 2131296308;
        public static final int loading = 2131296279;
        public static final int login_confirm = 2131296264;
        public static final int login_edit_password = 2131296263;
        public static final int login_edit_username = 2131296261;
        public static final int login_password_icon = 2131296262;
        public static final int login_title = 2131296259;
        public static final int login_username_icon = 2131296260;
        public static final int main_box = 2131296282;
        public static final int main_guohua = 2131296269;
        public static final int main_guohua_free = 2131296275;
        public static final int main_login = 2131296267;
        public static final int main_maobi = 2131296271;
        public static final int main_maobi_free = 2131296276;
        public static final int main_register = 2131296268;
        public static final int main_title = 2131296265;
        public static final int main_user_icon = 2131296272;
        public static final int main_user_name = 2131296273;
        public static final int main_website = 2131296266;
        public static final int main_yingbi = 2131296270;
        public static final int main_yingbi_free = 2131296277;
        public static final int main_yingbi_xiaoxue = 2131296274;
        public static final int main_yingbi_xiaoxue_free = 2131296278;
        public static final int player_bottom = 2131296286;
        public static final int player_menu = 2131296290;
        public static final int player_pause = 2131296285;
        public static final int player_progress = 2131296287;
        public static final int player_surface = 2131296284;
        public static final int player_time_now = 2131296288;
        public static final int player_time_total = 2131296289;
        public static final int register_confirm = 2131296300;
        public static final int register_edit_email = 2131296299;
        public static final int register_edit_password = 2131296297;
        public static final int register_edit_username = 2131296295;
        public static final int register_email_icon = 2131296298;
        public static final int register_password_icon = 2131296296;
        public static final int register_username_icon = 2131296294;
        public static final int scream_lasheng = 2131296293;
        public static final int scream_quanping = 2131296292;
        public static final int scream_yuanshi = 2131296291;
        public static final int scrollView = 2131296280;
        public static final int test = 2131296256;
        public static final int web = 2131296283;
    }

    public static final class layout {
        public static final int activity_course = 2130903040;
        public static final int activity_login = 2130903041;
        public static final int activity_main = 2130903042;
        public static final int activity_new_course = 2130903043;
        public static final int activity_new_main = 2130903044;
        public static final int activity_pay_web = 2130903045;
        public static final int activity_player = 2130903046;
        public static final int activity_register = 2130903047;
        public static final int activity_web = 2130903048;
        public static final int activity_welcome = 2130903049;
        public static final int dialog_alert = 2130903050;
        public static final int dialog_exit = 2130903051;
        public static final int item_course_list = 2130903052;
    }

    public static final class menu {
        public static final int course = 2131230720;
        public static final int login = 2131230721;
        public static final int main = 2131230722;
        public static final int new_course = 2131230723;
        public static final int new_main = 2131230724;
        public static final int pay_web = 2131230725;
        public static final int player = 2131230726;
        public static final int register = 2131230727;
        public static final int web = 2131230728;
        public static final int welcome = 2131230729;
    }

    public static final class string {
        public static final int action_settings = 2131099654;
        public static final int app_name = 2131099648;
        public static final int hello_world = 2131099649;
        public static final int login = 2131099650;
        public static final int not_login = 2131099652;
        public static final int register = 2131099651;
        public static final int title_activity_course = 2131099655;
        public static final int title_activity_login = 2131099656;
        public static final int title_activity_new_course = 2131099659;
        public static final int title_activity_new_main = 2131099663;
        public static final int title_activity_pay_web = 2131099661;
        public static final int title_activity_player = 2131099657;
        public static final int title_activity_register = 2131099658;
        public static final int title_activity_web = 2131099660;
        public static final int title_activity_welcome = 2131099662;
        public static final int website = 2131099653;
    }

    public static final class style {
        public static final int ActivityHalfTransparent = 2131165188;
        public static final int ActivityTransparent = 2131165187;
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int SimpleDialog = 2131165186;
    }
}
