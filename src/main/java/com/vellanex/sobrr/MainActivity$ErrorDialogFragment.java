package com.vellanex.sobrr;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment whose onCreateDialog returns whatever this field holds.
 */
public class MainActivity$ErrorDialogFragment extends DialogFragment {
	// Global field to contain the error dialog
	private Dialog dialog = null;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { return this.dialog; }
}
