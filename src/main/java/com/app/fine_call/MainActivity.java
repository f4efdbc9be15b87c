/*
 * Opens the settings into the static sharedpreferences, shows one text view and starts
 * provisioning on its own thread. The other classes report back through the static handler_ on the
 * main looper: message 0 shows networReasonSet, 1 shows the text in obj and 14 closes the
 * activity.
 */
package com.app.fine_call;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.app.provisioning.Transport_Type;

// The start: shows what provisioning reports and sets it going
public class MainActivity extends Activity
{
	public static SharedPreferences sharedpreferences;
	public static final String sigAttempt = "sigAttempt";
	public static Handler handler_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final TextView screen = new TextView(this);
		setContentView(screen);
		sharedpreferences = getSharedPreferences("settings", MODE_PRIVATE);
		handler_ = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == 0)
					screen.setText(Transport_Type.networReasonSet);
				else if(msg.what == 14)
					finish();
				else if(msg.what == 1)
					screen.setText((String) msg.obj);
			}
		};
		// Off the main thread, since the chain can resolve host names through InetAddress before
		// it sends.
		new Thread(new StartProv()).start();
	}
}
