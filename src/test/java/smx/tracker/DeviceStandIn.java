package smx.tracker;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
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
		File log = new File("target", "standin-" + mode + "-" + address + ".log");
		List<String> command = new ArrayList<>(List.of(java, "stubs/TrackerDeviceStandIn.java", mode, address));
		command.addAll(List.of(more));
		process = new ProcessBuilder(command)
				.redirectErrorStream(true).redirectOutput(log).start();
		// The source launcher compiles the file first: wait until the port answers.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket probe = new Socket()) {
				probe.connect(new InetSocketAddress(address, 21), 500);
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					process.destroyForcibly();
					throw new IOException("stand-in did not start, see " + log);
				}
				Thread.sleep(200);
			}
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
