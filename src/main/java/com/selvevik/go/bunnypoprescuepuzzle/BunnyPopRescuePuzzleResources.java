/*
 * Groups integer values into the nested classes drawable, string and mipmap, read by qualified
 * names such as string.app_name; private constructors stop any of the four classes from being
 * instantiated.
 */
package com.selvevik.go.bunnypoprescuepuzzle;

public final class BunnyPopRescuePuzzleResources {
	private BunnyPopRescuePuzzleResources() {}

	public static final class drawable {
		private drawable() {}

		public static int app_banner = 2131230825;
		public static int unity_static_splash = 2131231237;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131886116;
		public static int com_google_firebase_crashlytics_mapping_file_id = 2131886146;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int app_icon = 2131689472;
		public static int app_icon_round = 2131689473;
	}
}
