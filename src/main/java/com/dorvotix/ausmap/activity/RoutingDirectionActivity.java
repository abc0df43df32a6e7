/*
 * Collects a route's origin and destination and returns them to the caller. Each end can be typed,
 * filled from a map pick, or, for the origin only, set to the device location. Points come from
 * the intent's "directionData" or from PickMapActivity. Each point shows a placeholder and starts
 * a background reverse geocode, whose address is posted back through _handler to replace it.
 * _originalOriginText and _originalDestinationText remember the text shown for a pick. While a
 * field still shows that text, Get Directions sends the "lat,lon" coordinates instead. The result
 * goes back as "routingBundle" with "origin" and "destination".
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class RoutingDirectionActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Matches the map pick result in onActivityResult to the request made in _showMap.
	 */
	private final int PICK_MAP_CODE = 1;
	private Button _reverseButton = null;
	private Button _getDirectionsButton = null;
	private ImageButton _pickMapOriginButton = null;
	private ImageButton _pickMapDestinationButton = null;
	private EditText _originEditText = null;
	private EditText _destinationEditText = null;
	private CheckBox _useMyLocationAsOriginCheckBox = null;
	private Handler _handler = null;
	/**
	 * The text shown for the picked origin point. It is null until a point is picked, so typed
	 * text is never swapped for coordinates.
	 */
	private String _originalOriginText = null;
	/**
	 * -1 marks that no origin point has been picked.
	 */
	private double _originLongitude = -1;
	private double _originLatitude = -1;
	private String _originalDestinationText = null;
	private double _destinationLongitude = -1;
	private double _destinationLatitude = -1;
	/**
	 * Tells onActivityResult which field the picked point fills.
	 */
	private boolean _pickMapForOrigin = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.routingdirectionview);
        
        _handler = new Handler();
        
        _reverseButton = (Button)this.findViewById(R.id.reverseButton);
        _reverseButton.setOnClickListener(this);
        
        _getDirectionsButton = (Button)this.findViewById(R.id.getDirectionButton);
        _getDirectionsButton.setOnClickListener(this);
        
        _pickMapOriginButton = (ImageButton)this.findViewById(R.id.pickMapOriginButton);
        _pickMapOriginButton.setOnClickListener(this);
        
        _pickMapDestinationButton = (ImageButton)this.findViewById(R.id.pickMapDestinationButton);
        _pickMapDestinationButton.setOnClickListener(this);
        
        _originEditText = (EditText)this.findViewById(R.id.originEditText);
        _destinationEditText = (EditText)this.findViewById(R.id.destinationEditText);
        _destinationEditText.requestFocus();
        _useMyLocationAsOriginCheckBox = (CheckBox)this.findViewById(R.id.myLocationCheckBox);
        _useMyLocationAsOriginCheckBox.setOnCheckedChangeListener(this);
        
        Bundle directionData = getIntent().getBundleExtra("directionData");
        if (directionData != null) {
        	// The listener is already registered, so turning the box on here also runs
        	// onCheckedChanged, which moves focus to the destination.
        	_useMyLocationAsOriginCheckBox.setChecked(directionData.getBoolean("useMyLocation"));
        	_originEditText.setEnabled(!directionData.getBoolean("useMyLocation"));
        	// Because of the else-if, when the bundle holds a destination point any origin point
        	// in it is ignored.
        	if (directionData.containsKey("destinationLongitude")) {
                _destinationLongitude = directionData.getDouble("destinationLongitude");
                _destinationLatitude = directionData.getDouble("destinationLatitude");
                
                // The placeholder is set before geocoding starts because
                // _reverseGeocodeDestination records the field's current text as the one that
                // stands for the point.
                if (!directionData.containsKey("destinationText")) {
                	_destinationEditText.setText("Location On Map ...");
                	_reverseGeocodeDestination();
                } else
                	_destinationEditText.setText(directionData.getString("destinationText").replace(",", " ").trim());
        	} else if (directionData.containsKey("originLongitude")) {
                _originLongitude = directionData.getDouble("originLongitude");
                _originLatitude = directionData.getDouble("originLatitude");
                
                if (!directionData.containsKey("originText")) {
                	_originEditText.setText("Location On Map ...");
                	_reverseGeocodeOrigin();
                } else
                	_originEditText.setText(directionData.getString("originText").replace(",", " ").trim());
        	}
        }
    }

	@Override
	public void onClick(View v) {
		// Only the texts swap. The picked coordinates and remembered texts stay with their side,
		// so after a swap a field only maps to coordinates if its new text equals the one
		// remembered for that side.
		if (v == _reverseButton) {
			String temp = _originEditText.getText().toString();
			_originEditText.setText(_destinationEditText.getText());
			_destinationEditText.setText(temp);
			// The origin field now holds the old destination. Clearing the box lets that text be
			// used, and the listener re-enables the field.
			if (_useMyLocationAsOriginCheckBox.isChecked())
        		_useMyLocationAsOriginCheckBox.setChecked(false);
		} else if (v == _getDirectionsButton) {
			String origin = _originEditText.getText().toString().trim();
			String destination = _destinationEditText.getText().toString().trim();
			// use the picked coordinates while the text still shows the geocoded address or its placeholder
			if (_originLongitude != -1 && _originLatitude != -1 && _originalOriginText != null && _originalOriginText.equals(origin))
        		origin = _originLatitude + "," + _originLongitude;
			// Latitude goes first. For example, a picked point at latitude -33.87, longitude
			// 151.21 is sent as "-33.87,151.21".
			if (_destinationLongitude != -1 && _destinationLatitude != -1 && _originalDestinationText != null && _originalDestinationText.equals(destination))
        		destination = _destinationLatitude + "," + _destinationLongitude;
			
			// An empty origin is accepted only when the device location stands in for it.
			if (origin.equals("") && !_useMyLocationAsOriginCheckBox.isChecked()) {
	            AlertDialog dialog = new AlertDialog.Builder(this).create();
	            dialog.setMessage("Please enter the origin");
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.show();
	            _originEditText.requestFocus();
			} else if (destination.equals("")) {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
	            dialog.setMessage("Please enter the destination");
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.show();
	            _destinationEditText.requestFocus();	
			} else {
				Bundle bundle = new Bundle();
				// The checkbox overrides whatever the origin field holds, including coordinates
				// built above.
				if (_useMyLocationAsOriginCheckBox.isChecked())
	        		origin = "My Location";
				bundle.putString("origin", origin);
				bundle.putString("destination", destination);
				
				Intent data = new Intent();
				data.putExtra("routingBundle", bundle);
				
				// The caller reads both values from the "routingBundle" extra of this result.
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (v == _pickMapOriginButton) {
			_pickMapForOrigin = true;
			// Clearing the box keeps "My Location" from overriding the point about to be picked.
			_useMyLocationAsOriginCheckBox.setChecked(false);
			_showMap();
		} else if (v == _pickMapDestinationButton) {
			_pickMapForOrigin = false;
			_showMap();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The origin field is locked while the device location is the origin. Focus moves to
		// whichever field still needs input.
		_originEditText.setEnabled(!isChecked);
		if (isChecked)
			_destinationEditText.requestFocus();
		else
			_originEditText.requestFocus();
	}
	
	private void _showMap() {
		Intent pickMapIntent = new Intent(this, PickMapActivity.class);
		// The chosen point arrives in onActivityResult under PICK_MAP_CODE.
		startActivityForResult(pickMapIntent, PICK_MAP_CODE);
	}
	
	private void _reverseGeocodeOrigin() {
		// Until its address arrives, or if none does, the placeholder stands for the picked point
		_originalOriginText = _originEditText.getText().toString();
		// The point is copied into finals so the thread and its posted callback check against the
		// pick they were started for.
		final double latitude = _originLatitude;
		final double longitude = _originLongitude;
		Thread t = new Thread(new Runnable() {
        	
			public void run() {
				// The latitude and longitude are sent as one address parameter, joined by an
				// encoded space.
				String reverseGeocodeUrl = "http://maps.googleapis.com/maps/api/geocode/xml?address=" + latitude + "%20" + longitude + "&sensor=true";
                // The stream is closed by try-with-resources. Any failure, from network errors to
                // a reply with no formatted_address element, is swallowed by the empty catch,
                // leaving the placeholder in place.
                try (InputStream stream = new URL(reverseGeocodeUrl).openStream()) {
    	            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    	            // Takes the text of the first formatted_address element in the reply.
    	            final String address = doc.getElementsByTagName("formatted_address").item(0).getFirstChild().getNodeValue();
    	            // Views may only be changed on the main thread, so the update is posted
    	            // through the handler created in onCreate.
    	            _handler.post(new Runnable() {

						public void run() {
							// the address of an earlier pick does not replace a later one
							if (latitude == _originLatitude && longitude == _originLongitude) {
								_originEditText.setText(address);
								// Remembering the address lets a field that still shows it resolve
								// to the picked coordinates.
								_originalOriginText = address;
							}
						}
    	            	
    	            });
                } catch (Exception e) {}
                
        	}
		});
        
		t.start();
	}
	
	private void _reverseGeocodeDestination() {
		// Until its address arrives, or if none does, the placeholder stands for the picked point
		_originalDestinationText = _destinationEditText.getText().toString();
		// Same steps as for the origin, applied to the destination fields.
		final double latitude = _destinationLatitude;
		final double longitude = _destinationLongitude;
		Thread t = new Thread(new Runnable() {
        	
			public void run() {
				String reverseGeocodeUrl = "http://maps.googleapis.com/maps/api/geocode/xml?address=" + latitude + "%20" + longitude + "&sensor=true";
                try (InputStream stream = new URL(reverseGeocodeUrl).openStream()) {
    	            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    	            final String address = doc.getElementsByTagName("formatted_address").item(0).getFirstChild().getNodeValue();
    	            _handler.post(new Runnable() {

						public void run() {
							// the address of an earlier pick does not replace a later one
							if (latitude == _destinationLatitude && longitude == _destinationLongitude) {
								_destinationEditText.setText(address);
								_originalDestinationText = address;
							}
						}
    	            	
    	            });
                } catch (Exception e) {}
                
        	}
		});
        
		t.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick changes nothing. A successful one carries "longitude" and "latitude" in
		// its "pickData" bundle.
		if (requestCode == PICK_MAP_CODE && resultCode == RESULT_OK) {
			Bundle pickDataBundle = data.getBundleExtra("pickData");
            
			double longitude = pickDataBundle.getDouble("longitude");
            double latitude = pickDataBundle.getDouble("latitude");
            
            if (_pickMapForOrigin) {
            	_originLongitude = longitude;
            	_originLatitude = latitude;
            	
            	// The placeholder goes in first so _reverseGeocodeOrigin records it as the text
            	// standing for this point.
            	_originEditText.setText("Location On Map ...");
            	_reverseGeocodeOrigin();
            } else {
            	_destinationLongitude = longitude;
                _destinationLatitude = latitude;
                
                _destinationEditText.setText("Location On Map ...");
            	_reverseGeocodeDestination();
            }
		}
	}
}
