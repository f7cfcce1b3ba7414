// Stand-in for a library that no package registry serves.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

public class SmartCardHSMProvider {

	private SmartCardHSMCardService service;

	public SmartCardHSMProvider(String name, boolean register) {
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return service;
	}

	public void setSmartCardHSMCardService(SmartCardHSMCardService service) {
		this.service = service;
	}

}
