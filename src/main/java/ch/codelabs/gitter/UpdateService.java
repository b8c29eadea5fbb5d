/*
 * Started service that keeps one pending run of itself on the main-thread handler. Each start and
 * each run schedules the next run one update interval ahead, and each run also refreshes on
 * AsyncTask's serial executor. A refresh reads the feed through RssUpdater and broadcasts the
 * count and error, so CommitListActivity reloads. It posts a notification when commits were
 * stored.
 */
package ch.codelabs.gitter;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Refreshes every update interval, announces the result and notifies the user of new commits.
 */
public class UpdateService extends Service implements Runnable {

	private final Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Schedules the refreshes anew, one every update interval. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing the pending run first keeps repeated starts from stacking timers, so a new
		// interval takes effect from this start.
		mHandler.removeCallbacks(this);
		// The preference is in minutes, e.g. "15" gives 900000 ms.
		mHandler.postDelayed(this, 60000 * Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this).getString(
				getString(R.string.pref_service_update_interval), getString(R.string.service_update_interval_default))));
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(this);
	}

	/** Refreshes in the background and schedules the next refresh. */
	@Override
	public void run() {
		// Rescheduling before refreshing makes the next run due one interval after this one
		// started, however long the refresh takes.
		onStartCommand(null, 0, 0);
		AsyncTask.execute(this::refresh);
	}

	/** The boolean preference key, with its default from the resources. */
	static boolean isOn(Context context, int key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key),
				context.getResources().getBoolean(defaultValue));
	}

	private void refresh() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (isOn(this, R.string.pref_use_wifi_only, R.bool.use_wifi_only_default)
				&& (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
			Log.i("UpdateService", getString(R.string.skip_nonwifi_update));
			return;
		}
		// The count stays -1 when the refresh throws; the broadcast then carries the exception
		// text.
		int count = -1;
		String error = null;
		try {
			count = new RssUpdater(this).refresh();
		} catch (Exception e) {
			error = e.toString();
		}
		sendBroadcast(new Intent(getString(R.string.intent_refresh_done))
				.putExtra(getString(R.string.intent_commit_count), count)
				.putExtra(getString(R.string.intent_error_message), error));
		if (count <= 0 || !isOn(this, R.string.pref_service_notify_user, R.bool.service_notify_user_default))
			return;
		// Lights and vibration are OR-ed in only when their switches are on, e.g. LED on and
		// vibration off gives DEFAULT_LIGHTS. The fixed id 1 replaces an earlier new-commits
		// notification instead of adding another.
		int defaults = (isOn(this, R.string.pref_service_notify_led, R.bool.service_notify_led_default)
				? Notification.DEFAULT_LIGHTS : 0) | (isOn(this, R.string.pref_service_notify_vibra,
				R.bool.service_notify_vibra_default) ? Notification.DEFAULT_VIBRATE : 0);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_notify_commits).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.new_commits, count)).setDefaults(defaults).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CommitListActivity.class), 0))
				.build());
	}
}
