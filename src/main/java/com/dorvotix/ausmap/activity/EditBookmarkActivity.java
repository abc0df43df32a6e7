/*
 * Lets the user edit a bookmark's name and hands the new name back to the caller instead of saving
 * it. onCreate fills the text field from "name" in the "renameBookmarkBundle" extra. On the rename
 * click, a non-blank trimmed name goes back as "newName" inside a "renameBundle" extra with
 * RESULT_OK, and the caller applies the change.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

//------------------------------------------------------------------------------
/*
 * Edit bookmark activity. Accepts bookmark location name
 * 
 */
//------------------------------------------------------------------------------
public class EditBookmarkActivity extends Activity implements android.view.View.OnClickListener {

	private EditText _nameEditText = null;
	private Button _renameButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editbookmarkview);

		String name = getIntent().getBundleExtra("renameBookmarkBundle").getString("name");

		_nameEditText = (EditText) findViewById(R.id.nameEditText);
		_nameEditText.setText(name);

		_nameEditText.requestFocus();

		_renameButton = (Button) findViewById(R.id.renameBookmarkButton);
		_renameButton.setOnClickListener(this);
	}

	public void onClick(View view) {
		if (view == _renameButton) {
			String newName = _nameEditText.getText().toString().trim();
			if (newName.equals("")) {
				// Skips the dialog while the activity is already closing, because a dialog needs a
				// live window to attach to.
				if (!isFinishing()) {
					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setTitle("Aus Map");
					alert.setMessage("Please enter the bookmark name");
					alert.show();

					// Clearing the field removes whitespace-only text such as "  ", so the user
					// starts again from an empty field.
					_nameEditText.setText("");
					_nameEditText.requestFocus();
				}
			}
			else {
				Bundle newNameBundle = new Bundle();
				newNameBundle.putString("newName", newName);

				// A fresh Intent serves only to carry the result extras back to the calling
				// activity.
				Intent intent = new Intent();
				intent.putExtra("renameBundle", newNameBundle);

				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
