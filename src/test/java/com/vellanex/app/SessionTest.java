package com.vellanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** What a session does, each run from the start button against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	static final String LINES = "Line one        Line two        Line three      Line four       ";

	VellaNex activity;
	ServerSocket server;
	Socket client;
	ByteArrayOutputStream played16 = new ByteArrayOutputStream();
	ByteArrayOutputStream played8 = new ByteArrayOutputStream();

	@Before
	public void setUp() throws IOException {
		listen();
		setting("server_host", "localhost");
		setting("timeout", "3000");
		ShadowAudioTrack.addAudioDataListener((track, data, format) ->
				(format.getEncoding() == AudioFormat.ENCODING_PCM_16BIT ? played16 : played8).write(data, 0, data.length));
	}

	void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString(key, value).commit();
	}

	// Stops the session and waits for its end, so that nothing of it reaches the next test.
	@After
	public void tearDown() throws Exception {
		server.close();
		if (activity != null) {
			activity.stopButton.performClick();
			client.close();
			waitFor(() -> activity.startStreamButton.getVisibility() == View.VISIBLE);
		}
	}

	void listen() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		setting("server_port", "" + server.getLocalPort());
	}

	// Opens the app, presses start and takes its connection; returns the hello.
	byte[] connect() throws IOException {
		activity = Robolectric.buildActivity(VellaNex.class).setup().get();
		return startAndAccept();
	}

	byte[] startAndAccept() throws IOException {
		activity.startStreamButton.performClick();
		client = server.accept();
		client.setSoTimeout(5000);
		return read(9);
	}

	static byte[] resource(String name) throws IOException {
		return Files.readAllBytes(Paths.get("src/test/resources", name));
	}

	byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(client.getInputStream()).readFully(b);
		return b;
	}

	static int sum(byte[] b, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += b[i] & 0xFF;
		}
		return sum;
	}

	static byte[] packet(char type, byte... body) {
		byte[] p = new byte[body.length + 9];
		p[0] = (byte) type;
		p[1] = (byte) p.length;
		p[2] = (byte) (p.length >> 8);
		System.arraycopy(body, 0, p, 7, body.length);
		int sum = sum(p, p.length - 2);
		p[p.length - 2] = (byte) sum;
		p[p.length - 1] = (byte) (sum >> 8);
		return p;
	}

	static byte[] lcd(String lines, int flagA, int flagB) {
		byte[] body = Arrays.copyOf(lines.getBytes(), lines.length() + 2);
		body[lines.length()] = (byte) flagA;
		body[lines.length() + 1] = (byte) flagB;
		return packet('L', body);
	}

	static byte[] status(int r, int g, int b) {
		byte[] body = new byte[16];
		body[8] = (byte) r;
		body[9] = (byte) g;
		body[10] = (byte) b;
		return packet('S', body);
	}

	// Sends the packets, then an ignored 'd' packet, since the app handles a packet once more bytes follow.
	void send(byte[]... packets) throws IOException {
		for (byte[] p : packets) {
			client.getOutputStream().write(p);
		}
		client.getOutputStream().write(packet('d'));
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	String dialogMessage() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return shadowOf(dialog).getMessage().toString();
	}

	boolean keysEnabled() {
		return activity.findViewById(R.id.key_up).isEnabled();
	}

	int dPadColor() {
		ColorDrawable background = (ColorDrawable) activity.dPadLayout.getBackground();
		return background == null ? 1 : background.getColor();
	}

	@Test
	public void startConnectsAndSendsHello() throws Exception {
		byte[] hello = connect();
		assertEquals('c', hello[0]);
		assertEquals(9, hello[1] | hello[2] << 8);
		assertEquals(sum(hello, 7), (hello[7] & 0xFF) | (hello[8] & 0xFF) << 8);
		assertEquals(View.GONE, activity.startStreamButton.getVisibility());
		assertFalse(activity.startStreamButton.isEnabled());
		assertEquals(View.GONE, activity.idleLayout.getVisibility());
		assertTrue(activity.stopButton.isEnabled());
		assertEquals(View.VISIBLE, activity.controlStatusText.getVisibility());
		assertTrue(activity.optionsMenu.findItem(R.id.action_stop).isVisible());
	}

	@Test
	public void lcdPacketsFillTheRows() throws Exception {
		connect();
		// The status packet right behind must not hide the LCD packet's lines.
		send(lcd(LINES, 0x0B, 0x01), status(1, 0, 0));
		waitFor(() -> dPadColor() == Color.RED);
		assertEquals("Line one        ", activity.lcdPanel.line1View.getText().toString());
		assertEquals("Line four       ", activity.lcdPanel.line4View.getText().toString());
		assertEquals("\u00E7    \u00E5    \u0003\u0004\u0005  ", activity.lcdPanel.statusRowView.getText().toString());
		assertEquals(View.GONE, activity.lcdPanel.line5View.getVisibility());

		// Another length is skipped and the session goes on.
		send(packet('L', new byte[70]), status(0, 0, 0));
		waitFor(() -> dPadColor() == Color.TRANSPARENT);
		assertEquals("Line one        ", activity.lcdPanel.line1View.getText().toString());

		send(lcd(LINES + "Line five       ", 0x05, 0x00));
		waitFor(() -> activity.lcdPanel.line5View.getVisibility() == View.VISIBLE);
		assertEquals("Line five       ", activity.lcdPanel.line5View.getText().toString());
		assertEquals("          \u0003\u0004\u0005\u0006\u0007", activity.lcdPanel.statusRowView.getText().toString());
	}

	@Test
	public void statusLevelsColourTheDPad() throws Exception {
		connect();
		send(status(1, 0, 0));
		waitFor(() -> dPadColor() == Color.RED);
		assertEquals(15, activity.lcdPanel.statusRowView.getText().length());
		send(status(1, 1, 0));
		waitFor(() -> dPadColor() == Color.YELLOW);
		send(status(0, 0, 0));
		waitFor(() -> dPadColor() == Color.TRANSPARENT);
	}

	@Test
	public void controlPacketsGrantAndEnd() throws Exception {
		connect();
		send(packet('C', (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
		waitFor(this::keysEnabled);
		assertEquals(activity.getString(R.string.control_granted), activity.controlStatusText.getText().toString());
		send(packet('C', new byte[5]));
		waitFor(() -> !keysEnabled());
		assertEquals(activity.getString(R.string.control_none), activity.controlStatusText.getText().toString());
		send(packet('C', (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 'D'));
		assertEquals("Server requested disconnect", dialogMessage());
	}

	@Test
	public void keysReachTheServerUnlessLocked() throws Exception {
		connect();
		send(packet('C', (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
		waitFor(this::keysEnabled);
		activity.findViewById(R.id.key_right).performClick();
		send();
		byte[] key = read(10);
		assertEquals('k', key[0]);
		assertEquals(10, key[1]);
		assertEquals(4, key[7]);
		assertEquals(sum(key, 8), (key[8] & 0xFF) | (key[9] & 0xFF) << 8);

		send(packet('C', new byte[5]));
		waitFor(() -> !activity.task.controlState);
		activity.lcdPanel.lockToggle.performClick();
		send(packet('C', (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
		waitFor(() -> activity.task.controlState);
		assertFalse(keysEnabled());
	}

	@Test
	public void gsmAudioPlaysDecodedUnlessPaused() throws Exception {
		byte[] wav = resource("speech-gsm.wav");
		int data = new String(wav, "ISO-8859-1").indexOf("data") + 8;
		byte[] body = new byte[32 + 3 * 65];
		connect();
		for (int block = 0; block < 27; block += 3) {
			System.arraycopy(wav, data + block * 65, body, 32, 3 * 65);
			send(packet('A', body));
		}
		waitFor(() -> played16.size() == 27 * 640);
		assertArrayEquals(resource("speech-gsm-decoded.raw"), played16.toByteArray());

		activity.lcdPanel.pauseToggle.performClick();
		send(packet('A', body));
		waitFor(() -> activity.task.gsmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		assertEquals(27 * 640, played16.size());
	}

	@Test
	public void pcmAudioPlays() throws Exception {
		byte[] samples = Arrays.copyOfRange(resource("speech-u8.wav"), 44, 4044);
		connect();
		for (int at = 0; at < samples.length; at += 1000) {
			byte[] body = new byte[32 + 1000];
			System.arraycopy(samples, at, body, 32, 1000);
			send(packet('a', body));
		}
		waitFor(() -> played8.size() == samples.length);
		assertArrayEquals(samples, played8.toByteArray());
		// Play starts once more than the track's buffer (2 x 1024 bytes) is queued, not twice that.
		waitFor(() -> activity.task.pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	@Test
	public void lcdLinesGoToTheBluetoothDevice() throws Exception {
		setting("bluetooth_address", "00:11:22:33:44:55");
		connect();
		send(lcd(LINES, 0, 0));
		waitFor(() -> activity.bluetoothSocket != null);
		byte[] expected = "Line three      \r\nLine two        \r\n".getBytes();
		byte[] written = new byte[expected.length];
		new DataInputStream(shadowOf(activity.bluetoothSocket).getOutputStreamSink()).readFully(written);
		assertArrayEquals(expected, written);
	}

	@Test
	public void stopButtonAndMenuEndTheSession() throws Exception {
		connect();
		send(lcd(LINES, 0, 0));
		waitFor(() -> activity.lcdPanel.line1View.length() > 0);
		activity.stopButton.performClick();
		send();
		waitFor(() -> activity.startStreamButton.getVisibility() == View.VISIBLE);
		assertTrue(activity.startStreamButton.isEnabled());
		assertFalse(activity.stopButton.isEnabled());
		assertEquals(0, activity.lcdPanel.line1View.length());
		assertFalse(activity.optionsMenu.findItem(R.id.action_stop).isVisible());

		startAndAccept();
		shadowOf(activity).clickMenuItem(R.id.action_stop);
		send();
		waitFor(() -> activity.startStreamButton.getVisibility() == View.VISIBLE);
		assertFalse(activity.optionsMenu.findItem(R.id.action_stop).isVisible());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void errorsEndTheSessionWithTheirMessage() throws Exception {
		String invalid = "Invalid packet from host.\nPlease reconnect.\n";
		connect();
		server.close();
		client.getOutputStream().write(new byte[] {'L', 8, 0, 0});
		assertEquals(invalid, dialogMessage());
		assertEquals(View.VISIBLE, activity.startStreamButton.getVisibility());

		listen();
		startAndAccept();
		server.close();
		client.getOutputStream().write(new byte[] {'L', (byte) 0x9E, 0x1F, 0});
		assertEquals(invalid, dialogMessage());

		// A session that had connected reconnects before the dialog shows.
		listen();
		startAndAccept();
		ConnectionTask dropped = activity.task;
		client.close();
		waitFor(() -> activity.task != dropped);
		client = server.accept();
		server.close();
		client.close();
		assertEquals("Disconnected from host.", dialogMessage());

		listen();
		setting("timeout", "300");
		startAndAccept();
		server.close();
		assertEquals("Timed out connecting with host\n     Please reconnect.\n", dialogMessage());

		activity.startStreamButton.performClick();
		assertEquals("IO Error\nBad server info or other error. \nPlease check settings.\n", dialogMessage());

		setting("server_host", "no-such-host.invalid");
		activity.startStreamButton.performClick();
		assertEquals("  Host is unknown\nPlease check settings.\n", dialogMessage());

		setting("buffer_multiplier", "0");
		activity.startStreamButton.performClick();
		assertEquals("IllegalArgumentError\nBad server info or other error. \nPlease check settings.\n", dialogMessage());
	}

	@Test
	public void badChecksumPacketIsSkipped() throws Exception {
		connect();
		byte[] bad = lcd(LINES, 0, 0);
		bad[bad.length - 1] ^= 1;
		send(bad, status(1, 0, 0));
		waitFor(() -> dPadColor() == Color.RED);
		assertEquals(0, activity.lcdPanel.line1View.length());
	}

	@Test
	public void trialEndsAfter5000PacketsADay() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putLong("total_runtime", 4999).putString("runtime_day", VellaNex.today()).commit();
		connect();
		send(status(0, 0, 0), status(0, 0, 0));
		assertEquals("Trial period ended for today", dialogMessage());
		// The count survives a restart of the activity that day.
		connect();
		send(packet('d'));
		assertEquals("Trial period ended for today", dialogMessage());

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putLong("total_runtime", 6000).putString("runtime_day", "20000101").commit();
		connect();
		send(lcd(LINES, 0, 0));
		waitFor(() -> activity.lcdPanel.line1View.length() > 0);
	}
}
