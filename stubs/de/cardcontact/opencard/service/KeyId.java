// Stand-in for a library that no package registry serves.
package de.cardcontact.opencard.service;

import java.util.Arrays;

public class KeyId {

	private byte[] id;

	public KeyId(byte[] id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof KeyId) && Arrays.equals(id, ((KeyId) other).id);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

}
