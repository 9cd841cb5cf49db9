/*
 * Talks to network cameras. A static table maps a model name to a vendor and CGI paths, and any
 * unknown model gets the defaults. scan sends one UDP probe and fills a shared list with one
 * record per answering camera, while stopScan, called from another thread, ends it early by
 * closing the socket. The info getters all go request, then parseInfo, then value, so a failing
 * camera yields empty strings or a status text rather than exceptions. uploadAudio keeps one
 * chunked POST open across calls in instance fields until it is called with a length of 0.
 */
package com.mivarex.securview.common;

import android.util.Base64;

import com.mivarex.securview.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the network cameras: their info, pan/tilt, talk and the LAN scan.
 * Every CGI is asked over HTTP with basic auth; /common/info.cgi answers key=value lines.
 */
public class NIPCA {
	private static final String TAG = "NIPCA";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// http status codes as the callers read them when the camera does not answer
	public static final int HTTP_NO_ANSWER = 600;
	/**
	 * Both values lie above every standard HTTP status code, so callers can tell them apart from a
	 * real answer.
	 */
	public static final int HTTP_TIMEOUT = 602;

	/**
	 * Timeouts are in milliseconds. A silent host fails after about 5 s to connect, and a stalled
	 * read after 5 s.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;

	static final String INFO_CGI = "/common/info.cgi";
	static final String PAN_TILT_CGI = "/cgi/ptdc.cgi?command=";
	static final String TALK_CGI = "/dev/speaker.cgi";

	// the scan's probe goes to this address (a system property), the broadcast address by default
	public static final String SCAN_ADDRESS_PROPERTY = "securview.scan.address";
	public static final int DISCOVERY_PORT = 62720;
	static final String DISCOVERY_PROBE = "NIPCA-DISCOVER";
	/**
	 * Total window for collecting answers, counted from when the probe is sent and not reset per
	 * answer.
	 */
	private static final int SCAN_TIME = 3000;

	// model, vendor, video, audio, snapshot
	private static final String[][] MODEL_ENTRIES = {
		{ "TV-IP450P", "HIKVISIONwithPTZ", "/video/mjpg.cgi", "/audio/ulaw.cgi", "/image/jpeg.cgi" },
		{ "TV-IP450PI", "HIKVISIONwithPTZ", "/video/mjpg.cgi", "/audio/ulaw.cgi", "/image/jpeg.cgi" },
		{ "TV-IP430PI", "HIKVISIONwithPTZ", "/video/mjpg.cgi", "/audio/ulaw.cgi", "/image/jpeg.cgi" },
	};
	/**
	 * The model and vendor are empty, so getIPCamVendor returns "" for any model missing from the
	 * table. The audio path also differs from the listed models.
	 */
	private static final String[] DEFAULT_ENTRY = { "", "", "/video/mjpg.cgi", "/audio/ACAS.cgi", "/image/jpeg.cgi" };

	/**
	 * Shared between the scanning thread and the readers; every access synchronizes on the list
	 * itself.
	 */
	private static final ArrayList<String> scanResults = new ArrayList<String>();
	/**
	 * Both are volatile because stopScan writes them from another thread while the scan loop reads
	 * them.
	 */
	private static volatile DatagramSocket scanSocket;
	private static volatile boolean scanStopped;

	/**
	 * These are non-null only while an upload is open. Access is serialized by the synchronized
	 * uploadAudio, which calls closeTalk.
	 */
	private HttpURLConnection talkConnection;
	private OutputStream talkStream;

	/**
	 * The match is exact and case-sensitive; a null or unknown name matches nothing and gets
	 * DEFAULT_ENTRY.
	 */
	private static String[] getModelEntry(String modelName) {
		for (String[] entry : MODEL_ENTRIES) {
			if (entry[0].equals(modelName))
				return entry;
		}
		return DEFAULT_ENTRY;
	}

	public static String getIPCamVendor(String modelName) {
		return getModelEntry(modelName)[1];
	}

	public static String getHttpUrlEntry(String modelName) {
		return getModelEntry(modelName)[2];
	}

	public static String getAudioWavEntry(String modelName) {
		return getModelEntry(modelName)[3];
	}

	public static String getImageEntry(String modelName) {
		return getModelEntry(modelName)[4];
	}

	/** sends the discovery probe and collects the cameras that answer, until the scan time ends or stopScan() */
	public static void scan() {
		// Clearing first means records from a previous scan disappear as soon as a new scan
		// begins.
		synchronized (scanResults) {
			scanResults.clear();
		}
		scanStopped = false;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The socket is published so that stopScan can close it. That makes a blocked receive
			// throw a SocketException, which the outer catch turns into the end of the scan.
			scanSocket = socket;
			socket.setBroadcast(true);
			// The property lets the probe go to one host; by default it goes to the limited
			// broadcast address.
			InetAddress address = InetAddress.getByName(System.getProperty(SCAN_ADDRESS_PROPERTY, "255.255.255.255"));
			byte[] probe = DISCOVERY_PROBE.getBytes(UTF8);
			socket.send(new DatagramPacket(probe, probe.length, address, DISCOVERY_PORT));

			long end = System.currentTimeMillis() + SCAN_TIME;
			byte[] buf = new byte[2048];
			while (!scanStopped) {
				// The remaining time is recomputed after each answer. For example, with a 3000 ms
				// window and an answer at 1200 ms, the next receive waits at most 1800 ms.
				int left = (int) (end - System.currentTimeMillis());
				// This check must come first, because setSoTimeout(0) would mean waiting forever.
				if (left <= 0)
					break;
				socket.setSoTimeout(left);
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				// The buffer is reused for every answer, so only the first getLength bytes belong
				// to this one.
				Map<String, String> info = parseInfo(new String(answer.getData(), 0, answer.getLength(), UTF8));
				String record = toRecord(info, answer.getAddress().getHostAddress() + ":" + info.get("httpport"));
				Log.d(TAG, "scan answer " + record);
				synchronized (scanResults) {
					// Records are compared as whole strings, so a camera that answers twice is
					// listed once.
					if (!scanResults.contains(record))
						scanResults.add(record);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "scan ended: " + e);
		} finally {
			if (socket != null)
				socket.close();
			// The field is cleared after closing, so a later stopScan has no socket to close.
			scanSocket = null;
		}
	}

	public static void stopScan() {
		// The flag is set before the close, so the loop stops whether it is blocked in receive or
		// between answers.
		scanStopped = true;
		DatagramSocket socket = scanSocket;
		if (socket != null)
			socket.close();
	}

	/**
	 * Records are joined with newlines, and the result is an empty string when nothing answered.
	 */
	public static String getScanResults() {
		StringBuilder results = new StringBuilder();
		synchronized (scanResults) {
			for (String record : scanResults) {
				if (results.length() > 0)
					results.append('\n');
				results.append(record);
			}
		}
		return results.toString();
	}

	public static int getScanResultNum() {
		synchronized (scanResults) {
			return scanResults.size();
		}
	}

	/** name \t host:port \t mac \t brand \t model, or the http status code as text */
	public String getIPCamInfo(String modelName, String ip, String userName, String userPw) {
		String[] answer = request(ip, INFO_CGI, userName, userPw);
		// A null body means no 200 answer, so the status text, such as "401" or "602", is returned
		// in place of a record.
		if (answer[1] == null)
			return answer[0];
		return toRecord(parseInfo(answer[1]), ip);
	}

	public String getFWVersion(String modelName, String ip, String userName, String userPw) {
		return getInfoValue(ip, userName, userPw, "version");
	}

	public int getSampleRate(String modelName, String ip, String userName, String userPw) {
		try {
			// A camera that does not answer gives "", which fails to parse and falls back to 8000.
			return Integer.parseInt(getInfoValue(ip, userName, userPw, "samplerate"));
		} catch (NumberFormatException e) {
			return 8000;
		}
	}

	public String getPTZSupport(String modelName, String ip, String userName, String userPw) {
		return getInfoValue(ip, userName, userPw, "ptz");
	}

	/** two digits: microphone, then speaker */
	public String getAudioSupport(String modelName, String ip, String userName, String userPw) {
		Map<String, String> info = getInfo(ip, userName, userPw);
		// One request serves both keys. For example, mic=1 and speaker=0 give "10", and no answer
		// gives "".
		return value(info, "mic") + value(info, "speaker");
	}

	/** the http status of the pan/tilt (or optical zoom) command */
	public String setPanTilt(String modelName, String ip, String command, String userName, String userPw) {
		// The body is discarded; callers get only the status text, such as "200" or "600".
		return request(ip, PAN_TILT_CGI + command, userName, userPw)[0];
	}

	/** streams the microphone to the camera; a length of 0 ends the upload */
	public synchronized void uploadAudio(String modelName, String ip, String userName, String userPw, byte[] data, int length) {
		try {
			if (length > 0) {
				// The first non-empty chunk opens the connection lazily. The chunked mode (0
				// selects the default chunk size) must be set before getOutputStream, and it
				// streams without buffering the whole body. The Content-Type always declares 8 kHz
				// 16-bit linear PCM.
				if (talkStream == null) {
					talkConnection = open(ip, TALK_CGI, userName, userPw);
					talkConnection.setDoOutput(true);
					talkConnection.setRequestMethod("POST");
					talkConnection.setRequestProperty("Content-Type", "audio/L16;rate=8000");
					talkConnection.setChunkedStreamingMode(0);
					talkStream = talkConnection.getOutputStream();
				}
				talkStream.write(data, 0, length);
				// Each chunk is flushed so the audio reaches the camera as it is recorded.
				talkStream.flush();
			} else if (talkStream != null) {
				// Closing the output ends the chunked body; getResponseCode then waits for the
				// camera's reply.
				talkStream.close();
				Log.d(TAG, "uploadAudio end, status " + talkConnection.getResponseCode());
				closeTalk();
			}
		} catch (IOException e) {
			Log.e(TAG, "uploadAudio " + e);
			// On any failure the state is reset, so the next non-empty call opens a fresh
			// connection.
			closeTalk();
		}
	}

	private void closeTalk() {
		if (talkConnection != null)
			talkConnection.disconnect();
		talkConnection = null;
		talkStream = null;
	}

	private String getInfoValue(String ip, String userName, String userPw, String key) {
		return value(getInfo(ip, userName, userPw), key);
	}

	/** the camera's info lines, none when it does not answer with them */
	private static Map<String, String> getInfo(String ip, String userName, String userPw) {
		String[] answer = request(ip, INFO_CGI, userName, userPw);
		// A failed or non-200 request gives an empty map, so every lookup on it yields "".
		return parseInfo(answer[1] == null ? "" : answer[1]);
	}

	private static String value(Map<String, String> info, String key) {
		String value = info.get(key);
		return value == null ? "" : value;
	}

	/**
	 * For example, "name=Cam1\r\nmodel=TV-IP450P" gives {name=Cam1, model=TV-IP450P}. Lines with
	 * no '=' or with '=' first are skipped, "a=b=c" splits at the first '=' into a and "b=c", and
	 * a later duplicate key overwrites an earlier one.
	 */
	static Map<String, String> parseInfo(String text) {
		Map<String, String> info = new HashMap<String, String>();
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return info;
	}

	private static String toRecord(Map<String, String> info, String hostPort) {
		// Missing keys become empty fields, so a record always has five tab-separated fields.
		return value(info, "name") + "\t" + hostPort + "\t" + value(info, "macaddr") + "\t"
				+ value(info, "brand") + "\t" + value(info, "model");
	}

	private static HttpURLConnection open(String ip, String path, String userName, String userPw) throws IOException {
		// Plain HTTP; the ip text may carry a ":port" suffix, which goes into the URL unchanged.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + path).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		String credentials = userName + ":" + userPw;
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP));
		return connection;
	}

	/** { status code as text, body on 200 else null } */
	private static String[] request(String ip, String path, String userName, String userPw) {
		HttpURLConnection connection = null;
		try {
			connection = open(ip, path, userName, userPw);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				return new String[] { String.valueOf(status), null };
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return new String[] { String.valueOf(status), new String(body.toByteArray(), UTF8) };
		} catch (SocketTimeoutException e) {
			Log.w(TAG, "no answer in time from " + ip + path);
			return new String[] { String.valueOf(HTTP_TIMEOUT), null };
		} catch (IOException e) {
			Log.w(TAG, "no answer from " + ip + path + ": " + e);
			return new String[] { String.valueOf(HTTP_NO_ANSWER), null };
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
