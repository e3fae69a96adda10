/*
 * Reads packets from the source session's input in a loop and acts on them for a paired target
 * session. Three packet ids are routed to the MessageStream registered under the packet's
 * sequence. Packet 1213486401 with flags 1 is answered with either a private-key encryption of the
 * received token or the public key. Packet 1314410051 marks the target connected. Packets with a
 * bad header check or a bad payload checksum are skipped. An exception ends the loop, after which
 * the source streams are closed and cleared and threads waiting on the target are woken.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

public final class PacketReader implements Runnable {
	public final Session sourceSession;
	public final Session targetSession;

	public PacketReader(Session sourceSession, Session targetSession) {
		super();
		this.sourceSession = sourceSession;
		this.targetSession = targetSession;
	}

	public final void run() {
		// Every handled or skipped packet ends in continue, so only a caught exception reaches the
		// break that stops reading.
		while (!this.sourceSession.thread.isInterrupted()) {
			try {
				PacketHeader packet = PacketHeader.read(this.sourceSession.input);
				// The magic must be the bitwise inverse of the command
				if (packet.id != ~packet.magic) {
					continue;
				}

				// Packets with no payload skip the checksum test.
				if (packet.length != 0) {
					// Unsigned byte sum of the payload
					int total = 0;
					byte[] payload = packet.payload;
					int index = 0;
					int count = payload.length;

					while (index < count) {
						// Java bytes are signed, so negative values get 256 added, and byte -1
						// counts as 255.
						int value = payload[index];
						++index;
						if (value >= 0) {
							total += value;
						} else {
							total = value + 256 + total;
						}
					}

					if (total != packet.dataChecksum) {
						continue;
					}
				}

				switch (packet.id) {
					case 1163086915:
					case 1163154007:
					case 1497451343: {
						// Stream packets are dropped until the target session is connected.
						if (!this.targetSession.connected) {
							continue;
						}

						MessageStream targetStream = this.sourceSession.streams.get(packet.sequence);
						if (targetStream == null) {
							continue;
						}

						// Changes are made under the stream's monitor, which Java requires before
						// notify can be called.
						synchronized (targetStream) {
							if (packet.id == 1497451343) {
								// For this id, the packet's flags become the stream's sequence
								// before closing is set and a waiting thread is woken.
								targetStream.sequence = packet.flags;
								targetStream.closing.set(true);
								targetStream.notify();
							} else if (packet.id == 1163154007) {
								targetStream.enqueue(packet.payload);
								targetStream.sendOkay();
							} else if (packet.id == 1163086915) {
								this.targetSession.streams.remove(Integer.valueOf(packet.sequence));
								targetStream.markClosed(true);
							}
							continue;
						}
					}

					case 1213486401:
						if (packet.flags == 1) {
							byte[] reply;
							// Once the encrypted reply has been sent, later challenges are
							// answered with the public key, encoded with 3 instead of 2.
							if (this.targetSession.keyAccepted) {
								reply = PacketCodec.encode(1213486401, this.targetSession.keyHolder.encodedPublicKey(), 3, 0);
							} else {
								KeyHolder keyHolder = this.targetSession.keyHolder;
								byte[] token = packet.payload;
								// Raw RSA with no padding, keyed with the private key, runs over
								// PREFIX followed by the token. keyAccepted then sends later
								// challenges to the other branch.
								Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
								cipher.init(Cipher.ENCRYPT_MODE, keyHolder.keyPair.getPrivate());
								cipher.update(KeyHolder.PREFIX);
								byte[] encryptedKey = cipher.doFinal(token);
								reply = PacketCodec.encode(1213486401, encryptedKey, 2, 0);
								this.targetSession.keyAccepted = true;
							}

							OutputStream out = this.targetSession.output;
							// Holding the output stream's monitor keeps this write and flush
							// together against any other code that locks the same stream.
							synchronized (out) {
								this.targetSession.output.write(reply);
								this.targetSession.output.flush();
							}
						}
						continue;

					case 1314410051:
						// connected is set under the target's monitor, and notifyAll wakes every
						// thread waiting on it.
						synchronized (this.targetSession) {
							this.targetSession.connected = true;
							this.targetSession.notifyAll();
							continue;
						}
					default:
						continue;
				}
			} catch (Exception e) {
			}
			break;
		}

		// Cleanup runs under the target's monitor. Each source stream is closed with close errors
		// ignored, the map is cleared, waiters are woken, and running becomes false.
		synchronized (this.targetSession) {
			Session source = this.sourceSession;
			for (MessageStream stream : source.streams.values()) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

			source.streams.clear();
			this.targetSession.notifyAll();
			this.targetSession.running = false;
		}
	}
}
