package smx.tracker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/TrackerDeviceStandIn.java as a process for a test, on address:21, and stops it.
 * Its log goes to target/standin-<mode>-<address>.log.
 */
class DeviceStandIn implements AutoCloseable {

	private final Process process;

	/** more: further stand-in arguments, e.g. a serial number to answer discovery with. */
	DeviceStandIn(String mode, String address, String... more) throws IOException, InterruptedException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The target directory must exist. Otherwise start() throws because the log cannot be
		// opened.
		File log = new File("target", "standin-" + mode + "-" + address + ".log");
		List<String> command = new ArrayList<>(List.of(java, "stubs/TrackerDeviceStandIn.java", mode, address));
		command.addAll(List.of(more));
		process = new ProcessBuilder(command)
				.redirectErrorStream(true).redirectOutput(log).start();
		// The source launcher compiles the file first: wait until this process says it listens
		// (a port taken by another process ends it instead).
		long deadline = System.currentTimeMillis() + 30000;
		// The whole log is read again every 100 ms until the line appears, for up to 30 s.
		while (!Files.readString(log.toPath()).contains(" listening on ")) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				process.destroyForcibly();
				throw new IOException("stand-in did not start, see " + log);
			}
			Thread.sleep(100);
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
