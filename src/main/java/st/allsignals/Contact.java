/*
 * Shows the contact layout and, on send, trims the typed message. An empty message, or one of only
 * whitespace, puts an error on the field and starts nothing. Otherwise an ACTION_SENDTO mailto
 * intent carries the app name as subject and the text as body.
 */
package st.allsignals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import st.xpairssignals.R;

/** Contact screen: hands the user's message to an email app */
public class Contact extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		final EditText message = findViewById(R.id.message);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a message of only spaces count as empty.
				String text = message.getText().toString().trim();
				if (text.isEmpty()) {
					message.setError(getString(R.string.empty_message));
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("mailto:" + getString(R.string.contact_email)));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
		});
	}
}
