package com.vellanex.sobrr.emdir;

import com.vellanex.sobrr.base.emdir.EMHelper;

/**
 * The Cn flavour's chat helper, the one CnSobrrApp returns.
 */
public class CnEMHelper extends EMHelper {

	private static CnEMHelper instance;

	private CnEMHelper() {
	}

	public static synchronized CnEMHelper getInstance() {
		if (instance == null) {
			instance = new CnEMHelper();
		}
		return instance;
	}
}
