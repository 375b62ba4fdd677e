/*
 * Holds one integer under the nested class drawable, and private constructors block instances of
 * both classes.
 */
package com.selvevik.AlarmReceiverRes;

public final class AlarmReceiverResources {
	private AlarmReceiverResources() {}

	public static final class drawable {
		private drawable() {}

		public static int icon_noti = 2131231042;
	}
}
