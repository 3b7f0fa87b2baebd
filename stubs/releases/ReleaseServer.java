// Stand-in for the NATS Streaming Server release downloads, which these machines can't reach: a JUnit rule that
// serves stubs/nats-streaming-server, packed as the release archive, over HTTP on 127.0.0.1 and points
// nats.streaming.download.url at itself.
package releases;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

import zenberix.nats.streaming.embedded.download.FilenameFactory;

public class ReleaseServer extends ExternalResource {
	private Path folder;

	private HttpServer server;

	@Override
	protected void before() throws IOException {
		final String filename = new FilenameFactory().getFilename();
		folder = Files.createTempDirectory("releases");
		final File archive = folder.resolve(filename).toFile();
		final ZipParameters zipParameters = new ZipParameters();
		zipParameters.setFileNameInZip(filename.replace(".zip", "") + "/nats-streaming-server");
		new ZipFile(archive).addFile(new File("stubs/nats-streaming-server"), zipParameters);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the Linux amd64 archive of this one release is served here; the real release
			// downloads also offer other platforms' archives, which get 404 from this server.
			if (exchange.getRequestURI().getPath().equals("/v0.16.0/" + filename)) {
				exchange.sendResponseHeaders(200, archive.length());
				Files.copy(archive.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("nats.streaming.download.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	protected void after() {
		server.stop(0);
		FileUtils.deleteQuietly(folder.toFile());
	}
}
