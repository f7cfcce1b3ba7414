/*
 * Keeps a registry of SmartCard-HSM providers reached through remote terminals, indexed three
 * ways: by device id, by key-domain UID or KCV (several ids per domain), and by terminal. A web
 * card session enters through newCardSession, which hands the terminal to an HSMCardExecutor on a
 * thread pool; that executor calls addProvider back to fill the maps. Being registered with the
 * global event generator, cardRemoved drops the provider tied to a terminal whose card went away.
 * An optional HSMServiceEventListener is told of each attach and detach, and callers look
 * providers up by id or by key domain.
 */
package org.obleria.pkihsmsrv;

import de.cardcontact.opencard.service.KeyId;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.opencard.web.CardSessionFactory;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.cert.CertPathBuilderException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import opencard.core.OpenCardException;
import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMService implements CardSessionFactory, CTListener {

	private final Logger logger = LoggerFactory.getLogger(HSMService.class);

	/**
	 * Providers by card-service id; this id is the "path" accepted by getProvider(String) and
	 * stored in keydomainmapping.
	 */
	private ConcurrentHashMap<String, SmartCardHSMProvider> providers = new ConcurrentHashMap<String, SmartCardHSMProvider>();

	// Mapping key domains to provider ids
	private ConcurrentHashMap<KeyId, CopyOnWriteArrayList<String>> keydomainmapping = new ConcurrentHashMap<KeyId, CopyOnWriteArrayList<String>>();

	/**
	 * Filled by addProvider so cardRemoved can find the provider belonging to a terminal.
	 */
	private ConcurrentHashMap<RemoteTerminal, SmartCardHSMProvider> terminalmapping =
			new ConcurrentHashMap<RemoteTerminal, SmartCardHSMProvider>();

	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Null means no attached or detached notices are sent.
	 */
	private HSMServiceEventListener listener = null;

	public HSMService() {
		EventGenerator.getGenerator().addCTListener(this);
	}

	public void setEventListener(HSMServiceEventListener listener)	{
		this.listener = listener;
	}

	@Override
	public void newCardSession(HttpServletRequest request, RemoteTerminal remoteTerminal) throws ServletException {
		logger.debug("newCardSession() for " + remoteTerminal.toString());
		// getSession(false) creates no session, so a request without one is rejected with a
		// ServletException.
		HttpSession session = request.getSession(false);
		if (session == null) {
			throw new ServletException("No active session");
		}

		// Run the card operations in a separate thread
		HSMCardExecutor ex = new HSMCardExecutor(remoteTerminal, this);
		// Returns at once; errors inside the executor are handled there and never reach the
		// servlet caller.
		executor.submit(ex);
	}

	@Override
	public void cardInserted(CardTerminalEvent ctEvent) throws CardTerminalException {
		logger.debug(""+ctEvent.toString());
	}

	@Override
	public void cardRemoved(CardTerminalEvent ctEvent) throws CardTerminalException {
		logger.debug(""+ctEvent.toString());
		// Events from other terminal types, or from terminals with no mapped provider, are
		// ignored.
		if (ctEvent.getCardTerminal() instanceof RemoteTerminal) {
			RemoteTerminal rt = (RemoteTerminal) ctEvent.getCardTerminal();
			SmartCardHSMProvider provider = terminalmapping.get(rt);
			if (provider != null) {
				terminalmapping.remove(rt);
				// The mapping is removed before removeProvider and the listener, so a second
				// removal event for the same terminal finds nothing.
				removeProvider(provider);
				if (listener != null)
					listener.detached(provider);
			}
		}
	}

	private void addKeyDomainMapping(byte[] keyDomainUID, String id) {
		KeyId kid = new KeyId(keyDomainUID);
		// Get-or-create: putIfAbsent then a re-read makes threads racing on a new domain share one
		// list; an id already listed is not added again.
		CopyOnWriteArrayList<String> list = keydomainmapping.get(kid);
		if (list == null)	{
			keydomainmapping.putIfAbsent(kid, new CopyOnWriteArrayList<String>());
			list = keydomainmapping.get(kid);
		}
		if (!list.contains(id))
			list.add(id);
	}

	/**
	 * Add provider to the list of running services
	 *
	 * @param provider the provider wrapping the SmartCardHSMCardService
	 * @throws OpenCardException
	 * @throws CertPathBuilderException
	 */
	public void addProvider(SmartCardHSMProvider provider)
			throws OpenCardException, CertPathBuilderException {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

		String id = service.getId();
		// The default key domain is mapped too, so a lookup by its UID finds this device even when
		// it is absent from getKeyDomains.
		addKeyDomainMapping(service.getDefaultKeyDomainUID(), id);
		List<KeyDomain> kds =  service.getKeyDomains();
		for (KeyDomain kd : kds) {
			byte[] kcvOrUID = kd.getKeyDomainUID();

			// Use the UID if present, otherwise the KCV
			if (kcvOrUID == null)
				kcvOrUID = kd.getKcv();
			if (kcvOrUID == null) {
				logger.debug("Skip uninitialized key domain");
				continue;
			}
			addKeyDomainMapping(kcvOrUID, id);
		}

		// A provider already stored under the same id is replaced.
		providers.put(id, provider);

		// Set RemoteTerminal in mapping
		CardChannel cc = service.getCardChannel();
		// Open card terminal lock
		if (!cc.isOpen())
			cc.open();
		// Assumes the channel's terminal is a RemoteTerminal; any other terminal type throws
		// ClassCastException.
		RemoteTerminal rt = (RemoteTerminal) cc.getCardTerminal();
		terminalmapping.put(rt, provider);
		try {
			rt.sendNotification(0, "Provider added", 0);
		} finally {
			// Closes the channel even if the notification throws; that exception still reaches the
			// caller.
			cc.close();
		}

		// Runs only after the mappings and the notification have succeeded.
		if (listener != null)
			listener.attached(provider);

		logger.debug("Added provider " + id);
	}

	/**
	 * Remove provider from list of running services
	 * @param provider
	 */
	public void removeProvider(SmartCardHSMProvider provider) {
		try {
			String id = provider.getSmartCardHSMCardService().getId();
			// Two-argument remove deletes the entry only while it still maps to this instance, so
			// a newer provider under the same id survives; any failure, such as reading the id, is
			// swallowed.
			providers.remove(id, provider);
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Get provider with id "path"
	 *
	 * @param path id of the provider
	 * @return provider instance or null
	 */
	public SmartCardHSMProvider getProvider(String path) {
		logger.debug("getProvider( " + path + " )");
		// Null for an unknown id.
		return providers.get(path);
	}

	/**
	 * Get providers with key domain UID or KCV "keyDomain"
	 *
	 * @param keyDomain UID or KCV of the key domain
	 * @return list of provider instances, empty if none
	 */
	public ArrayList<SmartCardHSMProvider> getProvider(byte[] keyDomain) {
		if ((keyDomain == null) || (keyDomain.length == 0)) {
			logger.error("getProvider() failed because of null or empty argument");
			throw new IllegalArgumentException();
		}

		List<String> list = keydomainmapping.get(new KeyId(keyDomain));
		if (list == null) {
			// Unknown key domain gives an empty list rather than null.
			return new ArrayList<SmartCardHSMProvider>();
		}

		// This local shadows the field; getProvider(path) below still reads the field map.
		ArrayList<SmartCardHSMProvider> providers = new ArrayList<SmartCardHSMProvider>(list.size());
		for (String path : list)	{
			SmartCardHSMProvider prov = getProvider(path);
			// Ids kept in keydomainmapping after their provider was removed resolve to null and
			// are skipped, so the result can be shorter than the id list.
			if (prov != null) {
				providers.add(prov);
			}
		}

		return providers;
	}

}
