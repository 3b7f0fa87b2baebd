/*
 * Runs ServerDownloader against the local release server, with java.io.tmpdir pointed at a fresh
 * temporary folder so the test can inspect what lands there.
 */
package zenberix.nats.streaming.embedded.download;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

import releases.ReleaseServer;
import zenberix.nats.streaming.embedded.TemporaryJavaIoTmpDir;

public class ServerDownloaderTest {
	@Rule
	public final TemporaryJavaIoTmpDir temporaryFolder = new TemporaryJavaIoTmpDir();

	@Rule
	public final ReleaseServer releaseServer = new ReleaseServer();

	@Test
	public void downloadsAndExtractsTheRelease() {
		final String filename = new FilenameFactory().getFilename();
		new ServerDownloader().downloadAndExtractServer(filename);

		final Path tmp = temporaryFolder.getRoot().toPath();
		Assert.assertTrue(Files.isRegularFile(tmp.resolve(filename)));
		// The archive must be kept, and its content must be extracted into a folder named after it
		// without .zip, with the execute permission set on the executable.
		final Path executable = tmp.resolve("nats-streaming-server-v0.16.0-linux-amd64/nats-streaming-server");
		Assert.assertTrue(Files.isRegularFile(executable));
		Assert.assertTrue(Files.isExecutable(executable));
	}

	@Test
	public void failsOnAReleaseThatIsNotServed() {
		// An archive name the release server does not serve gets a 404, which must surface as an
		// UncheckedIOException.
		Assert.assertThrows(UncheckedIOException.class, () -> new ServerDownloader().downloadAndExtractServer("nats-streaming-server-v0.16.0-plan9-amd64.zip"));
	}
}
