/*
 * SAX handler that collects feed items into Commit objects and then stores them. refresh reads the
 * fetch limit and the newest stored hash, then parses the feed at the configured URL with this
 * object as the handler. After that it inserts what was collected. endElement stops the parse by
 * throwing when it meets the stored hash or reaches the limit. Elements outside an item are
 * ignored because mCommit is null there.
 */
package ch.codelabs.gitter;

import java.util.*;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.*;
import org.xml.sax.helpers.DefaultHandler;

import android.content.*;
import android.database.Cursor;
import android.preference.PreferenceManager;

/**
 * Reads the repository's gitweb RSS feed and stores the new commits.
 */
public class RssUpdater extends DefaultHandler {

	private final Context mContext;
	private final List<Commit> mCommits = new ArrayList<Commit>();
	private final StringBuilder mText = new StringBuilder();
	/**
	 * This stays null when the table is empty, so no item matches and only the limit or the feed's
	 * end stops the parse.
	 */
	private String mLatestId;
	private int mLimit;
	private Commit mCommit;

	public RssUpdater(Context context) {
		mContext = context;
	}

	/**
	 * Store the feed's commits that are newer than the latest stored one, up to the fetch limit.
	 * 
	 * @return number of commits stored
	 */
	public int refresh() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLimit = Integer.parseInt(prefs.getString(mContext.getString(R.string.pref_commit_fetch_limit),
				mContext.getString(R.string.commit_fetch_limit_default)));
		CommitDbAdapter db = new CommitDbAdapter(mContext).open();
		try {
			Cursor latest = db.getLatestCommit();
			if (latest.getCount() > 0)
				mLatestId = latest.getString(latest.getColumnIndex(CommitDbAdapter.KEY_HASH));
			latest.close();
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(prefs.getString(mContext.getString(
						R.string.pref_repository_url), mContext.getString(R.string.app_repository_rss_url)), this);
			} catch (CommitMatchException | CommitLimitException e) {
				// no more new commits wanted
			}
			// the feed is newest first: insert oldest first, so the newest gets the highest row id
			int stored = 0;
			for (int i = mCommits.size() - 1; i >= 0; i--)
				if (db.insertCommit(mCommits.get(i)) != -1)
					stored++;
			return stored;
		} finally {
			db.close();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("item"))
			mCommit = new Commit();
		// Text is collected afresh from each start tag, so an end tag sees only the text since the
		// latest start tag.
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	/** Fills the item's commit; ends the parse at the latest stored commit or at the limit. */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = mText.toString().trim();
		if (mCommit == null) {
			return;
		} else if (qName.equals("title")) {
			mCommit.mTitle = text;
		} else if (qName.equals("author")) {
			int lt = text.lastIndexOf('<');
			// Example: "A <a>" gives lt 2, author "A" and email "a"; without '<' the whole text is
			// the author and the email is empty.
			mCommit.mAuthor = lt < 0 ? text : text.substring(0, lt).trim();
			mCommit.mEmail = lt < 0 ? "" : text.substring(lt + 1, text.length() - 1);
		} else if (qName.equals("pubDate")) {
			mCommit.mDate = text;
		} else if (qName.equals("link")) {
			mCommit.mDiffLink = text;
			mCommit.mCommitId = text.substring(text.lastIndexOf("h=") + 2);
		} else if (qName.equals("content:encoded")) {
			mCommit.mContent = text;
		} else if (qName.equals("item")) {
			if (mCommit.mCommitId.equals(mLatestId))
				throw new CommitMatchException();
			mCommits.add(mCommit);
			mCommit = null;
			// With limit 1 and a feed C4, C3, C2 where C2 is stored, C4 is kept and the parse
			// stops before C3.
			if (mCommits.size() >= mLimit)
				throw new CommitLimitException();
		}
	}
}
