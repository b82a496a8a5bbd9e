/*
 * Robolectric tests for MainActivity: each tap builds a mock NFC barcode tag from a hex ID, starts
 * the activity with a tech-discovered intent, and reads back the view intent it started and any
 * toast it showed. Call setNfc before tap so the shadow adapter exists and has the wanted state.
 * ShadowToast is reset inside every tap, so a toast check sees only that tap's result.
 */
package no.jalvelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcBarcode;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EXAMPLE_ORG = "b7036578616d706c652e6f7267fec274";
	private static final String EXAMPLE_ORG_SWAPPED_CRC = "b7036578616d706c652e6f7267fe74c2";
	/**
	 * Sixteen zero bytes, appended to test how a tail after the ID changes CRC checking.
	 */
	private static final String ZEROS = "00000000000000000000000000000000";

	private final Application app = RuntimeEnvironment.getApplication();

	private void setNfc(boolean enabled) {
		// The NFC feature is declared even when disabling, so that getDefaultAdapter has an
		// adapter for the shadow to act on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
	}

	/** Taps a barcode as Android starts the launcher; returns the address opened. */
	private Uri tap(String hexId, int barcodeType) {
		// Two hex digits make one byte, so an odd-length string drops its last digit.
		byte[] id = new byte[hexId.length() / 2];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
		Bundle extras = new Bundle();
		extras.putInt("barcodetype", barcodeType);
		// The mock tag offers tech number 10, the NfcBarcode tech, with the barcode type in its
		// extras.
		Tag tag = Tag.createMockTag(id, new int[] { 10 }, new Bundle[] { extras }, 0);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		ShadowToast.reset();
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
		// Every path must finish the activity, whether or not it opened anything.
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		// A null return means the tag was refused, and the caller then checks the toast.
		if (started == null)
			return null;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getData();
	}

	private Uri tap(String hexId) {
		return tap(hexId, NfcBarcode.TYPE_KOVIO);
	}

	private void assertToast(int text) {
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheAddressOfATappedKovioBarcode() {
		setNfc(true);
		assertEquals(Uri.parse("http://example.org"), tap(EXAMPLE_ORG));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void saysWhyATagCannotBeOpened() {
		setNfc(true);
		assertNull(tap("b705612e6e6f0000"));
		assertToast(R.string.not_contain_uri);
		assertNull(tap("b70361"));
		assertToast(R.string.not_contain_uri);
		assertNull(tap(EXAMPLE_ORG_SWAPPED_CRC));
		assertToast(R.string.unable_to_decode_uri);
	}

	@Test
	public void startsNothingWithNfcOffAnotherBarcodeOrNoTag() {
		setNfc(false);
		assertNull(tap(EXAMPLE_ORG));
		assertNull(ShadowToast.getLatestToast());
		setNfc(true);
		assertNull(tap(EXAMPLE_ORG, NfcBarcode.TYPE_UNKNOWN));
		assertNull(ShadowToast.getLatestToast());
		// An activity created without any tag intent must still finish at once.
		assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
	}

	@Test
	public void readsTheSchemeAndTheEndOfTheAddress() {
		setNfc(true);
		assertEquals(Uri.parse("http://www.a.no"), tap("b701612e6e6f0000"));
		assertEquals(Uri.parse("https://www.a.no"), tap("b702612e6e6f0000"));
		assertEquals(Uri.parse("http://a.no"), tap("b703612e6e6f0000"));
		assertEquals(Uri.parse("https://a.no"), tap("b704612e6e6f0000"));
		assertEquals(Uri.parse("http://a.no"), tap("b703612e6e6ffe626300"));
	}

	@Test
	public void checksTheCrcOnlyOfSixteenBytesOrAZeroTail() {
		setNfc(true);
		// With sixteen zero bytes appended, the swapped CRC is still rejected.
		assertNull(tap(EXAMPLE_ORG_SWAPPED_CRC + ZEROS));
		assertToast(R.string.unable_to_decode_uri);
		// Once the last byte of the tail is nonzero, the same swapped CRC is accepted and the
		// address opens.
		assertEquals(Uri.parse("http://example.org"), tap(EXAMPLE_ORG_SWAPPED_CRC + ZEROS.substring(2) + "01"));
	}
}
