package cn.raltania.uni_plugin_album_selector;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_album_selector_video_preview = 0x7f0d001c;
        public static int fragment_camera_zjh = 0x7f0d0067;
        public static int image_edit_opt_layout_zjh = 0x7f0d0073;
    }

    public static final class id {
        private id() {
        }

        public static int btnConfirm = 0x7f0a0089;
        public static int topBar = 0x7f0a03cc;
        public static int tvClose = 0x7f0a03df;
        public static int videoView = 0x7f0a0426;
        public static int cameraPreviewFrame = 0x7f0a009d;
        public static int focusView = 0x7f0a019a;
        public static int imgClose = 0x7f0a01d5;
        public static int imgFlash = 0x7f0a01d7;
        public static int imgPhoto = 0x7f0a01d8;
        public static int imgSwitch = 0x7f0a01d9;
        public static int previewView = 0x7f0a02fa;
        public static int pvLayout = 0x7f0a0312;
        public static int rlMain = 0x7f0a032b;
        public static int rlPhoto = 0x7f0a032c;
        public static int tvCaptureTip = 0x7f0a03dd;
        public static int vLine1 = 0x7f0a0422;
        public static int vLine2 = 0x7f0a0423;
        public static int cg_colors = 0x7f0a00ab;
        public static int cr_black = 0x7f0a00d2;
        public static int cr_blue = 0x7f0a00d3;
        public static int cr_cyan = 0x7f0a00d4;
        public static int cr_red = 0x7f0a00d5;
        public static int cr_white = 0x7f0a00d6;
        public static int cr_yellow = 0x7f0a00d7;
        public static int btn_clip = 0x7f0a008e;
        public static int btn_text = 0x7f0a0096;
        public static int btn_undo = 0x7f0a0097;
        public static int iBtnBack = 0x7f0a01c1;
        public static int iBtnDone = 0x7f0a01c2;
        public static int layout_op_sub = 0x7f0a0200;
        public static int layout_top_actions = 0x7f0a0201;
        public static int rb_doodle = 0x7f0a0316;
        public static int rb_mosaic = 0x7f0a0317;
        public static int rg_modes = 0x7f0a0323;
        public static int vs_op_sub = 0x7f0a043a;
    }

    public static final class string {
        private string() {
        }

        public static int default_title_text = 0x7f1301f1;
        public static int album_selector_record_tip = 0x7f13008f;
        public static int album_selector_video_preview_close = 0x7f130090;
        public static int album_selector_video_preview_confirm = 0x7f130091;
    }

    public static final class color {
        private color() {
        }

        public static int selectedColor = 0x7f06039f;
        public static int transparent = 0x7f0603ab;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int shape_select_bg = 0x7f08024b;
        public static int shape_pick_num_normal = 0x7f080248;
        public static int shape_pick_num_selected = 0x7f080249;
        public static int selecter_select_bg = 0x7f080244;
        public static int image_edit_btn_done_bg = 0x7f080190;
        public static int album_selector_video_confirm_btn_bg = 0x7f080082;
    }
}
