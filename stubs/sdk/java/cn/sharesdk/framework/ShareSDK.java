// Stand-in for the ShareSDK social-share SDK (a remote service): there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

/**
 * initSDK has an empty body here, while ShareSDK's own sets the SDK up before any share.
 */
public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
