package org.obleria.pkihsmsrv;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

/**
 * HSMService calls attached once a provider is fully registered, and detached after removal.
 */
public interface HSMServiceEventListener {

	/**
	 * Event indicating that a new SmartCardHSM is available
	 *
	 * @param provider The provider instance of the new device
	 */
	void attached(SmartCardHSMProvider provider);


	/**
	 * Event indicating that a SmartCardHSM was removed
	 *
	 * @param provider The provider instance of the removed device
	 */
	void detached(SmartCardHSMProvider provider);

}
