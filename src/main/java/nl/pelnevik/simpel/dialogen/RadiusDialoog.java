/*
 * Lets the user pick the search radius in kilometres for MainActivity.API with a seekbar.
 * onCreateDialog loads the current radius into the bar, onProgressChanged keeps newRadius and the
 * status text in step with it, and the positive button stores newRadius through API.setRadius. A
 * manual request then clears and refreshes the main list; otherwise course step 2 is recorded and
 * MainActivity.checkCompatible is called.
 */
package nl.pelnevik.simpel.dialogen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class RadiusDialoog extends Dialoog implements
        SeekBar.OnSeekBarChangeListener {

    SeekBar seekbar = null;

    TextView status = null;

    /**
     * Radius in kilometres; once the user moves the bar it is always progress + 1.
     */
    int newRadius = 0;
    /**
     * Used when the system recreates the fragment; Dialoog's arguments then restore the flags.
     */
    public RadiusDialoog() {
        this(false, "Volgende");
    }
    public RadiusDialoog(boolean ManualRequest, String nextText) {
        super(ManualRequest,nextText);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_radius, null);
        seekbar = (SeekBar) dialogView.findViewById(R.id.seekBar1);
        newRadius = MainActivity.API.getRadius();
        // The bar starts at 0, so progress is the radius minus one: if max_radius were 25, the bar
        // would span 0..24 and a stored radius of 5 would sit at progress 4.
        seekbar.setMax(defaultSettings.max_radius - 1);
        seekbar.setProgress(newRadius - 1);


        status = (TextView) dialogView.findViewById(R.id.radiusString);
        status.setText("Straal is momenteel " + newRadius + " Kilometer.");

        // Set after setProgress, so loading the stored value keeps the "momenteel" text instead of
        // triggering onProgressChanged.
        seekbar.setOnSeekBarChangeListener(this);

        builder.setTitle(R.string.radiusTitel)
                // Add action buttons
                .setPositiveButton(getNextText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.API.setRadius(newRadius);


                        if (isManualRequest()) {
                            MainActivity.clearList();
                            MainActivity.mySwipeLayout.setRefreshing(true);
                            MainActivity.API.refresh();

                        }
                        else {
                            MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", 2);
                            MainActivity.checkCompatible(getFragmentManager());
                        }

                        // Detaching the listener stops later progress callbacks from touching
                        // newRadius or status after the dialog has closed.
                        seekbar.setOnSeekBarChangeListener(null);
                        dialog.dismiss();
                    }
                }).setCancelable(   isManualRequest());
        if (isManualRequest()) {
            builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        builder.setView(dialogView);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of the offset in onCreateDialog: progress 0 gives 1 km, so the radius never
        // drops below 1.
        newRadius = progress + 1;
        status.setText("Straal wordt " + newRadius + " Kilometer.");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Repeats the status, so touching the bar without moving it still shows the pending value.
        status.setText("Straal wordt " + newRadius + " Kilometer.");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }

}
