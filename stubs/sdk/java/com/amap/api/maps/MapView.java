// Stand-in for the AMap map view (a map renderer): a plain view that shows no map tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints only a fixed pale green, where AMap's MapView draws map tiles.
 */
public class MapView extends View {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
	}
}
