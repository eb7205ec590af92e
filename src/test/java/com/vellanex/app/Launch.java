package com.vellanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app with Robolectric as its host, not part of the test run:
 * mvn test -Dtest=Launch -Dport=PORT [-Dhost=HOST] [-Dseconds=S] [-Dkey=CODE]
 * It stores the server in the settings, presses start, prints the screen (the fifth line while shown)
 * each time it changes, presses the D-pad key CODE (1 up, 2 down, 3 left, 4 right, 5 OK) once control
 * is granted, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		VellaNex activity = Robolectric.buildActivity(VellaNex.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("server_host", System.getProperty("host", "localhost"))
				.putString("server_port", System.getProperty("port")).commit();
		int key = Integer.getInteger("key", 0);
		activity.startStreamButton.performClick();
		String shown = "";
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 15); System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			LcdPanel lcd = activity.lcdPanel;
			boolean keys = activity.findViewById(VellaNex.KEY_IDS[0]).isEnabled();
			String screen = "[" + lcd.statusRowView.getText() + "]\n[" + lcd.line1View.getText() + "]\n["
					+ lcd.line2View.getText() + "]\n[" + lcd.line3View.getText() + "]\n[" + lcd.line4View.getText()
					+ "]\n" + (lcd.line5View.getVisibility() == View.VISIBLE ? "[" + lcd.line5View.getText() + "]\n" : "")
					+ activity.controlStatusText.getText()
					+ (keys ? ", keys enabled" : ", keys disabled");
			if (!screen.equals(shown)) {
				System.out.println(shown = screen);
			}
			if (keys && key > 0) {
				activity.findViewById(VellaNex.KEY_IDS[key - 1]).performClick();
				key = 0;
			}
			Thread.sleep(50);
		}
		activity.stopButton.performClick();
	}
}
