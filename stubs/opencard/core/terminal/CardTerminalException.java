// Stand-in for a library that no package registry serves.
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {

	public CardTerminalException(String message) {
		super(message);
	}

}
