/*
 * Drives the program's start screens through Robolectric. Before each test, StartRunner.reset
 * clears the settings singleton and marks storage as mounted. start() then builds AppStartActivity
 * and follows whichever activity it starts. On a first start that is the module checklist, and
 * what the checklist saves decides the main screen's grid; later starts go straight to the main
 * screen. The tests also cover the model-fixed module list, tapping a grid item, the five-tap
 * title route back into the checklist, pressing back twice to exit, the server area choice, and
 * the error log written by the crash handler.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.rscja.ht.model.ModuleEntry;
import com.rscja.ht.ui.AppStartActivity;
import com.rscja.ht.ui.GlobalSetActivity;
import com.rscja.ht.ui.LowVoltageACCActivity;
import com.rscja.ht.ui.MainActivity;
import com.rscja.ht.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The program's start: launcher, module checklist, main screen, server area, crash report. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() throws Exception {
        // Without this, AppConfig would keep the first test's context and its stored settings, so
        // an earlier test's saved modules would decide which screen start() reaches.
        StartRunner.reset();
    }

    private static Activity start() throws Exception {
        // Returns the activity the launcher started once the main looper has idled, or the
        // launcher itself if it started none; on a first start that is GlobalSetActivity, later
        // MainActivity.
        return StartRunner.follow(Robolectric.buildActivity(AppStartActivity.class).setup().get());
    }

    private static List<String> labels(Activity main) {
        // Labels come from the grid adapter's items in adapter order, not from drawn views, so the
        // grid needs no layout pass.
        GridView grid = (GridView) main.findViewById(R.id.gvModules);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((ModuleEntry) grid.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /** Checks exactly the modules at the given list positions and saves. */
    private static Activity choose(Activity checklist, int... positions) throws Exception {
        ListView list = (ListView) checklist.findViewById(R.id.lvModules);
        // Clearing every row first makes the result exactly the given positions, whatever the
        // checklist had checked when it opened.
        for (int i = 0; i < list.getCount(); i++) list.setItemChecked(i, false);
        for (int p : positions) list.setItemChecked(p, true);
        checklist.findViewById(R.id.btnSave).performClick();
        // Save must finish the checklist; follow then returns the activity it started, which is
        // the main screen.
        assertTrue(checklist.isFinishing());
        return StartRunner.follow(checklist);
    }

    @Test
    public void firstStartShowsChecklistThenChosenModules() throws Exception {
        Activity checklist = start();
        assertTrue(checklist instanceof GlobalSetActivity);
        // Positions 0 and 4 give the two labels asserted below, in list order.
        Activity main = choose(checklist, 0, 4);
        assertTrue(main instanceof MainActivity);
        assertEquals(Arrays.asList("RFID 14443A", "UHF"), labels(main));

        // A second start must skip the checklist and show the same two modules, which proves the
        // choice was stored.
        Activity again = start();
        assertTrue(again instanceof MainActivity);
        assertEquals(Arrays.asList("RFID 14443A", "UHF"), labels(again));
    }

    @Test
    public void firstStartOnCwj600StoresFixedModules() throws Exception {
        // With this model set, start() never shows the checklist: it lands on MainActivity with a
        // fixed six-module list.
        ShadowBuild.setModel("CWJ600");
        Activity main = start();
        assertTrue(main instanceof MainActivity);
        assertEquals(Arrays.asList("RFID 14443A", "ISO14443B", "Fingerprint", "Key test", "Low-voltage ACC",
                "Analog call"), labels(main));
    }

    @Test
    public void tappingAModuleOpensItsScreen() throws Exception {
        ((AppContext) RuntimeEnvironment.getApplication()).saveSetting("isFirst", "0");
        ((AppContext) RuntimeEnvironment.getApplication()).saveSetting("ModuleIds", "LowVoltageACCActivity");
        // The two settings saved above mark the first start as done and store a single module id,
        // so start() reaches the main screen with only that module.
        Activity main = start();
        GridView grid = (GridView) main.findViewById(R.id.gvModules);
        // Only the started intent is checked; the module's screen itself is never built here.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LowVoltageACCActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fiveTapsOnTitleOpenChecklistAndSavingUpdatesGrid() throws Exception {
        Activity main = choose(start(), 0);
        // Five taps on the title must start the checklist for a result, not as a plain start.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.tvTitle).performClick();
        Intent set = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GlobalSetActivity.class.getName(), set.getComponent().getClassName());
        // The checklist is built from the exact intent that was sent, so its result can be matched
        // to that request.
        Activity checklist = Robolectric.buildActivity(GlobalSetActivity.class, set).setup().get();
        choose(checklist, 2);
        // Robolectric does not deliver results on its own; handing RESULT_OK back makes the main
        // screen reload its grid, which now holds only position 2's module.
        shadowOf(main).receiveResult(set, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("ISO14443B"), labels(main));
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity main = (MainActivity) choose(start(), 0);
        main.onBackPressed();
        // The first back press shows the exit toast in UIHelper's own toast view and keeps the
        // screen open; only the second press finishes it.
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.main_msg_exit), R.id.ivory_toast_text));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverAreaFollowsChoice() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppConfig config = AppConfig.getInstance(settings);
        // The address is kept from before the area changes, so the comparison below proves that
        // the radio choice alone switched it.
        String first = config.getServerAddress();
        ((RadioGroup) settings.findViewById(R.id.rgArea)).check(R.id.rb1);
        // Checking rb1 is stored at once as area 1; no save button is pressed.
        assertEquals(1, config.getInt("area", 0));
        assertFalse(first.equals(config.getServerAddress()));
        assertFalse(config.getServerEndpoint().isEmpty());
    }

    @Test
    public void uncaughtExceptionWritesErrorLog() throws Exception {
        Activity main = choose(start(), 0);
        // This is the default handler installed while the program started; it receives a made-up
        // exception directly, with no thread actually dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        // The log lives under handsetDir in a Log folder; the handler must write the exception's
        // message there and finish the open activity.
        File log = new File(AppConfig.handsetDir + "Log" + File.separator + "errorlog.txt");
        assertTrue(log.exists());
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("boom"));
        assertTrue(main.isFinishing());
    }
}
