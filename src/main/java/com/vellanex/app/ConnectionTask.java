/*
 * Runs one streaming session with a host over TCP as an AsyncTask. doInBackground opens two 8 kHz
 * AudioTracks and the socket, sends a hello packet, then reads chunks, reassembles length-prefixed
 * packets and passes each to handlePacket. handlePacket checks the checksum, decodes display rows,
 * status values, control state or audio, and writes audio straight to a track. Parsed data is kept
 * in the shared status object, and onProgressUpdate draws each published copy on the client's
 * views from the UI thread. Any error string from the loop ends the session, and onPostExecute or
 * onCancelled then restores the idle screen.
 */
package com.vellanex.app;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * The result is the error text shown when the session ends, with "" meaning no error; progress
 * values are StatusInfo objects from status.copy().
 */
class ConnectionTask extends AsyncTask <Void, StatusInfo, String> {	
	
	public VellaNex client;
	
	/**
	 * Parsed state shared across packets. Each packet type updates only its own fields, so values
	 * from earlier packets persist, and kind stays at the last kind set.
	 */
	StatusInfo status;
	int gsmBufferSize;
	int pcmBufferSize;
	AudioTrack pcmTrack;
	AudioTrack gsmTrack;
	GsmAudio gsmDecoder; 
	/**
	 * Rows two and three of the last LCD packet, which are also passed to client.sendBluetooth.
	 */
	String line2;
	String line3;

	Boolean ready = true;	
	Boolean active = true;
	
	/**
	 * Key to send, set from another thread and volatile so the background loop sees it. Zero means
	 * none; the loop sends only values above zero and clears the field before sending.
	 */
	volatile int pendingKeyCode = 0;
	int spareCounter = 0;
	Socket socket = null;
	BufferedInputStream socketIn = null;
	BufferedOutputStream socketOut = null;
	byte[] readBuffer = new byte[2048];
	byte[] pendingBuffer = new byte[10240];
	int spareIndex = 0;
	ByteBuffer inputBuffer = ByteBuffer.allocateDirect(1024);
	ByteBuffer outputBuffer = ByteBuffer.allocateDirect(1024 * 4);
	
	Boolean controlState = true;
	/**
	 * Counts packets dropped for a short length or a bad checksum; nothing in this class reads it.
	 */
	long errorCount = 0;
	Boolean paused = false;
	Boolean holding = false;
	
	byte[] wavHeader = new byte[] {
			0x52, 0x49, 0x46, 0x46,
			(byte)0xF3,0,0,0,0x57,0x41,0x56,0x45,0x66,0x6D,0x74,0x20,0x14,0,0,0,0x31,0,1,0,0x40,0x1F,0,0,0x59,0x06,0,0,0x41,0,0,0,2,0,0x40,1,0x64,0x61,0x74,0x61,(byte) 0xC3 ,0x00, 0x00, 0x00 
	};

	/**
	 * Bytes queued to a track since the last pause, shared by both tracks. Playback starts once it
	 * passes that track's buffer size.
	 */
	int bytesWritten = 0;
	
	public ConnectionTask(VellaNex p) {
		client = p;
		status = new StatusInfo();
		gsmDecoder = new GsmAudio();
		// Both buffers are the platform minimum for 8 kHz mono, multiplied by
		// client.bufferMultiplier. A zero or negative result makes the AudioTrack constructors throw
		// IllegalArgumentException, which is reported as a settings error.
		gsmBufferSize = AudioTrack.getMinBufferSize(
							8000, 
							AudioFormat.CHANNEL_OUT_MONO, 
							AudioFormat.ENCODING_PCM_16BIT
						)  * client.bufferMultiplier;
		pcmBufferSize = AudioTrack.getMinBufferSize(
				8000, 
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_8BIT
				) * client.bufferMultiplier;
	}
	
	/**
	 * Rebuilds statusText as a fixed 15-character row: cells for flagsB bits 0, 3, 1 and 2, a
	 * space, a cell for flagsABit3, a space, cells for flagsB bits 4 and 5, a space, then a
	 * five-cell bar. A flag cell holds its own symbol when the flag is set and a space when it is
	 * clear.
	 */
	void buildStatusString() {
		status.statusText = "";
		if (status.flagsBBit0) status.statusText += Character.toString((char)0xE7);
		else status.statusText += " ";
		if (status.flagsBBit3) status.statusText += Character.toString((char)0x1);
		else status.statusText += " ";
        if (status.flagsBBit1) status.statusText += Character.toString((char)0xC);
        else status.statusText += " ";
        if (status.flagsBBit2) status.statusText += Character.toString((char)0xB);
		else status.statusText += " ";
		status.statusText += " ";
		if (status.flagsABit3) status.statusText += Character.toString((char)0xE5);
        else status.statusText += " ";
		status.statusText += " ";
        if (status.flagsBBit4) status.statusText += Character.toString((char)0xE8);
        else status.statusText += " ";
		if (status.flagsBBit5) status.statusText += Character.toString((char)0x8);
        else status.statusText +=  " ";
		status.statusText += " ";
		// The bar shows symbols from 0x3 upward, one per step, padded with spaces to five cells;
		// for spacing 3 it is 0x3, 0x4, 0x5 and two spaces. Values 0, 6 and 7 give five spaces.
		switch (status.spacing) {
			case 0x01: status.statusText += Character.toString((char)0x3) + "    "; break;
			case 0x02: status.statusText += Character.toString((char)0x3) + 
											Character.toString((char)0x4) + "   "; break;
			case 0x03: status.statusText += Character.toString((char)0x3) +
											Character.toString((char)0x4) + 
											Character.toString((char)0x5) + "  "; break;
			case 0x04: status.statusText += Character.toString((char)0x3) + 
											Character.toString((char)0x4) + 
											Character.toString((char)0x5) + 
											Character.toString((char)0x6) + " "; break;								
			case 0x05: status.statusText += Character.toString((char)0x3) + 
											Character.toString((char)0x4) + 
											Character.toString((char)0x5) + 
											Character.toString((char)0x6) + 
											Character.toString((char)0x7); break;
			default: status.statusText += "     "; break;
		}
	}
	
	/**
	 * Sums the first len bytes as unsigned values 0 to 255 with no truncation; for bytes 0x4C,
	 * 0x0B, 0x00 and len 3 the result is 87.
	 */
	int checksum(byte [] b, int len) {
		int ret = 0;
		
		for (int i = 0; i < len; i++) {
			ret += ByteCodec.toUnsigned(b[i]);
		}
		return ret;
	}
	
	// Returns an error message to end the session, "" for a skipped packet or null once handled.
	String handlePacket(byte [] b, short bLen) {
		
		// Each call counts one unit of runtime for unregistered clients, before any validation, so
		// skipped packets count too; past 5000 the session ends.
		if (client.unregistered) {

			client.totalRuntime += 1;
			
			if (client.totalRuntime > 5000L) {
				return "Trial period ended for today";
			}
		}
		
		// A packet is a type byte, two length bytes, four more header bytes, a body and a two-byte
		// checksum, so nine bytes is the smallest; the body length is bLen minus 9.
		if (bLen < 9 || bLen > b.length) {
			errorCount += 1;
			return "";
		}

		byte messageType = b[0];
		
		// The body runs from byte 7 up to the checksum; for a 75-byte LCD packet that is 66 bytes.
		byte [] body = java.util.Arrays.copyOfRange(b, 7, bLen- 2);
		int checksumIntA = ByteCodec.toUnsigned(b[bLen - 2]);
		int checksumIntB = ByteCodec.toUnsigned(b[bLen - 1]);
		// The checksum is little-endian: bytes 0x34 then 0x12 give 0x1234, which is compared with
		// the sum of every byte before it.
		int checksumInt = checksumIntA | checksumIntB << 8;
		
		// Packets of type 'a' skip the checksum test.
		if (messageType != 'a') {
			if (checksumInt != checksum(b, bLen - 2)) {
				errorCount += 1;
				return "";
			}
		}

		if (messageType == 'L') {
			// The body is four 16-byte rows plus two flag bytes (66) or five rows plus two flag
			// bytes (82); posOffset moves the flag bytes from 64 to 80 for the five-row form.
			if (body.length == 66 || body.length == 82) {
				
				status.kind = StatusInfo.PacketKind.LCD ;
				
				String sb = new String();
				
				String line1 = ByteCodec.toText(java.util.Arrays.copyOfRange(body, 0, 16));
				status.line1 = line1;
				sb += line1;
				sb += "\r\n";
				line2 = ByteCodec.toText(java.util.Arrays.copyOfRange(body, 16, 32));
				status.line2 = line2;
				sb += line2;
				sb += "\r\n";
				line3 = ByteCodec.toText(java.util.Arrays.copyOfRange(body, 32, 48));
				status.line3 = line3;
				sb += line3;
				sb += "\r\n";
				String line4 = ByteCodec.toText(java.util.Arrays.copyOfRange(body, 48, 64));
				status.line4 = line4;
				sb += line4;
				
				int posOffset = 0;
				if (body.length > 66) {
					posOffset = 16;
					String line5 = ByteCodec.toText(java.util.Arrays.copyOfRange(body, 64, 80));
					status.line5 = line5;
					sb += line5;
				} else {
					status.line5 = null;
				}
				status.statusLine = sb;

				// In the first flag byte, bits 0 to 2 give spacing 0 to 7 and bit 3 gives
				// flagsABit3. Bits 4 and 5 stay in place as modeBits, so modeBits is 0x00, 0x10,
				// 0x20 or 0x30. The next byte holds flagsB bits 0 to 6.
				status.spacing = (char) (body[64 + posOffset]	& 0x7);
				status.flagsABit3 = ((body[64 + posOffset] & 0x8) >> 3)	== 0x1;
				status.modeBits = (char) (body[64 + posOffset] & 0x30);
				status.flagsBBit0 = (body[64 + posOffset + 1] & 0x1) == 0x1;
				status.flagsBBit1 = ((body[64 + posOffset + 1] & 0x2) >> 1) == 0x1;
				status.flagsBBit2 = ((body[64 + posOffset + 1] & 0x4) >> 2) == 0x1;
				status.flagsBBit3 = ((body[64 + posOffset + 1] & 0x8) >> 3) == 0x1;
				status.flagsBBit4 = ((body[64 + posOffset + 1] & 0x10) >> 4) == 0x1;
				status.flagsBBit5 = ((body[64 + posOffset + 1] & 0x20) >> 5) == 0x1;
				status.flagsBBit6 = ((body[64 + posOffset + 1] & 0x40) >> 6) == 0x1;
				
				// statusText must be rebuilt after the flags change and before status is published
				// below.
				buildStatusString();				
				client.sendBluetooth(line3, line2);
			} else {
				// malformed LCD packet, skip it
				return "";
			}
		} else if (messageType == 'S') {
			status.kind = StatusInfo.PacketKind.STATUS;
			
			// Status bodies must be exactly 16 bytes.
			if (body.length != 16) {
				return "";
			} else {
				status.statusCode = (char) body[0];
				status.flagOne = (body[1] & 0x1) == 0x1;
				status.flagTwo = ((body[1] & 0x2) >> 1 ) == 0x1;
				int a = ByteCodec.toUnsigned(body[2]);
				int b3 = ByteCodec.toUnsigned(body[3]);
				// Values 1 to 3 are little-endian 16-bit fields at body 2, 4 and 6, cast to short,
				// so bytes 0xFF, 0xFF give -1.
				int value1 = a | b3 << 8;
				status.value1 = (short)value1;
				
				a = ByteCodec.toUnsigned(body[4]);
				b3 = ByteCodec.toUnsigned(body[5]);
				
				int value2 = a | b3 << 8;
				status.value2 = (short) value2;
				a = ByteCodec.toUnsigned(body[6]);
				b3 = ByteCodec.toUnsigned(body[7]);
				int value3  = a | b3 << 8;
				status.value3 = (short) value3;
				// Levels at bytes 8 to 10 feed levelsToColor in onProgressUpdate; only this branch
				// sets them.
				status.levelR = (char) body[8];
				status.levelG = (char) body[9];
				status.levelB = (char) body[10];
				
				a = ByteCodec.toUnsigned(body[11]);
				b3 = ByteCodec.toUnsigned(body[12]);
				int c = ByteCodec.toUnsigned(body[13]);
				int d = ByteCodec.toUnsigned(body[14]);
				
				// The counter is a little-endian 32-bit value from bytes 11 to 14; bytes 0x01, 0,
				// 0, 0 give 1.
				int val = a | b3 << 8 | c << 16 | d << 24;
				status.counter = val;
				status.extra = (char) body[15];
				buildStatusString();
			}
		} else if (messageType == 'A') {
		
			/* GSM audio: six sub-frames after a 32 byte header, alternating
			   33 and 32 bytes, each decoding to 320 bytes of PCM. */
			
			int chunkLen = 33;
			
			// The minimum is 32 + 3*33 + 3*32 = 227 body bytes, the header plus 195 bytes of
			// frames; any bytes after that are ignored.
			if (body.length < 32 + 33 * 3 + 32 * 3) {
				return "";
			}
			
			// Holds 1920 bytes of 16-bit mono PCM, which is 960 samples or 120 ms at 8 kHz.
			byte [] pcmBuffer = new byte[320 * 6];
			 
			int gsmReadPos = 32;
			int pcmWritePos = 0;
			
			for (int i = 0; i < 6; i++) {
				
				if (i % 2 == 0) {
					chunkLen = 33;
				} else {
					chunkLen = 32;
				}
				
				int len = 0;
				// Fresh direct buffers are made for each sub-frame. The frame is copied in by
				// absolute index, so the buffer position stays at zero.
				ByteBuffer gsmFrame = ByteBuffer.allocateDirect(chunkLen);
				ByteBuffer pcmFrame = ByteBuffer.allocateDirect(320);
				for (int k = 0; k < chunkLen; k++) {
					gsmFrame.put(k, body[gsmReadPos + k]);
				}

				try {
					// A negative length or any exception from the decoder ends the session.
					len = gsmDecoder.DecodeAudio(gsmFrame, pcmFrame, chunkLen);
					if (len < 0) {
						return "Decode audio failed";
					}
				}catch (Exception e) {
					e.printStackTrace();
					return "Decode audio failed";
				}
				
				for (int k = 0; k < 320; k++) {

					pcmBuffer[k + pcmWritePos] = pcmFrame.get(k);
				}  
				gsmReadPos += chunkLen;
				pcmWritePos += 320;
			}
			
			// While paused, nothing is written; the track is paused and flushed and the counter is
			// reset, so after resuming, playback waits to refill. Otherwise play starts once more
			// than gsmBufferSize bytes are queued. With a size of 4000, the counter reaches 1920,
			// 3840 and 5760, and the fourth packet calls play; from then on the counter stops
			// growing.
			if (!paused) {
				gsmTrack.write(pcmBuffer, 0, pcmBuffer.length);
		
				if (bytesWritten > gsmBufferSize) {
					gsmTrack.play();
				} else { 
					bytesWritten += pcmBuffer.length;
				}
			} else {
				bytesWritten = 0;
				gsmTrack.pause();
				gsmTrack.flush();
			} 
		} else if (messageType == 'a') {
			// 8-bit samples follow the 32-byte header.
			if (body.length < 32) {
				return "";
			}
			byte [] pcmSamples = java.util.Arrays.copyOfRange(body, 32, body.length);

			// Data is written even while paused, and the flush below then discards it. Like the GSM
			// track, the 8-bit track waits for its buffer size before playing.
			pcmTrack.write(pcmSamples, 0, pcmSamples.length);
			
			if (!paused) {
				if (bytesWritten > pcmBufferSize) {
					pcmTrack.play();
				} else {
					bytesWritten += pcmSamples.length;
				}
			} else {
				bytesWritten = 0;
				pcmTrack.pause();
				pcmTrack.flush();
			}	
		} else if (messageType == 'd') {
			// DTMF messages are ignored
		} else if (messageType == 'C') {
			// Control state update
			status.kind = StatusInfo.PacketKind.CONTROL;

			// Control bodies are exactly 5 bytes. Byte 0 sets controlOn, where any non-zero value
			// means on. Byte 4 equal to 'D' ends the session after controlOn is updated, without
			// publishing.
			if (body.length != 5) {
				return "";
			}
			
			if (body[0] == 0x0) { 
				status.controlOn = false;
			} else {
				status.controlOn = true;
			}
			
			if (body[4] == 'D') {
				return "Server requested disconnect";
			}
			
			} else {
				// Any other type is recorded as MSG with a fixed message.
				status.kind = StatusInfo.PacketKind.MSG;
				status.message = "not tracked";
			} 
        // Every accepted packet reaches this point, audio and 'd' included. Those types leave kind
        // as an earlier packet set it, so onProgressUpdate redraws the last kind. status.copy() is
        // published rather than status, which this thread keeps changing.
        publishProgress(status.copy());
		return null;
	}

	/**
	 * Sends a 9-byte hello: 'c', length 9 in little-endian, the low 32 bits of the current time in
	 * milliseconds at bytes 3 to 6, and the unsigned sum of bytes 0 to 6 as a little-endian
	 * checksum. Each call wraps the socket's output stream in a new BufferedOutputStream stored in
	 * socketOut. Errors are printed and not passed on.
	 */
	protected void sendHello() {
		try {
			if (socket != null) {
				socketOut = new BufferedOutputStream(socket.getOutputStream());
				byte [] packet = new byte[9];
				packet[0] = 'c';
				packet[1] = 9;
				packet[2] = 0;
				long epoch = System.currentTimeMillis();
				packet[3] = (byte) (epoch & 	0xFF);
				packet[4] = (byte) ((epoch >> 8) & 	0xFF);
				packet[5] = (byte) ((epoch >> 16) & 	0xFF);
				packet[6] = (byte) ((epoch >> 24) & 	0xFF);
				
				int val = 0;
				for (int i = 0; i < 7; i++) {
					 val +=  ByteCodec.toUnsigned(packet[i]);
				}

				packet[7] = (byte) (val & 0xFF);
				packet[8] = (byte) ((val >> 8) & 0xFF);
				socketOut.write(packet, 0, packet.length);
				socketOut.flush();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same layout as the hello, with type 'k', length 10 and the key's low byte at 7. The
	 * checksum loop covers bytes 0 to 8 while byte 8 is still zero, so it sums bytes 0 to 7.
	 */
	protected void sendKeyEvent(int keyId) {
		try {
			if (socket != null) {
				socketOut = new BufferedOutputStream(socket.getOutputStream());
				
				byte [] packet = new byte[10];
				packet[0] = 'k';
				packet[1] = 10;
				packet[2] = 0;
				long epoch = System.currentTimeMillis();
				packet[3] = (byte) (epoch & 	0xFF);
				packet[4] = (byte) ((epoch >> 8) & 	0xFF);
				packet[5] = (byte) ((epoch >> 16) & 	0xFF);
				packet[6] = (byte) ((epoch >> 24) & 	0xFF);
				packet[7] = (byte) keyId;
				
				int val = 0;
				for (int i = 0; i < 9; i++) {
					 val +=  ByteCodec.toUnsigned(packet[i]);
				}

				packet[8] = (byte) (val & 0xFF);
				packet[9] = (byte) ((val >> 8) & 0xFF);
				
				socketOut.write(packet, 0, packet.length);
				socketOut.flush();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	 protected String doInBackground(Void... arg0) {
	
		// A negative result returns before the try, so only onPostExecute cleans up after it.
		int err = gsmDecoder.InitDecoder();
		  if (err < 0) {
			  return "Failed!";
		  }

		try {

			// Both tracks stream 8 kHz mono, 8-bit for 'a' packets and 16-bit for decoded GSM; an
			// invalid buffer size throws IllegalArgumentException, which is caught below.
			pcmTrack = new AudioTrack(
					 AudioManager.STREAM_MUSIC,
					 8000,
					 AudioFormat.CHANNEL_OUT_MONO,
					 AudioFormat.ENCODING_PCM_8BIT, 
					 pcmBufferSize,
					 AudioTrack.MODE_STREAM);

			gsmTrack = new AudioTrack(
				 	AudioManager.STREAM_MUSIC,
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    gsmBufferSize,
                    AudioTrack.MODE_STREAM);

			this.socket = new Socket();
			// The same timeoutMs limits the connect and every read. A read that waits longer
			// throws SocketTimeoutException and ends the session with the timeout message.
			this.socket.setSoTimeout(client.timeoutMs);
			this.socket.connect(
						new InetSocketAddress(client.serverHost, client.serverPort), 
						client.timeoutMs);
			this.socketIn = new BufferedInputStream(
								socket.getInputStream());
			this.socketOut = new BufferedOutputStream(
					            socket.getOutputStream());
			
			final int BUFFER_SIZE = 2048;
			int remaining = 0;
			byte [] readChunk = new byte[BUFFER_SIZE];
			// sparePacket holds an incomplete tail between reads, and its length minus 3 caps the
			// packet size at 8093. The assembly buffer holds that tail plus one 2048-byte read.
			byte [] sparePacket = new byte[8096];
			byte [] packetAssemblyBuffer = new byte[20000];
			
			// Reconnect state is reset only after the connection and the hello succeed.
			sendHello();
			client.resetReconnectCount();
			client.reconnectEnabled = true;
			
			while(!isCancelled()) {
			

				// Keys are sent between reads, so a key set during a blocking read goes out after
				// that read returns.
				if (pendingKeyCode > 0) {
					int keyCode = pendingKeyCode;
					pendingKeyCode = 0;
					sendKeyEvent(keyCode);
				}
				
				int bytesRead = socketIn.read(readChunk, 0, BUFFER_SIZE);
				
				if (bytesRead > 0) {

					int currentPos = 0;
					if (remaining > 0) {
						System.arraycopy(sparePacket, 0, packetAssemblyBuffer, 0, remaining);
					}
					
					System.arraycopy(readChunk, 0, packetAssemblyBuffer, remaining, bytesRead);
					int reassembledLen = bytesRead + remaining;

					 
					// Each packet carries its little-endian length at bytes 1 and 2, and it is
					// handled only if at least three assembled bytes follow it. With 100 bytes and
					// a 98-byte packet at 0, nextPos 98 exceeds 97, so the loop stops and all 100
					// bytes are kept for the next read.
					while(currentPos < reassembledLen - 3) {
						int packetLenA = ByteCodec.toUnsigned(packetAssemblyBuffer[currentPos + 1]);
						int packetLenB = ByteCodec.toUnsigned(packetAssemblyBuffer[currentPos + 2]);
						short packetLen = (short) (packetLenA | packetLenB << 8);
						
						// The stream cannot be resynchronised after a length out of range, so the
						// session ends.
						if (packetLen < 9 || packetLen > sparePacket.length - 3) {
							return "Invalid packet from host.\nPlease reconnect.\n";
						}
						
						int nextPos = currentPos + packetLen;
						if (nextPos > reassembledLen - 3) {
							break;
						}
						byte [] packet = java.util.Arrays.copyOfRange(packetAssemblyBuffer, currentPos, nextPos);

						String ret = handlePacket(packet, packetLen);
						
						// Error text from handlePacket ends the session, while "" and null go on
						// to the next packet.
						if (ret != "" && ret != null) {
							return ret;
						}

						currentPos += packetLen;
					}

					// Keep the incomplete tail for the next read
					if (currentPos < reassembledLen) {
						remaining = reassembledLen - currentPos;
						System.arraycopy(packetAssemblyBuffer, currentPos, sparePacket, 0, remaining);
					} else {
						remaining = 0;
					}
				} else {
					// A read of 0 bytes makes the loop sleep 500 ms; -1 means the host closed the
					// stream.
					if (bytesRead == 0) {
						Thread.sleep(500);
					} else {
						return "Disconnected from host.";
					}	
				}
			}
		} catch(SocketTimeoutException ste) {
			ste.printStackTrace();
			return "Timed out connecting with host\n     Please reconnect.\n";
		} catch(UnknownHostException uhe) {
			uhe.printStackTrace();
			return "  Host is unknown\nPlease check settings.\n";
		} catch(IllegalArgumentException iae) { 
			iae.printStackTrace();
			return "IllegalArgumentError\nBad server info or other error. \nPlease check settings.\n";
		} catch(IOException ioe) { 
			ioe.printStackTrace();
			return "IO Error\nBad server info or other error. \nPlease check settings.\n";
		} catch (Exception e) {
			e.printStackTrace();
			return "Unknown generic error.\nPlease check settings.\n";
		} finally {
			if (client.unregistered) {
				client.saveRuntime();
			}

			gsmDecoder.KillDecoder();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
					return "Could not close socket";
				}
			}
			if (socketIn != null) {
				try {
					socketIn.close();
				} catch (IOException e) {
					e.printStackTrace();
					return "Could not close input buffer";
					
				}
			}
			if (socketOut != null) {
				try {
					socketOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					return "could not close output buffer";
				}
			}
			if (pcmTrack != null && pcmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				pcmTrack.stop();
				pcmTrack.release();
			}
			if (gsmTrack != null && gsmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				gsmTrack.stop();
				gsmTrack.release();
			}	
		}
		// Reached only when the loop ends because the task was cancelled.
		client.setKeysEnabled(false);
		return "";
	}
	
	@Override
    protected void onPostExecute(String result) {
		// Runs on the UI thread with the result. It repeats the release steps, which check for
		// null and uninitialised tracks, then restores the idle layout and hides the stop action.
		// A non-empty result is shown through client.onConnectionError.
		if (client.unregistered) {
			client.saveRuntime();
		}
		gsmDecoder.KillDecoder();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socketIn != null) {
			try {
				socketIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socketOut != null) {
			try {
				socketOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (pcmTrack != null && pcmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			pcmTrack.stop();
			pcmTrack.release();
		}
		if (gsmTrack != null && gsmTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			gsmTrack.stop();
			gsmTrack.release();
		}	
		
		client.setKeysEnabled(false);
		client.startStreamButton.setEnabled(true);
		client.startStreamButton.setVisibility(View.VISIBLE);
		client.lcdPanel.clearDisplay();
		client.lcdPanel.resetButtons();
		client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);
		client.idleLayout.setVisibility(View.VISIBLE);
		client.stopButton.setEnabled(false);
		client.controlStatusText.setVisibility(View.INVISIBLE);
		if (client.optionsMenu != null) {
			MenuItem menuItem =	client.optionsMenu.findItem(R.id.action_stop);
			menuItem.setVisible(false);
		}
	    client.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    if (result.length() > 0) {
			client.onConnectionError(result);
		}
    }
	
	@Override
	 protected void onProgressUpdate(StatusInfo...progress) {
		 // Updates that arrive after cancel are dropped.
		 if( isCancelled() ) {
			return;
		 }
		 
		 // Each update redraws by its kind. LCD sets all rows and the status row, showing row five
		 // only when present; CONTROL enables keys only when control is on and the panel's keys
		 // are not locked; STATUS sets only the status row.
		 if (progress[0].kind == StatusInfo.PacketKind.LCD) {
			client.lcdPanel.statusRowView.setText(progress[0].statusText);
			client.lcdPanel.statusRowView.postInvalidate();
	
			client.lcdPanel.line1View.setText(progress[0].line1);
			client.lcdPanel.line1View.postInvalidate();
			client.lcdPanel.line2View.setText(progress[0].line2);
			client.lcdPanel.line2View.postInvalidate();
			client.lcdPanel.line3View.setText(progress[0].line3);
			client.lcdPanel.line3View.postInvalidate();
			client.lcdPanel.line4View.setText(progress[0].line4);
			client.lcdPanel.line4View.postInvalidate();

			if (progress[0].line5 != null) {
				client.lcdPanel.line5View.setText(progress[0].line5);
				client.lcdPanel.line5View.setVisibility(View.VISIBLE);
				client.lcdPanel.line5View.postInvalidate();
			} else {
				client.lcdPanel.line5View.setVisibility(View.GONE);
			}
		} else if (progress[0].kind == StatusInfo.PacketKind.CONTROL) { 
			client.setKeysEnabled(progress[0].controlOn && !client.lcdPanel.keysLocked);
			
			controlState  = progress[0].controlOn; 
			
		} else if (progress[0].kind == StatusInfo.PacketKind.STATUS) {
			client.lcdPanel.statusRowView.setText(progress[0].statusText);
			client.lcdPanel.statusRowView.postInvalidate();
		} 
		
		// The colour is applied for every kind, using the levels last set by a status packet;
		// all-zero levels make the pad transparent.
		int flashValue = levelsToColor(progress[0].levelR, progress[0].levelG, progress[0].levelB);
		if (flashValue != 0) {
			client.dPadLayout.setBackgroundColor(flashValue);
		} else {
			client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	@Override
	protected void onCancelled() {
		if (client.unregistered) {
			client.saveRuntime();
		}
		
		client.setKeysEnabled(false);
		client.startStreamButton.setEnabled(true);
		client.startStreamButton.setVisibility(View.VISIBLE);
		client.lcdPanel.clearDisplay();
		client.lcdPanel.resetButtons();
		client.dPadLayout.setBackgroundColor(Color.TRANSPARENT);
		client.idleLayout.setVisibility(View.VISIBLE);
		client.stopButton.setEnabled(false);
		
		if (client.optionsMenu != null) {
			MenuItem menuItem =	client.optionsMenu.findItem(R.id.action_stop);
			menuItem.setVisible(false);
		}
		client.controlStatusText.setVisibility(View.INVISIBLE);
	    client.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
	
		// keep awake here if option selected
		
		super.onPreExecute();
	
 	   	// Runs on the UI thread before doInBackground; the keep-screen-on flag set here is cleared
 	   	// in onPostExecute and onCancelled.
 	   	if (client.keepAwake) {
		    client.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
 	    
 	    // For unregistered clients the saved runtime is loaded and reset to zero on a new day, so
 	    // the 5000 limit in handlePacket counts per day.
 	    if (client.unregistered) {
 	    	client.loadRuntime();
 	    	if (!client.isLastRunToday()) {
 	    		client.totalRuntime = 0;
 	    	}
 	    }
	}
	
	// Maps the red, green and blue levels to a colour
	int levelsToColor(char r, char g, char b) {
		// Each level counts only as zero or non-zero: r=5, g=0, b=9 gives MAGENTA, and all
		// non-zero gives WHITE. A result of 0 means no colour.
		if (r == 0 && g == 0 && b == 0) return 0;
		if (r > 0 && g == 0 && b == 0) return Color.RED;
		if (r == 0 && g > 0 && b == 0) return Color.GREEN;
 		if (r == 0 && g == 0 && b > 0) return Color.BLUE;
		if (r > 0 && g > 0 && b == 0) return Color.YELLOW;
		if (r == 0 && g > 0 && b > 0) return Color.CYAN;
		if (r > 0 && g == 0 && b > 0) return Color.MAGENTA;		
		if (r > 0 && g > 0 && b > 0) return Color.WHITE;
		return 0;
	}
	
}
