/*
 * Runs the launcher activity under Robolectric, taps Refresh, and prints the listed titles
 * followed by the toast. The commit database is copied in from target/data.db before the run and
 * back out after it. Stored commits, and with them the stopping point of the next refresh,
 * therefore carry over between runs.
 */
package ch.codelabs.gitter;

import java.io.File;
import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import android.app.ListActivity;
import android.content.*;

/** README's start, not a test: opens the launcher activity, taps Refresh, prints the list and the toast. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath("data"), kept = new File("target/data.db");
		db.getParentFile().mkdirs();
		if (kept.exists())
			Files.copy(kept.toPath(), db.toPath());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ListActivity list = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(ListActivity.class), launch).setup().get();
		String toast = AppTest.click(list, R.id.menu_refresh);
		System.out.println(AppTest.rows(list) + toast);
		Files.copy(db.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
