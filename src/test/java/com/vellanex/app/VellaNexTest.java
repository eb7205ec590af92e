/*
 * Checks under Robolectric that the main screen opens idle, and that values entered through
 * SettingsActivity's preferences are what startSession reads into the activity's fields.
 */
package com.vellanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VellaNexTest {

	@Test
	public void screenOpensIdle() {
		VellaNex activity = Robolectric.buildActivity(VellaNex.class).setup().get();
		assertEquals(View.VISIBLE, activity.startStreamButton.getVisibility());
		assertTrue(activity.startStreamButton.isEnabled());
		assertFalse(activity.stopButton.isEnabled());
		for (int id : VellaNex.KEY_IDS) {
			assertFalse(activity.findViewById(id).isEnabled());
		}
		assertEquals(View.VISIBLE, activity.idleLayout.getVisibility());
		// INVISIBLE, not GONE, so the status text keeps its layout space while idle.
		assertEquals(View.INVISIBLE, activity.controlStatusText.getVisibility());
		assertEquals(View.GONE, activity.lcdPanel.line5View.getVisibility());
		assertFalse(activity.lcdPanel.lockToggle.isChecked());
		assertFalse(activity.lcdPanel.pauseToggle.isChecked());
		// setup() has already run onCreateOptionsMenu, so optionsMenu is set, and stop is hidden
		// because the stop button is disabled.
		assertFalse(activity.optionsMenu.findItem(R.id.action_stop).isVisible());
		assertTrue(activity.optionsMenu.findItem(R.id.action_settings).isVisible());
	}

	@Test
	public void settingsFromTheMenuAreWhatASessionUses() throws Exception {
		VellaNex activity = Robolectric.buildActivity(VellaNex.class).setup().get();
		// The menu's Intent is captured instead of started, then used to build the settings
		// screen. Its preference setters write to the default shared preferences that startSession
		// reads.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((EditTextPreference) settings.findPreference("server_host")).setText("localhost");
		((EditTextPreference) settings.findPreference("server_port")).setText("1");
		((EditTextPreference) settings.findPreference("timeout")).setText("1500");
		((EditTextPreference) settings.findPreference("buffer_multiplier")).setText("3");
		((CheckBoxPreference) settings.findPreference("keep_awake")).setChecked(true);

		// Port 1 on localhost only has to be read into the fields; the test doesn't need the
		// connection to succeed.
		activity.startStreamButton.performClick();
		assertEquals("localhost", activity.serverHost);
		assertEquals(1, activity.serverPort);
		assertEquals(1500, activity.timeoutMs);
		assertEquals(3, activity.bufferMultiplier);
		assertTrue(activity.keepAwake);
		// keep_awake must reach the window's FLAG_KEEP_SCREEN_ON straight after start.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Waiting on task.get() and then idling the main looper lets the session end, and run
		// whatever it posted to the UI thread, before the test returns.
		activity.task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
