/*
 * Serves a directory over HTTP with the JDK's SimpleFileServer handler mounted at a context path.
 * The two-argument constructor binds to localhost on port 0 so the system picks a free port. start
 * must be called before openBrowser, because start replaces the listen address with the actually
 * bound one, which supplies the URL.
 */
package eu.m724.blog;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {
	private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

	private final Path sitePath;
	private final String contextPath;
	private InetSocketAddress listenAddress;

	public Server(Path sitePath, String contextPath, InetSocketAddress listenAddress) {
		this.sitePath = sitePath;
		this.contextPath = contextPath;
		this.listenAddress = listenAddress;
	}

	public Server(Path sitePath, String contextPath) {
		this(sitePath, contextPath, new InetSocketAddress("localhost", 0));
	}

	public void start() throws IOException {
		HttpServer server = HttpServer.create(listenAddress, 0);
		server.createContext(contextPath, SimpleFileServer.createFileHandler(sitePath.toAbsolutePath()));

		// start returns at once; requests are handled on the server's own dispatcher thread.
		server.start();
		LOGGER.info("Server started on http:/{}", server.getAddress());

		// Replaces the requested port 0 with the port the system actually assigned, which
		// openBrowser then uses.
		listenAddress = server.getAddress(); // Update port
	}

	public void openBrowser() {
		try {
			Process process = Runtime.getRuntime()
					.exec(new String[] {
							"xdg-open",
							"http://" + listenAddress.getHostString() + ":" + listenAddress.getPort() + contextPath
					});
			// Waits for xdg-open; a non-zero exit or a failure to launch it is logged rather than
			// thrown, so the server keeps running.
			int code = process.waitFor();
			if (code != 0) {
				throw new Exception("Exit code " + code);
			}
			LOGGER.info("Opened browser");
		} catch (Exception e) {
			LOGGER.error("Failed to open browser: {}", String.valueOf(e));
		}
	}
}
