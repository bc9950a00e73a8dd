/*
 * Runs AppReleaseInfo.main with -t while capturing standard output, then checks the printed
 * release lines.
 */
package prineto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {
	@Test
	void printsTheReleaseValuesWithT() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before the assertions read it.
		System.setOut(new PrintStream(printed, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			// Restored in finally, so an exception from main cannot leave later tests printing
			// into this buffer.
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Project: PrineTo\nVersion: TS-3.2.0\n"));
		assertTrue(printed.toString().contains("Build host: jenkins 203.0.113.68\n"));
	}
}
