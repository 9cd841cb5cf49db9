/*
 * STAND-IN for the network IP cameras (devices that can't be had here). One JDK-only program on
 * 127.0.0.1 serves two cameras of different models (a test may add more), each on its own HTTP port, with basic auth:
 *   /common/info.cgi   key=value lines (name, model, brand, version, macaddr, ptz, mic, speaker, samplerate)
 *   /video/mjpg.cgi    MJPEG as multipart, a Content-Length per part, frames it draws itself
 *   /image/jpeg.cgi    one JPEG snapshot
 *   /audio/ulaw.cgi    u-law audio (the pan/tilt model), /audio/ACAS.cgi: 60-byte header, then 16-bit PCM
 *   /cgi/ptdc.cgi?command=UP|DOWN|LEFT|RIGHT|HOME|upperLeft|upperRight|lowerLeft|lowerRight|zoomIn|zoomOut
 *   /dev/speaker.cgi   talk: a POSTed audio stream
 * and answers the UDP discovery probe on port 62720 with each camera's info lines and HTTP port.
 * Run: java -cp target/classes standin.CameraStandIn [firstHttpPort (8081)] [user (admin)] [password (secret)]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraStandIn {

	public static final int DISCOVERY_PORT = 62720;
	static final String DISCOVERY_PROBE = "NIPCA-DISCOVER";
	static final String BOUNDARY = "frame";

	public final List<Camera> cameras = new ArrayList<Camera>();
	private final String user;
	private final String password;
	private DatagramSocket discovery;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		CameraStandIn standIn = new CameraStandIn(port, args.length > 1 ? args[1] : "admin",
				args.length > 2 ? args[2] : "secret");
		for (Camera camera : standIn.cameras)
			System.out.println(camera.name + " (" + camera.model + ") on 127.0.0.1:" + camera.port());
	}

	/** starts the cameras on firstPort and the next port (0: any free ports) and the discovery answer */
	public CameraStandIn(int firstPort, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		cameras.add(new Camera("Lobby", "TV-IP450P", "00:0A:0B:0C:0D:01", "1.0.2", true, true, true));
		cameras.add(new Camera("Garage", "TV-IP110", "00:0A:0B:0C:0D:02", "2.0.1", false, true, false));
		for (int i = 0; i < cameras.size(); i++)
			cameras.get(i).start(firstPort == 0 ? 0 : firstPort + i);
		discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
		Thread answer = new Thread(new Runnable() {
			public void run() {
				answerDiscovery();
			}
		}, "discovery");
		answer.setDaemon(true);
		answer.start();
	}

	/** one more camera, on any free port: a LAN with two cameras of one model */
	public void add(String name, String model, String mac) throws IOException {
		Camera camera = new Camera(name, model, mac, "1.0.2", false, true, false);
		camera.start(0);
		cameras.add(camera);
	}

	public void stop() {
		discovery.close();
		for (Camera camera : cameras)
			camera.server.stop(0);
	}

	private void answerDiscovery() {
		byte[] buf = new byte[512];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				discovery.receive(probe);
				if (!DISCOVERY_PROBE.equals(new String(buf, 0, probe.getLength(), StandardCharsets.UTF_8)))
					continue;
				for (Camera camera : cameras) {
					byte[] info = (camera.info() + "httpport=" + camera.port() + "\n").getBytes(StandardCharsets.UTF_8);
					discovery.send(new DatagramPacket(info, info.length, probe.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	public class Camera {
		public final String name, model, mac, version;
		final boolean ptz, mic, speaker;
		public volatile int pan, tilt, zoom;
		public volatile long talkBytes, audioBytesSent;
		public volatile int framesSent;
		HttpServer server;

		Camera(String name, String model, String mac, String version, boolean ptz, boolean mic, boolean speaker) {
			this.name = name;
			this.model = model;
			this.mac = mac;
			this.version = version;
			this.ptz = ptz;
			this.mic = mic;
			this.speaker = speaker;
		}

		public int port() {
			return server.getAddress().getPort();
		}

		boolean ulaw() {
			return ptz;
		}

		String info() {
			return "name=" + name + "\nmodel=" + model + "\nbrand=Mivarex\nversion=" + version + "\nmacaddr=" + mac
					+ "\nptz=" + (ptz ? "111" : "000") + "\nmic=" + (mic ? 1 : 0) + "\nspeaker=" + (speaker ? 1 : 0)
					+ "\nsamplerate=8000\n";
		}

		void start(int port) throws IOException {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					try {
						serve(exchange);
					} catch (IOException e) {
						// the client went away
					} finally {
						exchange.close();
					}
				}
			});
			server.start();
		}

		private void serve(HttpExchange exchange) throws IOException {
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + name + "\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/common/info.cgi")) {
				send(exchange, 200, "text/plain", info().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/image/jpeg.cgi")) {
				send(exchange, 200, "image/jpeg", frame());
			} else if (path.equals("/video/mjpg.cgi")) {
				streamVideo(exchange);
			} else if (path.equals(ulaw() ? "/audio/ulaw.cgi" : "/audio/ACAS.cgi") && mic) {
				streamAudio(exchange);
			} else if (path.equals("/cgi/ptdc.cgi") && ptz) {
				panTilt(exchange, exchange.getRequestURI().getQuery());
			} else if (path.equals("/dev/speaker.cgi") && speaker) {
				InputStream in = exchange.getRequestBody();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					talkBytes += n;
				send(exchange, 200, "text/plain", ("received=" + talkBytes + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}

		private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}

		private void panTilt(HttpExchange exchange, String query) throws IOException {
			String command = query == null ? "" : query.replace("command=", "");
			int dPan = 0, dTilt = 0;
			if (command.equals("HOME")) {
				pan = 0;
				tilt = 0;
			} else if (command.equals("zoomIn")) {
				zoom++;
			} else if (command.equals("zoomOut")) {
				zoom--;
			} else {
				dTilt = command.equals("UP") || command.startsWith("upper") ? 1
						: command.equals("DOWN") || command.startsWith("lower") ? -1 : 0;
				dPan = command.equals("LEFT") || command.endsWith("Left") ? -1
						: command.equals("RIGHT") || command.endsWith("Right") ? 1 : 0;
				if (dPan == 0 && dTilt == 0) {
					exchange.sendResponseHeaders(400, -1);
					return;
				}
			}
			pan += dPan;
			tilt += dTilt;
			send(exchange, 200, "text/plain", ("pan=" + pan + "\ntilt=" + tilt + "\nzoom=" + zoom + "\n")
					.getBytes(StandardCharsets.UTF_8));
		}

		private void streamVideo(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				byte[] jpeg = frame();
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				framesSent++;
				pause(200);
			}
		}

		private void streamAudio(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().add("Content-Type", ulaw() ? "audio/basic" : "audio/x-wav");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			if (!ulaw())
				out.write(new byte[60]); // the stream header the PCM models send first
			int block = ulaw() ? 333 : 512; // samples
			long sample = 0;
			while (true) {
				byte[] data = new byte[ulaw() ? block : block * 2];
				for (int i = 0; i < block; i++, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					if (ulaw()) {
						data[i] = linearToUlaw(value);
					} else {
						data[2 * i] = (byte) value;
						data[2 * i + 1] = (byte) (value >> 8);
					}
				}
				out.write(data);
				out.flush();
				audioBytesSent += data.length;
				pause(block * 1000 / 8000);
			}
		}

		/** a 320x240 frame: the camera's colour, a bar that moves each frame, a mark at the pan/tilt position */
		byte[] frame() throws IOException {
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(ptz ? new Color(40, 80, 140) : new Color(60, 120, 60));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			g.fillRect((framesSent * 8) % 320, 220, 16, 12);
			g.fillRect(156 + pan * 10, 116 - tilt * 10, 8, 8);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpeg", jpeg);
			return jpeg.toByteArray();
		}
	}

	private static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** G.711 u-law encoding of one 16-bit sample */
	static byte linearToUlaw(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int magnitude = sign != 0 ? -pcm : pcm;
		magnitude = Math.min(magnitude, 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
