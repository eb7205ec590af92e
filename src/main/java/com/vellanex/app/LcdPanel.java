/*
 * Keeps the main screen's LCD row views and its lock and pause toggles. They are looked up once
 * from the activity's layout, so other code reaches them through this one object. clearDisplay
 * empties every row, and resetButtons unchecks both toggles and clears the lock flag.
 */
package com.vellanex.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The LCD rows on the main screen, and the lock and pause toggles beside them.
 */
class LcdPanel {
	TextView statusRowView;
	TextView line1View, line2View, line3View, line4View, line5View;
	ToggleButton lockToggle;
	ToggleButton pauseToggle;
	/**
	 * Mirrors lockToggle. The activity's click handler sets it, and resetButtons clears it
	 * together with the toggle so the two stay in step.
	 */
	boolean keysLocked = false;

	LcdPanel(Activity activity) {
		statusRowView = activity.findViewById(R.id.status_row);
		line1View = activity.findViewById(R.id.line1);
		line2View = activity.findViewById(R.id.line2);
		line3View = activity.findViewById(R.id.line3);
		line4View = activity.findViewById(R.id.line4);
		line5View = activity.findViewById(R.id.line5);
		lockToggle = activity.findViewById(R.id.lock_toggle);
		pauseToggle = activity.findViewById(R.id.pause_toggle);
	}

	void clearDisplay() {
		for (TextView row : new TextView[] {statusRowView, line1View, line2View, line3View, line4View, line5View}) {
			row.setText("");
		}
		// After clearing, the fifth row stays hidden until a later update shows it again.
		line5View.setVisibility(View.GONE);
	}

	void resetButtons() {
		lockToggle.setChecked(false);
		pauseToggle.setChecked(false);
		keysLocked = false;
	}
}
