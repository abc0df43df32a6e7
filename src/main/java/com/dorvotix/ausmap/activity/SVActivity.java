package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dorvotix.ausmap.view.SVView;

/**
 * Street view activity. Shows the street view of the location whose id comes in the "svData"
 * bundle under "svId".
 */
public class SVActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Full screen, as the map screen is; both must come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int svId = this.getIntent().getBundleExtra("svData").getInt("svId");
        this.setContentView(new SVView(this, svId));
    }
}
