/*
 * Robolectric tests of three API rules: how tcpClient reports malformed replies, how messageStore
 * trims and hands out its saved set, and that p2000Api answers a poll for an SPI it has already
 * shown with a NACK and nothing else. The listeners collect error codes into a list and count
 * NACKs. The tests wait on those values through TestServer.idleUntil.
 */
package nl.pelnevik.api.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.pelnevik.TestServer;
import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.preferences;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Error codes in arrival order; the tests compare the whole list.
	 */
	private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
	private int nacks = 0;

	private final tcpClient client = new tcpClient(context, new tcpClient.tcpEvents() {
		public void onMessages(TreeMap<Long, p2000Message> messageSet) {
		}

		public void onNACK() {
			nacks++;
		}

		public void onError(int code, String message) {
			errors.add(code);
		}
	});

	/** A server that answers one connection with the given bytes. */
	private static void answerOnce(final byte... reply) throws Exception {
		// Port 0 gives a free port, which is written to defaultSettings before any request is
		// made.
		final ServerSocket socket = new ServerSocket(0);
		defaultSettings.tcpPort = socket.getLocalPort();
		new Thread(() -> {
			try (ServerSocket s = socket; Socket client = s.accept()) {
				// Reads the request, up to 256 bytes, before replying.
				client.getInputStream().read(new byte[256]);
				OutputStream out = client.getOutputStream();
				out.write(reply);
				out.flush();
				// Holds the connection open a little longer before try-with-resources closes both
				// sockets.
				Thread.sleep(300);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	@Test
	public void tcpFrameErrors() throws Exception {
		// The reply is a single byte.
		answerOnce((byte) 13);
		client.tcpRequest("{}");
		// A second request is made while the first one is still open.
		client.tcpRequest("{}");
		// Checked before any idling, so code 64 has to come straight out of a tcpRequest call.
		assertEquals(Integer.valueOf(64), errors.get(0));
		TestServer.idleUntil(() -> nacks == 1);
		// After the looper runs, the list is exactly 64, 60, 62, and one NACK has arrived.
		assertEquals(List.of(64, 60, 62), errors);

		errors.clear();
		// A five-byte reply must produce 61 then 62, and a second NACK.
		answerOnce((byte) 1, (byte) 2, (byte) 5, (byte) 1, (byte) 7);
		client.tcpRequest("{}");
		TestServer.idleUntil(() -> nacks == 2);
		assertEquals(List.of(61, 62), errors);
	}

	static p2000Message message(int day, int second) {
		// The calls differ only in the day and second bytes; the next test relies on a higher
		// second or day giving a higher SPI.
		byte[] header = {26 + 32, 12 + 32, (byte) (day + 32), 10 + 32, 0 + 32, (byte) (second + 32), 1 + 32, 9 + 32, 33, 32, 32, 32, 42};
		return new p2000Message(header);
	}

	@Test
	public void messageStoreKeepsTheNewestMaxSizeAndTheHighestSpi() throws Exception {
		final List<TreeMap<Long, p2000Message>> loaded = new ArrayList<>();
		messageStore store = new messageStore(context, set -> loaded.add(set));
		// An empty or cut-off store file loads as an empty set.
		for (String stored : new String[] {"", "{\"1\":"}) {
			// Writes the store file directly, bypassing messageStore.
			Files.write(new File(context.getFilesDir(), defaultSettings.storeFilename).toPath(), stored.getBytes());
			store.getAll();
			TestServer.idleUntil(() -> !loaded.isEmpty());
			// Each loaded set is removed, so the next wait needs a fresh delivery.
			assertTrue(loaded.remove(0).isEmpty());
		}

		TreeMap<Long, p2000Message> batch = new TreeMap<>();
		// maxSize + 2 gives 52 messages, with seconds 0 to 51.
		for (int i = 0; i < defaultSettings.maxSize + 2; i++) {
			p2000Message m = message(17, i);
			batch.put(m.getSPI(), m);
		}
		store.addAll(batch);
		store.getAll();
		TestServer.idleUntil(() -> !loaded.isEmpty());

		TreeMap<Long, p2000Message> kept = loaded.get(0);
		assertEquals(defaultSettings.maxSize, kept.size());
		// Trimming the 52 down to 50 drops the two lowest SPIs, seconds 0 and 1, so the set starts
		// at second 2.
		assertEquals(message(17, 2).getSPI(), (long) kept.firstKey());
		// The highest SPI of the batch is recorded even though trimming removed other entries.
		assertEquals(batch.lastKey().longValue(), store.getlastShowedSpi());

		// A later addAll leaves the set that was handed out alone.
		final p2000Message newer = message(18, 0);
		store.addAll(new TreeMap<>(Map.of(newer.getSPI(), newer)));
		TestServer.idleUntil(() -> store.getlastShowedSpi() == newer.getSPI());
		// The extra 100 ms gives any late change to the handed-out set time to show.
		TestServer.idleFor(100);
		assertFalse(kept.containsKey(newer.getSPI()));
	}

	@Test
	public void aSpiAlreadyShownIsAnsweredWithNack() throws Exception {
		p2000Api api = new p2000Api(context, new p2000Api.apiEvents() {
			public void onError(int code, String message) {
				errors.add(code);
			}

			public void onMessages(TreeMap<Long, p2000Message> messageSet, boolean playSound) {
				errors.add(-1);
			}

			public void onNACK() {
				nacks++;
			}
		});
		api.create();
		api.resume(true);
		// Stored as already shown, and equal to the SPI the broadcast announces.
		new preferences(context).setLong("LASTSHOWEDSPI", 2612171000000109L);

		Intent poll = new Intent("nl.pelnevik.api.POLLRESPONSE");
		poll.putExtra("SPI", 2612171000000109L);
		context.sendBroadcast(poll);
		TestServer.idleUntil(() -> nacks == 1);
		TestServer.idleFor(200);
		// Empty means neither onError nor onMessages, which adds -1, was called.
		assertTrue(errors.isEmpty());
	}
}
