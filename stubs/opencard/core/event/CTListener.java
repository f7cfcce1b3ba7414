// Stand-in for a library that no package registry serves.
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

public interface CTListener {

	void cardInserted(CardTerminalEvent ctEvent) throws CardTerminalException;

	void cardRemoved(CardTerminalEvent ctEvent) throws CardTerminalException;

}
