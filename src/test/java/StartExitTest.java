/*
 * Starts the MIDlet and checks that the first screen is the settings form. It also checks that the
 * config record store holds three records, the first being 1.03, and that the Exit command ends
 * the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start shows the settings form; Exit ends the MIDlet. One JVM of its own. */
public class StartExitTest extends ColineTestCase {

    @Test
    public void startShowsTheSettingsFormAndExitEndsTheMIDlet() throws Exception {
        coline a = app();
        assertSame(coline.mainScreen, shown(javax.microedition.lcdui.Form.class));
        RecordStore rs = RecordStore.openRecordStore("config", false);
        assertEquals(3, rs.getNumRecords());
        assertEquals("1.03", new String(rs.getRecord(1)));
        rs.closeRecordStore();
        a.commandAction(a.exitCommand, coline.mainScreen);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != a);
    }

    /**
     * Overrides the base hook so it only starts the MIDlet.
     */
    @Override
    public void resetForm() {
        app();
    }
}
