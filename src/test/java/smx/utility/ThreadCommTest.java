/*
 * Checks ThreadComm as a handoff between threads. The array sent is the one that comes out. A
 * second send waits until a receive takes the first. A receive with a timeout gives null when
 * nothing was sent. close wakes a blocked receiver with an IOException.
 */
package smx.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ThreadCommTest {

	@Test
	void theVeryArrayComesOut() throws Exception {
		ThreadComm comm = new ThreadComm();
		Object[] args = new Object[] {"x"};
		comm.send(args);
		// browse leaves the array in place, since receive still returns it.
		assertSame(args, comm.browse());
		assertSame(args, comm.receive());
		assertTrue(comm.isEmpty());
	}

	@Test
	void sendBlocksWhileFullUntilAReceive() throws Exception {
		ThreadComm comm = new ThreadComm();
		Object[] second = new Object[1];
		comm.send(new Object[1]);
		Thread sender = new Thread(() -> {
			try {
				comm.send(second);
			} catch (IOException e) {
			}
		});
		sender.start();
		// After 200 ms the sender still waits, because the first array has not been taken.
		sender.join(200);
		assertTrue(sender.isAlive());
		comm.receive();
		// The receive above frees the place, so the blocked send can finish.
		sender.join(2000);
		assertFalse(sender.isAlive());
		assertSame(second, comm.receive());
	}

	@Test
	void receiveWithATimeoutGivesNull() throws Exception {
		// Nothing was sent, so after 50 ms the result is null.
		assertNull(new ThreadComm().receive(50));
	}

	@Test
	void closeWakesABlockedReceiverWithIOException() throws Exception {
		ThreadComm comm = new ThreadComm();
		// Holds what the receiver thread catches, so the test thread can check it.
		Object[] thrown = new Object[1];
		Thread receiver = new Thread(() -> {
			try {
				comm.receive();
			} catch (IOException e) {
				thrown[0] = e;
			}
		});
		receiver.start();
		// Gives the receiver time to block before close.
		receiver.join(200);
		comm.close();
		receiver.join(2000);
		assertInstanceOf(IOException.class, thrown[0]);
	}
}
