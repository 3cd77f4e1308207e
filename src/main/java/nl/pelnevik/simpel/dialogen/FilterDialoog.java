/*
 * Lets the user turn five service categories of the app's P2000Filter on or off. onCreateDialog
 * loads the filter bits into boolean fields and checkboxes, and onClick keeps each field in step
 * with its box. Only the positive button copies the fields back into the filter, saves it through
 * MainActivity.API and reloads the message list. Without a manual request the dialog has no cancel
 * button and ends by calling MainActivity.checkCompatible.
 */
package nl.pelnevik.simpel.dialogen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import nl.pelnevik.api.api.P2000Filter;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class FilterDialoog extends Dialoog implements View.OnClickListener {

	String TAGNAME = "FILTERDIALOOG";

	/**
	 * Pending choices, one per checkbox. onCreateDialog overwrites these true defaults from the
	 * saved filter every time it runs, so a recreated dialog shows the saved filter again rather
	 * than boxes ticked before recreation.
	 */
	boolean brandweer = true;
	boolean ambulance = true;
	boolean politie = true;
	boolean knrm = true;
	boolean heli = true;

	/**
	 * The flags go to the superclass constructor. A fragment recreated by the system uses the
	 * no-argument constructor instead, and gets its flags back from the arguments Dialoog keeps.
	 */
	@SuppressLint("ValidFragment")
	public FilterDialoog (boolean ManualRequest, String nextText) {
		super(ManualRequest, nextText);
	}

	/**
	 * Delegates as a non-manual request with an empty button label.
	 */
	public FilterDialoog() {
		this(false, "");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		// laden
		brandweer = MainActivity.API.getFilter().bits.getBrandweer();
		ambulance = MainActivity.API.getFilter().bits.getAmbulance();
		politie = MainActivity.API.getFilter().bits.getPolitie();
		knrm = MainActivity.API.getFilter().bits.getKNRM();
		heli = MainActivity.API.getFilter().bits.getHeli();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_filter, null);


		CheckBox bran = (CheckBox) dialogView.findViewById(R.id.brandweer);
		CheckBox pol = (CheckBox) dialogView.findViewById(R.id.politie);
		CheckBox ambu = (CheckBox) dialogView.findViewById(R.id.ambulance);
		CheckBox kn = (CheckBox) dialogView.findViewById(R.id.knrm);
		// This CheckBox local hides the heli field for the rest of the method, which is why the
		// field is written as this.heli and FilterDialoog.this.heli below.
		CheckBox heli = (CheckBox) dialogView.findViewById(R.id.heli);

		bran.setOnClickListener(this);
		pol.setOnClickListener(this);
		ambu.setOnClickListener(this);
		kn.setOnClickListener(this);
		heli.setOnClickListener(this);

		// setChecked does not fire the OnClickListener, so filling the boxes leaves the fields as
		// they were loaded.
		bran.setChecked(brandweer);
		pol.setChecked(politie);
		ambu.setChecked(ambulance);
		kn.setChecked(knrm);
		heli.setChecked(this.heli);

		// Change
		builder.setTitle("Kies uw filters!")

		.setPositiveButton(this.getNextText(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				P2000Filter filter = MainActivity.API.getFilter();
				filter.bits.setBrandweer(brandweer);
				Log.d("P2K-DEBUG", "BRAND:" + brandweer);
				filter.bits.setAmbulance(ambulance);
				Log.d("P2K-DEBUG", "AMBU:" + ambulance);
				filter.bits.setPolitie(politie);
				Log.d("P2K-DEBUG", "POL:" + politie);
				filter.bits.setKNRM(knrm);
				Log.d("P2K-DEBUG", "KNRM:" + knrm);
				filter.bits.setHeli(FilterDialoog.this.heli);
				Log.d("P2K-DEBUG", "HELI:" + FilterDialoog.this.heli);

				// A failed save only shows a toast; the list is still cleared and refreshed
				// afterwards.
				if (!MainActivity.API.saveFilter(filter)) {
					Toast t = Toast.makeText(getActivity(), "Filters opslaan is mislukt!", Toast.LENGTH_LONG);
					t.show();
				}

				// Both branches clear the list, show the refresh spinner and refresh; only a
				// non-manual request then goes on to checkCompatible.
				if (isManualRequest()) {
					MainActivity.clearList();
					MainActivity.mySwipeLayout.setRefreshing(true); // opnieuw laden
					MainActivity.API.refresh();
				}
				else {
					MainActivity.clearList();
					MainActivity.mySwipeLayout.setRefreshing(true); // opnieuw laden
					MainActivity.API.refresh();

					MainActivity.checkCompatible(getFragmentManager());
				}

				dialog.dismiss();

			}
		}).setCancelable(this.isManualRequest());

		// The cancel button exists only for a manual request and just dismisses, so the pending
		// fields never reach the filter.
		if (isManualRequest()) {

			builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		}

		builder.setView(dialogView);

		return builder.create();

	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		// By the time onClick runs the box has already toggled, so its checked state is the new
		// choice; e.g. unticking the politie box sets politie to false. Views that are not
		// checkboxes, or have other ids, change nothing.
		if (view instanceof CheckBox) {
			boolean checked = ((CheckBox) view).isChecked();

			if (id == R.id.brandweer) {
				if (checked) {
					brandweer = true;
				}
				else {
					brandweer = false;
				}
			}
			else if (id == R.id.ambulance) {
				if (checked) {
					ambulance = true;
				}
				else {
					ambulance = false;
				}
			}
			else if (id == R.id.politie) {
				if (checked) {
					politie = true;
				}
				else {
					politie = false;
				}
			}
			else if (id == R.id.knrm) {
				if (checked) {
					knrm = true;
				}
				else {
					knrm = false;
				}
			}
			else if (id == R.id.heli) {
				if (checked) {
					heli = true;
				}
				else {
					heli = false;
				}
			}
		}
	}

}
