/*
 * Fetches a release archive into the temp directory and unpacks it there. Any IO failure is
 * rethrown as UncheckedIOException.
 */
package zenberix.nats.streaming.embedded.download;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDownloader {
	private static final Logger logger = LoggerFactory.getLogger(ServerDownloader.class);

	private final VersionHelper versionHelper = new VersionHelper();

	public void downloadAndExtractServer(final String filename) {
		// Commons IO overwrites an existing file of the same name here.
		final File destination = new File(SystemUtils.getJavaIoTmpDir(), filename);
		try {
			// The nats.streaming.download.url system property can replace the base. It must end
			// with a slash, since the version, "/" and the filename are appended directly.
			final URL source = new URL(
					System.getProperty("nats.streaming.download.url", "https://github.com/nats-io/nats-streaming-server/releases/download/") +
							versionHelper.getVersion() + "/" +
							filename);
			logger.debug("downloading {} to {}", source, destination);

			// The download is timed only when debug logging is on; otherwise the stopwatch stays
			// null and is skipped below.
			StopWatch stopWatch = null;
			if (logger.isDebugEnabled()) {
				stopWatch = new StopWatch();
				stopWatch.start();
			}

			FileUtils.copyURLToFile(source, destination);

			if (stopWatch != null) {
				stopWatch.stop();
				logger.debug("downloading {} took {} ms", source, stopWatch.getTime(TimeUnit.MILLISECONDS));
			}

			logger.debug("extracting {} to {}", destination, SystemUtils.getJavaIoTmpDir());
			// Extracts into the temp directory itself, where CommandFactory looks for a folder
			// named after the archive; the zip stays beside it.
			new ZipFile(destination).extractAll(SystemUtils.getJavaIoTmpDir().getPath());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
