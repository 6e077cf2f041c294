package com.vellanex.sobrr.emdir;

import com.vellanex.sobrr.base.emdir.EMHelper;

/**
 * The Us flavour's chat helper, the one UsSobrrApp returns.
 */
public class UsEMHelper extends EMHelper {

	private static UsEMHelper instance;

	private UsEMHelper() {
	}

	public static synchronized UsEMHelper getInstance() {
		if (instance == null) {
			instance = new UsEMHelper();
		}
		return instance;
	}
}
