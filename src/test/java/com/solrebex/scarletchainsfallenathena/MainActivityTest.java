/*
 * Starts MainActivity through WebPage under Robolectric and checks its setup: the SaveMirror
 * plugin is registered on the Capacitor bridge, the window keeps the screen on and lays out into
 * short-edge cutouts, and the system bars reappear only on a swipe.
 */
package com.solrebex.scarletchainsfallenathena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsBridgeWithSaveMirrorFullScreen() {
		MainActivity activity = new WebPage().activity;
		assertNotNull(activity.getBridge().getPlugin("SaveMirror"));
		Window window = activity.getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);
		// The bar behaviour is checked only after a focus change, so the test delivers one itself
		// before reading it from the insets controller.
		activity.onWindowFocusChanged(true);
		assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
			WindowCompat.getInsetsController(window, window.getDecorView()).getSystemBarsBehavior());
	}
}
