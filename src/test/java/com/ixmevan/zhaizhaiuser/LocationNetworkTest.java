/*
 * Robolectric test of how MainActivity follows the device position and the network state.
 * moveDeviceTo feeds a location to the shadow LocationManager. setNetwork sets both the mobile and
 * wifi network info and then sends the connectivity broadcast, so the app's receivers see one
 * consistent state.
 */
package com.ixmevan.zhaizhaiuser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmevan.zhaizhaiuser.all.Const;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LocationNetworkTest extends AppTestBase {

	private static void moveDeviceTo(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		// This broadcast tells registered receivers to read the connectivity state set above.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Each resume saves the device position; on loss the app says so, on reconnect it relocates. */
	@Test
	public void savesPositionAndFollowsTheNetwork() {
		MainActivity main = start(MainActivity.class);
		moveDeviceTo(30.52, 114.31);
		settle();
		assertEquals("30.52", pref(Const.lat));
		assertEquals("114.31", pref(Const.lng));

		setNetwork(false);
		settle();
		assertEquals("网络已断开！", toast());

		setNetwork(true);
		settle();
		moveDeviceTo(30.60, 114.20);
		settle();
		// The stored value is the double's string form, so 30.60 is saved as 30.6.
		assertEquals("30.6", pref(Const.lat));
		main.finish();
	}
}
