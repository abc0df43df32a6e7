package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotix.ausmap.manager.MapManager;

import java.util.ArrayList;

public class RoutingActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView _routingListView = null;
	private TextView _totalTimeTextView = null;
	private TextView _totalDistanceTextView = null;
	private TextView _copyrightTextView = null;
	private double[] _longitudes = null;
	private double[] _latitudes = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.routingview);
        _routingListView = (ListView)this.findViewById(R.id.routingListView);
        _totalTimeTextView = (TextView)this.findViewById(R.id.totalTimeTextView);
        _totalDistanceTextView = (TextView)this.findViewById(R.id.totalDistanceTextView);
        _copyrightTextView = (TextView)this.findViewById(R.id.copyrightTextView);
        
        Bundle routingBundle = getIntent().getBundleExtra("routingBundle");
        ArrayList<String> steps = routingBundle.getStringArrayList("routingSteps");
        ArrayList<Spanned> spannedSteps = new ArrayList<Spanned>();
        int index = 0;
        // Both arrays are sized to the step count, so index i holds the point of list row i, which
        // onItemClick relies on.
        _longitudes = new double[steps.size()];
        _latitudes = new double[steps.size()];
        String[] stepStrings = null;
        String htmlStep = "";
        String[] longlatStep = null;
        // each step is "<html text>#<longitude>,<latitude>"; the text may hold '#' itself, as in the
        // entity "&#39;", so only the last '#' splits
        for (String step : steps) {
        	// Each step must hold a '#' followed by two comma-separated numbers. For example,
        	// "Don&#39;t turn#151.2,-33.8" splits into "Don&#39;t turn" and "151.2,-33.8", so
        	// longitude 151.2 and latitude -33.8.
        	stepStrings = step.split("#(?=[^#]*$)");
        	htmlStep = stepStrings[0];
        	longlatStep = stepStrings[1].split(",");
        	_longitudes[index] = Double.parseDouble(longlatStep[0]);
        	_latitudes[index] = Double.parseDouble(longlatStep[1]);
        	
        	spannedSteps.add(Html.fromHtml(htmlStep));
        	index++;
        }
        String routingText = routingBundle.getString("routingText");
        String[] tokenisedString = routingText.split(":", 3);
        String totalTime = tokenisedString[0];
        String totalDistance = tokenisedString[1];
        String copyright = tokenisedString[2];
        
        // Each row is inflated from resultview, with the step's styled text placed in
        // resultFtsTextView.
        ArrayAdapter<Spanned> stepsAdapter = new ArrayAdapter<Spanned>(this, R.layout.resultview, R.id.resultFtsTextView, spannedSteps);
        _routingListView.setAdapter(stepsAdapter);
        _routingListView.setOnItemClickListener(this);
        
        _totalTimeTextView.setText(Html.fromHtml("Total time: <b>" + totalTime + "</b>"));
        _totalDistanceTextView.setText(Html.fromHtml("Total distance: <b>" + totalDistance + "</b>"));
        _copyrightTextView.setTextSize(7);
        _copyrightTextView.setText(Html.fromHtml("<b>" + copyright + "</b>"));
    }

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// pos indexes the parallel arrays filled in onCreate. The current level is passed back, so
		// only the position changes, not the zoom.
		MapManager.getInstance().goToPosition(_longitudes[pos], _latitudes[pos], MapManager.getInstance().getLevel());
		this.finish();
	}

}
