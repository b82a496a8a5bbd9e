/*
 * Robolectric tests for the app's broadcast handling: each broadcast is sent, the main looper is
 * drained so the receiver runs, and the component named nfc-barcode-launcher must then be
 * disabled.
 */
package no.jalvelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast first; without it the enabled setting
		// would be read before the receiver ran.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(
						new ComponentName(app, "no.jalvelia.launcher.nfc-barcode-launcher")));
	}

	@Test
	public void disablesTheLauncherAfterBoot() {
		broadcast(Intent.ACTION_BOOT_COMPLETED);
	}

	@Test
	public void saysWhenTheDeviceHasNoNfcAfterInstallFromTheStore() {
		// Besides disabling the launcher, this broadcast must show the no-NFC toast, since this
		// test never declares the NFC feature.
		broadcast("com.android.vending.INSTALL_REFERRER");
		assertEquals(app.getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
	}
}
