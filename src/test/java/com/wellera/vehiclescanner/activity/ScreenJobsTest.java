/*
 * Robolectric tests of the help screen, the in-app browser, swapping two tags and the batch
 * project form. Each test starts from a fresh app and builds activities either from an explicit
 * intent or from the intent the main screen's menu started. storeVehicle writes minimal vehicles
 * that differ only in tag, description, floor and project. The swap and batch flows feed tag
 * intents through newIntent, then read the stored vehicles and pushable inspections back through
 * the database classes.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Help, swapping two tags and the batch project/status, each reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    private ScanInputActivity openMain(int userId, int level) {
        return TestSupport.openMain(app, userId, level).get();
    }

    /**
     * Sets only the fields the swap and batch tests compare, plus model 3 and far-off service
     * dates; the rest keep the no-argument constructor's values.
     */
    private void storeVehicle(long id, String barcode, String description, int floor, int project) {
        Vehicle v = new Vehicle();
        v.setID(id);
        v.setBarcode(barcode);
        v.setDescription(description);
        v.setModel_FK(3);
        v.setFloor_FK(floor);
        v.setProject_FK(project);
        v.setNext_Service_Date("2030-01-01");
        v.setNext_Service_Date2("2030-01-01");
        DBVehicle.createVehicle(app, v);
    }

    @Test
    public void helpAnimatesPlaysTheLearnMoreAudioAndBackClosesIt() {
        // Every media source reports a 500 ms duration with no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        TestSupport.logIn(app, 41, 1);
        // as the main screen's Help button starts it
        Help help = Robolectric.buildActivity(Help.class, new Intent(app, Help.class)).setup().get();
        TestSupport.idle();

        assertTrue(((AnimationDrawable) ((ImageView) help.findViewById(R.id.myanimation)).getDrawable()).isRunning());
        // The player is read from the private field named player, so renaming that field breaks
        // this test.
        MediaPlayer player = ReflectionHelpers.getField(help, "player");
        assertTrue(player.isPlaying());

        help.findViewById(R.id.btn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void closingHelpReleasesItsAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        TestSupport.logIn(app, 41, 1);
        ActivityController<Help> help = Robolectric.buildActivity(Help.class, new Intent(app, Help.class)).setup();
        MediaPlayer player = ReflectionHelpers.getField(help.get(), "player");
        // The full teardown must leave the player in the END state, which MediaPlayer.release
        // produces.
        help.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void backInARotatedBrowserLeavesIt() {
        TestSupport.logIn(app, 41, 1);
        ActivityController<Browser> browser = Robolectric.buildActivity(Browser.class,
                new Intent(app, Browser.class).putExtra("browser_url", "https://inspectionhub.example/home/")).setup();
        // recreate mimics a rotation; back on the new instance must finish it.
        browser.recreate();
        browser.get().onBackPressed();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void swapScanExchangesTheLocationsOfTwoTappedTags() {
        storeVehicle(11, "4821937", "Hall", 5, 1);
        storeVehicle(12, "5550001", "Lab", 6, 2);
        ScanInputActivity main = openMain(42, 2);
        MenuJobsTest.pick(main, R.id.bSwap);
        ActivityController<VehicleSwapScan> swap = Robolectric.buildActivity(VehicleSwapScan.class,
                shadowOf(main).getNextStartedActivity()).setup();

        // Two taps pick the two vehicles, and the dialog's positive button confirms the swap.
        swap.newIntent(TestSupport.tagIntent("4821937"));
        swap.newIntent(TestSupport.tagIntent("5550001"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Vehicle first = DBVehicle.getVehicle(app, "4821937", 0);
        Vehicle second = DBVehicle.getVehicle(app, "5550001", 0);
        // Floor, description and project trade places between the two rows, while each keeps its
        // own tag.
        assertEquals(6, first.getFloor_FK());
        assertEquals("Lab", first.getDescription());
        assertEquals(2, first.getProject_FK());
        assertEquals(5, second.getFloor_FK());
        assertEquals("Hall", second.getDescription());
        assertEquals(1, second.getProject_FK());
        assertEquals(app.getString(R.string.swap_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void batchProjectGivesTappedItemsTheProjectAndStatus() {
        DBProject.updateOrInsert(app, new Project(8, null, null, "Repaint", 1));
        storeVehicle(11, "4821937", "Hall", 5, 0);
        storeVehicle(12, "5550001", "Lab", 5, 0);
        ScanInputActivity main = openMain(42, 2);
        MenuJobsTest.pick(main, R.id.bBatchProject);
        VehicleBatchProject form = Robolectric.buildActivity(VehicleBatchProject.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        ((Spinner) form.findViewById(R.id.sProject)).setSelection(1);
        TestSupport.idle();
        // The status is taken from radio2 gaining focus, and the queued report is expected to
        // carry status 2.
        form.findViewById(R.id.radio2).requestFocus();
        ((EditText) form.findViewById(R.id.etNotes)).setText("Painted blue");
        form.findViewById(R.id.bNext).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(8, next.getIntExtra("project_selected", 0));

        ActivityController<VehicleBatchScan> scan = Robolectric.buildActivity(VehicleBatchScan.class, next).setup();
        // Only the first tag is tapped, so the second vehicle keeps project 0 and exactly one
        // report is pushable.
        scan.newIntent(TestSupport.tagIntent("4821937"));

        assertEquals(8, DBVehicle.getVehicle(app, "4821937", 0).getProject_FK());
        assertEquals(0, DBVehicle.getVehicle(app, "5550001", 0).getProject_FK());
        List<VehicleInspection> reports = DBVehicleInspection.getPushableVehicleInspections(app);
        assertEquals(1, reports.size());
        assertEquals("4821937", reports.get(0).getVehicle_barcode());
        assertEquals(2, reports.get(0).getStatus());
        assertEquals("Painted blue", reports.get(0).getNotes());
    }
}
