/*
 * Bound Android service whose binder is taken from a new AccountAuthenticator built for this
 * service on each bind.
 */
package com.vellanex.sobrr.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vellanex.sobrr.base.util.AccountAuthenticator;

public class AuthenticatationService extends Service{
	
	@Override
	public IBinder onBind(Intent intent) {
		return new AccountAuthenticator(this).getIBinder();
	}
}
