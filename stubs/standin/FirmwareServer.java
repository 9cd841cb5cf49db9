/*
 * STAND-IN for the camera vendor's firmware download server (not reachable here). Serves the
 * firmware list at /downloads/firmware/CameraFirmware.txt on 127.0.0.1, in the format CameraFW reads:
 * a first line that names the list's edition, a title line, then one MODEL:VERSION line a model.
 * Run: java -cp target/classes standin.FirmwareServer [port (8090)] [edition] [MODEL:VERSION ...]
 * and start the app with -Dsecurview.firmware.url=http://127.0.0.1:8090/downloads/firmware/CameraFirmware.txt
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FirmwareServer {

	public static final String PATH = "/downloads/firmware/CameraFirmware.txt";
	private final HttpServer server;
	private volatile String list;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		FirmwareServer server = args.length > 2
				? new FirmwareServer(port, args[1], Arrays.copyOfRange(args, 2, args.length))
				: new FirmwareServer(port, "20261201", "TV-IP450P:1.0.3", "TV-IP110:2.0.1");
		System.out.println("firmware list on " + server.url() + ":\n" + server.list);
	}

	public FirmwareServer(int port, String edition, String... modelVersions) throws IOException {
		setList(edition, modelVersions);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = list.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	/** a new edition of the list */
	public void setList(String edition, String... modelVersions) {
		StringBuilder text = new StringBuilder(edition + "\nCamera firmware list\n");
		for (String modelVersion : modelVersions)
			text.append(modelVersion).append('\n');
		list = text.toString();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
