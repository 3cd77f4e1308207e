package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Base of the app's dialogs. A dialog that is no manual request (a step of the first-run course)
 * cannot be cancelled: DialogFragment decides that, not the builder, so it is set here. Both
 * values are kept in the arguments, which the system hands back to a dialog that it recreates
 * through the no-argument constructor.
 */
public class Dialoog extends DialogFragment {

	protected View dialogView = null;

	public Dialoog(boolean _manualRequest, String _nextText) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("manualRequest", _manualRequest);
		arguments.putString("nextText", _nextText);
		setArguments(arguments);
		setCancelable(_manualRequest);
	}

	public boolean isManualRequest() {
		return getArguments().getBoolean("manualRequest");
	}

	public String getNextText() {
		return getArguments().getString("nextText");
	}

	public AlertDialog.Builder createBuilder(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity());
	}
}
