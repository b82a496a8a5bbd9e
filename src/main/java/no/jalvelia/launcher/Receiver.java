/*
 * Disables a launcher component of this package after boot or after an install referrer broadcast,
 * but only on API level 23 and above. When the referrer arrives and the device has no NFC adapter,
 * a toast reports that NFC is not supported.
 */
package no.jalvelia.launcher;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.widget.Toast;

public class Receiver extends BroadcastReceiver {
	private static void disableLauncherComponent(Context context) {
		// DONT_KILL_APP changes the component state without stopping the app's running process.
		context.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(context.getPackageName(),
								"no.jalvelia.launcher.nfc-barcode-launcher"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (adapter != null && adapter.isEnabled()) {
			}

			if (Build.VERSION.SDK_INT >= 23) {
				disableLauncherComponent(context);
			}
		} else if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
			if (adapter == null) {
				Toast.makeText(context, R.string.nfc_not_supported,
						Toast.LENGTH_LONG).show();
			} else if (!adapter.isEnabled()) {
			}

			if (Build.VERSION.SDK_INT >= 23) {
				disableLauncherComponent(context);
			}
		}
	}
}
