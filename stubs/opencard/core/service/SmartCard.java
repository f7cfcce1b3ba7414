// Stand-in for a library that no package registry serves.
package opencard.core.service;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import opencard.core.OpenCardException;
import opencard.core.event.CardTerminalEvent;
import opencard.core.util.SLF4JAPDUTracer;

public class SmartCard {

	private CardChannel channel;

	private SmartCard(CardChannel channel) {
		this.channel = channel;
	}

	public static SmartCard getSmartCard(CardTerminalEvent ctEvent, Object config, Object loader) {
		return new SmartCard(new CardChannel(ctEvent.getCardTerminal()));
	}

	public void setAPDUTracer(SLF4JAPDUTracer tracer) {
	}

	/**
	 * Always builds a SmartCardHSMCardService and ignores type; OCF looks up the requested class.
	 */
	public Object getCardService(Class<?> type, boolean block) throws ClassNotFoundException, OpenCardException {
		return new SmartCardHSMCardService(channel);
	}

	public void close() {
		channel.close();
	}

}
