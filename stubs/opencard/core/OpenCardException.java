// Stand-in for a library that no package registry serves.
package opencard.core;

public class OpenCardException extends Exception {

	public OpenCardException(String message) {
		super(message);
	}

}
