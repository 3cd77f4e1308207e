// Stand-in for the app's P2000 server, which cannot be had here. A plain JDK program:
//   java stubs/server/P2000Server.java [data file]
// It listens on this machine at the app's defaultSettings ports (TCP 7012, UDP 7040) and answers
// the UDP poll and the TCP fetch of shared/PROTOCOL.md from its data file, read anew on every
// request. Each line of the data file is one message (see messages.txt).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2000Server {

	public static final int TCP_PORT = 7012;
	public static final int UDP_PORT = 7040;
	public static final int VERSION = 1;
	private static final int MAX_COUNT = 50;
	private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[-+0-9.eE]+)");

	/** One message of the data file. */
	static class Message {
		int[] header = new int[13]; // yy mm dd hh mi ss DII REI PLI GLI CLI OLI GBI
		double lat, lon;
		String street, city, houseNumber, text;
		List<String[]> capcodes = new ArrayList<>();

		long spi() {
			long spi = 0;
			for (int i = 0; i < 8; i++) spi = spi * 100 + header[i];
			return spi;
		}
	}

	private final File data;
	private final ServerSocket tcp;
	private final DatagramSocket udp;

	public P2000Server(File data, int tcpPort, int udpPort) throws IOException {
		this.data = data;
		InetAddress local = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(tcpPort, 50, local);
		udp = new DatagramSocket(udpPort, local);
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/messages.txt");
		new P2000Server(data, TCP_PORT, UDP_PORT).start();
		System.out.println("P2000 stand-in server: TCP " + TCP_PORT + ", UDP " + UDP_PORT + " on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ", data " + data);
	}

	public void start() {
		Thread udpThread = new Thread(this::serveUdp, "p2000-udp");
		Thread tcpThread = new Thread(this::serveTcp, "p2000-tcp");
		udpThread.start();
		tcpThread.start();
	}

	public void stop() throws IOException {
		tcp.close();
		udp.close();
	}

	private void serveUdp() {
		byte[] buffer = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				byte[] reply = pollReply(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (!udp.isClosed()) System.err.println("UDP: " + e);
			}
		}
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try {
				final Socket client = tcp.accept();
				new Thread(() -> answerFetch(client), "p2000-fetch").start();
			} catch (IOException e) {
				if (!tcp.isClosed()) System.err.println("TCP: " + e);
			}
		}
	}

	private void answerFetch(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				request.write(b);
				if (b == '}') break;
			}
			OutputStream out = socket.getOutputStream();
			out.write(fetchReply(request.toString("UTF-8")));
			out.flush();
		} catch (IOException e) {
			System.err.println("TCP fetch: " + e);
		}
	}

	/** The UDP answer: 43 to a wrong version, one byte when nothing is new, else the newest. */
	byte[] pollReply(String request) throws IOException {
		Map<String, String> fields = parse(request);
		if (!String.valueOf(VERSION).equals(fields.get("VER"))) return new byte[] {43};
		List<Message> selected = select(fields);
		if (selected.isEmpty()) return new byte[] {0};
		Message newest = selected.get(selected.size() - 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(VERSION + 32);
		out.write(Math.min(selected.size(), MAX_COUNT) + 32);
		for (int value : newest.header) out.write(value + 32);
		String address = newest.street + "|" + newest.city + "|" + (newest.houseNumber.isEmpty() ? "null" : newest.houseNumber);
		for (char c : address.toCharArray()) out.write(c < 128 ? c : '?');
		return out.toByteArray();
	}

	/** The TCP answer: one frame with every selected message, oldest first. */
	byte[] fetchReply(String request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		for (Message message : select(parse(request))) {
			out.write(30);
			for (int value : message.header) out.write(value + 32);
			text(out, message.lat + "", 31);
			text(out, message.lon + "", 31);
			text(out, message.houseNumber.isEmpty() ? "null" : message.houseNumber, 31);
			text(out, message.city, 31);
			text(out, message.street, 31);
			text(out, message.text, 29);
			for (int i = 0; i < message.capcodes.size(); i++) {
				if (i > 0) out.write(29);
				text(out, message.capcodes.get(i)[0], 31);
				text(out, message.capcodes.get(i)[1], -1);
			}
		}
		out.write(new byte[] {29, 2, 3});
		return out.toByteArray();
	}

	/** Writes UTF-8 text without the bytes the app's framing uses, then the separator. */
	private static void text(ByteArrayOutputStream out, String text, int separator) {
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			boolean framing = b == 0 || b == 1 || b == 2 || b == 3 || b == 13 || b == 29 || b == 30 || b == 31 || b == 42;
			out.write(framing ? ' ' : b);
		}
		if (separator >= 0) out.write(separator);
	}

	static Map<String, String> parse(String request) {
		Map<String, String> fields = new HashMap<>();
		Matcher m = MEMBER.matcher(request);
		while (m.find()) fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		return fields;
	}

	/** Messages newer than SPI, of the services and priorities asked, within RAD km; oldest first. */
	List<Message> select(Map<String, String> fields) throws IOException {
		long spi = Long.parseLong(fields.getOrDefault("SPI", "0"));
		double radius = Double.parseDouble(fields.getOrDefault("RAD", "0"));
		double lat = Double.parseDouble(fields.getOrDefault("LAT", "0"));
		double lon = Double.parseDouble(fields.getOrDefault("LON", "0"));
		List<String> services = fields.containsKey("DII") ? List.of(fields.get("DII").split(",")) : null;
		List<String> priorities = fields.containsKey("PRL") ? List.of(fields.get("PRL").split(",")) : null;
		List<Message> selected = new ArrayList<>();
		for (Message message : read()) {
			int[] h = message.header;
			boolean priorityAsked = priorities == null || priorities.contains(String.valueOf(h[8]))
					|| (priorities.contains("5") && h[9] > 0);
			if (message.spi() > spi && (services == null || services.contains(String.valueOf(h[6])))
					&& priorityAsked && distance(lat, lon, message.lat, message.lon) <= radius) {
				selected.add(message);
			}
		}
		selected.sort((a, b) -> Long.compare(a.spi(), b.spi()));
		return selected;
	}

	/** Great-circle distance in kilometres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Reads the data file: date;time;DII;REI;PLI;GLI;CLI;OLI;GBI;LAT;LON;street;city;house number;text;capcodes */
	List<Message> read() throws IOException {
		List<Message> messages = new ArrayList<>();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split(";", -1);
			Message m = new Message();
			String[] date = f[0].trim().split("-");
			String[] time = f[1].trim().split(":");
			m.header[0] = Integer.parseInt(date[0]) - 2000;
			m.header[1] = Integer.parseInt(date[1]);
			m.header[2] = Integer.parseInt(date[2]);
			for (int i = 0; i < 3; i++) m.header[3 + i] = Integer.parseInt(time[i]);
			for (int i = 0; i < 7; i++) m.header[6 + i] = Integer.parseInt(f[2 + i].trim());
			m.lat = Double.parseDouble(f[9].trim());
			m.lon = Double.parseDouble(f[10].trim());
			m.street = f[11].trim();
			m.city = f[12].trim();
			m.houseNumber = f[13].trim();
			m.text = f[14].trim();
			for (String capcode : f[15].split(",")) {
				String[] parts = capcode.split("=", 2);
				m.capcodes.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""});
			}
			messages.add(m);
		}
		return messages;
	}
}
