/*
 * Shows a feedback form. Its Send button passes a fixed subject, the sender field and the message,
 * with device details appended, to NetworkDataLoader.sendFeedback, then shows a sent notice and
 * closes. Cancel just closes.
 */
package eu.dalvito.android.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.dalvito.android.taxi.helpers.NetworkDataLoader;

public class FeedbackActivity extends Activity implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		Button btn = (Button)findViewById(R.id.btnSend);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener and are told apart by view id.
		switch (v.getId()){
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnSend:
			String subject = "Taxikar";
			String from = ((EditText)findViewById(R.id.edtFrom)).getText().toString();
			String message = ((EditText)findViewById(R.id.edtMessage)).getText().toString();
			message += "\nDevice: " + Main.getDeviceInfo(this);
			NetworkDataLoader.sendFeedback(subject, from, message);

			Toast.makeText(this, getResources().getText(R.string.sent), Toast.LENGTH_SHORT).show();
			finish();
			break;
		}		
	}
}
