package com.priromex.common;

public final class R {
	
	public static final class drawable {
		public static int baseline_audio_file_24 = 0x7f080089;
        /**
         * gif
         */
		public static int ic_gif = 0x7f08016d;

		private drawable() {}
	}
	public static final class string {

        /**
         * 确定
         */
		public static int button_ok = 0x7f1300ac;

		private string() {}
	}

	private R() {}

}
