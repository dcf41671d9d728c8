/*
 * Sets up the app's single Capacitor activity: it registers the SaveMirror plugin, lays the web
 * view edge to edge under system bars and display cutouts, keeps the screen awake, and hides the
 * status and navigation bars on create and whenever the window regains focus.
 */
package com.solrebex.scarletchainsfallenathena;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration must come before super.onCreate, which builds the Capacitor bridge and
		// loads the registered plugins.
		registerPlugin(SaveMirrorPlugin.class);
		super.onCreate(savedInstanceState);
		// Lets content draw under the system bars instead of being inset by them.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		applyImmersive();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Bars can reappear while another window has focus, so they are hidden again on each
		// return.
		if (hasFocus) applyImmersive();
	}

	private void applyImmersive() {
		WindowInsetsControllerCompat c =
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		// A swipe shows the bars only briefly, then they hide again without app code.
		c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		c.hide(WindowInsetsCompat.Type.systemBars());
	}
}
