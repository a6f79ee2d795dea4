// Stand-in for the JPush push SDK (a remote push service): no device is registered for push
// here, so the registration id is empty.
package cn.jpush.android.api;

import android.content.Context;

/**
 * The context is ignored; the real JPush SDK returns the id it assigns once the device registers.
 */
public class JPushInterface {

	public static String getRegistrationID(Context context) {
		return "";
	}
}
