// Stand-in for a library that no package registry serves.
package de.cardcontact.opencard.service.smartcardhsm;

public class KeyDomain {

	private byte[] uid;

	private byte[] kcv;

	public KeyDomain(byte[] uid, byte[] kcv) {
		this.uid = uid;
		this.kcv = kcv;
	}

	public byte[] getKeyDomainUID() {
		return uid;
	}

	public byte[] getKcv() {
		return kcv;
	}

}
