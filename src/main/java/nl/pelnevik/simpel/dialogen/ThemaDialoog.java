/*
 * Lets the user choose one of three themes, numbered 0 (radioKleurtjes), 1 (radioMonitor) and 2
 * (radioContrast), and stores that number. The choice lives in the field theme, which starts from
 * MainActivity.theme and is changed both by tapping one of three cards and by onCheckedChanged on
 * the radio group. The positive button writes theme to the "theme" preference and to
 * MainActivity.theme, then clears and refreshes the main list. A non-manual request also records
 * course step 5 and calls MainActivity.checkCompatible.
 */
package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class ThemaDialoog extends Dialoog implements
        RadioGroup.OnCheckedChangeListener {
    RadioGroup group;
    /**
     * Pending theme number, applied only when the positive button is pressed; cancelling leaves
     * MainActivity.theme as it was.
     */
    int theme;
    RadioButton monitor;
    RadioButton contrast;
    RadioButton kleurtjes;

    boolean custom = false;
    String TAGNAME = "THEMADIALOOG";
    /**
     * Used when the system recreates the fragment; Dialoog's arguments then restore the flags.
     */
    public ThemaDialoog() {
        this(false, "Start de app!");
    }
    public ThemaDialoog(boolean ManualRequest, String nextText) {
        super(ManualRequest,nextText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_thema, null);
        group = (RadioGroup) dialogView.findViewById(R.id.radioGroup1);
        theme = MainActivity.theme;


        monitor = (RadioButton) group.findViewById(R.id.radioMonitor);
        contrast = (RadioButton) group.findViewById(R.id.radioContrast);
        kleurtjes = (RadioButton) group.findViewById(R.id.radioKleurtjes);




        CardView monitorKaart = (CardView) dialogView.findViewById(R.id.cardView1);


        // Each card checks its own button, unchecks the other two itself and sets theme directly,
        // so a card tap relies neither on the group to clear the other buttons nor on
        // onCheckedChanged to update theme.
        monitorKaart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                kleurtjes.setChecked(false);
                monitor.setChecked(true);
                contrast.setChecked(false);
                theme = 1;


            }
        });

        CardView kleurKaart = (CardView) dialogView.findViewById(R.id.cardView2);

        kleurKaart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                kleurtjes.setChecked(true);
                monitor.setChecked(false);
                contrast.setChecked(false);
                theme = 0;



            }
        });
        CardView contrastKaart = (CardView) dialogView.findViewById(R.id.cardView3);
        contrastKaart.setOnClickListener(new View.OnClickListener()
           {
            @Override
            public void onClick(View v) {
                kleurtjes.setChecked(false);
                monitor.setChecked(false);
                contrast.setChecked(true);
                theme = 2;
            }
        }

        );

        // Mirrors the starting theme on the buttons; a value other than 0, 1 or 2 leaves the
        // buttons as the layout defines them and keeps theme at that value until the user picks
        // one.
        if (theme == 0) {



            kleurtjes.setChecked(true);
            monitor.setChecked(false);
            contrast.setChecked(false);
        } else if (theme == 1) {

            kleurtjes.setChecked(false);
            monitor.setChecked(true);
            contrast.setChecked(false);
        } else if (theme == 2) {

            kleurtjes.setChecked(false);
            monitor.setChecked(false);
            contrast.setChecked(true);
        }

        // Registered after the starting state is set, so those setChecked calls do not run
        // onCheckedChanged.
        group.setOnCheckedChangeListener(this);

        builder.setTitle("Kies uw thema!")
                // Add action buttons
                .setPositiveButton(getNextText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        MainActivity.myPreferences.setInt("theme",theme);
                        MainActivity.theme = theme;


                        // The refresh in both branches runs only after MainActivity.theme has been
                        // updated and saved.
                        if (isManualRequest()) {
                            MainActivity.clearList();
                            MainActivity.mySwipeLayout.setRefreshing(true);
                            MainActivity.API.refresh();

                        }
                        else {
                            MainActivity.clearList();
                            MainActivity.mySwipeLayout.setRefreshing(true);
                            MainActivity.API.refresh();

                            MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", 5);

                            MainActivity.checkCompatible(getFragmentManager());
                        }
                        dialog.dismiss();
                    }
                }).setCancelable(isManualRequest());
        // Only a manual request gets a cancel button; otherwise setCancelable(false) leaves the
        // positive button as the only exit.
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(TAGNAME,"SET  "+checkedId);

        // An id matching none of the three buttons leaves theme unchanged.
        if (checkedId == R.id.radioKleurtjes) {
            Log.i(TAGNAME,"SET radioKleur ");

            theme = 0;

        } else if (checkedId ==R.id.radioMonitor) {
            Log.i(TAGNAME,"SET radioMonitor");
            theme = 1;

        } else if (checkedId ==R.id.radioContrast) {
            Log.i(TAGNAME,"SET radioContrast");

           theme = 2;

        }

    }

}
