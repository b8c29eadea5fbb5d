package ch.codelabs.gitter;

import org.xml.sax.SAXException;

/**
 * Subclasses SAXException, so it can propagate through SAX parsing callbacks.
 */
public class CommitMatchException extends SAXException {
	/** Unique serial version identifier */
	private static final long serialVersionUID = 1L;
}
