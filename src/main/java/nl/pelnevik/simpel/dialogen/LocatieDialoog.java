/*
 * Lets the user choose between the device's location provider and a typed address as the location
 * source for MainActivity.API. onCreateDialog first checks whether a coarse, low-power provider
 * has a last known location, and the provider option is usable only then. The boolean custom, set
 * at startup and by onCheckedChanged, decides whether the positive button stores the typed address
 * or switches to the provider. Afterwards a manual request reloads the main list, while a
 * non-manual one records course step 1 and calls MainActivity.checkCompatible.
 */
package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class LocatieDialoog extends Dialoog implements
        RadioGroup.OnCheckedChangeListener {
    RadioGroup group;
    EditText editText;
    /**
     * Overwritten in onCreateDialog by the provider check; true only when a last known location
     * was found.
     */
    private boolean enableAutomatic = true;
    /**
     * True when the typed address is the chosen source; read by the positive button.
     */
    boolean custom = false;
    String TAGNAME = "LOCATIEDIALOOG";
    public LocatieDialoog(){
        super(false,"Volgende");
    }
    public LocatieDialoog(boolean ManualRequest, String nextText) {
        super(ManualRequest,nextText);
    }
    public LocatieDialoog(boolean ManualRequest, String nextText,boolean enableAutomatic) {
        super(ManualRequest,nextText);
        this.enableAutomatic = false;

    }

    @Override
    public void show(FragmentManager manager, String tag) {

        super.show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_locatie, null);
        group = (RadioGroup) dialogView.findViewById(R.id.radioGroup1);
        editText = (EditText) dialogView.findViewById(R.id.customAdres);
        editText.setText(MainActivity.API.getManualLocation());

        RadioButton rbtnNew = (RadioButton) group.findViewById(R.id.radioProvider);
        rbtnNew.setText(Html.fromHtml("Gebruik altijd uw huidige locatie op dat moment.<i><sup><small>Experimenteel</small></sup></i>"));
        Criteria myCriteria = new Criteria();
        myCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        myCriteria.setPowerRequirement(Criteria.POWER_LOW);

        LocationManager myLocationManager = (LocationManager) dialogView.getContext().getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly true, getBestProvider returns only an enabled provider, or null when
        // none matches; getLastKnownLocation throws IllegalArgumentException for a null or unknown
        // provider, and the catch turns that into a disabled provider option.
        String locationproviderString = myLocationManager.getBestProvider(myCriteria, true);
        try {
            Location currentLocation = myLocationManager.getLastKnownLocation(locationproviderString);

            enableAutomatic = true;
            if (currentLocation == null) {
                enableAutomatic = false;
            }
        } catch (IllegalArgumentException e) {
            enableAutomatic = false;

        }
        // Without a location the provider button is greyed out and its text replaced, so the user
        // can only type an address.
        if (!enableAutomatic) {
            rbtnNew.setEnabled(false);
            rbtnNew.setText(Html.fromHtml("Door uw instellingen kunt u niet gebruik maken van uw GPS-locatie voor deze app."));

        }

        // The provider option starts checked only if the API is not in manual mode and a location
        // is available; in every other case the address field starts enabled and focused.
        if (!MainActivity.API.isManualLocation() && enableAutomatic) {

            ((RadioButton) group.findViewById(R.id.radioProvider)).setChecked(true);
            ((RadioButton) group.findViewById(R.id.radioCustom)).setChecked(false);
            editText.setEnabled(false);
            custom = false;

        } else {

            ((RadioButton) group.findViewById(R.id.radioProvider)).setChecked(false);
            ((RadioButton) group.findViewById(R.id.radioCustom)).setChecked(true);
            editText.setEnabled(true);
            editText.requestFocusFromTouch();
            custom = true;
        }
        // Attached after the initial checks, so setting the starting state does not call
        // onCheckedChanged.
        group.setOnCheckedChangeListener(this);


        builder.setTitle(R.string.locatieTitle)
                // Add action buttons

                .setPositiveButton(getNextText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (custom) {
                            Log.i(TAGNAME,"SET setLocation");
                            // A rejected address shows a fresh LocatieDialoog with the same manual
                            // flag and button text under the same tag, so the user can retry; the
                            // return skips the refresh and course steps.
                            if (!MainActivity.API.setLocation(editText.getText().toString(), dialog)) {

                                Log.d(TAGNAME,"Invalid location.");


                                new LocatieDialoog(isManualRequest(), getNextText()).show(getFragmentManager(),getTag());
                                return;
                            }

                        } else
                        {
                            Log.i(TAGNAME,"SET useLocationProvider");
                            MainActivity.API.useLocationProvider();
                        }
                        // A manual request empties the list, shows the swipe spinner and
                        // refreshes; otherwise 1 is written to VERSION_PREFS_COURSE before
                        // MainActivity.checkCompatible takes over.
                        if (isManualRequest()) {
                            MainActivity.clearList();
                            MainActivity.mySwipeLayout.setRefreshing(true);
                            MainActivity.API.refresh();

                        }
                        else {
                            MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", 1);
                            MainActivity.checkCompatible(getFragmentManager());
                        }

                        Log.d(TAGNAME,"Dismissing dialog!");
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(TAGNAME,"SET  "+checkedId);

        // Any id other than radioProvider counts as the address option, which enables and focuses
        // the text field.
        if (checkedId == R.id.radioProvider) {
            Log.i(TAGNAME,"SET radioProvider ");
            editText.setEnabled(false);
            custom = false;

        } else {
            Log.i(TAGNAME,"SET custom ");
            editText.setEnabled(true);
            editText.requestFocusFromTouch();
            custom = true;
        }

    }

}
