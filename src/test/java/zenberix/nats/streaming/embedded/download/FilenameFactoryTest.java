/*
 * Pins the archive name to the Linux amd64 build of release v0.16.0.
 */
package zenberix.nats.streaming.embedded.download;

import org.junit.Assert;
import org.junit.Test;

public class FilenameFactoryTest {
	@Test
	public void namesTheLinuxArchive() {
		Assert.assertEquals("nats-streaming-server-v0.16.0-linux-amd64.zip", new FilenameFactory().getFilename());
	}
}
