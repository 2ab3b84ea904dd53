package com.priromex.imageedit;

/**
 * 自己的R文件
 *
 */
public final class R {
	public static final class anim {
		public static int image_dialog_enter_zjh = 0x7f010033;
		public static int image_dialog_exit_zjh = 0x7f010035;
		public static int image_fade_in_zjh = 0x7f010037;
		public static int image_fade_out_zjh = 0x7f010039;

		private anim() {}
	}
	public static final class attr {
		/**
		 * 画笔和字体颜色
		 */
		public static int z_image_color = 0x7f040645;
		/**
		 * 列表选中图片半透明背景色
		 */
		public static int z_image_gallery_select_shade = 0x7f040646;
		/**
		 * 列表行数
		 */
		public static int z_image_gallery_span_count = 0x7f040647;
		public static int z_image_stroke_color = 0x7f040648;

		private attr() {}
	}
	public static final class id {
		/**
		 * 剪裁按钮
		 */
		public static int btn_clip = 0x7f0a008e;
		public static int btn_text = 0x7f0a0096;
		public static int btn_undo = 0x7f0a0097;
		public static int cg_colors = 0x7f0a00ab;
		public static int cr_red = 0x7f0a00d5;
		public static int cr_white = 0x7f0a00d6;
		/**
		 * 输入文字
		 */
		public static int et_text = 0x7f0a0146;
		public static int frameLayout = 0x7f0a01a1;
		/**
		 * 剪裁界面的返回按钮
		 */
		public static int iBtnBack = 0x7f0a01c1;
		/**
		 * 剪裁界面的完成按钮
		 */
		public static int iBtnDone = 0x7f0a01c2;
		public static int ib_clip_cancel = 0x7f0a01c3;
		public static int ib_clip_done = 0x7f0a01c4;
		public static int ib_clip_rotate = 0x7f0a01c5;
		/**
		 * 图片画板
		 */
		public static int image_canvas = 0x7f0a01cf;
		public static int layout_op_sub = 0x7f0a0200;
		public static int rb_doodle = 0x7f0a0316;
		public static int rb_mosaic = 0x7f0a0317;
		public static int rg_modes = 0x7f0a0323;
		public static int toolbar = 0x7f0a03ca;
		public static int tv_clip_reset = 0x7f0a03ed;
		/**
		 * 第一层
		 */
		public static int vs_op = 0x7f0a0439;
		/**
		 * 第二层
		 */
		public static int vs_op_sub = 0x7f0a043a;

		private id() {}
	}
	public static final class layout {
		public static int image_color_layout_zjh = 0x7f0d006d;
		public static int image_edit_activity_zjh = 0x7f0d006f;
		/**
		 * 剪切编辑器
		 */
		public static int image_edit_clip_layout_zjh = 0x7f0d0071;
		/**
		 * 图片编辑器界面
		 */
		public static int image_edit_opt_layout_zjh = 0x7f0d0073;
		public static int image_text_dialog_zjh = 0x7f0d007a;

		private layout() {}
	}
	public static final class string {
		/**
		 * 取消
		 */
		public static int z_image_cancel = 0x7f130333;
		/**
		 * 剪裁
		 */
		public static int z_image_clip = 0x7f130334;
		/**
		 * 完成
		 */
		public static int z_image_done = 0x7f130335;
		public static int z_image_mosaic_tip = 0x7f130336;
		public static int z_image_reset = 0x7f130337;
		public static int z_image_rotate = 0x7f130338;
		public static int z_image_text = 0x7f130339;
		public static int z_image_undo = 0x7f13033a;

		private string() {}
	}
	public static final class dimen {
		/**
		 * 画笔大小
		 */
		public static int z_image_color = 0x7f07035e;
		public static int z_image_color_margin = 0x7f07035f;
		public static int z_image_mode_space = 0x7f070360;

		private dimen() {}
	}
	public static final class color {
		/**
		 * 强调色
		 */
		public static int z_image_color_accent = 0x7f0603d1;
		/**
		 * 黑色
		 */
		public static int z_image_color_black = 0x7f0603d2;
		/**
		 * 蓝色
		 */
		public static int z_image_color_blue = 0x7f0603d3;
		/**
		 * 青色
		 */
		public static int z_image_color_cyan = 0x7f0603d4;
		/**
		 * 主色
		 */
		public static int z_image_color_primary = 0x7f0603d5;
		public static int z_image_color_red = 0x7f0603d6;
		/**
		 * 白色
		 */
		public static int z_image_color_white = 0x7f0603d7;
		/**
		 * 黄色
		 */
		public static int z_image_color_yellow = 0x7f0603d8;
		public static int image_color_text_zjh = 0x7f0600c1;

		private color() {}
	}
	public static final class drawable {
		public static int image_bg_bottom = 0x7f080184;
		public static int image_btn_cancel = 0x7f080187;
		public static int image_btn_clip = 0x7f080188;
		public static int image_btn_doodle = 0x7f080189;
		public static int image_btn_mosaic = 0x7f08018b;
		public static int image_btn_ok = 0x7f08018c;
		public static int image_btn_rotate = 0x7f08018d;
		public static int image_btn_text = 0x7f08018e;
		public static int image_btn_undo = 0x7f08018f;
		/**
		 * 返回按钮
		 */
		public static int image_ic_back = 0x7f080193;
		/**
		 * 完成按钮
		 */
		public static int image_ic_baseline_done_24 = 0x7f080194;

		private drawable() {}
	}
	public static final class mipmap {
		public static int image_ic_adjust = 0x7f100009;
		public static int image_ic_cancel = 0x7f10000a;
		public static int image_ic_cancel_pressed = 0x7f10000b;
		public static int image_ic_clip = 0x7f10000c;
		public static int image_ic_clip_checked = 0x7f10000d;
		public static int image_ic_delete = 0x7f10000e;
		public static int image_ic_doodle = 0x7f10000f;
		public static int image_ic_doodle_checked = 0x7f100010;
		public static int image_ic_mosaic = 0x7f100011;
		public static int image_ic_mosaic_checked = 0x7f100012;
		public static int image_ic_ok = 0x7f100013;
		public static int image_ic_ok_pressed = 0x7f100014;
		/**
		 * 旋转
		 */
		public static int image_ic_rotate = 0x7f100015;
		public static int image_ic_rotate_pressed = 0x7f100016;
		/**
		 * 文字
		 */
		public static int image_ic_text = 0x7f100017;
		public static int image_ic_text_checked = 0x7f100018;
		public static int image_ic_undo = 0x7f100019;
		public static int image_ic_undo_disable = 0x7f10001a;

		private mipmap() {}
	}
	public static final class styleable {
		public static int [] ImageColorRadio = { 0x7f040645, 0x7f040648 };
		public static int ImageColorRadio_z_image_color = 0;
		public static int ImageColorRadio_z_image_stroke_color = 1;

		private styleable() {}
	}
	public static final class style {
		public static int ZImageDialogAnimation = 0x7f1404b1;
		public static int ZImageEditTheme = 0x7f1404b2;
		public static int ZImageTextDialog = 0x7f1404b3;

		private style() {}
	}
	private R() {}
}
