/*
 * Reads one NFC tag and passes its id, tech list and NDEF text to rfid_nfc_card.nfc_setting_data,
 * then finishes. A tag can arrive in the launching intent. While the activity is in front, it can
 * also arrive through foreground dispatch into onNewIntent. Both paths go through read_card.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Waits for an NFC card, hands its id ("04 A1 B2"), tech list and NDEF text to
 * rfid_nfc_card.nfc_setting_data, then finishes.
 */
public class getcard extends Activity {

    private NfcAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("Hold a card near the device");
        message.setPadding(32, 32, 32, 32);
        setContentView(message);
        // Null on devices without NFC; the dispatch calls below are skipped then.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        read_card(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        read_card(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // SINGLE_TOP makes the dispatched tag reach onNewIntent of this instance instead of
            // starting another one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From Android 12 the mutability flag must be explicit; mutable lets the system add
            // the tag extras to the intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Null filters and tech lists send every tag to this activity.
            mAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, flags), null, null);
        }
    }

    @Override
    protected void onPause() {
        if (mAdapter != null) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    private void read_card(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An intent without a tag, such as a plain launch, is ignored.
        if (tag == null) return;
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            if (id.length() > 0) id.append(" ");
            // Formatting a Byte with %02X gives its unsigned value, so the byte 0xA1 prints as A1,
            // not as a negative number.
            id.append(String.format("%02X", b));
        }
        StringBuilder tech = new StringBuilder();
        for (String t : tag.getTechList()) {
            if (tech.length() > 0) tech.append(", ");
            // For example android.nfc.tech.NfcA becomes NfcA.
            tech.append(t.substring(t.lastIndexOf('.') + 1));
        }
        StringBuilder data = new StringBuilder();
        Ndef ndef = Ndef.get(tag);
        // The cached message needs no I/O with the tag and is null when the tag has no NDEF data.
        NdefMessage ndefMessage = ndef != null ? ndef.getCachedNdefMessage() : null;
        if (ndefMessage != null) {
            for (NdefRecord record : ndefMessage.getRecords()) {
                // Each record starts with a newline, so a non-empty result begins with one.
                data.append("\n").append(record_text(record));
            }
        }
        rfid_nfc_card.nfc_setting_data(id.toString(), tech.toString(), data.toString());
        finish();
    }

    // Text records lose their status byte and language code; URIs are shown whole.
    private String record_text(NdefRecord record) {
        byte[] payload = record.getPayload();
        // The low six bits of the status byte give the language code length, and the check keeps
        // the text offset inside the payload. Status 0x02 with payload 0x02 'e' 'n' 'H' 'i' starts
        // the text at 3 with length 2, giving "Hi". Bit 7 set selects UTF-16.
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && payload.length > 0 && (payload[0] & 0x3F) < payload.length) {
            int lang = payload[0] & 0x3F;
            return new String(payload, 1 + lang, payload.length - 1 - lang, (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        if (record.toUri() != null) return record.toUri().toString();
        // Any other record is read as UTF-8.
        return new String(payload, StandardCharsets.UTF_8);
    }
}
