package cn.raltania.uni_plugin_verify;

public final class R {
  private R() {}

  public static final class anim {
    public static int login_demo_bottom_in_anim=0x7f01003e;

    public static int login_demo_bottom_out_anim=0x7f01003f;

    private anim() {}

  }

  public static final class color {
    public static int colorAccent=0x7f060057;

    public static int colorPrimary=0x7f060058;

    public static int colorPrimaryDark=0x7f060059;

    public static int colorResult=0x7f06005a;

    public static int white=0x7f0603d0;

    private color() {}

  }

  public static final class dimen {
    public static int dialog_network_detail_hei=0x7f070092;

    public static int dialog_network_detail_hei_y=0x7f070093;

    public static int dialog_network_detail_wid=0x7f070094;

    private dimen() {}

  }

  public static final class drawable {
    public static int login_demo_auth_bg=0x7f080196;

    public static int login_demo_auth_bg_cus_g=0x7f080197;

    public static int login_demo_auth_bt=0x7f080198;

    public static int login_demo_auth_bt_cus_a=0x7f080199;

    public static int login_demo_auth_bt_cus_b=0x7f08019a;

    public static int login_demo_auth_bt_cus_c=0x7f08019b;

    public static int login_demo_auth_bt_cus_e=0x7f08019c;

    public static int login_demo_auth_bt_cus_g=0x7f08019d;

    public static int login_demo_auth_loginbt_cus_g=0x7f08019e;

    public static int login_demo_auth_no_bg=0x7f08019f;

    public static int login_demo_btn_normal=0x7f0801a0;

    public static int login_demo_btn_press=0x7f0801a1;

    public static int login_demo_check_cus=0x7f0801a2;

    public static int login_demo_debug_bg=0x7f0801a3;

    public static int login_demo_dialog_bg=0x7f0801a4;

    public static int login_demo_dialog_bg_one=0x7f0801a5;

    public static int login_demo_dialog_tv=0x7f0801a6;

    public static int login_demo_landscape_bg=0x7f0801a7;

    public static int login_demo_line_bg=0x7f0801a8;

    public static int login_demo_loading=0x7f0801a9;

    public static int login_demo_loading_anim=0x7f0801aa;

    public static int login_demo_loading_bg=0x7f0801ab;

    public static int login_demo_network_btn_bg=0x7f0801ac;

    public static int login_demo_num_bg=0x7f0801ad;

    public static int login_demo_other_login_bg=0x7f0801ae;

    public static int login_demo_phone=0x7f0801af;

    public static int login_demo_qq=0x7f0801b0;

    public static int login_demo_return_bg=0x7f0801b1;

    public static int login_demo_return_left_bg=0x7f0801b2;

    public static int login_demo_return_left_black_bg=0x7f0801b3;

    public static int login_demo_time_bg=0x7f0801b4;

    public static int login_demo_uncheck_cus=0x7f0801b5;

    public static int login_demo_weibo=0x7f0801b6;

    public static int login_demo_weixin=0x7f0801b7;

    public static int login_demo_weixin_white=0x7f0801b8;

    public static int rm_login_demo_auth_bt=0x7f080242;

    public static int rm_login_demo_btn_normal=0x7f080243;

    private drawable() {}

  }

  public static final class id {
    public static int btn_sure=0x7f0a0095;

    public static int demo_seletor_A=0x7f0a010f;

    public static int demo_seletor_B=0x7f0a0110;

    public static int demo_seletor_C=0x7f0a0111;

    public static int demo_seletor_D=0x7f0a0112;

    public static int demo_seletor_E=0x7f0a0113;

    public static int demo_seletor_F=0x7f0a0114;

    public static int demo_seletor_G=0x7f0a0115;

    public static int demo_seletor_H=0x7f0a0116;

    public static int demo_seletor_I=0x7f0a0117;

    public static int demo_seletor_J=0x7f0a0118;

    public static int init_cost_time=0x7f0a01e0;

    public static int login_demo_authentication_back=0x7f0a0219;

    public static int login_demo_authentication_button=0x7f0a021a;

    public static int login_demo_authentication_editphoneid=0x7f0a021b;

    public static int login_demo_authentication_iconid=0x7f0a021c;

    public static int login_demo_countdown_tv=0x7f0a021d;

    public static int login_demo_loading=0x7f0a021e;

    public static int login_demo_log_image=0x7f0a021f;

    public static int login_demo_login_G=0x7f0a0220;

    public static int login_demo_login_parent=0x7f0a0221;

    public static int login_demo_login_root=0x7f0a0222;

    public static int login_demo_other_tv=0x7f0a0223;

    public static int login_demo_privace_cancel=0x7f0a0224;

    public static int login_demo_privacy_ensure=0x7f0a0225;

    public static int login_demo_qq=0x7f0a0226;

    public static int login_demo_qq_bt=0x7f0a0227;

    public static int login_demo_relative=0x7f0a0228;

    public static int login_demo_title=0x7f0a0229;

    public static int login_demo_tv1=0x7f0a022a;

    public static int login_demo_tv2=0x7f0a022b;

    public static int login_demo_view=0x7f0a022c;

    public static int login_demo_view1=0x7f0a022d;

    public static int login_demo_weibo=0x7f0a022e;

    public static int login_demo_weibo_bt=0x7f0a022f;

    public static int login_demo_weixin=0x7f0a0230;

    public static int login_demo_weixin_bt=0x7f0a0231;

    public static int login_dmeo_authentication_errorText=0x7f0a0232;

    public static int login_dmeo_authenticationresult_fail=0x7f0a0233;

    public static int login_dmeo_authenticationresult_success=0x7f0a0234;

    public static int login_dmeo_check_message=0x7f0a0235;

    public static int login_dmeo_check_message_init=0x7f0a0236;

    public static int login_dmeo_home_first=0x7f0a0237;

    public static int login_dmeo_image_result=0x7f0a0238;

    public static int login_dmeo_init=0x7f0a0239;

    public static int login_dmeo_line_result=0x7f0a023a;

    public static int login_dmeo_linearLayout=0x7f0a023b;

    public static int login_dmeo_loading_view=0x7f0a023c;

    public static int login_dmeo_login_success=0x7f0a023d;

    public static int login_dmeo_other_login_back=0x7f0a023e;

    public static int login_dmeo_qq=0x7f0a023f;

    public static int login_dmeo_relative=0x7f0a0240;

    public static int login_dmeo_result_phone=0x7f0a0241;

    public static int login_dmeo_result_refresh=0x7f0a0242;

    public static int login_dmeo_result_telecom=0x7f0a0243;

    public static int login_dmeo_sdk_init=0x7f0a0244;

    public static int login_dmeo_sdk_login=0x7f0a0245;

    public static int login_dmeo_sdk_phone=0x7f0a0246;

    public static int login_dmeo_sdk_pre=0x7f0a0247;

    public static int login_dmeo_title=0x7f0a0248;

    public static int login_dmeo_try_again=0x7f0a0249;

    public static int login_dmeo_weibo=0x7f0a024a;

    public static int login_dmeo_weixin=0x7f0a024b;

    public static int lt_wap=0x7f0a0262;

    public static int lt_wap_layout=0x7f0a0263;

    public static int msg_tip_one=0x7f0a0291;

    public static int msg_tip_two=0x7f0a0292;

    public static int network_btn=0x7f0a02b5;

    public static int network_type=0x7f0a02b6;

    public static int pre_cost_time=0x7f0a02f7;

    public static int wifi_state=0x7f0a0440;

    private id() {}

  }

  public static final class layout {
    public static int login_demo_activity_auth=0x7f0d008e;

    public static int login_demo_activity_debug=0x7f0d008f;

    public static int login_demo_activity_landscape=0x7f0d0090;

    public static int login_demo_activity_result=0x7f0d0091;

    public static int login_demo_activity_selector=0x7f0d0092;

    public static int login_demo_activity_splash=0x7f0d0093;

    public static int login_demo_activity_vedio=0x7f0d0094;

    public static int login_demo_dialog_layout=0x7f0d0095;

    public static int login_demo_dialog_network_detail=0x7f0d0096;

    public static int login_demo_dialog_privacy=0x7f0d0097;

    public static int login_demo_other_cus_a=0x7f0d0098;

    public static int login_demo_other_cus_b=0x7f0d0099;

    public static int login_demo_other_login_dialog_item=0x7f0d009a;

    public static int login_demo_other_login_item_a=0x7f0d009b;

    public static int login_demo_other_login_item_b=0x7f0d009c;

    public static int login_demo_other_login_item_g=0x7f0d009d;

    private layout() {}

  }

  public static final class mipmap {
    public static int login_demo_boult=0x7f10001b;

    public static int login_demo_debug_top_bg=0x7f10001c;

    public static int login_demo_home_bg=0x7f10001d;

    public static int login_demo_icon=0x7f10001e;

    public static int login_demo_init=0x7f10001f;

    public static int login_demo_login=0x7f100020;

    public static int login_demo_login_fail=0x7f100021;

    public static int login_demo_phone=0x7f100022;

    public static int login_demo_preinit=0x7f100023;

    public static int login_demo_result_introduce=0x7f100024;

    public static int login_demo_result_refresh=0x7f100025;

    public static int login_demo_result_sucess=0x7f100026;

    public static int login_demo_sdk_loading=0x7f100027;

    public static int login_demo_sysdk_loading=0x7f100028;

    public static int login_dialog_title_left=0x7f100029;

    public static int login_dialog_title_right=0x7f10002a;

    public static int login_dmeo_home_scence=0x7f10002b;

    public static int login_home_bottm_bg=0x7f10002c;

    public static int rm_login_checked=0x7f10002e;

    public static int rm_login_icon_return=0x7f10002f;

    public static int rm_login_title=0x7f100030;

    public static int rm_login_uncheck=0x7f100031;

    private mipmap() {}

  }

  public static final class raw {
    public static int login_demo_test_vedio=0x7f120000;

    private raw() {}

  }

  public static final class string {
    public static int app_name=0x7f130093;

    public static int auth_mode=0x7f130098;

    public static int authpage=0x7f13009b;

    public static int debug_mode=0x7f1301ee;

    public static int debug_tv=0x7f1301ef;

    public static int demo_a_config=0x7f1301f2;

    public static int demo_b_config=0x7f1301f3;

    public static int demo_c_config=0x7f1301f4;

    public static int demo_d_config=0x7f1301f5;

    public static int demo_e_config=0x7f1301f6;

    public static int demo_f_config=0x7f1301f7;

    public static int demo_g_config=0x7f1301f8;

    public static int demo_h_config=0x7f1301f9;

    public static int demo_i_config=0x7f1301fa;

    public static int displacePhone=0x7f1301fb;

    public static int enter_now=0x7f1301fc;

    public static int home_tv1=0x7f130249;

    public static int home_tv2=0x7f13024a;

    public static int preInitNum=0x7f1302c8;

    public static int privacy_content=0x7f1302c9;

    public static int sdkinit=0x7f130319;

    public static int time_skip_tv=0x7f13032c;

    public static int tip_content=0x7f13032d;

    private string() {}

  }

  public static final class style {
    public static int AppTheme=0x7f14000f;

    public static int Dialog=0x7f140130;

    public static int dialogStyle=0x7f1404b7;

    private style() {}

  }

  public static final class xml {
    public static int network_security_config=0x7f160004;

    private xml() {}

  }
}
