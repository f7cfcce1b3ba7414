// Stand-in for a library that no package registry serves.
package de.cardcontact.opencard.web;

import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

public interface CardSessionFactory {

	void newCardSession(HttpServletRequest request, RemoteTerminal remoteTerminal) throws ServletException;

}
