/*
 * Starts MainActivity under Robolectric as a device start rather than as a check. It idles the
 * main looper for about four seconds, prints the text of every visible TextView in the window and
 * in any showing dialog, and draws both into target/screen.png. The dialog is drawn separately
 * over a dimmed screen because a dialog has its own window, outside the activity's decor view.
 */
package nl.pelnevik.simpel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device would (no test: `mvn -B test -Dtest=StartApp`): P2000Application,
 * then MainActivity, idles for some seconds, prints what shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Forty rounds of idling with 100 ms sleeps give background work about four seconds to
		// post its results to the main looper.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View screen = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== Scherm");
		print(screen);
		// draw renders real pixels here only because the class sets GraphicsMode NATIVE.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== Dialoog");
			print(dialogView);
			// The dialog is measured at nine tenths of the screen width (432 px of 480) and at
			// most the screen height, laid out at the origin, then centred by the translate below.
			int width = screen.getWidth() * 9 / 10;
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			// Black at alpha 120 of 255 dims the screen behind the dialog.
			canvas.drawARGB(120, 0, 0, 0);
			canvas.translate((screen.getWidth() - width) / 2f, (screen.getHeight() - dialogView.getMeasuredHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Geschreven: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Hidden views are skipped along with all their children, whether GONE or INVISIBLE.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
