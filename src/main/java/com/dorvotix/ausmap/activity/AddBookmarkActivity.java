/*
 * Collects a name for a new bookmark at a map position passed in by the caller, then stores it
 * through the shared BookmarkManager instance. onCreate reads longitude, latitude and level from
 * the "addFavouriteBundle" extra, so the caller must supply that bundle. A click on save checks
 * the trimmed name and either shows an alert or adds the bookmark and closes with RESULT_OK.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvotix.ausmap.manager.BookmarkManager;

//------------------------------------------------------------------------------
/*
 * Add bookmark activity. Accepts bookmark name
 * 
 */
//------------------------------------------------------------------------------
public class AddBookmarkActivity extends Activity implements android.view.View.OnClickListener {

	private EditText _favouriteNameEditText = null;
	private Button _saveFavouriteButton = null;

	/**
	 * The -1 values are replaced in onCreate by what the bundle holds; a key missing from the
	 * bundle reads as 0.
	 */
	private double _longitude = -1;
	private double _latitude = -1;
	private int _level = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addbookmarkview);

		_favouriteNameEditText = (EditText) findViewById(R.id.favouriteNameEditText);
		_favouriteNameEditText.requestFocus();

		_saveFavouriteButton = (Button) findViewById(R.id.saveFavouriteButton);
		_saveFavouriteButton.setOnClickListener(this);

		Bundle bundle = getIntent().getBundleExtra("addFavouriteBundle");

		_longitude = bundle.getDouble("longitude");
		_latitude = bundle.getDouble("latitude");
		_level = bundle.getInt("level");
	}

	public void onClick(View view) {
		if (view == _saveFavouriteButton) {
			// Trimming makes a name of only spaces count as empty; for example "   " becomes ""
			// and brings up the alert.
			String name = _favouriteNameEditText.getText().toString().trim();
			if (name.equals("")) {
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage("Please enter the name");
				alert.show();
			}
			else {
				// Any exception from the manager keeps this screen open with an alert so the user
				// can retry; the result is set only after a successful add.
				try {
					BookmarkManager favouriteManager = BookmarkManager.getInstance();
					favouriteManager.addBookmark(name, _longitude, _latitude, _level);

					// No data intent is returned, so the caller learns only that a bookmark was
					// added.
					setResult(RESULT_OK);
					finish();
				}
				catch (Exception e) {
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setMessage("Adding bookmark failed. Please try again later.");
					alert.show();
				}
			}
		}
	}
}
