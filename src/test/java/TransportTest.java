import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The polling transport against the server stand-in, poll by poll, and its stanza dispatcher.
 */
public class TransportTest extends Session {

	private static final String OPEN = "<stream:stream to='" + SERVER
			+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";

	/** One poll as the transport's thread makes it; true when the reply was read. */
	private static boolean poll(JabberHttpThread transport, String body) throws Exception {
		Method m = JabberHttpThread.class.getDeclaredMethod("sendPoll", byte[].class);
		m.setAccessible(true);
		return (Boolean) m.invoke(transport, body.getBytes());
	}

	@Test
	public void eachPollIsAnswered() throws Exception {
		JabberHttpThread transport = new JabberHttpThread(SERVER, pollGate(), false, 2, app);
		transport.setListener(null);
		assertTrue(poll(transport, OPEN));
		assertTrue(poll(transport, " "));
	}

	@Test
	public void replyIsReadInATransportModeWithoutTheCookie() throws Exception {
		JabberHttpThread transport = new JabberHttpThread(SERVER, pollGate(), false, 1, app);
		transport.setListener(null);
		assertTrue(poll(transport, OPEN));
	}

	@Test
	public void sendAfterDisconnectIsDropped() throws Exception {
		JabberHttpThread transport = new JabberHttpThread(SERVER, pollGate(), false, 2, app);
		transport.disconnect();
		transport.send(" ");
	}

	@Test
	public void dispatcherEndsOnShutdown() throws Exception {
		EventDispatcher dispatcher = new EventDispatcher();
		while (dispatcher.getStackTrace().length == 0 || !dispatcher.getStackTrace()[0].getMethodName().equals("yield")) {
			Thread.sleep(5);
		}
		dispatcher.shutdown();
		dispatcher.join(2000);
		assertFalse(dispatcher.isAlive());
	}
}
