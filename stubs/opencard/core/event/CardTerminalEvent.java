// Stand-in for a library that no package registry serves.
package opencard.core.event;

public class CardTerminalEvent {

	private Object terminal;

	private int type;

	private int slot;

	/**
	 * @param type 1 card inserted, 2 card removed
	 */
	public CardTerminalEvent(Object terminal, int type, int slot) {
		this.terminal = terminal;
		this.type = type;
		this.slot = slot;
	}

	public Object getCardTerminal() {
		return terminal;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return (type == 1 ? "Card inserted in " : "Card removed from ") + terminal + " slot " + slot;
	}

}
