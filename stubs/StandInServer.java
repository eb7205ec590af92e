/*
 * A stand-in for the panel server, which can't be had here: a small server on this machine that
 * speaks the packet format the app reads. Run: java stubs/StandInServer.java PORT SCRIPT
 *
 * It takes one client at a time, prints its hello and key packets, and sends what the script says,
 * a line a packet (file names are relative to the script's folder):
 *   lcd FLAGA FLAGB LINE1|LINE2|LINE3|LINE4[|LINE5]   flag bytes in hex, lines padded to 16
 *   status CODE FLAGS V1 V2 V3 R G B COUNTER           the fields of a status packet
 *   control on|off|disconnect
 *   pause MS
 *   wav FILE    a WAV file at its real pace: GSM (WAV49) as 'A' packets, 8-bit PCM as 'a' packets
 * Between lines it sends an ignored 'd' packet now and then; it closes when the script ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class StandInServer {
	static OutputStream out;

	public static void main(String[] args) throws Exception {
		Path script = Paths.get(args[1]);
		List<String> lines = Files.readAllLines(script);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on port " + server.getLocalPort());
			while (true) {
				try (Socket client = server.accept()) {
					System.out.println("client connected");
					out = client.getOutputStream();
					Thread reader = new Thread(() -> readClient(client));
					reader.setDaemon(true);
					reader.start();
					for (String line : lines) {
						play(line.trim(), script.toAbsolutePath().getParent());
					}
					System.out.println("script ended");
				} catch (IOException e) {
					System.out.println("client gone: " + e.getMessage());
				}
			}
		}
	}

	// Prints each packet the client sends: type, 16-bit little-endian length, then the rest.
	static void readClient(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[] p = new byte[3];
				in.readFully(p);
				p = Arrays.copyOf(p, (p[1] & 0xFF) | (p[2] & 0xFF) << 8);
				in.readFully(p, 3, p.length - 3);
				int sum = (p[p.length - 2] & 0xFF) | (p[p.length - 1] & 0xFF) << 8;
				String check = sum == (sum(p, p.length - 2) & 0xFFFF) ? "" : " (bad checksum)";
				System.out.println((p[0] == 'c' ? "hello" : p[0] == 'k' ? "key " + p[7] : "packet " + (char) p[0]) + check);
			}
		} catch (IOException e) {
			System.out.println("client closed");
		}
	}

	static int sum(byte[] b, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += b[i] & 0xFF;
		}
		return sum;
	}

	// Frames a body: type, total length, four header bytes, the body, the sum of all earlier bytes.
	static void send(char type, byte[] body) throws IOException {
		byte[] p = new byte[body.length + 9];
		p[0] = (byte) type;
		p[1] = (byte) p.length;
		p[2] = (byte) (p.length >> 8);
		System.arraycopy(body, 0, p, 7, body.length);
		int sum = sum(p, p.length - 2);
		p[p.length - 2] = (byte) sum;
		p[p.length - 1] = (byte) (sum >> 8);
		out.write(p);
		out.flush();
	}

	// The app handles a packet only once three more bytes follow, and times out on silence.
	static void keepAlive(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(Math.min(200, ms))) {
			send('d', new byte[0]);
			if (System.currentTimeMillis() >= end) {
				return;
			}
		}
	}

	static void play(String line, Path folder) throws Exception {
		String[] w = line.split(" +", 4);
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		} else if (w[0].equals("lcd")) {
			String[] rows = w[3].split("\\|");
			byte[] body = new byte[rows.length * 16 + 2];
			Arrays.fill(body, (byte) ' ');
			for (int i = 0; i < rows.length; i++) {
				byte[] row = rows[i].getBytes("ISO-8859-1");
				System.arraycopy(row, 0, body, i * 16, Math.min(16, row.length));
			}
			body[body.length - 2] = (byte) Integer.parseInt(w[1], 16);
			body[body.length - 1] = (byte) Integer.parseInt(w[2], 16);
			send('L', body);
		} else if (w[0].equals("status")) {
			int[] f = Arrays.stream(line.split(" +")).skip(1).mapToInt(Integer::parseInt).toArray();
			ByteBuffer body = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			body.put((byte) f[0]).put((byte) f[1]).putShort((short) f[2]).putShort((short) f[3]).putShort((short) f[4]);
			body.put((byte) f[5]).put((byte) f[6]).put((byte) f[7]).putInt(f[8]);
			send('S', body.array());
		} else if (w[0].equals("control")) {
			send('C', new byte[] {(byte) (w[1].equals("off") ? 0 : 1), 0, 0, 0, (byte) (w[1].equals("disconnect") ? 'D' : 0)});
		} else if (w[0].equals("pause")) {
			keepAlive(Long.parseLong(w[1]));
		} else if (w[0].equals("wav")) {
			sendWav(Files.readAllBytes(folder.resolve(w[1])));
		}
		keepAlive(0);
	}

	// Walks the WAV chunks; GSM goes three 65-byte blocks (120 ms) a packet, 8-bit PCM 100 ms a packet.
	static void sendWav(byte[] wav) throws Exception {
		boolean gsm = false;
		for (int at = 12; at + 8 <= wav.length; ) {
			String id = new String(wav, at, 4, "ISO-8859-1");
			int size = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(at + 4);
			if (id.equals("fmt ")) {
				gsm = wav[at + 8] == 0x31;
			} else if (id.equals("data")) {
				int chunk = gsm ? 3 * 65 : 800;
				for (int p = at + 8; p + chunk <= Math.min(at + 8 + size, wav.length); p += chunk) {
					byte[] body = new byte[32 + chunk];
					System.arraycopy(wav, p, body, 32, chunk);
					send(gsm ? 'A' : 'a', body);
					keepAlive(gsm ? 120 : 100);
				}
			}
			at += 8 + size + (size & 1);
		}
	}
}
