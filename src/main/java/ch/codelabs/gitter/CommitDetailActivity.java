/*
 * Opens the commit whose row id comes in the intent, marks it read, and shows its fields, its HTML
 * body and, if enabled, the author's contact photo. The row's cursor stays open while the screen
 * is open because the menu handlers read the diff link, email and title through get. onDestroy
 * closes it.
 */
package ch.codelabs.gitter;

import static ch.codelabs.gitter.CommitDbAdapter.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

/**
 * Shows one commit and marks it read.
 */
public class CommitDetailActivity extends Activity {

	private Cursor mCommit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra the id is -1, which matches no row, so the empty-cursor check below closes
		// the screen.
		long rowId = getIntent().getLongExtra(KEY_ROWID, -1);
		CommitDbAdapter db = new CommitDbAdapter(this).open();
		mCommit = db.fetchCommit(rowId);
		// The row is marked read before the screen is drawn, so the list shows it as read when it
		// resumes and requeries.
		db.setReadStatus(rowId, true);
		db.close();
		if (mCommit.getCount() == 0) {
			finish();
			return;
		}
		setContentView(R.layout.commit_detail);
		String email = get(KEY_EMAIL);
		String author = get(KEY_AUTHOR);
		// The order matches the views array below: title, author with email when there is one
		// (e.g. "a <a>"), date, hash.
		String[] texts = { get(KEY_TITLE), email.length() > 0 ? author + " <" + email + ">" : author, get(KEY_DATE),
				get(KEY_HASH) };
		int[] views = { R.id.commit_title, R.id.commit_author, R.id.commit_date, R.id.commit_hash };
		for (int i = 0; i < views.length; i++)
			((TextView) findViewById(views[i])).setText(texts[i]);
		((WebView) findViewById(R.id.commit_content)).loadDataWithBaseURL(null, get(KEY_CONTENT), "text/html", "utf-8", null);

		// the author's contact photo
		ImageView picture = findViewById(R.id.contact_picture);
		if (!UpdateService.isOn(this, R.string.pref_show_contact_photo, R.bool.show_contact_photo_default)) {
			picture.setVisibility(View.GONE);
			return;
		}
		// The placeholder stays when the lookup returns no cursor, no contact or no photo.
		picture.setImageResource(R.drawable.ic_contact_picture);
		Cursor contact = getContentResolver().query(Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
				new String[] { Email.PHOTO_URI }, null, null, null);
		if (contact != null) {
			if (contact.moveToFirst() && contact.getString(0) != null)
				picture.setImageURI(Uri.parse(contact.getString(0)));
			contact.close();
		}
	}

	@Override
	protected void onDestroy() {
		mCommit.close();
		super.onDestroy();
	}

	/** The commit's value in the column, read when the screen opened. */
	private String get(String column) {
		// The cursor is read without being moved, so this reads the row fetchCommit left it on.
		return mCommit.getString(mCommit.getColumnIndex(column));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_open_diff)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(get(KEY_DIFFLINK))));
		else if (item.getItemId() == R.id.menu_send_mail)
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + get(KEY_EMAIL)))
					.putExtra(Intent.EXTRA_SUBJECT, get(KEY_TITLE)));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
