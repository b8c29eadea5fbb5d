package ch.codelabs.gitter;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Asynchronous RSS commit fetching task. Uses {@link RssUpdater} 
 * to do the actual fetching.
 */
class RssUpdateTask extends AsyncTask<Void, Void, Integer> {

	/** Default identifying tag - used for logging mainly */
	public static final String TAG = RssUpdateTask.class.getSimpleName();

	private final RssUpdater mRssUpdater;
	private CommitListActivity activity;
	/**
	 * Stays -1 until onPostExecute stores the result. A failed refresh also yields -1.
	 */
	private int mCount = -1;
	private String mErrorMsg;
	private boolean mUpdateDone;

	/**
	 * Constructor. Needs to be attached to the UI thread (activity).
	 * 
	 * @param activity activity to notify when RSS fetching done
	 */
	public RssUpdateTask(CommitListActivity activity) {
		this.activity = activity;
		this.mRssUpdater = new RssUpdater(activity);
		this.mUpdateDone = false; 
	}

	/** {@inheritDoc} */
	@Override
	protected void onPreExecute() {
		// show the activity's progress dialog
		activity.showDialog(2);
	}

	/**
	 * Uses RssUpdater to do actual RSS refreshing work.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		int newCommits = -1;
		try {
			newCommits = mRssUpdater.refresh();
		} catch (Exception e) {
			Log.e(TAG, "Error refreshing commits", e);
			// Failures are not rethrown. The message travels to the activity alongside a count of
			// -1.
			mErrorMsg = e.toString();
		}

		return newCommits;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(Integer count) {
		// Set before notifying, so a later setActivity call can replay a result that arrived while
		// no activity was attached.
		mUpdateDone = true;
		mCount = count;
		notifyActivity();
	}

	/**
	 * Set the activity to be notified when fetching is finished.
	 * 
	 * @param activity the activity to be notified
	 */
	public void setActivity(CommitListActivity activity) {
		// A null activity detaches the task, and results are then held until an activity is set
		// again.
		this.activity = activity;
		if (mUpdateDone)
			notifyActivity();
	}
	
	public void notifyActivity() {
		if (activity != null)
			activity.onUpdateCompleted(mCount, mErrorMsg);
	}
}
