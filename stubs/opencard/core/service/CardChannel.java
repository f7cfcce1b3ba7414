// Stand-in for a library that no package registry serves.
package opencard.core.service;

public class CardChannel {

	private Object terminal;

	private boolean open = false;

	public CardChannel(Object terminal) {
		this.terminal = terminal;
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public Object getCardTerminal() {
		return terminal;
	}

}
