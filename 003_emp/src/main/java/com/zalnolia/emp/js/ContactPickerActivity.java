/*
 * Runs one pick per start. onCreate asks for the permission or goes straight to showContacts,
 * which reads every structured-name row of the contacts provider into people and builds a list of
 * display names in the same order. It then shows those names in a ListView. A tap maps its
 * position back into people, readPerson queries the other data rows of that raw contact, and
 * deliver answers the static handler and finishes. Refusing the permission and pressing back both
 * reach deliver with null.
 */
package com.zalnolia.emp.js;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the people of the system contacts provider (asking for READ_CONTACTS first where it is
 * granted at run time) and hands the one tapped to contactHandler: what 1 with the person's
 * firstName, middleName, lastName, phoneNumber, email and address in the message data (the
 * fields JsContact.add writes), what 2 when the user leaves without picking. It then finishes
 * with RESULT_OK or RESULT_CANCELED.
 */
public class ContactPickerActivity extends Activity {
	/**
	 * Set by the starter (EMPJs) right after it starts this activity; used for one answer.
	 */
	public static Handler contactHandler;

	/**
	 * Tells the READ_CONTACTS answer apart from other permission callbacks.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1;

	/** Raw contact id and name parts (given, middle, family) of each listed person. */
	private final List<String[]> people = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSION_REQUEST_CODE);
		} else {
			showContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSION_REQUEST_CODE) {
			return;
		}
		// An empty grantResults counts as a refusal and answers with what 2.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showContacts();
		} else {
			deliver(null);
		}
	}

	private void showContacts() {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// One list entry per structured-name data row; the mimetype selection leaves out
			// phone, email and other rows.
			cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.RAW_CONTACT_ID, StructuredName.GIVEN_NAME,
							StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME },
					ContactsContract.Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
			// A null cursor leaves both lists empty, and an empty list is shown.
			while (cursor != null && cursor.moveToNext()) {
				String[] person = { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) };
				people.add(person);
				StringBuilder name = new StringBuilder();
				// Starts at 1 to skip the id and joins the non-empty parts with single spaces, so
				// {"7", "Ann", null, "Lee"} shows as "Ann Lee". A person with no name parts shows
				// as an empty line but can still be picked.
				for (int i = 1; i < person.length; i++) {
					if (!Utils.isEmpty(person[i])) {
						name.append(name.length() > 0 ? " " : "").append(person[i]);
					}
				}
				names.add(name.toString());
			}
		} catch (Exception e) {
			// Rows read before a failure stay, and the list is still shown, since the view is
			// built after the try.
			Utils.printException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes people directly because names and people grew in step.
				deliver(readPerson(people.get(position)));
			}
		});
		setContentView(list);
	}

	/**
	 * Gathers the person's names and the phone, email and street address rows of the raw contact.
	 */
	private Bundle readPerson(String[] person) {
		Bundle data = new Bundle();
		// Name parts come from the listing and may be null; a null is stored as a null value under
		// its key.
		data.putString("firstName", person[1]);
		data.putString("middleName", person[2]);
		data.putString("lastName", person[3]);
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		try {
			// Phone.NUMBER and Email.ADDRESS are both the DATA1 column, so one column serves both
			// kinds; the postal address is taken from STREET only.
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, StructuredPostal.STREET },
					ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { person[0] }, null);
			while (cursor != null && cursor.moveToNext()) {
				String mimeType = cursor.getString(0);
				if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// With several numbers, emails or addresses, the last row read overwrites the
					// earlier ones under the same key.
					data.putString("phoneNumber", cursor.getString(1));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					data.putString("email", cursor.getString(1));
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
					data.putString("address", cursor.getString(2));
				}
			}
		} catch (Exception e) {
			// The bundle is returned even after a failure, so the pick still answers with what 1
			// and whatever was read.
			Utils.printException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	@Override
	public void onBackPressed() {
		// Back does not call super; deliver answers with what 2 and finishes the activity itself.
		deliver(null);
	}

	private void deliver(Bundle person) {
		Handler handler = contactHandler;
		// Read and cleared before sending, so a start answers only once.
		contactHandler = null;
		if (handler != null) {
			// A what 2 message carries no data bundle.
			Message msg = handler.obtainMessage(person != null ? 1 : 2);
			if (person != null) {
				msg.setData(person);
			}
			handler.sendMessage(msg);
		}
		setResult(person != null ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
