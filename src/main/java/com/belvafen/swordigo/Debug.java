package com.belvafen.swordigo;

import android.util.Log;

// The store module's log, under one tag.
public class Debug
{
	static final String TAG = "Store";

	public static void Log(String message)
	{
		Log.d(TAG, message);
	}

	public static void Log(String message, Throwable exception)
	{
		Log.d(TAG, message, exception);
	}
}
