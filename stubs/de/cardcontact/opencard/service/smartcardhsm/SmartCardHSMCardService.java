// Stand-in for a library that no package registry serves.
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;

public class SmartCardHSMCardService {

	private CardChannel channel;

	private String id;

	private byte[] defaultKeyDomainUID;

	private List<KeyDomain> keyDomains = new ArrayList<KeyDomain>();

	/**
	 * Reads the device from the card of the channel's remote terminal, "ID UID KD...", each key
	 * domain as its UID in hex, "kcv:" and its KCV in hex, or "-" when uninitialized.
	 */
	public SmartCardHSMCardService(CardChannel channel) throws OpenCardException {
		this.channel = channel;
		RemoteTerminal rt = (RemoteTerminal) channel.getCardTerminal();
		if (rt.getCard() == null) {
			throw new OpenCardException("No SmartCard-HSM in " + rt);
		}
		HexFormat hex = HexFormat.of();
		String[] fields = rt.getCard().split(" ");
		id = fields[0];
		defaultKeyDomainUID = hex.parseHex(fields[1]);
		for (int i = 2; i < fields.length; i++) {
			String kd = fields[i];
			if (kd.startsWith("kcv:"))
				keyDomains.add(new KeyDomain(null, hex.parseHex(kd.substring(4))));
			else
				keyDomains.add(new KeyDomain(kd.equals("-") ? null : hex.parseHex(kd), null));
		}
	}

	public String getId() {
		return id;
	}

	public byte[] getDefaultKeyDomainUID() {
		return defaultKeyDomainUID;
	}

	public List<KeyDomain> getKeyDomains() {
		return keyDomains;
	}

	public CardChannel getCardChannel() {
		return channel;
	}

}
