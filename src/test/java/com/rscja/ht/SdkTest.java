/*
 * Calls the device SDK classes directly, without screens, against a field file that the
 * handset.field property names. setUp writes four lines: two UHF tags with EPC, TID and, for the
 * first, USER data; one ISO 14443B UID; and one fingerprint entry. Each test opens a reader with
 * init or connect, compares what it reports with those lines, and releases it with free. The
 * helper field rewrites the file mid-test to change or empty what readers see. The Bluetooth and
 * fingerprint tests drain the main looper so callbacks posted there run, and two polling helpers
 * wait about five seconds at most for a callback to fill a slot.
 */
package com.rscja.ht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rscja.deviceapi.CardWithBYL;
import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.deviceapi.FingerprintWithZAZ;
import com.rscja.deviceapi.FingerprintWithZAZ.BufferEnum;
import com.rscja.deviceapi.Infrared;
import com.rscja.deviceapi.Module;
import com.rscja.deviceapi.RFIDWithISO14443B;
import com.rscja.deviceapi.RFIDWithUHF706;
import com.rscja.deviceapi.RFIDWithUHFA8;
import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.RFIDWithUHFBluetooth;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.RFIDWithUHFUSB;
import com.rscja.deviceapi.SPI;
import com.rscja.deviceapi.ScanerLedLight;
import com.rscja.deviceapi.UHFCustomAPI;
import com.rscja.deviceapi.UsbFingerprint;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The device SDK as the screens use it, over the simulated handheld. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Same values as the field lines, so the assertions can compare reader output against them.
     */
    private static final String EPC1 = "E2003412B802011526808D41";
    private static final String EPC2 = "300833B2DDD9014000000001";

    private File field;

    @Before
    public void setUp() throws Exception {
        field = File.createTempFile("field", ".txt");
        field(
                "uhf " + EPC1 + " E2003412B802011526808D42 00000000",
                "uhf " + EPC2 + " E28011052000745D47D60001",
                "14443b 1234ABCD",
                "finger alice");
        // The property is set after the file is written, so the first reader opened already sees
        // all four lines.
        System.setProperty("handset.field", field.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("handset.field");
        field.delete();
    }

    /**
     * Overwrites the whole file with the given lines, each ending in a newline; called with no
     * arguments, it leaves an empty field.
     */
    private void field(String... lines) throws Exception {
        try (FileWriter w = new FileWriter(field)) {
            for (String line : lines) w.write(line + "\n");
        }
        // Sets the file's modification time to now plus one second for each line written; an empty
        // rewrite gets plain now.
        field.setLastModified(System.currentTimeMillis() + 1000 * lines.length);
    }

    @Test
    public void uhfUartInventoryReadWriteAndSettings() throws Exception {
        RFIDWithUHFUART uhf = RFIDWithUHFUART.getInstance();
        assertTrue(uhf.init());
        // A single inventory reports the first tag line.
        assertEquals(EPC1, uhf.inventorySingleTag().getEPC());
        // In EPC-and-TID mode the single read also fills the TID; the mode is reset to EPC before
        // the buffered inventory that follows.
        assertTrue(uhf.setEPCAndTIDMode());
        assertEquals("E2003412B802011526808D42", uhf.inventorySingleTag().getTid());
        assertTrue(uhf.setEPCMode());

        assertTrue(uhf.startInventoryTag(0, 0, 4));
        Set<String> seen = new HashSet<String>();
        for (UHFTAGInfo tag = uhf.readTagFromBuffer(); tag != null; tag = uhf.readTagFromBuffer()) {
            seen.add(tag.getEPC());
        }
        assertTrue(uhf.stopInventory());
        assertEquals(new HashSet<String>(java.util.Arrays.asList(EPC1, EPC2)), seen);

        // The write picks the tag with EPC1 and writes eight hex digits (two 16-bit words) to bank
        // 3 from word 0; the read with the same arguments must return exactly those digits.
        assertTrue(uhf.writeData("00000000", 1, 32, 96, EPC1, 3, 0, 2, "11112222"));
        assertEquals("11112222", uhf.readData("00000000", 1, 32, 96, EPC1, 3, 0, 2));
        assertFalse("the second tag has no USER bank", uhf.writeData("00000000", 1, 32, 96, EPC2, 3, 0, 2, "11112222"));

        // Power and frequency mode are set, then read back on the same instance to show they were
        // kept.
        assertTrue(uhf.setPower(17));
        assertEquals(17, uhf.getPower());
        assertTrue(uhf.setFrequencyMode(4));
        assertEquals(4, uhf.getFrequencyMode());
        assertTrue(uhf.free());

        // The field is emptied before the reader is opened again, so the single inventory finds no
        // tag and returns null.
        field();
        assertTrue(uhf.init());
        assertNull(uhf.inventorySingleTag());
        uhf.free();
    }

    @Test
    public void moduleUartLoopsBackAndGpioSucceeds() {
        Module module = Module.getInstance();
        assertTrue(module.init(1, 9600));
        byte[] sent = {0x01, 0x02, 0x7F};
        assertTrue(module.send(sent));
        // receive returns exactly the bytes sent, and a second call returns an empty array, so
        // each receive consumes what is waiting.
        assertArrayEquals(sent, module.receive());
        assertEquals(0, module.receive().length);
        // The GPIO call returns nothing to check; the test needs only that it does not throw
        // before free.
        module.ioctl_gpio(57, true);
        assertTrue(module.free());
    }

    @Test
    public void bluetoothReadersConnectSetPowerInventoryAndDisconnect() throws Exception {
        RFIDWithUHFBLE uhf = (RFIDWithUHFBLE) RFIDWithUHFBLE.getInstance();
        // The BLE reader needs a Context at init, before connect can be called.
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        final List<ConnectionStatus> states = new ArrayList<ConnectionStatus>();
        uhf.connect("00:11:22:33:44:55", new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus status, Object device) {
                states.add(status);
            }
        });
        // Idling the main looper delivers the status callbacks posted there; without it the list
        // could still be empty when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.CONNECTED, uhf.getConnectStatus());
        assertTrue(states.contains(ConnectionStatus.CONNECTED));
        assertTrue(uhf.setPower(12));
        assertEquals(12, uhf.getPower());
        assertTrue(uhf.startInventoryTag());
        // Buffered reads return the two tags in the order of the field lines.
        assertEquals(EPC1, uhf.readTagFromBuffer().getEPC());
        assertEquals(EPC2, uhf.readTagFromBuffer().getEPC());
        assertTrue(uhf.stopInventory());
        uhf.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        // The callback's last status must be DISCONNECTED, not only the reader's current state.
        assertEquals(ConnectionStatus.DISCONNECTED, states.get(states.size() - 1));
        uhf.free();

        // Rewritten so the second tag also carries USER data 11112222, which the EPC+TID+USER
        // reads below expect.
        field("uhf " + EPC1 + " E2003412B802011526808D42 00000000",
                "uhf " + EPC2 + " E28011052000745D47D60001 11112222");
        RFIDWithUHFBluetooth bt = RFIDWithUHFBluetooth.getInstance();
        bt.init(RuntimeEnvironment.getApplication());
        // The status callback is ignored here; the calls below only need the reader to be
        // connected.
        bt.connect("00:11:22:33:44:55", (status, device) -> { });
        assertEquals(EPC1, bt.inventorySingleTag_EpcTidUser().getEPC());
        assertTrue(bt.setEpcTidUserMode(2, 0, 2));
        // One-element arrays act as out-parameters that getEpcTidUserMode fills.
        int[] epcMode = new int[1], userAddr = new int[1], userLen = new int[1];
        assertTrue(bt.getEpcTidUserMode(epcMode, userAddr, userLen));
        assertArrayEquals(new int[] {2, 0, 2}, new int[] {epcMode[0], userAddr[0], userLen[0]});
        assertTrue(bt.startInventoryTag());
        // Tags come back in field order, so index 1 is the second tag with its TID and USER data.
        List<UHFTAGInfo> tags = bt.readTagFromBuffer_EpcTidUser();
        assertEquals(EPC2, tags.get(1).getEPC());
        assertEquals("E28011052000745D47D60001", tags.get(1).getTid());
        assertEquals("11112222", tags.get(1).getUser());
        // Joins EPC, TID and USER of the first tag, so one comparison checks all three against the
        // first field line.
        assertEquals(EPC1 + "E2003412B802011526808D4200000000",
                tags.get(0).getEPC() + tags.get(0).getTid() + tags.get(0).getUser());
        assertTrue(bt.stopInventoryTag());
        // With mode 0,0,0, readTagFromBuffer returns a list whose first entry carries the first
        // tag's EPC.
        assertTrue(bt.setEpcTidUserMode(0, 0, 0));
        assertTrue(bt.startInventoryTag());
        assertEquals(EPC1, bt.readTagFromBuffer().get(0).getEPC());
        assertTrue(bt.stopInventoryTag());
        bt.free();
    }

    @Test
    public void iso14443bReadsUidResetsAndSendsCommands() throws Exception {
        RFIDWithISO14443B reader = RFIDWithISO14443B.getISO14443BInstance();
        assertTrue(reader.init());
        assertEquals("1234ABCD", reader.getUID());
        // The reset reply contains the card UID, and the APDU reply is the status text 9000.
        assertTrue(reader.reset().contains("1234ABCD"));
        assertEquals("9000", reader.sendCommand("00A4040000"));
        // Once the field is emptied, the same reader reports no card, and getUID returns null.
        field();
        assertNull(reader.getUID());
        reader.free();
    }

    @Test
    public void fingerprintModulesEnrollThenIdentify() throws Exception {
        // Enrolment stores the template generated into buffer B0 at page 5; a second capture and a
        // search over 0..1000 must find page 5 again.
        FingerprintWithZAZ zaz = FingerprintWithZAZ.getInstance();
        assertTrue(zaz.init());
        // Single-element array that each ZAZ call can fill with an error code.
        int[] err = new int[1];
        assertTrue(zaz.getImage(err) >= 0);
        assertTrue(zaz.generate(BufferEnum.B0, err));
        assertTrue(zaz.storeChar(5, BufferEnum.B0, err));
        assertTrue(zaz.getImage(err) >= 0);
        assertTrue(zaz.generate(BufferEnum.B0, err));
        int[] idx = new int[1];
        int[] score = new int[1];
        assertTrue(zaz.search(BufferEnum.B0, 0, 1000, idx, score, err));
        assertEquals(5, idx[0]);
        assertTrue(zaz.free());

        FingerprintWithMorpho morpho = FingerprintWithMorpho.getInstance();
        assertTrue(morpho.init());
        // Results live in final arrays because the anonymous callbacks can only write through
        // captured final references.
        final boolean[] enrolled = new boolean[1];
        final int[] found = new int[] {-1};
        morpho.setPtEnrollCallBack(new FingerprintWithMorpho.EnrollCallBack() {
            public void onComplete(boolean ok, int code) { enrolled[0] = ok; }
            public void messageInfo(String message, int code) { }
        });
        morpho.setIdentificationCallBack(new FingerprintWithMorpho.IdentificationCallBack() {
            public void onComplete(boolean ok, int id, String name, int code) { if (ok) found[0] = id; }
            public void messageInfo(String message, int code) { }
        });
        morpho.startEnroll(7, "Bob");
        // Waits until enrolment completes before identification starts, so the identification has
        // something to match.
        waitFor(enrolled, 0);
        morpho.startIdentification();
        waitFor(found);
        assertTrue(enrolled[0]);
        assertEquals(7, found[0]);
        assertTrue(morpho.free());

        FingerprintWithFIPS fips = FingerprintWithFIPS.getInstance();
        assertTrue(fips.init());
        final int[] enrolledId = new int[] {-1};
        final int[] matched = new int[] {-1};
        fips.setEnrollCallBack(new FingerprintWithFIPS.EnrollCallBack() {
            public void onComplete(boolean ok, byte[] template, int id, int code) { if (ok) enrolledId[0] = id; }
            public void messageInfo(String info) { }
        });
        fips.setIdentificationCallBack(new FingerprintWithFIPS.IdentificationCallBack() {
            public void onComplete(boolean ok, int id, int code) { if (ok) matched[0] = id; }
            public void messageInfo(String info) { }
        });
        // The FIPS module chooses the enrolled id itself; identification must return that same
        // positive id.
        fips.startEnroll();
        waitFor(enrolledId);
        fips.startIdentification();
        waitFor(matched);
        assertTrue(enrolledId[0] > 0);
        assertEquals(enrolledId[0], matched[0]);
        assertTrue(fips.free());
    }

    /** Idles the main looper until the slot is set (bounded). */
    private static void waitFor(int[] slot) throws Exception {
        // Runs up to 100 rounds of a 50 ms sleep followed by a looper idle, about 5 seconds in
        // total, and returns without error on timeout, so the next assertion reports the failure.
        for (int i = 0; i < 100 && slot[0] == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Same bounded loop as the int version, but it stops once the flag at index is true.
     */
    private static void waitFor(boolean[] slot, int index) throws Exception {
        for (int i = 0; i < 100 && !slot[index]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unusedSdkClassesStartAndStop() {
        // These classes are only opened and closed; beyond the two non-null checks, the test
        // passes as long as nothing throws.
        assertNotNull(RFIDWithUHF706.getInstance());
        RFIDWithUHF706.getInstance().init();
        RFIDWithUHF706.getInstance().free();
        RFIDWithUHFA8.getInstance_2().init();
        RFIDWithUHFA8.getInstance_2().free();
        assertNotNull(UHFCustomAPI.getInstance());
        CardWithBYL.getInstance().init();
        CardWithBYL.getInstance().free();
        Infrared.getInstance().open();
        Infrared.getInstance().close();
        SPI.getInstance().init();
        SPI.getInstance().free();
        ScanerLedLight.getInstance().init();
        ScanerLedLight.getInstance().free();
        UsbFingerprint.getInstance().UsbToFingerprint();
        RFIDWithUHFUSB.getInstance().init(RuntimeEnvironment.getApplication());
        RFIDWithUHFUSB.getInstance().free();
        RFIDWithUHFBluetooth.getInstance().free();
    }
}
