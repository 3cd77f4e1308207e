/*
 * Lets the user switch six priority and category bits of the app's P2000Filter, and offers two
 * info views that open web pages. onCreateDialog loads the bits into fields and checkboxes, and
 * onClick either updates the field for a box or opens a page for an info button. The positive
 * button alone writes all six fields into the filter, saves it through MainActivity.API and
 * reloads the list. A non-manual request has no cancel button and ends in
 * MainActivity.checkCompatible.
 */
package nl.pelnevik.simpel.dialogen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import nl.pelnevik.api.api.P2000Filter;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;
import nl.pelnevik.simpel.appSettings;

public class FilterPrioDialoog extends Dialoog implements View.OnClickListener {

	String TAGNAME = "FILTERDIALOOG";

	/**
	 * Pending choices, one per checkbox. onCreateDialog replaces these defaults from the saved
	 * filter every time it runs, so a recreated dialog starts from the saved filter.
	 */
	boolean niks = true;
	boolean hoog = true;
	boolean laag = true;
	boolean geen = true;
	boolean pers = true;
	boolean grip = true;

	@SuppressLint("ValidFragment")
	public FilterPrioDialoog (boolean ManualRequest, String nextText) {
		super(ManualRequest, nextText);
	}

	public FilterPrioDialoog() {
		this(false, "");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		// laden
		niks = MainActivity.API.getFilter().bits.getGeenOfBesteld();
		hoog = MainActivity.API.getFilter().bits.getHogeSpoed();
		laag = MainActivity.API.getFilter().bits.getLageSpoed();
		geen = MainActivity.API.getFilter().bits.getGeenSpoed();
		pers = MainActivity.API.getFilter().bits.getPolitiePers();
		grip = MainActivity.API.getFilter().bits.getGrip();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_filter_prio, null);


		// Each CheckBox local has the same name as a field and hides it in this method, so the
		// fields are reached with this. here and with FilterPrioDialoog.this. inside the listener.
		CheckBox niks = (CheckBox) dialogView.findViewById(R.id.geenOfBesteld);
		CheckBox hoog = (CheckBox) dialogView.findViewById(R.id.hogeSpoed);
		CheckBox laag = (CheckBox) dialogView.findViewById(R.id.lageSpoed);
		CheckBox geen = (CheckBox) dialogView.findViewById(R.id.geenSpoed);
		CheckBox pers = (CheckBox) dialogView.findViewById(R.id.pers);
		CheckBox grip = (CheckBox) dialogView.findViewById(R.id.grip);

		niks.setOnClickListener(this);
		hoog.setOnClickListener(this);
		laag.setOnClickListener(this);
		geen.setOnClickListener(this);
		pers.setOnClickListener(this);
		grip.setOnClickListener(this);

		niks.setChecked(this.niks);
		hoog.setChecked(this.hoog);
		laag.setChecked(this.laag);
		geen.setChecked(this.geen);
		pers.setChecked(this.pers);
		grip.setChecked(this.grip);

		// The two info views share this class's onClick, which opens their pages only when they
		// are Button instances.
		dialogView.findViewById(R.id.gripInfo).setOnClickListener(this);
		dialogView.findViewById(R.id.vosInfo).setOnClickListener(this);

		// Change
		builder.setTitle("Kies uw filters!")

				.setPositiveButton(this.getNextText(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						P2000Filter filter = MainActivity.API.getFilter();
						// Inside the listener a bare niks would be the captured CheckBox, so
						// FilterPrioDialoog.this selects the boolean field; the same holds for the
						// other five.
						filter.bits.setGeenOfBesteld(FilterPrioDialoog.this.niks);
						Log.d("P2K-DEBUG", "NIKS/BESTELD:" + FilterPrioDialoog.this.niks);
						filter.bits.setHogeSpoed(FilterPrioDialoog.this.hoog);
						Log.d("P2K-DEBUG", "HOOG:" + FilterPrioDialoog.this.hoog);
						filter.bits.setLageSpoed(FilterPrioDialoog.this.laag);
						Log.d("P2K-DEBUG", "LAAG:" + FilterPrioDialoog.this.laag);
						filter.bits.setGeenSpoed(FilterPrioDialoog.this.geen);
						Log.d("P2K-DEBUG", "GEEN:" + FilterPrioDialoog.this.geen);
						filter.bits.setPolitiePers(FilterPrioDialoog.this.pers);
						Log.d("P2K-DEBUG", "PERS:" + FilterPrioDialoog.this.pers);
						filter.bits.setGrip(FilterPrioDialoog.this.grip);
						Log.d("P2K-DEBUG", "GRIP:" + FilterPrioDialoog.this.grip);

						// A failed save shows a toast, and the list still reloads.
						if (!MainActivity.API.saveFilter(filter)) {
							Toast t = Toast.makeText(getActivity(), "Filters opslaan is mislukt!", Toast.LENGTH_LONG);
							t.show();
						}

						// Both branches reload the list; only a non-manual request also calls
						// checkCompatible.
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

		// Cancel exists only for a manual request; it dismisses without touching the filter,
		// discarding any changed fields.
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

		// The checkbox has already toggled when onClick runs, so its checked state is copied into
		// the matching field; e.g. ticking hogeSpoed sets hoog to true.
		if (view instanceof CheckBox) {
			boolean checked = ((CheckBox) view).isChecked();

			if (id == R.id.geenOfBesteld) {
				if (checked) {
					niks = true;
				}
				else {
					niks = false;
				}
			} else if (id == R.id.hogeSpoed) {
				if (checked) {
					hoog = true;
				}
				else {
					hoog = false;
				}
			}
			else if (id == R.id.lageSpoed) {
				if (checked) {
					laag = true;
				}
				else {
					laag = false;
				}
			}
			else if (id == R.id.geenSpoed) {
				if (checked) {
					geen = true;
				}
				else {
					geen = false;
				}
			}
			else if (id == R.id.pers) {
				if (checked) {
					pers = true;
				}
				else {
					pers = false;
				}
			}
			else if (id == R.id.grip) {
				if (checked) {
					grip = true;
				}
				else {
					grip = false;
				}
			}
		}
		else if (view instanceof Button) {
			// Each info button opens its page through goToURL with an address constant from
			// appSettings.
			if (id == R.id.gripInfo) {
				goToURL(getActivity(), appSettings.WIKIPEDIA_GRIP);
			}
			else if (id == R.id.vosInfo) {
				goToURL(getActivity(), appSettings.WIKIPEDIA_VOS);
			}
		}
	}

	/**
	 * Static and given a Context, so any caller can use it; it builds an ACTION_VIEW intent for
	 * the parsed address and lets the system choose the app that shows it.
	 */
	public static void goToURL(Context c, String URL) {

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		c.startActivity(i);

	}

}
