/*
 * Fills the about screen from the package manager and resources: the installed version name (or
 * the unknown string when the package lookup fails), then a header and one "name <email>" line per
 * author.
 */
package ch.codelabs.gitter;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's version and its authors.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// shown as unknown
		}
		((TextView) findViewById(R.id.about_version_tv)).setText(
				getString(R.string.about_version, version != null ? version : getString(R.string.unknown)));
		String[] names = getResources().getStringArray(R.array.author_names);
		String[] emails = getResources().getStringArray(R.array.author_emails);
		StringBuilder authors = new StringBuilder(getString(R.string.about_authors));
		// Names and emails are paired by index, so the email array needs at least as many entries
		// as the names array.
		for (int i = 0; i < names.length; i++)
			authors.append('\n').append(names[i]).append(" <").append(emails[i]).append('>');
		((TextView) findViewById(R.id.about_authors_tv)).setText(authors);
	}
}
