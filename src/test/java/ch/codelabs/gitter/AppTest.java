/*
 * Robolectric tests that drive the activities, service and receiver through menus, clicks,
 * broadcasts and preference writes. They run against a local HTTP server that serves a feed shaped
 * like gitweb's. JUnit makes a fresh instance per test, so the server, database adapter and list
 * controller are new each time. mCommits sets how many items the next request returns. finishTasks
 * lets AsyncTask work and what it posts finish before each assertion.
 */
package ch.codelabs.gitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import com.sun.net.httpserver.HttpServer;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.*;
import android.preference.PreferenceManager;
import android.widget.*;

/** The app's jobs, against a feed like gitweb's on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final CommitDbAdapter mDb = new CommitDbAdapter(mApp).open();
	/**
	 * Port 0 lets the system pick a free port, which is read back when the repository URL
	 * preference is set.
	 */
	private final HttpServer mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	private final ActivityController<CommitListActivity> mList = Robolectric.buildActivity(CommitListActivity.class);
	private int mCommits;

	public AppTest() throws Exception {
		mServer.createContext("/", exchange -> {
			String rss = "<rss><channel>";
			// Items run from C{mCommits} down to C1, newest first as refresh expects. The link
			// hash is i as 40 hex digits, so each item has a distinct hash.
			for (int i = mCommits; i > 0; i--)
				rss += String.format("<item><title>C%d</title><author>A &lt;a&gt;</author><pubDate>day</pubDate>"
						+ "<link>http://h/?h=%040x</link><content:encoded>C</content:encoded></item>", i, i);
			// A length of 0 makes the response chunked, so the body can be written without knowing
			// its size.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write((rss + "</channel></rss>").getBytes());
			exchange.close();
		});
		mServer.start();
		set(R.string.pref_repository_url, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
	}

	private void set(int key, Object value) {
		// Strings are stored as string preferences and anything else as booleans. commit writes at
		// once and notifies registered listeners, which the settings test relies on to see the
		// table cleared.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
		String name = mApp.getString(key);
		(value instanceof String ? editor.putString(name, (String) value) : editor.putBoolean(name, (Boolean) value)).commit();
	}

	private long insert(String title) {
		Commit c = new Commit();
		c.mTitle = title;
		// Every inserted row shares the hash "a", so these rows differ only by title and row id.
		c.mCommitId = c.mAuthor = c.mDate = c.mContent = c.mEmail = c.mDiffLink = "a";
		return mDb.insertCommit(c);
	}

	/** Waits for the AsyncTasks started so far and what they posted. */
	static void finishTasks() throws Exception {
		// The serial executor runs tasks in order, so the barrier finishes only after every task
		// queued before it. Idling the main looper then runs what those tasks posted, such as
		// results and toasts.
		FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(barrier);
		barrier.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String click(Activity activity, int item) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		finishTasks();
		return ShadowToast.getTextOfLatestToast();
	}

	static String rows(ListActivity activity) {
		String rows = "";
		// Column 3 of the list's cursor is the title, as databaseCalls shows.
		for (int i = 0; i < activity.getListView().getCount(); i++)
			rows += ((Cursor) activity.getListView().getItemAtPosition(i)).getString(3) + "\n";
		return rows;
	}

	private String rows() {
		return rows(mList.get());
	}

	private Activity start(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String all(Object... values) {
		return Arrays.asList(values).toString();
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	@Test
	public void databaseCalls() {
		long a = insert("A"), b = insert("B");
		Cursor first = mDb.fetchAllCommits();
		first.moveToFirst();
		// insert(null) is rejected with -1, fetchAllCommits returns newest first, and row id 9
		// matches nothing.
		assertEquals("[-1, B, A, B, 0]", all(insert(null), first.getString(3), mDb.fetchCommit(a).getString(6),
				mDb.getLatestCommit().getString(5), mDb.fetchCommit(9).getCount()));
		mDb.setReadStatus(b, true);
		// After B is read, one row is unread. markAllAsRead changes that one row, a second delete
		// of B finds nothing, and clearDatabase removes the one row left.
		assertEquals("[1, 1, 0, true, false, 1]", all(mDb.fetchUnreadCommits().getCount(), mDb.markAllAsRead(),
				mDb.fetchUnreadCommits().getCount(), mDb.deleteCommit(b), mDb.deleteCommit(b), mDb.clearDatabase()));
	}

	@Test
	public void refreshStoresNewCommits() throws Exception {
		assertEquals("No commits", text(mList.setup().get(), android.R.id.empty));
		mCommits = 2;
		// The second refresh stores nothing because the feed's first item, C2, is the latest
		// stored commit.
		assertEquals("[2 new commits, No new commits, C2\nC1\n]",
				all(click(mList.get(), R.id.menu_refresh), click(mList.get(), R.id.menu_refresh), rows()));
		mCommits = 4;
		set(R.string.pref_commit_fetch_limit, "1");
		// With limit 1 only C4 is stored and C3 is skipped.
		assertEquals("[1 new commits, C4\nC2\nC1\n]", all(click(mList.get(), R.id.menu_refresh), rows()));
		mServer.stop(0);
		// With the server stopped the parse throws, and the error toast is shown.
		assertEquals(true, click(mList.get(), R.id.menu_refresh).startsWith("Error: "));
	}

	@Test
	public void detailShowsCommitAndMarksItRead() throws Exception {
		insert("A");
		ListView list = mList.setup().get().getListView();
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(mList.get()).getNextStartedActivity();
		Activity detail = start(CommitDetailActivity.class, open);
		ImageView picture = detail.findViewById(R.id.contact_picture);
		// The row still has the unread background because the list was drawn before the detail
		// screen marked it read. The contact query yields no photo, so the placeholder stays.
		assertEquals(all("A", "a <a>", "a", "a", R.drawable.ic_contact_picture, R.drawable.commitrow_unread_bg, 0),
				all(text(detail, R.id.commit_title), text(detail, R.id.commit_author), text(detail, R.id.commit_date),
						text(detail, R.id.commit_hash), shadowOf(picture.getDrawable()).getCreatedFromResId(), shadowOf(list
								.getChildAt(0).getBackground()).getCreatedFromResId(), mDb.fetchUnreadCommits().getCount()));
		click(detail, R.id.menu_open_diff);
		Intent diff = shadowOf(detail).getNextStartedActivity();
		click(detail, R.id.menu_send_mail);
		Intent mail = shadowOf(detail).getNextStartedActivity();
		// insert set the link and email to "a", hence the diff URI "a" and "mailto:a".
		assertEquals(all(Intent.ACTION_VIEW, "a", "mailto:a", "A"), all(diff.getAction(), diff.getData(),
				mail.getData(), mail.getStringExtra(Intent.EXTRA_SUBJECT)));
		set(R.string.pref_show_contact_photo, false);
		assertEquals(false, start(CommitDetailActivity.class, open).findViewById(R.id.contact_picture).isShown());
	}

	@Test
	public void deleteAboutAndSettings() throws Exception {
		insert("A");
		insert("B");
		assertEquals("2 commits deleted", click(mList.setup().get(), R.id.menu_delete));
		assertEquals("", rows());
		click(mList.get(), R.id.menu_about);
		Activity about = start(AboutActivity.class, shadowOf(mList.get()).getNextStartedActivity());
		assertEquals("[Version 1.0, Authors\nApp Author <author@example.org>]",
				all(text(about, R.id.about_version_tv), text(about, R.id.about_authors_tv)));
		insert("C");
		click(mList.get(), R.id.menu_settings);
		start(PreferencesActivity.class, shadowOf(mList.get()).getNextStartedActivity());
		set(R.string.pref_repository_url, "http://127.0.0.1:1/");
		// Opening the settings screen registered its listener, so changing the URL through set
		// clears the table, including C, which was inserted after the delete.
		assertEquals(0, mDb.fetchAllCommits().getCount());
	}

	private void hourPasses() throws Exception {
		// Advancing the main looper by an hour runs the service's delayed refresh; finishTasks
		// then waits for it and its broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		finishTasks();
	}

	@Test
	public void backgroundRefreshNotifiesUntilStopped() throws Exception {
		mCommits = 2;
		set(R.string.pref_service_enabled, true);
		mList.setup();
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
				shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
		hourPasses();
		assertEquals("[2 new commits, C2\nC1\n]", all(shadowOf(shadowOf(mApp.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0)).getContentText(), rows()));
		mCommits = 3;
		set(R.string.pref_use_wifi_only, true);
		shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Wi-Fi only with no active network skips the refresh, so C3 is not stored.
		hourPasses();
		set(R.string.pref_use_wifi_only, false);
		assertEquals("[C2\nC1\n, Service stopped, .UpdateService]", all(rows(), click(mList.get(), R.id.menu_stop_service),
				shadowOf(mApp).getNextStoppedService().getComponent().getShortClassName()));
		// Destroying the service removes the pending run, so the following hour stores nothing.
		service.destroy();
		hourPasses();
		assertEquals("C2\nC1\n", rows());
	}

	@Test
	public void bootStartsServiceIfSet() throws Exception {
		set(R.string.pref_service_enabled, true);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		finishTasks();
		Intent none = shadowOf(mApp).getNextStartedService();
		set(R.string.pref_service_start_on_boot, true);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		finishTasks();
		assertEquals("[null, true]", all(none, shadowOf(mApp).getNextStartedService()
				.getBooleanExtra(mApp.getString(R.string.intent_extra_onboot), false)));
	}
}
