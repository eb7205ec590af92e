/*
 * Runs the main screen. Start reads the session settings, swaps the idle views for the session
 * views and launches a ConnectionTask, which the screen drives through shared fields:
 * pendingKeyCode from the D-pad and paused from the pause toggle. The task calls back into
 * sendBluetooth, setKeysEnabled and onConnectionError. An error either starts the session again,
 * up to RECONNECT_TRIES times, or ends in a dialog. The runtime count and its day are kept in the
 * default preferences.
 */
package com.vellanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The main screen: the LCD panel, start and stop, the D-pad and the session's settings.
 */
public class VellaNex extends Activity {
	/**
	 * The order fixes the key codes, since each handler stores index + 1: up 1, down 2, left 3,
	 * right 4, OK 5.
	 */
	static final int[] KEY_IDS = {R.id.key_up, R.id.key_down, R.id.key_left, R.id.key_right, R.id.key_ok};
	/**
	 * The standard Serial Port Profile UUID, used for the RFCOMM socket in sendBluetooth.
	 */
	static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int RECONNECT_TRIES = 3;
	// Sessions that end on purpose are not reconnected.
	static final List<String> FINAL_ERRORS = Arrays.asList("Server requested disconnect", "Trial period ended for today");

	// No registration exists in this client, so the trial limit always applies.
	final boolean unregistered = true;
	/**
	 * The count and its yyyyMMdd day go to preferences together, so a restart on the same day
	 * keeps the count.
	 */
	long totalRuntime = 0;
	String lastRunDay = "";

	String serverHost;
	int serverPort;
	int timeoutMs;
	int bufferMultiplier;
	boolean keepAwake;
	String bluetoothAddress = "";
	BluetoothSocket bluetoothSocket;

	boolean reconnectEnabled = false;
	/**
	 * Counts reconnects since the last start press or dialog. droppedMessage keeps the error that
	 * caused the first reconnect.
	 */
	int reconnectCount = 0;
	String droppedMessage;

	Button startStreamButton;
	Button stopButton;
	TextView controlStatusText;
	View dPadLayout;
	View idleLayout;
	LcdPanel lcdPanel;
	Menu optionsMenu;
	ConnectionTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Writes the XML defaults only for keys never set, so intSetting normally finds a value.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		startStreamButton = findViewById(R.id.start_button);
		stopButton = findViewById(R.id.stop_button);
		controlStatusText = findViewById(R.id.control_status);
		dPadLayout = findViewById(R.id.dpad);
		idleLayout = findViewById(R.id.idle_layout);
		lcdPanel = new LcdPanel(this);

		startStreamButton.setOnClickListener(v -> {
			// A manual start clears the reconnect state, so an earlier dropped session's count and
			// message don't carry over.
			reconnectEnabled = false;
			resetReconnectCount();
			startSession();
		});
		stopButton.setOnClickListener(v -> stopSession());
		for (int i = 0; i < KEY_IDS.length; i++) {
			// Copied per iteration, so each lambda keeps its own code. A press is only stored on
			// the task, not sent from here.
			final int keyCode = i + 1;
			findViewById(KEY_IDS[i]).setOnClickListener(v -> task.pendingKeyCode = keyCode);
		}
		lcdPanel.lockToggle.setOnClickListener(v -> {
			lcdPanel.keysLocked = lcdPanel.lockToggle.isChecked();
			// Keys come back only while a session runs, with the lock off and control granted.
			if (stopButton.isEnabled()) {
				setKeysEnabled(!lcdPanel.keysLocked && task.controlState);
			}
		});
		lcdPanel.pauseToggle.setOnClickListener(v -> {
			// There is no task before the first start, so the toggle then changes nothing.
			if (task != null) {
				task.paused = lcdPanel.pauseToggle.isChecked();
			}
		});
	}

	SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Settings hold numbers as strings. A missing key reads as "0" and unparsable text gives 0,
	 * while " 8080 " gives 8080.
	 */
	int intSetting(SharedPreferences prefs, String key) {
		try {
			return Integer.parseInt(prefs.getString(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	void startSession() {
		SharedPreferences prefs = preferences();
		serverHost = prefs.getString("server_host", "").trim();
		serverPort = intSetting(prefs, "server_port");
		timeoutMs = intSetting(prefs, "timeout");
		bufferMultiplier = intSetting(prefs, "buffer_multiplier");
		keepAwake = prefs.getBoolean("keep_awake", false);
		bluetoothAddress = prefs.getString("bluetooth_address", "").trim();
		// Dropping any earlier socket makes sendBluetooth open a new one to the address just read.
		closeBluetooth();
		// From API 31 on, BLUETOOTH_CONNECT is requested at runtime. The request doesn't block, so
		// the session starts without waiting for the answer.
		if (!bluetoothAddress.isEmpty() && Build.VERSION.SDK_INT >= 31) {
			requestPermissions(new String[] {"android.permission.BLUETOOTH_CONNECT"}, 1);
		}

		startStreamButton.setVisibility(View.GONE);
		startStreamButton.setEnabled(false);
		idleLayout.setVisibility(View.GONE);
		stopButton.setEnabled(true);
		controlStatusText.setVisibility(View.VISIBLE);
		// optionsMenu is null until onCreateOptionsMenu has run.
		if (optionsMenu != null) {
			optionsMenu.findItem(R.id.action_stop).setVisible(true);
		}
		task = new ConnectionTask(this);
		task.execute();
	}

	void stopSession() {
		if (task != null) {
			// Only asks the task to stop; no views are reset here.
			task.cancel(true);
		}
	}

	// Called from the session's thread; a line pair goes to the Bluetooth device set in settings.
	void sendBluetooth(String line3, String line2) {
		if (bluetoothAddress.isEmpty()) {
			return;
		}
		try {
			// Opened on the first send and reused after that. Any failure closes it, so the next
			// call connects again.
			if (bluetoothSocket == null) {
				bluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress)
						.createRfcommSocketToServiceRecord(SERIAL_UUID);
				bluetoothSocket.connect();
			}
			// ISO-8859-1 turns each char from 0 to 255 into one byte, so LCD character codes reach
			// the device unchanged. line3 is written before line2.
			bluetoothSocket.getOutputStream().write((line3 + "\r\n" + line2 + "\r\n").getBytes("ISO-8859-1"));
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			closeBluetooth();
		}
	}

	void closeBluetooth() {
		try {
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when close fails, so the next send builds a new socket.
		bluetoothSocket = null;
	}

	void resetReconnectCount() {
		reconnectCount = 0;
	}

	static String today() {
		// Locale.US keeps the digits ASCII whatever the device locale, so stored and current days
		// compare as equal strings.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	void saveRuntime() {
		preferences().edit().putLong("total_runtime", totalRuntime).putString("runtime_day", today()).apply();
	}

	void loadRuntime() {
		totalRuntime = preferences().getLong("total_runtime", 0);
		lastRunDay = preferences().getString("runtime_day", "");
	}

	boolean isLastRunToday() {
		return lastRunDay.equals(today());
	}

	// ConnectionTask calls this from its own thread too, so the views change on the UI thread.
	void setKeysEnabled(final boolean enabled) {
		// runOnUiThread runs the lambda at once when already on the UI thread; otherwise it posts
		// it.
		runOnUiThread(() -> {
			for (int id : KEY_IDS) {
				findViewById(id).setEnabled(enabled);
			}
			controlStatusText.setText(enabled ? R.string.control_granted : R.string.control_none);
		});
	}

	// A session that had connected reconnects a few times; the dialog then shows why it dropped.
	void onConnectionError(String message) {
		// With reconnectEnabled true, the first three non-final errors each start a new session,
		// as the count goes 1, 2, 3. The fourth error shows the dialog.
		if (reconnectEnabled && reconnectCount < RECONNECT_TRIES && !FINAL_ERRORS.contains(message)) {
			// The post-increment means only the first retry records its message.
			if (reconnectCount++ == 0) {
				droppedMessage = message;
			}
			startSession();
			return;
		}
		// A count above zero means retries happened, so the dialog shows the first drop's reason,
		// not the last retry's.
		new AlertDialog.Builder(this)
				.setMessage(reconnectCount > 0 ? droppedMessage : message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		// Reset, so a fresh session's failures count from zero.
		reconnectEnabled = false;
		resetReconnectCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		// The menu may be built after a session has started, so the stop item follows the stop
		// button.
		menu.findItem(R.id.action_stop).setVisible(stopButton.isEnabled());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_stop) {
			stopSession();
		} else if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
		return true;
	}
}
