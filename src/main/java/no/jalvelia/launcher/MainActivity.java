/*
 * Opens a web address read from the ID of a Kovio NFC barcode tag, then closes. onCreate takes the
 * tag from the launch intent and passes its ID bytes to decodeTagUri, which checks the scheme
 * byte, strips zero padding, verifies a checksum on 16-byte records, cuts the data at a terminator
 * and prepends a prefix. onCreate then starts a view intent for the result, and a decoding failure
 * is logged and shown as a toast.
 */
package no.jalvelia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcBarcode;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity {
	private static final String LOG_TAG = "JalveliaNFCLauncher";

	/**
	 * Reads out the uri from a tag.
	 * 
	 * @param uriRecord
	 *            The tag record containing the uri
	 * @return The uri read from the tag
	 * @throws IOException
	 *             thrown if the uri could not be read or the CRC is wrong
	 */
	private static Uri decodeTagUri(byte[] uriRecord) throws IOException {
		// Byte 1 picks the prefix further down, so only the values 0x01 to 0x04 are accepted.
		if (uriRecord.length < 4
				|| ((uriRecord[1] != 0x01) && (uriRecord[1] != 0x02)
						&& (uriRecord[1] != 0x03) && (uriRecord[1] != 0x04)))
			throw new MalformedURLException("Tag doesn't contain the uri");

		boolean hasCRC = false;
		// A 32-byte ID whose bytes 16 to 31 are all zero is treated as a padded 16-byte record.
		// Any nonzero byte there keeps all 32 bytes and skips the checksum.
		if (uriRecord.length == 32) {
			hasCRC = true;
			for (int i = 16; i < 32; i++) {
				// Check for trailing zeros.
				if (uriRecord[i] != 0) {
					hasCRC = false;
					break;
				}
			}
		}

		if (hasCRC) {
			// Only the first 16 bytes carry data
			final byte[] partToInclude = new byte[16];
			System.arraycopy(uriRecord, 0, partToInclude, 0, 16);
			uriRecord = partToInclude;
		}
		if (uriRecord.length == 16) {
			int dataLength;
			short crc;

			dataLength = uriRecord.length - 2;
			crc = 0x6363; /* initial value */
			// The checksum covers bytes 0 to 13 and starts from 0x6363. The 0xff masks drop the
			// sign extension of Java bytes and shorts.
			for (int count = 0; count < dataLength; count++) {
				short data = (short) (uriRecord[count] ^ crc);
				short mixed = (short) ((data ^ (data << 4)) & 0xff);
				crc = (short) (((crc >> 8) & 0xff) ^ (mixed << 8) ^ (mixed << 3) ^ (mixed >> 4));
			}

			// Byte 14 holds the high half and byte 15 the low half of the expected checksum.
			boolean correctCRC = crc == (short) ((uriRecord[uriRecord.length - 2] << 8) | (uriRecord[uriRecord.length - 1] & 0xff));
			if (!correctCRC) {
				throw new IOException("Wrong CRC");
			}
		}

		// the uri ends at a 0xfe byte
		int i = 2;
		// If no 0xfe is found, i stops at length - 2, so the last two bytes never join the
		// address. With 0xfe at index 9, bytes 2 to 8 are used.
		for (; i < uriRecord.length - 2; i++) {
			if (uriRecord[i] == (byte) 0xfe)
				break;
		}
		byte[] uriDataBytes = new byte[i - 2];
		System.arraycopy(uriRecord, 2, uriDataBytes, 0, uriDataBytes.length);

		String prefix = null;

		if (uriRecord[1] == 0x01)
			prefix = "http://www.";
		else if (uriRecord[1] == 0x02)
			prefix = "https://www.";
		else if (uriRecord[1] == 0x03)
			prefix = "http://";
		else if (uriRecord[1] == 0x04)
			prefix = "https://";

		try {
			// prefix cannot be null here, because the first check already limited byte 1 to the
			// four handled values.
			URL url = new URL(prefix + new String(uriDataBytes, "US-ASCII"));
			return Uri.parse(url.toString());
		} catch (UnsupportedEncodingException e) {
			throw new MalformedURLException(e.getMessage()); // Should never
																// happen!
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null && adapter.isEnabled()) {
			NfcBarcode barcode = tag == null ? null : NfcBarcode.get(tag);

			if (barcode != null && barcode.getType() == NfcBarcode.TYPE_KOVIO) {
				// MalformedURLException is a subclass of IOException, so it has to be caught
				// first. Other IOExceptions, such as a wrong checksum, get the decode-error
				// message.
				try {
					Uri uri = decodeTagUri(barcode.getTag().getId());
					Log.d(LOG_TAG, "Requesting uri: " + uri);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, e.getMessage());
					Toast.makeText(this, R.string.not_contain_uri, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage());
					Toast.makeText(this, R.string.unable_to_decode_uri, Toast.LENGTH_LONG).show();
				} 
			}
		}
		// finish runs on every path, including when there is no adapter or no matching tag, so the
		// activity never stays open.
		finish();
	}
}
