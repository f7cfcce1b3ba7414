// Stand-in for a library that no package registry serves.
package de.cardcontact.opencard.terminal.remoteterminal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opencard.core.terminal.CardTerminalException;

public class RemoteTerminal {

	private String name;

	private String card;

	private BlockingQueue<String> notifications = new LinkedBlockingQueue<String>();

	/**
	 * @param card the card as the remote client reports it, "ID UID KD...", or null for none
	 */
	public RemoteTerminal(String name, String card) {
		this.name = name;
		this.card = card;
	}

	public String getCard() {
		return card;
	}

	/**
	 * Queues "code message" for the remote client.
	 */
	public void sendNotification(int code, String message, int ttl) throws CardTerminalException {
		notifications.add(code + " " + message);
	}

	/**
	 * @return the next notification, or null after waiting millis
	 */
	public String takeNotification(long millis) throws InterruptedException {
		return notifications.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public String toString() {
		return name;
	}

}
