package ch.codelabs.gitter;

import org.xml.sax.SAXException;

/**
 * Extends SAXException so it can be thrown out of SAX handler callbacks.
 */
public class CommitLimitException extends SAXException {
	/** Unique serial version identifier */
	private static final long serialVersionUID = 1L;
}
