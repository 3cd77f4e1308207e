/*
 * Lets the user edit notification options: two check boxes, a ringtone button and a radio group of
 * LED colours. Each widget is first set from MainActivity's shared p2000Api and then given a
 * listener that writes every change straight back through it. The tone is picked in the system
 * ringtone picker; its answer arrives in onActivityResult and is shown on the button by showTone.
 */
package nl.pelnevik.simpel.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import nl.pelnevik.api.api.p2000Api;
import nl.pelnevik.simpel.MainActivity;
import nl.pelnevik.simpel.R;

/**
 * Notification settings behind drawer entry 0: notifications on/off, sound on/off, the tone and
 * the LED colour. Every change goes through MainActivity's p2000Api, which stores it.
 */
public class NotificationSettings extends Activity {

	/**
	 * Request code that ties the picker's result to this button in onActivityResult.
	 */
	private static final int PICK_TONE = 1;
	/**
	 * LED choices after "Uit"; white is left out, since opaque white is -1, the "disabled" value.
	 */
	private static final int[] LED_IDS = {R.id.ledRood, R.id.ledGroen, R.id.ledBlauw, R.id.ledOranje};
	/**
	 * Parallel to LED_IDS: index i pairs a radio button with its colour.
	 */
	private static final int[] LED_COLOURS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffff8000};

	private p2000Api API;
	private Button toneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_settings);
		// MainActivity.API must already exist when this activity opens, or the first getter
		// throws.
		API = MainActivity.API;

		CheckBox notifications = (CheckBox) findViewById(R.id.notificaties);
		// Each box is set before its listener is attached, so showing the stored value does not
		// write it back.
		notifications.setChecked(API.getNotificationsEnabled());
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				API.setNotificationsEnabled(checked);
			}
		});

		CheckBox sound = (CheckBox) findViewById(R.id.geluid);
		sound.setChecked(API.getSoundEnabled());
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				API.setSoundEnabled(checked);
			}
		});

		toneButton = (Button) findViewById(R.id.toon);
		showTone();
		toneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// Preselects the current tone in the picker.
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, API.getNotification());
				startActivityForResult(picker, PICK_TONE);
			}
		});

		RadioGroup led = (RadioGroup) findViewById(R.id.led);
		// Uit stays checked when the stored colour matches none of the choices.
		led.check(R.id.ledUit);
		for (int i = 0; i < LED_COLOURS.length; i++) {
			// For example, a stored 0xffff8000 matches index 3 and checks ledOranje.
			if (API.getLED() == LED_COLOURS[i]) led.check(LED_IDS[i]);
		}
		led.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Remains -1 only when the checked id is not in LED_IDS, which is the Uit button.
				int colour = -1;
				for (int i = 0; i < LED_IDS.length; i++) {
					if (checkedId == LED_IDS[i]) colour = LED_COLOURS[i];
				}
				// Only the RGB channels are passed on, so 0xffff8000 becomes setLED(255, 128, 0).
				if (colour == -1) API.disableLED();
				else API.setLED(Color.red(colour), Color.green(colour), Color.blue(colour));
			}
		});
	}

	private void showTone() {
		// The bundled p2000 sound resource, compared by URI so the button can name it instead of
		// printing the URI.
		Uri defaultTone = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.p2000);
		Uri tone = API.getNotification();
		toneButton.setText("Toon: " + (tone.equals(defaultTone) ? "P2000 (standaard)" : tone.toString()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a missing result leaves the stored tone as it is.
		if (requestCode == PICK_TONE && resultCode == RESULT_OK && data != null) {
			Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI, which the picker returns for its silent entry, is ignored.
			if (tone != null) {
				API.setNotification(tone);
				showTone();
			}
		}
	}
}
