// Stand-in for a library that no package registry serves.
package opencard.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventGenerator {

	private static final EventGenerator generator = new EventGenerator();

	private final Logger logger = LoggerFactory.getLogger(EventGenerator.class);

	private List<CTListener> listeners = new CopyOnWriteArrayList<CTListener>();

	public static EventGenerator getGenerator() {
		return generator;
	}

	public void addCTListener(CTListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the event to every listener; a listener's exception is logged, not thrown.
	 */
	public void notifyListeners(CardTerminalEvent ctEvent) {
		for (CTListener listener : listeners) {
			try {
				if (ctEvent.getType() == 1)
					listener.cardInserted(ctEvent);
				else
					listener.cardRemoved(ctEvent);
			} catch (CardTerminalException e) {
				logger.error("Listener failed on " + ctEvent, e);
			}
		}
	}

}
