/*
 * Receives broadcasts and reacts according to the stored "VERSION" value. Below 102000047 it posts
 * a setup notification only. From 102000047 up to, but not including, 102010052 it posts a
 * filter-reset notification and broadcasts START_FROM_SELF. At or above that it only broadcasts.
 * Both notification builders open MainActivity on tap, use the stored sound or a short vibration,
 * and post under the same tag and id, so each replaces the other.
 */
package nl.pelnevik.simpel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import nl.pelnevik.api.util.preferences;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        // "VERSION" is the key that checkCompatible in MainActivity writes; a missing value reads
        // as 0 and takes the first branch.
        preferences myPreferences = new preferences(context);
        int versionCode = myPreferences.getInt("VERSION", 0);
        // For example, a stored 102000050 gives the filter notification plus the broadcast, while
        // a stored 0 gives only the setup notification and no broadcast.
        if(versionCode < 102000047){
            doPreVersion2PatchABuild47(context, intent, myPreferences);
        }else if(versionCode >= 102000047 && versionCode < 102010052){
            doVersion2BuildPatchABuild47(context, intent, myPreferences);

            // Both later branches send this same action; the first branch sends nothing.
            Intent i = new Intent("nl.pelnevik.api.START_FROM_SELF");
            context.sendBroadcast(i);
        }else{
            Intent i = new Intent("nl.pelnevik.api.START_FROM_SELF");
            context.sendBroadcast(i);
        }
    }

    /**
     * Tells the user that filters must be set again, and tapping the notification opens
     * MainActivity.
     */
    private void doVersion2BuildPatchABuild47(Context context, Intent intent, preferences myPreferences){
        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "PelneVik is bijgewerkt!";
        String text = "U moet uw filters opnieuw instellen.";

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);

        String bigtext = "Onze applicatie is geupdatet.\nDoor corruptie in de instellingen van sommige apparaten,\n" +
                "moet u uw filters opnieuw\ninstellen.\n" +
                "Klik hier om de app te starten.";
        notBuilder.setContentTitle(title);
        notBuilder.setContentText(text);
        notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigtext));

        // A receiver's context is not an Activity, so starting MainActivity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Pending intent
        PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
        // updates its extras on each post.
        notBuilder.setContentIntent(pi);

        // Notification categories exist only from API 21, so older platforms skip setting one.
        if(Build.VERSION.SDK_INT >= 21){
            //Setting the category
            notBuilder.setCategory(NotificationCompat.CATEGORY_ERROR);
        }

        notBuilder.setSmallIcon(android.R.drawable.stat_notify_error);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif);

        notBuilder.setLargeIcon(bm);

        // With false, reposting under the same tag and id plays the sound or vibration again.
        notBuilder.setOnlyAlertOnce(false);

        // SOUNDENABLED defaults to true; when it is false, a vibration pattern is used instead of
        // a sound.
        if(myPreferences.getBoolean("SOUNDENABLED", true)){
            //Setting specific sound
            // Falls back to a resource URI inside this package when NOTIFICATION_URI is unset.
            Uri sound = Uri.parse(myPreferences.getString("NOTIFICATION_URI", "android.resource://" + context.getPackageName() + "/" + R.raw.p2000));
            notBuilder.setSound(sound);
        }else{
            //Vibrate
            int vibrateSeconds = 1;
            // With vibrateSeconds 1 the array has length 3 and becomes [0, 300, 200]: no delay,
            // 300 ms of vibration, then a 200 ms pause. Each extra second would add another
            // 300/200 pair.
            long [] pArray = new long[(2 * vibrateSeconds) + 1];
            pArray[0] = 0;
            int j = 1;
            long duration = 300;
            long pause = 200;
            for(int f = 1; f <= vibrateSeconds; f++){
                pArray[j] = duration;
                j++;
                pArray[j] = pause;
                j++;
            }
            notBuilder.setVibrate(pArray);
        }

        int led = myPreferences.getInt("led_colour", -1);

        // The -1 default, which disableLED stores too, leaves the lights unset.
        if(led != -1){
            // Flashes the stored colour 300 ms on and 300 ms off.
            notBuilder.setLights(led, 300, 300);
        }

        // Auto-cancel removes the notification once the user taps it.
        notBuilder.setAutoCancel(true);

        // The same tag and id are used in doPreVersion2PatchABuild47, so whichever notification is
        // posted last replaces the other.
        myNotificationManager.notify("p2000updatenotifications", 0, notBuilder.build());
    }

    /**
     * Asks the user to complete a few settings. It differs from the other builder in its text, in
     * setting the lights without the -1 check, and in being ongoing.
     */
    private void doPreVersion2PatchABuild47(Context context, Intent intent, preferences myPreferences){
        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = "PelneVik is bijgewerkt!";
        String text = "Klik hier om de app te starten.";

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);

        String bigtext = "Onze applicatie is geupdate.\nOm onze applicatie te blijven gebruiken,\nmoet u een paar kleine\n" +
                "dingetjes instellen.\n" +
                "Klik hier om de app te starten.";
        notBuilder.setContentTitle(title);
        notBuilder.setContentText(text);
        notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigtext));

        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Pending intent
        PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        notBuilder.setContentIntent(pi);

        if(Build.VERSION.SDK_INT >= 21){
            //Setting the category
            notBuilder.setCategory(NotificationCompat.CATEGORY_ERROR);
        }

        notBuilder.setSmallIcon(android.R.drawable.stat_notify_error);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif);

        notBuilder.setLargeIcon(bm);

        notBuilder.setOnlyAlertOnce(false);

        if(myPreferences.getBoolean("SOUNDENABLED", true)){
            //Setting specific sound
            Uri sound = Uri.parse(myPreferences.getString("NOTIFICATION_URI", "android.resource://" + context.getPackageName() + "/" + R.raw.p2000));
            notBuilder.setSound(sound);
        }else{
            //Vibrate
            int vibrateSeconds = 1;
            // Builds the same [0, 300, 200] pattern as the other builder.
            long [] pArray = new long[(2 * vibrateSeconds) + 1];
            pArray[0] = 0;
            int j = 1;
            long duration = 300;
            long pause = 200;
            for(int f = 1; f <= vibrateSeconds; f++){
                pArray[j] = duration;
                j++;
                pArray[j] = pause;
                j++;
            }
            notBuilder.setVibrate(pArray);
        }

        int led = myPreferences.getInt("led_colour", -1);

        notBuilder.setLights(led, 300, 300);

        // An ongoing notification cannot be swiped away; auto-cancel below still removes it when
        // tapped.
        notBuilder.setOngoing(true);

        notBuilder.setAutoCancel(true);

        myNotificationManager.notify("p2000updatenotifications", 0, notBuilder.build());
    }
}
