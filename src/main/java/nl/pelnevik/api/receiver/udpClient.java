/*
 * Sends one JSON poll request to the configured server as a UDP datagram and reports the outcome
 * to a udpEvents listener. udpRequest builds the request text on the caller's thread. A new thread
 * then sends it, waits for a single reply and closes the socket. The outcome is posted through a
 * Handler on the main looper, so both callbacks run on the UI thread. A reply delivers its bytes,
 * a time-out delivers null through onUdpResponse, and any other IOException goes to onUdpError
 * with code 20.
 */
package nl.pelnevik.api.receiver;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import nl.pelnevik.api.api.P2000Filter;
import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.preferences;

/**
 * Asks the server over UDP whether there is anything new. The request runs on its own thread; the
 * answer comes back on the UI thread: the reply's bytes, null on a time-out, or onUdpError.
 */
public class udpClient {

	/**
	 * Milliseconds that receive() waits before it throws SocketTimeoutException; the field is
	 * static, so every instance shares it.
	 */
	private static int udpTimeout = 5000;

	private udpEvents raiseEvent = null;
	/**
	 * Bound to the main looper, so posts from the worker thread run on the UI thread, whichever
	 * thread built this client.
	 */
	private Handler myHandler = new Handler(Looper.getMainLooper());

	public interface udpEvents {
		void onUdpResponse(byte[] _response, Location _currentLocation);

		/**
		 * Codes 20-29: 20 the request could not be sent or answered.
		 */
		void onUdpError(int _errorcode, String _extraMessage);
	}

	public udpClient(udpEvents _raiseEvent) {
		raiseEvent = _raiseEvent;
	}

	/**
	 * @param _text future use
	 */
	public void udpRequest(int _command, int _radius, long _spi, final Location _location, int _versionByte, String _text, preferences _preferences) {
		// Built before the thread starts, so the filter is read and _location is used on the
		// caller's thread, and _location must not be null; as the filter tests show, getJson adds
		// either nothing or fields that end in ", ", so LON follows directly.
		final String request = "{\"COM\": " + _command + ",\"RAD\":" + _radius + ",\"SPI\":" + _spi + ","
				+ P2000Filter.readFilter(_preferences).getJson() + "\"LON\":" + _location.getLongitude()
				+ ",\"LAT\":" + _location.getLatitude() + ",\"VER\":" + _versionByte + "}";

		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] response = null;
				String error = null;
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setSoTimeout(udpTimeout);
					// A connected datagram socket only accepts replies from this address and port.
					socket.connect(InetAddress.getByName(defaultSettings.serverAddress), defaultSettings.udpPort);
					byte[] data = request.getBytes("UTF-8");
					socket.send(new DatagramPacket(data, data.length));
					// A reply longer than 2048 bytes is cut to 2048 by receive().
					DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
					socket.receive(reply);
					// Only the received length is kept, not the unused tail of the 2048-byte
					// buffer.
					response = Arrays.copyOf(reply.getData(), reply.getLength());
				} catch (SocketTimeoutException e) {
					// A time-out is no error: the listener gets a null response along with the
					// location.
					response = null;
				} catch (IOException e) {
					error = e.toString();
				} finally {
					if (socket != null) socket.close();
				}
				// Copied into final locals so the posted Runnable can read them.
				final byte[] result = response;
				final String errorText = error;
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						// An error text wins; otherwise the response, possibly null, goes out
						// together with the location the request used.
						if (errorText != null) raiseEvent.onUdpError(20, "UDP request failed: " + errorText);
						else raiseEvent.onUdpResponse(result, _location);
					}
				});
			}
		}).start();
	}
}
