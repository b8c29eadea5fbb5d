/*
 * Launcher screen that shows every stored commit through a cursor adapter. The list reloads on
 * resume, after a manual refresh reported through onUpdateCompleted, after a delete, and whenever
 * the update service broadcasts its refresh-done action to mReloadReceiver. The menu starts a
 * refresh, clears the database, stops the service, or opens the about and settings screens. A
 * running RssUpdateTask survives a configuration change: it is detached from the old instance and
 * reattached to the new one.
 */
package ch.codelabs.gitter;

import static ch.codelabs.gitter.CommitDbAdapter.*;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

/** Launcher activity: lists the stored commits, newest first. */
public class CommitListActivity extends ListActivity {

	private CommitDbAdapter mDbHelper;
	private RssUpdateTask mTask;
	private Cursor mCommits;

	/** Reloads the list after a background refresh. */
	private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fillData();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commit_list);
		mDbHelper = new CommitDbAdapter(this).open();
		// The receiver stays registered until onDestroy unregisters it, so background refreshes
		// reload the list even while the screen is paused.
		registerReceiver(mReloadReceiver, new IntentFilter(getString(R.string.intent_refresh_done)));
		if (UpdateService.isOn(this, R.string.pref_service_enabled, R.bool.service_enabled_default))
			startService(new Intent(this, UpdateService.class));
		mTask = (RssUpdateTask) getLastNonConfigurationInstance();
		if (mTask != null)
			mTask.setActivity(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching keeps the task from calling back into the instance being torn down; the next
		// instance's onCreate reattaches it.
		if (mTask != null)
			mTask.setActivity(null);
		return mTask;
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReloadReceiver);
		mDbHelper.close();
		super.onDestroy();
	}

	/** Loads the commits into the list, unread ones apart. */
	private void fillData() {
		// After the first load, requery runs the same query again on the existing cursor, so the
		// adapter sees inserted, deleted or newly read rows.
		if (mCommits != null) {
			mCommits.requery();
			return;
		}
		mCommits = mDbHelper.fetchAllCommits();
		startManagingCursor(mCommits);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.commits_row, mCommits, new String[] { KEY_TITLE, KEY_AUTHOR,
				KEY_DATE }, new int[] { R.id.commit_title_list, R.id.commit_author_list, R.id.commit_date_list }) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				// Each row's background follows its read flag, so a row opened in the detail
				// screen gets the read background on the next reload.
				view.setBackgroundResource(cursor.getInt(cursor.getColumnIndex(KEY_READ))
						== READ_VALUE ? R.drawable.commitrow_read_bg : R.drawable.commitrow_unread_bg);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the row id the cursor adapter reports, which CommitDetailActivity reads back
		// as KEY_ROWID.
		startActivity(new Intent(this, CommitDetailActivity.class).putExtra(KEY_ROWID, id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			mTask = new RssUpdateTask(this);
			mTask.execute();
			break;
		case R.id.menu_delete:
			int deleted = mDbHelper.clearDatabase();
			fillData();
			Toast.makeText(this, getString(R.string.deleted_commits, deleted), Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.menu_stop_service:
			stopService(new Intent(this, UpdateService.class));
			Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_SHORT).show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.refresh_message));
		return dialog;
	}

	/** Called by {@link RssUpdateTask} with the number of new commits, or -1 and the error. */
	public void onUpdateCompleted(int count, String errorMsg) {
		removeDialog(2);
		mTask = null;
		fillData();
		// A count of -1 means the refresh failed and shows errorMsg; 0 and positive counts get
		// their own messages, e.g. 2 gives "2 new commits".
		String msg = count == -1 ? getString(R.string.update_error, errorMsg)
				: count == 0 ? getString(R.string.no_new_commits) : getString(R.string.new_commits, count);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
