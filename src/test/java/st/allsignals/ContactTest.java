/*
 * Robolectric tests of the contact screen. Each test builds and resumes a Contact activity, types
 * into the message field and clicks send through send(), then reads the next started intent from
 * the activity's shadow.
 */
package st.allsignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.xpairssignals.R;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own freshly set-up
	 * activity.
	 */
	Contact contact = Robolectric.buildActivity(Contact.class).setup().get();

	void send(String text) {
		((EditText) contact.findViewById(R.id.message)).setText(text);
		contact.findViewById(R.id.send).performClick();
	}

	@Test
	public void sendHandsMessageToEmailApp() {
		send("Hello");
		Intent intent = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:support@app.example", intent.getDataString());
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emptyMessageIsRefused() {
		// A single space trims to empty, so the field error is set and getNextStartedActivity
		// finds nothing started.
		send(" ");
		assertEquals(contact.getString(R.string.empty_message),
				((EditText) contact.findViewById(R.id.message)).getError().toString());
		assertNull(shadowOf(contact).getNextStartedActivity());
	}
}
