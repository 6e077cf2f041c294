package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;

/**
 * The video call screen. A call needs a camera, a microphone and a peer on the chat's call
 * service, none of which this build has: the screen says so and closes on hang-up. Extras
 * "username" (the peer) and "isComingCall".
 */
public class ChatVideoCallActivity extends SobrrBasicActivity {

	private TextView statusText;
	private Button hangUpButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_video_call);
		setActionBarTitle(getString(R.string.video));
		statusText = (TextView) findViewById(R.id.activity_chat_video_call_status);
		statusText.setText(R.string.chat_video_call_unavailable);
		hangUpButton = (Button) findViewById(R.id.activity_chat_video_call_hang_up);
		hangUpButton.setText(R.string.chat_video_call_hang_up);
		hangUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
