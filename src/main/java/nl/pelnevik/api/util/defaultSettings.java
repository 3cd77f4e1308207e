package nl.pelnevik.api.util;

/**
 * Default values shared by the API, the receivers and the dialogs. The server address and ports
 * point at this machine, where the stand-in server of stubs/server runs.
 */
public class defaultSettings {

	public static final String storeFilename = "p2000messages.json";
	public static final int maxSize = 50;
	public static final int radius = 15;
	public static final long defaultPollTime = 300000L;
	public static final int max_radius = 50;
	public static final int versionByte = 1;

	public static String serverAddress = "localhost";
	public static int tcpPort = 7012;
	public static int udpPort = 7040;
}
