/*
 * Starts a P2000Server for a test on free local ports. The server reads a temporary file that
 * holds the given message lines, and defaultSettings is pointed at it so the app's TCP and UDP
 * clients reach it. add appends a line that later polls will find, and stop shuts the server down.
 * idleFor and idleUntil run the Robolectric main looper in 20 ms steps, so results that background
 * threads post to it are delivered while the test waits.
 */
package nl.pelnevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import nl.pelnevik.api.util.defaultSettings;
import stubserver.P2000Server;

/**
 * The stand-in server on free loopback ports with a data file of the test's own lines;
 * defaultSettings is pointed at it.
 */
public class TestServer {

	/**
	 * Message lines in the data file's semicolon-separated format; tests pass them to the
	 * constructor or to add.
	 */
	public static final String UTRECHT = "2026-12-15;07:42:10;1;9;1;0;0;0;10;52.0907;5.1214;Oudegracht;Utrecht;112;P 1 Binnenbrand Oudegracht 112 Utrecht;0923101=Brandweer Utrecht,0923199=Officier van dienst";
	public static final String NIEUWEGEIN = "2026-12-16;09:05:33;2;9;1;0;0;0;17;52.0302;5.0920;Dorpsstraat;Nieuwegein;;A1 Dorpsstraat Nieuwegein;1420001=Ambulance 09-101";
	public static final String ZEIST = "2026-12-17;10:00:00;3;9;2;1;0;0;16;52.0892;5.2330;Slotlaan;Zeist;4;Prio 2 Aanrijding Slotlaan Zeist;921001=Politie Oost";
	public static final String GRONINGEN = "2026-12-17;11:00:00;1;1;1;0;0;0;10;53.2194;6.5665;Grote Markt;Groningen;1;P 1 Binnenbrand Groningen;0113101=Brandweer Groningen";
	public static final String NEWER = "2026-12-17;12:00:00;1;9;1;0;0;0;4;52.1124;5.0845;Amsterdamsestraatweg;Utrecht;450;P 1 Brandmelder Utrecht;0923102=Brandweer Zuilen";

	public final File data;
	private final P2000Server server;

	public TestServer(String... lines) throws IOException {
		data = File.createTempFile("messages", ".txt");
		data.deleteOnExit();
		// Every line ends in a newline, the last one included, so add can append further lines
		// after it.
		Files.write(data.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
		int tcpPort, udpPort;
		// Binding to port 0 lets the system choose free ports; both sockets close again before the
		// server binds the same numbers.
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			tcpPort = s.getLocalPort();
			udpPort = d.getLocalPort();
		}
		server = new P2000Server(data, tcpPort, udpPort);
		server.start();
		// These are static, so every client created later in the same test process talks to this
		// server.
		defaultSettings.serverAddress = "localhost";
		defaultSettings.tcpPort = tcpPort;
		defaultSettings.udpPort = udpPort;
	}

	public void add(String line) throws IOException {
		Files.write(data.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	public void stop() throws IOException {
		server.stop();
	}

	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Runs everything posted to the main looper so far, such as udpClient's callbacks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked on the test thread right after idling, so state set by main-looper callbacks
			// is visible.
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out waiting");
	}
}
