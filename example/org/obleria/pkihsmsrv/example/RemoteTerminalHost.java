/*
 * Runs an embedded Jetty server through which remote card readers connect SmartCard-HSMs to one
 * shared HSMService, and through which clients look up bound devices. A POST builds a
 * RemoteTerminal, announces an inserted card through the global EventGenerator, hands terminal and
 * request to the service, keeps the terminal by name and replies with its next notification. A
 * DELETE with that name announces removal. A GET creates the session that the tests show
 * newCardSession requires, so a client must GET before it POSTs.
 */
package org.obleria.pkihsmsrv.example;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.obleria.pkihsmsrv.HSMService;
import org.obleria.pkihsmsrv.HSMServiceEventListener;

/**
 * Example host: the remote terminal servlet that connects remote SmartCard-HSMs to one HSMService.
 */
public class RemoteTerminalHost extends HttpServlet implements HSMServiceEventListener {

	private HSMService service = new HSMService();

	/**
	 * Keyed by the terminal's toString, which doDelete matches against the name parameter; a
	 * second POST with the same name replaces the earlier entry, so DELETE reaches only the latest
	 * one.
	 */
	private ConcurrentHashMap<String, RemoteTerminal> terminals = new ConcurrentHashMap<String, RemoteTerminal>();

	public RemoteTerminalHost() {
		service.setEventListener(this);
	}

	public static void main(String[] args) throws Exception {
		// Listens on loopback only; the port comes from the system property port, and is 8080 when
		// that property is unset.
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8080)));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new RemoteTerminalHost()), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	@Override
	public void attached(SmartCardHSMProvider provider) {
		System.out.println("attached " + provider.getSmartCardHSMCardService().getId());
	}

	@Override
	public void detached(SmartCardHSMProvider provider) {
		System.out.println("detached " + provider.getSmartCardHSMCardService().getId());
	}

	/**
	 * Opens a session when there is none; GET /provider?id=ID or ?kd=HEX lists the matching ids.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.getSession(true);
		if (!"/provider".equals(request.getPathInfo()))
			return;
		String id = request.getParameter("id");
		// kd must be hex of even length, else HexFormat throws IllegalArgumentException; a lookup
		// by id can give null, hence the check in the loop.
		List<SmartCardHSMProvider> found = (id != null) ? Collections.singletonList(service.getProvider(id))
				: service.getProvider(HexFormat.of().parseHex(request.getParameter("kd")));
		for (SmartCardHSMProvider provider : found) {
			if (provider != null)
				response.getWriter().println(provider.getSmartCardHSMCardService().getId());
		}
	}

	/**
	 * POST /terminal?name=T&card=...: connects reader T and answers with its next notification.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RemoteTerminal rt = new RemoteTerminal(request.getParameter("name"), request.getParameter("card"));
		EventGenerator.getGenerator().notifyListeners(new CardTerminalEvent(rt, 1, 0));
		service.newCardSession(request, rt);
		terminals.put(rt.toString(), rt);
		try {
			// Waits up to 10 s; on timeout the notification is null and the client receives the
			// text null.
			response.getWriter().println(rt.takeNotification(10000));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * DELETE /terminal?name=T: the card is taken out of reader T.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
		RemoteTerminal rt = terminals.remove(request.getParameter("name"));
		if (rt != null)
			EventGenerator.getGenerator().notifyListeners(new CardTerminalEvent(rt, 2, 0));
	}

}
