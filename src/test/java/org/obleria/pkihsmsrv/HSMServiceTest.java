/*
 * Exercises HSMService with Mockito request mocks and RemoteTerminals whose card text gives the
 * device ID, its default key-domain UID and further key domains. A listener set before each test
 * records attach and detach events in a queue. bind connects a card with a session and waits for
 * both the "0 Provider added" notification and the matching attach event. The tests then check
 * lookup, refusal without a session, a missing card and removal.
 */
package org.obleria.pkihsmsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

import org.junit.Before;
import org.junit.Test;

public class HSMServiceTest {

	private HSMService service = new HSMService();

	private BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() {
		service.setEventListener(new HSMServiceEventListener() {
			public void attached(SmartCardHSMProvider provider) {
				events.add("attached " + provider.getSmartCardHSMCardService().getId());
			}

			public void detached(SmartCardHSMProvider provider) {
				events.add("detached " + provider.getSmartCardHSMCardService().getId());
			}
		});
	}

	/**
	 * Without a session, the unstubbed getSession(false) returns Mockito's default of null.
	 */
	private HttpServletRequest request(boolean session) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		if (session)
			when(request.getSession(false)).thenReturn(mock(HttpSession.class));
		return request;
	}

	private RemoteTerminal bind(String card) throws Exception {
		RemoteTerminal rt = new RemoteTerminal("T", card);
		service.newCardSession(request(true), rt);
		assertEquals("0 Provider added", rt.takeNotification(5000));
		// The device ID is the first word of the card text, so "DEV1 0102" gives DEV1.
		assertEquals("attached " + card.split(" ")[0], events.poll(5, TimeUnit.SECONDS));
		return rt;
	}

	private List<String> ids(String keyDomain) {
		List<String> ids = new ArrayList<String>();
		for (SmartCardHSMProvider provider : service.getProvider(HexFormat.of().parseHex(keyDomain)))
			ids.add(provider.getSmartCardHSMCardService().getId());
		return ids;
	}

	@Test
	public void connectBindsProvider() throws Exception {
		bind("DEV1 0102");
		assertEquals("DEV1", service.getProvider("DEV1").getSmartCardHSMCardService().getId());
	}

	@Test
	public void connectWithoutSessionIsRefused() throws Exception {
		RemoteTerminal rt = new RemoteTerminal("T", "DEV1 0102");
		try {
			service.newCardSession(request(false), rt);
			fail();
		} catch (ServletException e) {
		}
		assertNull(rt.takeNotification(500));
		assertNull(service.getProvider("DEV1"));
	}

	@Test
	public void cardWithoutSmartCardHSMIsReported() throws Exception {
		RemoteTerminal rt = new RemoteTerminal("T", null);
		service.newCardSession(request(true), rt);
		// A null card makes the card service fail; this is reported as -1 with the failure's
		// message, and no attach event is raised.
		assertEquals("-1 No SmartCard-HSM in T", rt.takeNotification(5000));
		assertTrue(events.isEmpty());
	}

	@Test
	public void lookUpByKeyDomain() throws Exception {
		// Default UID 0102, a key domain with UID 1111, a domain known only by KCV ABCD, and an
		// uninitialized one.
		bind("DEV1 0102 1111 kcv:ABCD -");
		bind("DEV2 0304 1111");
		assertEquals(List.of("DEV1"), ids("0102"));
		assertEquals(List.of("DEV1"), ids("ABCD"));
		// The test expects DEV1 before DEV2, the order in which they were bound; no match gives an
		// empty list, and null or empty input throws.
		assertEquals(List.of("DEV1", "DEV2"), ids("1111"));
		assertEquals(List.of(), ids("9999"));
		for (byte[] keyDomain : new byte[][] { null, {} }) {
			try {
				service.getProvider(keyDomain);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void removedCardDetachesProvider() throws Exception {
		RemoteTerminal rt = bind("DEV1 0102 1111");
		RemoteTerminal old = bind("DEV2 0304 1111");
		// Both binds use terminal name T, so only the event's terminal object tells the cards
		// apart; detach is polled without a wait, so it must be reported before notifyListeners
		// returns.
		EventGenerator.getGenerator().notifyListeners(new CardTerminalEvent(rt, 2, 0));
		assertEquals("detached DEV1", events.poll());
		assertNull(service.getProvider("DEV1"));
		assertEquals(List.of("DEV2"), ids("1111"));
		assertNotNull(service.getProvider("DEV2"));
		bind("DEV2 0304 1111");
		// A removal for the terminal DEV2 was first bound on must not drop its newer binding.
		EventGenerator.getGenerator().notifyListeners(new CardTerminalEvent(old, 2, 0));
		assertNotNull(service.getProvider("DEV2"));
	}

}
