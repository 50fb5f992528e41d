/*
 * Exercises MessageActivity's recipient list and SMS sending against a contacts provider defined
 * here and an SMS manager shadow that records each text instead of sending it. Each test starts
 * with an empty record and a fresh activity. Recipients fill slots txtRecipient1 to txtRecipient6,
 * padded with two spaces on each side. The send button's background tells whether content is
 * typed.
 */
package luffy2712.limitcalltime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	// Robolectric's SMS manager, keeping every text it is handed (set in robolectric.properties for all tests,
	// since the default SmsManager is made once for the whole run)
	@Implements(SmsManager.class)
	public static class CountingSmsManager extends ShadowSmsManager {
		/**
		 * Static, so it outlives each test; setUp clears it.
		 */
		static final List<String> sent = new ArrayList<String>();

		@Implementation
		protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
			// Stored as "number: text", the form the tests compare against.
			sent.add(destination + ": " + text);
		}
	}

	// the phone's contacts: Alice and Bob with a number, Carl without
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				contacts.addRow(new Object[] {"1", "Alice", "1"});
				contacts.addRow(new Object[] {"2", "Bob", "1"});
				contacts.addRow(new Object[] {"3", "Carl", "0"});
				return contacts;
			}
			// Any other query is taken as a phone lookup for the contact id in selectionArgs[0].
			// Ids 1 and 2 give 5550001 and 5550002, and id 3 gives an empty cursor.
			MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			if (!selectionArgs[0].equals("3")) {
				phones.addRow(new Object[] {"555000" + selectionArgs[0]});
			}
			return phones;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private MessageActivity activity;

	@Before
	public void setUp() {
		CountingSmsManager.sent.clear();
		// Registered under the contacts authority before the activity is created, so its contact
		// queries reach this provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		activity = Robolectric.setupActivity(MessageActivity.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void add(String number) {
		type(R.id.edtRecipient, number);
		activity.findViewById(R.id.btnAddRecipient).performClick();
	}

	private void send() {
		activity.findViewById(R.id.btnSendSMS).performClick();
	}

	private int background() {
		// Reads which drawable resource the send button's background was made from.
		return shadowOf(activity.findViewById(R.id.btnSendSMS).getBackground()).getCreatedFromResId();
	}

	@Test
	public void sendsTheSmsSeveralTimesToTypedAndPickedRecipients() throws InterruptedException {
		add("5550009");
		AutoCompleteTextView recipient = (AutoCompleteTextView) activity.findViewById(R.id.edtRecipient);
		recipient.requestFocus();
		shadowOf(activity).setCurrentFocus(recipient);
		recipient.setText("Al");
		// Filtering finishes off the main thread, so the loop idles the looper and sleeps 10 ms up
		// to 200 times, about 2 s, until exactly one suggestion is left.
		for (int i = 0; i < 200 && recipient.getAdapter().getCount() != 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("Alice", recipient.getAdapter().getItem(0));
		recipient.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		recipient.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking Alice fills the second slot with her name, while the text later goes to her
		// number 5550001.
		recipient.performCompletion();
		assertEquals("  5550009  ", text(R.id.txtRecipient1));
		assertEquals("  Alice  ", text(R.id.txtRecipient2));

		// message2 marks an empty content field and message a typed one.
		assertEquals(R.drawable.message2, background());
		type(R.id.edtContentSMS, "hello");
		assertEquals(R.drawable.message, background());
		// A count of 2 sends the whole list twice, round by round: 5550009, 5550001, then both
		// again.
		type(R.id.edtTime, "2");
		send();
		assertEquals("Send SMS", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("5550009: hello", "5550001: hello", "5550009: hello", "5550001: hello"), CountingSmsManager.sent);
		// A successful send empties the slots, the content and the count.
		assertEquals("", text(R.id.txtRecipient1) + text(R.id.txtRecipient2) + text(R.id.edtContentSMS) + text(R.id.edtTime));
		assertEquals(R.drawable.message2, background());
	}

	@Test
	public void addRefusesEmptyWrongDuplicateAndSeventhNumbers() {
		add("");
		assertEquals("Please fill phone number", ShadowToast.getTextOfLatestToast());
		add("55a");
		assertEquals("Please fill correct phone number", ShadowToast.getTextOfLatestToast());
		for (int i = 1; i <= 6; i++) {
			add("55500" + i);
		}
		assertEquals("  555006  ", text(R.id.txtRecipient6));
		// With all six slots full, 555003 is still reported as a duplicate, so the duplicate check
		// runs before the limit check.
		add("555003");
		assertEquals("Duplicate Phone Number", ShadowToast.getTextOfLatestToast());
		add("555007");
		assertEquals("Maximum Recipient", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendNeedsARecipientAndContentAndSendsOnceWithoutTimes() {
		type(R.id.edtContentSMS, "hello");
		send();
		assertEquals("Please fill at least one recipient", ShadowToast.getTextOfLatestToast());
		add("555001");
		type(R.id.edtContentSMS, "");
		send();
		assertEquals("Please fill content", ShadowToast.getTextOfLatestToast());
		assertTrue(CountingSmsManager.sent.isEmpty());
		type(R.id.edtContentSMS, "hello");
		// With the count field left empty the text is sent exactly once.
		send();
		assertEquals(Arrays.asList("555001: hello"), CountingSmsManager.sent);
	}

	@Test
	public void tappingARecipientDeletesItOnYesOnly() {
		add("555001");
		add("555002");
		activity.findViewById(R.id.txtRecipient2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you want to delete?", shadowOf(dialog).getMessage().toString());
		// Answering no closes the dialog and keeps both recipients.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("  555002  ", text(R.id.txtRecipient2));

		activity.findViewById(R.id.txtRecipient2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the second of two leaves the first in place and frees slot 2, which the next
		// added number fills again.
		assertEquals("  555001  ", text(R.id.txtRecipient1));
		assertEquals("", text(R.id.txtRecipient2));
		add("555002");
		assertEquals("  555002  ", text(R.id.txtRecipient2));
	}
}
