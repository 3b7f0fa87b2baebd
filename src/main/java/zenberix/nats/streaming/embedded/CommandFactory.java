/*
 * Resolves the path of the streaming server executable under the JVM temp directory, downloading
 * and unpacking the release archive only when that executable is not already a regular file. It
 * then asserts the file exists and is executable and returns the path as a string for command-line
 * parsing.
 */
package zenberix.nats.streaming.embedded;

import zenberix.nats.streaming.embedded.download.FilenameFactory;
import zenberix.nats.streaming.embedded.download.ServerDownloader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandFactory {
	private static final Logger logger = LoggerFactory.getLogger(CommandFactory.class);

	private final FilenameFactory filenameFactory = new FilenameFactory();

	private final ServerDownloader serverDownloader = new ServerDownloader();

	String createCommand() {
		final String filename = filenameFactory.getFilename();

		// The folder is the archive name minus ".zip", e.g.
		// nats-streaming-server-v0.16.0-linux-amd64.zip gives
		// <tmp>/nats-streaming-server-v0.16.0-linux-amd64/nats-streaming-server; the archive must
		// unpack into that folder.
		final Path executablePath = Path.of(SystemUtils.getJavaIoTmpDir().getPath(), filename.replace(".zip", ""), getExecutable());
		if (Files.isRegularFile(executablePath)) {
			logger.debug("path {} already exists, no need to download", executablePath);
		} else {
			serverDownloader.downloadAndExtractServer(filename);
		}

		// A failed assertion throws AssertionError, so an unusable download stops the rule before
		// any process is started.
		Assert.assertTrue(Files.isRegularFile(executablePath));
		Assert.assertTrue(Files.isExecutable(executablePath));

		return executablePath.toString();
	}

	private String getExecutable() {
		return SystemUtils.IS_OS_WINDOWS ? "nats-streaming-server.exe" : "nats-streaming-server";
	}
}
