/*
 * Shows a full-screen map in pick mode with a button underneath, and returns the longitude and
 * latitude of the point touched on the map. The layout is built in code: a vertical LinearLayout
 * in which the MapView takes the spare height, with a centred row holding the button below it. On
 * click, the touch point reported by the MapView is converted with PointUtilities at the current
 * MapManager level and sent back as "pickData" on the launching intent with RESULT_OK.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvotix.ausmap.manager.MapManager;
import com.dorvotix.ausmap.util.PointUtilities;
import com.dorvotix.ausmap.view.MapView;

//------------------------------------------------------------------------------
/*
 * Pick map activity. Accepts point clicked on
 * 
 */
//------------------------------------------------------------------------------
public class PickMapActivity extends Activity implements android.view.View.OnClickListener {

	private Button _pickItButton = null;
	private MapView _mapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		_mapView = new MapView(this);
		_mapView.setPickMode(true);
		_mapView.setDrawingCacheEnabled(true);
		// A weight of 1 in the vertical layout gives the map all the height the button row leaves
		// over, so the button stays visible at the bottom.
		_mapView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		// The MapView is passed as the listener for both detectors, so gesture and pinch callbacks
		// go to the map itself.
		_mapView.setGestureDetector(new GestureDetector(this, _mapView));
		_mapView.setScaleGestureDetector(new ScaleGestureDetector(this, _mapView));

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		_pickItButton = new Button(this);
		_pickItButton.setText(R.string.pickItButtonText);
		_pickItButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		_pickItButton.setOnClickListener(this);
		buttonLayout.addView(_pickItButton);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		// The order of addView sets the on-screen order, so the map sits above the button row.
		layout.addView(_mapView);
		layout.addView(buttonLayout);

		setContentView(layout);
	}

	public void onClick(View view) {
		if (view == _pickItButton) {
			// Index 0 holds x and index 1 holds y; the conversion uses the zoom level at the time
			// of the click, so the same pixel maps to different coordinates at different levels.
			float[] pixel = _mapView.getTouchPoint();
			double[] longlat = PointUtilities.pixelToLonglat(pixel[0], pixel[1],
					MapManager.getInstance().getLevel());

			Bundle bundle = new Bundle();
			bundle.putDouble("longitude", longlat[0]);
			bundle.putDouble("latitude", longlat[1]);

			// The launching intent is reused to carry the result, so any extras it already had are
			// sent back along with "pickData".
			Intent intent = getIntent();
			intent.putExtra("pickData", bundle);

			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
