package com.app.provisioning;

import android.util.Log;

import java.net.Socket;

// Closes a request's socket after the given seconds if it is still open, so that a stalled request fails
public class Timer implements Runnable
{
	Socket socket;
	int seconds;

	public Timer(Socket socket, Send_Http sender, int seconds)
	{
		this.socket = socket;
		this.seconds = seconds;
	}

	@Override
	public void run()
	{
		// With no socket, there is nothing to time.
		if(socket == null)
			return;
		try
		{
			// Waits the full time even when the request has ended; a socket that is already closed
			// is left alone.
			Thread.sleep(1000L * seconds);
			if(!socket.isClosed())
				socket.close();
		}
		catch(Exception e)
		{
			Log.d("ng", "Timer: " + e);
		}
	}
}
