/*
 * Runs on a worker thread to turn a remote terminal's card into a registered provider: it raises a
 * card-inserted event for the terminal, gets a SmartCard with an APDU tracer, takes its
 * SmartCard-HSM card service, wraps that service in a provider and passes it to
 * HSMService.addProvider. Any exception is logged, sent to the remote terminal as a notification
 * with code -1 and the message, and the card is closed if one was obtained.
 */
package org.obleria.pkihsmsrv;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.OpenCardException;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.util.SLF4JAPDUTracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMCardExecutor implements Runnable {

	private final Logger logger = LoggerFactory.getLogger(HSMCardExecutor.class);

	private SLF4JAPDUTracer apduTracer = new SLF4JAPDUTracer();

	private RemoteTerminal rt;

	private HSMService service;

	public HSMCardExecutor(RemoteTerminal rt, HSMService service) {
		this.rt = rt;
		this.service = service;
	}

	@Override
	public void run() {
		logger.debug("Card operation started.");

		SmartCard card = null;

		try {
			// Event type 1: card inserted
			CardTerminalEvent ctevent = new CardTerminalEvent(rt, 1, 0);
			card = SmartCard.getSmartCard(ctevent, null, null);
			// One tracer per executor, so APDU logging covers just this card session.
			card.setAPDUTracer(apduTracer);

			SmartCardHSMCardService schsm;
			try {
				schsm = (SmartCardHSMCardService) card.getCardService(SmartCardHSMCardService.class, true);
			} catch (ClassNotFoundException e) {
				// Should not happen as the class is explicitely given in the call
				throw new RuntimeException("SmartCardHSMCardService not found", e);
			}

			SmartCardHSMProvider provider = new SmartCardHSMProvider("Session", false);
			provider.setSmartCardHSMCardService(schsm);

			// On success the card is not closed here, since the registered provider still holds
			// its card service.
			service.addProvider(provider);

		} catch (Exception e) {
			logger.error("Card operation failed", e);
			try {
				// Nested try closes the card even when sending the notification throws; an
				// OpenCardException from either step lands in the outer catch and is only logged.
				try {
					rt.sendNotification(-1, e.getMessage(), 0);
				} finally {
					if (card != null) {
						card.close();
					}
				}
			} catch (OpenCardException e2) {
				logger.error("Sending notification failed", e2);
			}
		}
	}

}
