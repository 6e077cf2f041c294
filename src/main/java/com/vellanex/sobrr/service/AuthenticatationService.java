package com.vellanex.sobrr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AuthenticationBinder;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AuthenticatationService extends Service {
	/**
	 * A new AuthenticationBinder is built on every bind call, and its binder is returned to the
	 * caller.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new AuthenticationBinder(this).getIBinder();
	}
}
