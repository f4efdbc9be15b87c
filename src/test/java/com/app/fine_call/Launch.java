package com.app.fine_call;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part: mvn -q test -Dtest=Launch -Dsettings=FILE writes FILE into the app's settings, starts the app
// and prints each text its screen shows, until it quits or nothing new comes for 10 s
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	public static MainActivity start(Properties settings)
	{
		// Uses the file name MainActivity opens. store turns sigAttempt into an int, as the app
		// expects.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		for(String key : settings.stringPropertyNames())
			IncomingInformation.store(editor, key, settings.getProperty(key));
		editor.commit();
		// setup runs onCreate, which starts provisioning on its own thread.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// What the screen shows once the main looper has run
	public static String screen(MainActivity app)
	{
		// Idling the looper runs the queued handler messages, so setText has happened.
		shadowOf(Looper.getMainLooper()).idle();
		// The TextView is the only view set as content.
		return ((TextView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void launch() throws Exception
	{
		Properties settings = new Properties();
		settings.load(new FileReader(System.getProperty("settings")));
		MainActivity app = start(settings);
		String shown = "";
		// The 10 s restart whenever the text changes, and the screen is polled every 100 ms.
		for(long since = System.currentTimeMillis(); !app.isFinishing() && System.currentTimeMillis() - since < 10000; Thread.sleep(100))
		{
			if(!screen(app).equals(shown))
			{
				System.out.println(shown = screen(app));
				since = System.currentTimeMillis();
			}
		}
		System.out.println(app.isFinishing() ? "The app quit" : "Nothing new for 10 s");
	}
}
