/*
 * Robolectric tests of the admin's NFC tag screens. View, write and erase are each opened from
 * NFCMainActivity, and a tag is shown to a screen by delivering an ACTION_TAG_DISCOVERED intent
 * through ActivityController.newIntent. ShadowNdef replaces Ndef for the whole class and keeps, in
 * static fields, what would have been written to the tag. Those fields outlive a test, so the
 * @Before method resets them first. ndefTag builds mock tags whose size and state pick the success
 * or failure path under test.
 */
package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.capps.timecard.nfc.CTextRecord;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;
import sg.com.gartetec.mtcs.activity.NFCMainActivity;
import sg.com.gartetec.mtcs.activity.TagDataInputTypeActivity;
import sg.com.gartetec.mtcs.activity.TagViewActivity;
import sg.com.gartetec.mtcs.activity.TagWriteActivity;

/** Job 17, NFC tag management by an admin: view, write (typed or scanned id), erase. */
@Config(shadows = NfcTagTest.ShadowNdef.class)
public class NfcTagTest extends AppTest {

    /** The tag's part in writing: keeps the message written and whether it was locked. */
    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowBasicTagTechnology {
        /**
         * The last message written to any tag; it stays null when every write failed.
         */
        static NdefMessage written;
        /**
         * Set only by makeReadOnly, so it tells whether a write was made permanent.
         */
        static boolean locked;
        /**
         * When set, the next write fails as if the tag had been taken away during writing.
         */
        static boolean leavesField;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) throws IOException {
            if (leavesField) {
                // TagLostException is an IOException, so it fits the method's signature; written
                // keeps its old value.
                throw new TagLostException("Tag was lost.");
            }
            written = message;
        }

        @Implementation
        protected boolean canMakeReadOnly() {
            // Always true, so a permanent write can always go on to makeReadOnly.
            return true;
        }

        @Implementation
        protected boolean makeReadOnly() {
            locked = true;
            return true;
        }
    }

    private NFCMainActivity nfcMain;

    @Before
    public void openNfcTagManagement() {
        ShadowNdef.written = null;
        // The fields are static and live across tests, so each test starts with no write, no lock
        // and no lost tag.
        ShadowNdef.locked = ShadowNdef.leavesField = false;
        enableNfc();
        // Only the admin has the NFC tag button; the supervisor's is hidden.
        ChoosePunchTypeActivity hub = login("ADMIN1", "admin123");
        hub.findViewById(R.id.btnNFCTagMgnt).performClick();
        nfcMain = next(hub, NFCMainActivity.class);
    }

    @Test
    public void viewShowsTheTextOfEachTagPresented() {
        nfcMain.btnView_onClick(null);
        ActivityController<TagViewActivity> view = open(nfcMain, TagViewActivity.class);

        view.newIntent(textTag("S1000001A"));
        assertEquals("S1000001A", description(view.get()));

        view.newIntent(tag(NdefRecord.createUri("http://www.timecard.example/")));
        // A tag holding a URI record instead of text shows the improper-format message.
        assertEquals(view.get().getString(R.string.improper_tag_format), description(view.get()));
    }

    @Test
    public void typedIdIsWrittenAsTextAndTheFormReturnsForTheNext() {
        nfcMain.btnWrite_onClick(null);
        TagDataInputTypeActivity input = next(nfcMain, TagDataInputTypeActivity.class);
        EditText staffId = input.findViewById(R.id.etStaffId);

        input.findViewById(R.id.btnManual).performClick();
        // An empty staff id puts an error on the field and opens no writer.
        assertEquals(input.getString(R.string.msg_staff_id_empty), staffId.getError().toString());
        assertNull(shadowOf(input).peekNextStartedActivity());

        staffId.setText("S1000002B");
        input.findViewById(R.id.btnManual).performClick();
        ActivityController<TagWriteActivity> writer = open(input, TagWriteActivity.class);
        writer.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_WRITE));

        // The first record is decoded with CTextRecord to compare the text that went onto the tag.
        assertEquals("S1000002B", CTextRecord.parseNdefRecord(ShadowNdef.written.getRecords()[0]).getText());
        assertFalse(ShadowNdef.locked);
        assertTrue(writer.get().isFinishing());
        returnResult(input, writer.get());
        assertEquals("", staffId.getText().toString());
        // The result clears the staff id for the next tag and opens no other screen.
        assertNull(shadowOf(input).peekNextStartedActivity());
    }

    @Test
    public void scannedIdIsWrittenPermanentlyAndTheScannerOpensAgain() throws Exception {
        nfcMain.btnWrite_onClick(null);
        TagDataInputTypeActivity input = next(nfcMain, TagDataInputTypeActivity.class);
        input.findViewById(R.id.btnBarcode).performClick();
        CaptureActivity capture = next(input, CaptureActivity.class);
        scan(capture, "G2000003C");
        returnResult(input, capture);

        ActivityController<TagWriteActivity> writer = open(input, TagWriteActivity.class);
        // Ticking the box before the tag is shown makes this write lock the tag.
        writer.get().findViewById(R.id.cbWritePermanent).performClick();
        writer.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_WRITE));

        assertEquals("G2000003C", CTextRecord.parseNdefRecord(ShadowNdef.written.getRecords()[0]).getText());
        assertTrue(ShadowNdef.locked);
        returnResult(input, writer.get());
        // After a scanned id is written, the barcode scanner opens again for the next id.
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(input).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eraseEmptiesTheTagAndALaterReadShowsItEmpty() {
        nfcMain.btnErase_onClick(null);
        ActivityController<TagWriteActivity> eraser = open(nfcMain, TagWriteActivity.class);

        // A read-only tag cannot be erased; a read-write one can, and the eraser then stays open.
        eraser.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_ONLY));
        assertEquals("Tag is not erasable!", ShadowToast.getTextOfLatestToast());
        eraser.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_WRITE));
        assertEquals("Tag Successfully Deleted!", ShadowToast.getTextOfLatestToast());
        assertFalse(eraser.get().isFinishing());

        nfcMain.btnView_onClick(null);
        ActivityController<TagViewActivity> view = open(nfcMain, TagViewActivity.class);
        // A tag built from the records written by the erase shows as empty when viewed.
        view.newIntent(tag(ShadowNdef.written.getRecords()));
        assertEquals(view.get().getString(R.string.empty_tag_data), description(view.get()));
    }

    @Test
    public void writeFailuresGiveTheirMessagesAndTheWriterWaitsForAnotherTag() {
        nfcMain.btnWrite_onClick(null);
        TagDataInputTypeActivity input = next(nfcMain, TagDataInputTypeActivity.class);
        ((EditText) input.findViewById(R.id.etStaffId)).setText("S1000004D");
        input.findViewById(R.id.btnManual).performClick();
        ActivityController<TagWriteActivity> writer = open(input, TagWriteActivity.class);

        // Tags in turn: 8 bytes too small, read-only, one without NDEF, and one that leaves the
        // field. Each gives its own toast.
        writer.newIntent(ndefTag(8, Ndef.NDEF_MODE_READ_WRITE));
        assertEquals("Failed to write tag, tag capacity is not enough!", ShadowToast.getTextOfLatestToast());
        writer.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_ONLY));
        assertEquals("Tag is not writable!", ShadowToast.getTextOfLatestToast());
        writer.newIntent(tagIntent(ShadowNfcAdapter.createMockTag()));
        assertEquals("Cannot write this type of tag!", ShadowToast.getTextOfLatestToast());
        ShadowNdef.leavesField = true;
        writer.newIntent(ndefTag(64, Ndef.NDEF_MODE_READ_WRITE));
        assertEquals("Writing failed!", ShadowToast.getTextOfLatestToast());

        // No failure stores a message, and the writer stays open for the next tag.
        assertNull(ShadowNdef.written);
        assertFalse(writer.get().isFinishing());
    }

    /** What the platform hands a writing screen for an NDEF tag of that size and state. */
    private static Intent ndefTag(int maxSize, int cardState) {
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A mock tag with NDEF as its only technology, whose extras give its maximum size, card
        // state and NDEF type.
        return tagIntent(Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF},
                new Bundle[]{extras}, 0L));
    }

    private static Intent tagIntent(Tag tag) {
        // The NfcAdapter.EXTRA_TAG extra holds the tag for the screen to read.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static String description(Activity screen) {
        // tvModeDescription shows what the view screen made of the last tag.
        return ((TextView) screen.findViewById(R.id.tvModeDescription)).getText().toString();
    }
}
