/*
 * Asks the user to agree or decline, with the inflated dialog_update layout as the body. Agreeing
 * stores -1 under VERSION_PREFS_COURSE and calls MainActivity.checkCompatible; declining, or
 * pressing back, finishes the host activity.
 */
package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

public class UpdateDialoog extends Dialoog {
    /**
     * Label of the negative button, set only by the constructors.
     */
    private String declineText;
    /**
     * Used when the system recreates the fragment, with the texts of its only caller.
     */
    public UpdateDialoog() {
        this(false, "Ik ga akkoord", "Ik ga niet akkoord");
    }
    public UpdateDialoog(boolean ManualRequest, String nextText, String declineText) {

        super(ManualRequest, nextText);

        this.declineText = declineText;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = super.createBuilder(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = inflater.inflate(R.layout.dialog_update, null);

        builder.setTitle("PelneVik.nl")
                .setPositiveButton(getNextText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        {
                            MainActivity.myPreferences.setInt("VERSION_PREFS_COURSE", -1);
                            MainActivity.checkCompatible(getFragmentManager());
                        }
                        dialog.dismiss();
                    }
                }).setCancelable(isManualRequest());


        builder.setNegativeButton(declineText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining ends the host activity rather than just closing the dialog.
                getActivity().finish();
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);
        // Back closes the dialog and finishes the activity, just as declining does; because onKey
        // returns true for every key, all key events reaching the dialog are consumed here.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                    dialog.dismiss();
                }
                return true;
            }
        });

        return builder.create();
    }
}
