/*
 * Plain holder for one commit's fields, filled by RssUpdater while it parses and passed to
 * CommitDbAdapter.insertCommit.
 */
package ch.codelabs.gitter;

/** A commit as read from the feed and stored by {@link CommitDbAdapter}. */
public class Commit {
	public String mCommitId;
	public String mTitle;
	public String mAuthor;
	public String mDate;
	public String mEmail;
	public String mDiffLink;
	public String mContent;
}
