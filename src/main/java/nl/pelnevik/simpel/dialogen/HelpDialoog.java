/*
 * Shows a help dialog for reaching support, either by a message in one chat app or by mail.
 * onCreateDialog builds on Dialoog's createBuilder and puts the dialog_change layout in the body.
 * It wires three buttons: the positive one addresses appSettings.SUPPORT_PHONE, the neutral one
 * opens a mail client, and the negative one only dismisses.
 */
package nl.pelnevik.simpel.dialogen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;

import nl.pelnevik.simpel.R;
import nl.pelnevik.simpel.appSettings;

public class HelpDialoog extends Dialoog {

    public HelpDialoog() {
        // Passes true as the manual-request flag, so setCancelable below makes this dialog
        // cancelable by back or an outside tap.
        super(true,"WhatsApp");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = super.createBuilder(savedInstanceState);
                
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_change, null);

        builder.setTitle("Hulp")
                .setPositiveButton("Stuur een Whatsappje!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        //START NIEUWE COMMAND WHATSAPP

                        Uri uri = Uri.parse("sms:" + appSettings.SUPPORT_PHONE);
                        // ACTION_SENDTO with an sms: URI addresses the support number; setPackage
                        // below limits the intent to that one app package, so no other app is
                        // offered to handle it.
                        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                        i.putExtra("sms_body", "");
                        i.setPackage("com.whatsapp");
                        startActivity(i);
                        dialog.dismiss();
                    }
                }).setCancelable(isManualRequest());

        // Add action buttons
        builder.setNegativeButton("Annuleren",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton("Mail ons",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String url = "mailto:support@helpdesk.example";
                        // ACTION_VIEW on a mailto: URI hands the address to whatever app the
                        // system resolves for that scheme.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        getActivity().startActivity(i);

                    }
                });

                builder.setView(dialogView);
                return builder.create();
    }
        }
