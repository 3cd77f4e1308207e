package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Base of the app's dialogs. A dialog that is no manual request (a step of the first-run course)
 * cannot be cancelled: DialogFragment decides that, not the builder, so it is set here.
 */
public class Dialoog extends DialogFragment {

	protected View dialogView = null;

	private boolean manualRequest;
	private String nextText;

	public Dialoog(boolean _manualRequest, String _nextText) {
		manualRequest = _manualRequest;
		nextText = _nextText;
		setCancelable(_manualRequest);
	}

	public boolean isManualRequest() {
		return manualRequest;
	}

	public String getNextText() {
		return nextText;
	}

	public AlertDialog.Builder createBuilder(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity());
	}
}
