/*
 * Shows a dialog titled Veranderingen with the dialog_change layout and a single button labelled
 * by getNextText(). Pressing the button sets the VERSION_PREFS_COURSE preference to 0, calls
 * MainActivity.checkCompatible with the fragment manager and closes the dialog.
 */
package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

// CHANGE DIALOOG
public class ChangeDialoog extends Dialoog {


	/**
	 * Used when no arguments are given: not a manual request, and the button is labelled Volgende.
	 */
	public ChangeDialoog() {
		super(false, "Volgende");
	}

	public ChangeDialoog(boolean ManualRequest, String nextText) {
		super(ManualRequest, nextText);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		AlertDialog.Builder builder = super.createBuilder(savedInstanceState);

		dialogView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change, null);

		// Change
		builder.setTitle("Veranderingen")

		.setPositiveButton(this.getNextText(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// The preference is written before checkCompatible runs, so anything that call
				// reads already sees 0.
				MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", 0);
				MainActivity.checkCompatible(getFragmentManager());
				dialog.dismiss();

			}
		}).setCancelable(this.isManualRequest());

		builder.setView(dialogView);

		return builder.create();

	}

}
