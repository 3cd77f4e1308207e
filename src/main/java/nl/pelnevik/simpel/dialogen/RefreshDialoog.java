/*
 * Lets the user pick how often MainActivity.API polls, between 30 and 600 seconds, with a seekbar.
 * The API keeps milliseconds, while the bar and newRefresh keep seconds, and the status text shows
 * minutes and seconds. The positive button writes the bar's value back through API.setPollTime.
 * Only a non-manual request goes on to record course step 3 and call MainActivity.checkCompatible,
 * and no list refresh happens here.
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

import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class RefreshDialoog extends Dialoog implements
        SeekBar.OnSeekBarChangeListener {

    SeekBar seekbar = null;

    TextView status = null;

    /**
     * Poll interval in seconds, offset by 30 from the bar's progress.
     */
    long newRefresh = 0;
    /**
     * Used when the system recreates the fragment; Dialoog's arguments then restore the flags.
     */
    public RefreshDialoog() {
        this(false, "Volgende");
    }
    public RefreshDialoog(boolean ManualRequest, String nextText) {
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
        dialogView = inflater.inflate(R.layout.dialog_refresh, null);
        seekbar = (SeekBar) dialogView.findViewById(R.id.seekBar1);
        newRefresh = MainActivity.API.getPollTime() / 1000;
        // Progress 0..570 maps to 30..600 seconds: a poll time of 90000 ms gives newRefresh 90 and
        // progress 60. The bar clamps a stored time outside that range to its nearest end.
        seekbar.setMax(600 - 30);
        seekbar.setProgress((int) (newRefresh - 30));


        status = (TextView) dialogView.findViewById(R.id.refreshString);
        String verversString = "Ververs tijd is momenteel ";
        // Splits into whole minutes and the remainder: 90 seconds reads as 1 minuten en 30
        // seconden, while 45 seconds keeps the seconds-only form.
        if (newRefresh >= 60) {
            verversString += (newRefresh / 60) + " minuten en " + newRefresh % 60 + " seconden.";
        } else
            verversString += newRefresh + " seconden.";
        status.setText(verversString);
        seekbar.setOnSeekBarChangeListener(this);

        builder.setTitle(R.string.refreshTitle)
                // Add action buttons
                .setPositiveButton(getNextText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        dialog.dismiss();
                        // Reads the bar itself rather than newRefresh and converts to
                        // milliseconds: progress 570 gives (570 + 30) * 1000 = 600000.
                        MainActivity.API.setPollTime((seekbar.getProgress() + 30) * 1000);

                        if (!isManualRequest()) {
                            MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", 3);
                            MainActivity.checkCompatible(getFragmentManager());
                        }

                        seekbar.setOnSeekBarChangeListener(null);
                    }
                }).setCancelable(isManualRequest());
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
        // Same 30-second offset as in onCreateDialog, and the text uses the same
        // minutes-and-seconds split.
        newRefresh = progress + 30;
        String verversString = "Ververstijd wordt ";
        if (newRefresh >= 60) {
            verversString += (newRefresh / 60) + " minuten en " + newRefresh % 60 + " seconden.";
        } else
            verversString += newRefresh + " seconden.";
        status.setText(verversString);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Shows the pending value as soon as the bar is touched, even before it moves.
        String verversString = "Ververstijd wordt ";
        if (newRefresh >= 60) {
            verversString += (newRefresh / 60) + " minuten en " + newRefresh % 60 + " seconden.";
        } else
            verversString += newRefresh + " seconden.";
        status.setText(verversString);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }

}
