/*
 * Asks for a zoom level, checks it against the range 1 to MapManager.MAX_LEVEL, and if it is valid
 * tells the shared MapManager to jump to that level before closing. The cancel button closes with
 * no change. No result is set, because the level change is made directly on the manager singleton,
 * and other code sees it through that shared state.
 */
package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvotix.ausmap.manager.MapManager;

//------------------------------------------------------------------------------
/*
 * Input leve activity. Accepts a level value
 * 
 */
//------------------------------------------------------------------------------
public class InputLevelActivity extends Activity implements android.view.View.OnClickListener {

	private EditText _levelEditText = null;
	private Button _goButton = null;
	private Button _cancelButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inputlevelview);

		_levelEditText = (EditText) findViewById(R.id.levelEditText);

		_goButton = (Button) findViewById(R.id.goLevelButton);
		_goButton.setOnClickListener(this);

		_cancelButton = (Button) findViewById(R.id.cancelLevelButton);
		_cancelButton.setOnClickListener(this);
	}

	public void onClick(View view) {
		if (view == _goButton) {
			String levelText = _levelEditText.getText().toString().trim();
			// Blank input gets its own message and keeps focus in the field, separate from the
			// range check below.
			if (levelText.equals("")) {
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage("Please enter the zooming level");
				alert.show();

				_levelEditText.requestFocus();
			}
			else {
				// Text that does not parse as an int, such as a number too large for one, counts as
				// out of range.
				int level = 0;
				try {
					level = Integer.parseInt(levelText);
				} catch (NumberFormatException e) {
				}
				// A failed parse leaves level at 0, which fails the lower bound; for example "0"
				// and "-3" are rejected, and "5" passes only if MAX_LEVEL is at least 5.
				if (level < 1 || level > MapManager.MAX_LEVEL) {
					// Clears the bad value so the user types a new one; the dialog explains why.
					_levelEditText.setText("");

					AlertDialog alert = new AlertDialog.Builder(this).create();
					alert.setMessage("Zooming level value out of range");
					alert.show();
				}
				else {
					MapManager mapManager = MapManager.getInstance();
					// The jump is applied before finish, so the map is already at the new level
					// when this screen closes.
					mapManager.goToLevel(level);

					finish();
				}
			}
		}
		else if (view == _cancelButton) {
			finish();
		}
	}
}
