/*
 * Runs one inspection of a scanned equipment item. onCreate binds the fixed layout: five status
 * radios, five cause-code spinners, notes and 130 prebuilt question rows. setUpForm loads the
 * vehicle, its model and its latest inspection from the local database and turns the vehicle's
 * JSON question list into rows with hints and defaults. Photos are registered against the barcode
 * and Random_ID, either by polling for the camera's file in onResume or by probing timestamped
 * file names after an external camera app returns. Submit checks the status and, when the model
 * requires it, the answers, then saves the record, broadcasts sync or refresh signals and closes.
 * Fields such as status, cause_code_shown, mCurrentPhotoPath and photo_start_time carry state
 * between listeners and lifecycle callbacks.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBEquipmentCauseCode;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBNextServiceType;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.database.DatabaseHelper;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.EquipmentCauseCode;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.wellera.vehiclescanner.service.FlirTimer;
import com.wellera.vehiclescanner.service.GPSTracker;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the View.OnClickListener for the buttons and clickable texts registered with
 * setOnClickListener(this), all routed through the switch in onClick. Question rows, yes/no
 * buttons, status radios and spinners get their own anonymous listeners instead.
 */
public class VehicleInspectionActivity extends Activity implements View.OnClickListener {
    EditText etNotes;
    /**
     * The five cause-code spinners get their adapters from Handler posts in setUpForm, so they are
     * empty until those runnables run. Submit reads all five, visible or not.
     */
    Spinner sCauseCode, sCauseCode2, sCauseCode3, sCauseCode4, sCauseCode5;

    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";
    /**
     * Null on a device without NFC; it is used only when nfc_working was set in onCreate.
     */
    private NfcAdapter mNfcAdapter;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Created only when GPS is not disabled in preferences and a location permission is held. It
     * is stopped and nulled on the first submit that gets past validation, or in onDestroy.
     */
    GPSTracker gpsTracker;

    /**
     * Finishes this screen when any "shutdown" broadcast arrives. It is registered in onCreate and
     * unregistered in onDestroy, so both calls must stay paired.
     */
    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Started from a broadcast; REORDER_TO_FRONT moves an existing instance of this activity to
     * the top of its task instead of stacking a new one, so the form keeps its state.
     */
    private final BroadcastReceiver flir_file_found = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bring this activity back to the front
            DBUser.crash_log_entry(context, "VehicleInspectionActivity > BroadcastReceiver flir_file_found()");
            Intent intent_relaunch = new Intent(context,VehicleInspectionActivity.class);
            intent_relaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Uses this activity's startActivity, so the relaunch runs with this activity as the
            // caller and not the receiver's context.
            startActivity(intent_relaunch);
        }
    };

    LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Barcode from the launching intent. It is the key for the vehicle lookup, photos, notes and
     * location counts throughout this class.
     */
    String mCurrentBarCode;
    /**
     * Path of the file the camera or gallery copy should land in. onResume compares it against
     * mLastPhotoPath so each new path is polled only once.
     */
    String mCurrentPhotoPath;
    String mLastPhotoPath;
    Button bHelp, bPhoto, bViewonline, bMore;
    TextView tvDetails, tvWarning;
    TextView tvMoreStatus, tvMoreCauseCodes;
    /**
     * These radios are not toggled as a group by the framework here; every status focus handler
     * checks one and unchecks the other four by hand.
     */
    RadioButton rgStatus_RequiresService, rgStatus_AttentionRequired, rgStatus_AllInOrder, rgOutForMaintenance, rgResolved;
    LinearLayout llMoreStatus, llCauseCode, llCauseCode2, llCauseCode3, llCauseCode4, llCauseCode5, llHeader;

    /**
     * Per section header index: 1 while its questions are expanded, 0 while collapsed. It is
     * flipped by show_questions on each header click.
     */
    int[] title_shown = new int[130];
    /**
     * Slot i in each of these arrays belongs to question i of the JSON list and to the layout ids
     * ending in i, so a question list longer than 130 entries has no rows to use.
     */
    LinearLayout llQuestion[] = new LinearLayout[130]; // Question rows
    LinearLayout llAutofill[] = new LinearLayout[130];  // Option to autofill answers
    TextView tvAutofill[] = new TextView[130];
    TextView tvQuestion[] = new TextView[130];
    LinearLayout llYesNo[] = new LinearLayout[130]; // Optional Yes / No buttons
    RadioButton rbYesQuestion[] = new RadioButton[130];
    RadioButton rbNoQuestion[] = new RadioButton[130];
    LinearLayout llRating[] = new LinearLayout[130];  // Rating spinner
    Spinner sRating[] = new Spinner[130];
    LinearLayout llNumber[] = new LinearLayout[130];  // Number input
    EditText etNumber[] = new EditText[130];
    LinearLayout llText[] = new LinearLayout[130];  // Text input
    EditText etText[] = new EditText[130];

    /**
     * Default answer text per question from the JSON "Default" key. It is "yes"/"no" for yes/no
     * questions, free text for number and text questions, and "" when none is set.
     */
    String default_answers[] = new String[130];
    /**
     * Spinner position of the default choice per fixed-choice question. Position 0 is the "Select"
     * entry, so 0 means no default.
     */
    int default_indexs[] = new int[130];


    /**
     * The inspection being built. It gets its type, scan date and barcode in onCreate and the rest
     * of its fields on submit.
     */
    VehicleInspection vi;
    /**
     * Most recent stored inspection for this vehicle. It supplies hints from its answers and the
     * "Last submitted as" line.
     */
    VehicleInspection latest_inspection;
    /**
     * Chosen status code, set by the radio focus handlers. -1 means none chosen yet, and submit
     * refuses to save while it stays -1. setUpForm presets 2 when the vehicle has no questions.
     */
    int status = -1;
    /**
     * Number of entries in the first cause-code list, set when its posted runnable runs. Until
     * then it is 0, so status choices made before that show no cause-code row.
     */
    int Cause_Cude_Count = 0;
    /**
     * Shared loop counter, reused by onCreate, setUpForm and submit.
     */
    int questionIndex = 0;
    int selected_position = 0;
    /**
     * Seconds since the epoch when an external camera app was launched from choice_of_camera.
     * onResume uses it to probe for files, then resets it to 0.
     */
    long photo_start_time = 0;
    long photo_end_time = 0;
    /**
     * Set by most status choices and by the first saved photo. While true, onBackPressed asks
     * before leaving.
     */
    boolean unsaved_changes = false;
    /**
     * True only when an adapter exists and was enabled at creation. It gates foreground dispatch
     * in onResume and onPause.
     */
    boolean nfc_working = false;
    Context context;
    /**
     * Custom status labels from preferences. A label replaces the radio's layout text only when
     * longer than one character, and the AR and SR labels are also reused in the "Last submitted
     * as" warning.
     */
    private String Label_Status_AIO = "";
    private String Label_Status_AR = "";
    private String Label_Status_SR = "";
    private String Label_Status_NIU = "";
    private String Label_Status_IR = "";
    /**
     * 1 when the launcher says the item was not scanned. onCreate then stamps a fixed date string
     * instead of the current time.
     */
    int not_scanned = 0;
    /**
     * Random number shared by the submitted record and every photo taken in this session, linking
     * them. It survives recreation through the saved instance state.
     */
    int Random_ID = 0;
    /**
     * Copied from the model. When 1, the requires-service radio is disabled.
     */
    int Lite_Mode = 0;
    int Equipment_Type_FK = 0;
    boolean newVehicleInspection;
    /**
     * From the launching intent. Together with status 4 and highest_permission_level 2, it
     * triggers the offer to reuse the tag after submit.
     */
    boolean writable = false;
    Vehicle vehicle;
    boolean more_status_shown = false;
    /**
     * How many cause-code rows are visible, from 0 to 5. The more-cause-codes link raises it one
     * row at a time; choosing status 2 or 4 hides all rows and resets it to 0.
     */
    int cause_code_shown = 0;
    public String scanResult = "";
    /**
     * Raw JSON array of question objects copied from the vehicle. Each object has "Question" and
     * "Answer_Type", and may have "Default" and "Dropdown".
     */
    public String dynamic_questions = "";
    int number_of_photos = 0;
    /**
     * Reset when a new camera path is polled and set by the timed file probe in onResume.
     */
    boolean photo_saved = false;
    int highest_permission_level = 0;
    int Show_Services = 0;
    /**
     * Coordinates saved with the inspection. They start at 0, are filled by the fused
     * last-location callback, and may be replaced by the tracker's readings on submit.
     */
    double GPS_Lat = 0;
    double GPS_Long = 0;
    /**
     * Preference flag; any value other than 0 skips all location setup.
     */
    int Disable_GPS = 0;



    /**
     * Both capture constants are 1. onActivityResult handles only request 2, so camera results are
     * picked up in onResume through mCurrentPhotoPath instead.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * File being polled by the timer in onResume; nulled once the photo is recorded.
     */
    File sourceFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and every later step depends on
        // those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_inspection_form);

        context = VehicleInspectionActivity.this;

        // Stores this activity's name under "cur_activity". onResume writes it again so the value
        // is current after returning from other screens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_activity", "VehicleInspectionActivity");
        editor.commit();

        DBUser.crash_log_entry(context, "VehicleInspectionActivity > OnCreate()");

        // Replaces the process-wide default handler for every thread. The handler logs through
        // DBUser, runs onPause's teardown and removes the whole task.
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                DBUser.crash_log_event(context, thread, ex);
                // Called directly so NFC dispatch is stopped and the keyboard hidden before the
                // task is torn down.
                onPause();
                finishAndRemoveTask();
            }
        }));

        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws, so the two calls must stay together.
        registerReceiver(shutdown1, new IntentFilter("shutdown"));

        // All views, listeners, the vehicle and the form are set up on every start, a recreated
        // instance too; onRestoreInstanceState then brings back the status, the random ID and
        // the unsaved mark.
        {

            context = VehicleInspectionActivity.this;

            Disable_GPS = prefs.getInt("Disable_GPS", 0);
            Show_Services = prefs.getInt("Show_Services", 0);

            // Location services
            if (Disable_GPS == 0) {
                // Either fine or coarse permission is enough. Without either, no tracker or fused
                // client exists and GPS_Lat/GPS_Long stay 0 unless set elsewhere.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gpsTracker = new GPSTracker(context);
                    gpsTracker.getLocation();

                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                    // The last known location arrives asynchronously. A submit made before the
                    // callback runs saves 0 coordinates unless the tracker has a reading.
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        GPS_Lat = location.getLatitude();
                                        GPS_Long = location.getLongitude();
                                    }
                                }
                            });
                }
            }

            // Each cause-code spinner is focusable in touch mode and opens its dropdown when
            // focused. This lets the status handlers' requestFocus calls pop the list open without
            // a second tap.
            sCauseCode = findViewById(R.id.sCauseCode);
            sCauseCode.setFocusable(true);
            sCauseCode.setFocusableInTouchMode(true);
            sCauseCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        sCauseCode.performClick();
                    }
                }
            });

            sCauseCode2 = findViewById(R.id.sCauseCode2);
            sCauseCode2.setFocusable(true);
            sCauseCode2.setFocusableInTouchMode(true);
            sCauseCode2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        sCauseCode2.performClick();
                    }
                }
            });

            sCauseCode3 = findViewById(R.id.sCauseCode3);
            sCauseCode3.setFocusable(true);
            sCauseCode3.setFocusableInTouchMode(true);
            sCauseCode3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        sCauseCode3.performClick();
                    }
                }
            });

            sCauseCode4 = findViewById(R.id.sCauseCode4);
            sCauseCode4.setFocusable(true);
            sCauseCode4.setFocusableInTouchMode(true);
            sCauseCode4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        sCauseCode4.performClick();
                    }
                }
            });

            sCauseCode5 = findViewById(R.id.sCauseCode5);
            sCauseCode5.setFocusable(true);
            sCauseCode5.setFocusableInTouchMode(true);
            sCauseCode5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        sCauseCode5.performClick();
                    }
                }
            });

            // Each status radio works on focus, not click: focusable in touch mode means the first
            // tap moves focus and fires the listener. Re-tapping a radio that already holds focus
            // fires nothing.
            rgStatus_AttentionRequired = findViewById(R.id.radio6);
            Label_Status_AR = prefs.getString("Label_Status_AR", "");
            // A stored label of zero or one character keeps the layout's own text.
            if (Label_Status_AR.length() > 1) {
                rgStatus_AttentionRequired.setText(Label_Status_AR);
            }
            rgStatus_AttentionRequired.setFocusable(true);
            rgStatus_AttentionRequired.setFocusableInTouchMode(true);
            rgStatus_AttentionRequired.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        // Status 6 is the code for this radio. The focus listener sets it, marks
                        // the form changed, and unchecks the other four radios by hand.
                        status = 6;
                        unsaved_changes = true;
                        rgStatus_AttentionRequired.setChecked(true);
                        rgStatus_RequiresService.setChecked(false);
                        rgStatus_AllInOrder.setChecked(false);
                        rgResolved.setChecked(false);
                        rgOutForMaintenance.setChecked(false);
                        // Cause codes are offered only when the list has more than one entry. Only
                        // on the first reveal does focus move to the first spinner, which opens
                        // its dropdown through its own focus listener.
                        if (Cause_Cude_Count > 1) {
                            llCauseCode.setVisibility(View.VISIBLE);
                            if (cause_code_shown == 0) {
                                cause_code_shown = 1;
                                tvMoreCauseCodes.setVisibility(View.VISIBLE);
                                sCauseCode.requestFocus();
                            }
                        }
                    }
                }
            });

            rgStatus_AllInOrder = findViewById(R.id.radio2);
            Label_Status_AIO = prefs.getString("Label_Status_AIO", "");
            if (Label_Status_AIO.length() > 1) {
                rgStatus_AllInOrder.setText(Label_Status_AIO);
            }
            rgStatus_AllInOrder.setFocusable(true);
            rgStatus_AllInOrder.setFocusableInTouchMode(true);
            rgStatus_AllInOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Status 2 is the code for this radio; choosing it hides any cause-code
                        // rows that were revealed.
                        status = 2;
                        rgStatus_AttentionRequired.setChecked(false);
                        rgStatus_RequiresService.setChecked(false);
                        rgStatus_AllInOrder.setChecked(true);
                        rgResolved.setChecked(false);
                        rgOutForMaintenance.setChecked(false);
                        // Hides the rows in a cascade. For example, with cause_code_shown 3 it
                        // hides the link and rows 1 to 3, then resets the count to 0. Spinner
                        // selections stay as they were and are still read on submit.
                        if (cause_code_shown >= 1) {
                            tvMoreCauseCodes.setVisibility(View.GONE);
                            llCauseCode.setVisibility(View.GONE);
                        }
                        if (cause_code_shown >= 2)
                            llCauseCode2.setVisibility(View.GONE);
                        if (cause_code_shown >= 3)
                            llCauseCode3.setVisibility(View.GONE);
                        if (cause_code_shown >= 4)
                            llCauseCode4.setVisibility(View.GONE);
                        if (cause_code_shown >= 5)
                            llCauseCode5.setVisibility(View.GONE);
                        cause_code_shown = 0;
                    }
                }
            });

            llMoreStatus = findViewById(R.id.llMoreStatus);
            llCauseCode = findViewById(R.id.llCauseCode);
            llCauseCode2 = findViewById(R.id.llCauseCode2);
            llCauseCode3 = findViewById(R.id.llCauseCode3);
            llCauseCode4 = findViewById(R.id.llCauseCode4);
            llCauseCode5 = findViewById(R.id.llCauseCode5);

            // Status 1 is the code for this radio. Its handler mirrors the attention-required one,
            // including the cause-code reveal.
            rgStatus_RequiresService = findViewById(R.id.radio1);
            Label_Status_SR = prefs.getString("Label_Status_SR", "");
            if (Label_Status_SR.length() > 1) {
                rgStatus_RequiresService.setText(Label_Status_SR);
            }
            rgStatus_RequiresService.setFocusable(true);
            rgStatus_RequiresService.setFocusableInTouchMode(true);
            rgStatus_RequiresService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        status = 1;
                        unsaved_changes = true;
                        rgStatus_AttentionRequired.setChecked(false);
                        rgStatus_RequiresService.setChecked(true);
                        rgStatus_AllInOrder.setChecked(false);
                        rgResolved.setChecked(false);
                        rgOutForMaintenance.setChecked(false);
                        if (Cause_Cude_Count > 1) {
                            llCauseCode.setVisibility(View.VISIBLE);
                            if (cause_code_shown == 0) {
                                cause_code_shown = 1;
                                tvMoreCauseCodes.setVisibility(View.VISIBLE);
                                sCauseCode.requestFocus();
                            }
                        }
                    }
                }
            });

            // Status 5 is the code for this radio, with the same cause-code reveal as statuses 1
            // and 6.
            rgResolved = findViewById(R.id.radio5);
            Label_Status_IR = prefs.getString("Label_Status_IR", "");
            if (Label_Status_IR.length() > 1) {
                rgResolved.setText(Label_Status_IR);
            }
            rgResolved.setFocusable(true);
            rgResolved.setFocusableInTouchMode(true);
            rgResolved.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        status = 5;
                        unsaved_changes = true;
                        rgStatus_AttentionRequired.setChecked(false);
                        rgStatus_RequiresService.setChecked(false);
                        rgStatus_AllInOrder.setChecked(false);
                        rgResolved.setChecked(true);
                        rgOutForMaintenance.setChecked(false);
                        if (Cause_Cude_Count > 1) {
                            llCauseCode.setVisibility(View.VISIBLE);
                            if (cause_code_shown == 0) {
                                cause_code_shown = 1;
                                tvMoreCauseCodes.setVisibility(View.VISIBLE);
                                sCauseCode.requestFocus();
                            }
                        }
                    }
                }
            });

            // Status 4 is the code for this radio. Like status 2 it hides every revealed
            // cause-code row, and it is the only status that can lead to the reuse-tag offer on
            // submit.
            rgOutForMaintenance = findViewById(R.id.radio4);
            Label_Status_NIU = prefs.getString("Label_Status_NIU", "");
            if (Label_Status_NIU.length() > 1) {
                rgOutForMaintenance.setText(Label_Status_NIU);
            }
            rgOutForMaintenance.setFocusable(true);
            rgOutForMaintenance.setFocusableInTouchMode(true);
            rgOutForMaintenance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        status = 4;
                        unsaved_changes = true;
                        rgStatus_AttentionRequired.setChecked(false);
                        rgStatus_RequiresService.setChecked(false);
                        rgStatus_AllInOrder.setChecked(false);
                        rgResolved.setChecked(false);
                        rgOutForMaintenance.setChecked(true);
                        if (cause_code_shown >= 1) {
                            tvMoreCauseCodes.setVisibility(View.GONE);
                            llCauseCode.setVisibility(View.GONE);
                        }
                        if (cause_code_shown >= 2)
                            llCauseCode2.setVisibility(View.GONE);
                        if (cause_code_shown >= 3)
                            llCauseCode3.setVisibility(View.GONE);
                        if (cause_code_shown >= 4)
                            llCauseCode4.setVisibility(View.GONE);
                        if (cause_code_shown >= 5)
                            llCauseCode5.setVisibility(View.GONE);
                        cause_code_shown = 0;
                    }
                }
            });

            etNotes = findViewById(R.id.etNotes);
            // The watcher's three callbacks have empty bodies, so typing in the notes does not set
            // unsaved_changes.
            etNotes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            prefs.getInt("Number_Keyboard_Notes", 0);

            Button bSubmit = findViewById(R.id.bSubmit);
            bSubmit.setOnClickListener(this);

            // Set up initial focus
            LinearLayout notFocusedLayout = findViewById(R.id.my_layout);
            // Giving this layout focus first keeps a status radio or spinner from taking initial
            // focus, which would set a status or open a dropdown on its own.
            notFocusedLayout.requestFocus();

            bHelp = findViewById(R.id.bHelp);
            bHelp.setOnClickListener(this);

            bPhoto = findViewById(R.id.bPhoto);
            bPhoto.setOnClickListener(this);

            Button bBack = findViewById(R.id.bBack);
            bBack.setOnClickListener(this);

            tvDetails = findViewById(R.id.tvDetails);
            tvDetails.setOnClickListener(this);

            bViewonline = findViewById(R.id.bViewonline);
            bViewonline.setOnClickListener(this);

            bMore = findViewById(R.id.bMore);
            bMore.setOnClickListener(this);

            tvWarning = findViewById(R.id.tvWarning);

            tvMoreStatus = findViewById(R.id.tvMoreStatus);
            tvMoreStatus.setOnClickListener(this);

            tvMoreCauseCodes = findViewById(R.id.tvMoreCauseCodes);
            tvMoreCauseCodes.setOnClickListener(this);

            llHeader = findViewById(R.id.llHeader);
            llHeader.setOnClickListener(this);

            int id;
            questionIndex = 0;
            // Binds the 130 question slots by looking up ids by name, such as "llQuestion7" for
            // index 7. getIdentifier returns 0 for a missing name, and findViewById then returns
            // null; listeners are set on the yes, no and rating views without a null check, so the
            // layout must define all of them for 0 through 129.
            while (questionIndex <= 129) {
                // Final copy of the index captured by the listeners below, because questionIndex
                // keeps changing as the loop runs.
                final int questionNumber = questionIndex;

                String llQuestionId = "llQuestion" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llQuestionId, "id", getPackageName());
                llQuestion[questionIndex] = findViewById(id);

                String tvQuestionId = "tvQuestion" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(tvQuestionId, "id", getPackageName());
                tvQuestion[questionIndex] = findViewById(id);

                String llAutofillId = "llAutofill" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llAutofillId, "id", getPackageName());
                llAutofill[questionIndex] = findViewById(id);

                String tvAutofillId = "tvAutofill" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(tvAutofillId, "id", getPackageName());
                tvAutofill[questionIndex] = findViewById(id);

                String llYesNoId = "llYesNo" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llYesNoId, "id", getPackageName());
                llYesNo[questionIndex] = findViewById(id);

                String llRatingId = "llRating" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llRatingId, "id", getPackageName());
                llRating[questionIndex] = findViewById(id);

                String llNumberId = "llNumber" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llNumberId, "id", getPackageName());
                llNumber[questionIndex] = findViewById(id);

                String llTextId = "llText" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(llTextId, "id", getPackageName());
                llText[questionIndex] = findViewById(id);

                String rbYesId = "rbYesQuestion" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(rbYesId, "id", getPackageName());
                rbYesQuestion[questionIndex] = findViewById(id);
                // The yes and no buttons are found separately rather than as one group, so each
                // click unchecks its partner to keep the answer exclusive.
                rbYesQuestion[questionIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rbNoQuestion[questionNumber].setChecked(false);
                        rbYesQuestion[questionNumber].setChecked(true);
                    }
                });

                String rbNoId = "rbNoQuestion" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(rbNoId, "id", getPackageName());
                rbNoQuestion[questionIndex] = findViewById(id);
                rbNoQuestion[questionIndex].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rbYesQuestion[questionNumber].setChecked(false);
                        rbNoQuestion[questionNumber].setChecked(true);
                    }
                });

                String sRatingId = "sRating" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(sRatingId, "id", getPackageName());
                sRating[questionIndex] = findViewById(id);
                sRating[questionIndex].setFocusable(true);
                sRating[questionIndex].setFocusableInTouchMode(true);
                // Opening the dropdown on focus lets keyboard "next" navigation land straight in
                // the choice list.
                sRating[questionIndex].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            sRating[questionNumber].performClick();
                        }
                    }
                });

                String etNumberId = "etNumber" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(etNumberId, "id", getPackageName());
                etNumber[questionIndex] = findViewById(id);

                String etTextId = "etText" + Integer.toString(questionIndex);
                id = getResources().getIdentifier(etTextId, "id", getPackageName());
                etText[questionIndex] = findViewById(id);

                questionIndex += 1;
            }

            vi = new VehicleInspection();

            // Launch extras. Missing extras give 0, null or false, and the barcode and type feed
            // every later lookup.
            not_scanned = getIntent().getIntExtra("not_scanned", 0);
            mCurrentBarCode = getIntent().getStringExtra("barcode");
            Equipment_Type_FK = getIntent().getIntExtra("Equipment_Type_FK", 0);
            writable = getIntent().getBooleanExtra("writable", false);
            vi.setEquipment_Type_FK(Equipment_Type_FK);
            // With not_scanned 1 the record gets a fixed date string in place of the current time.
            if (not_scanned == 1) {
                String fnDate = "1987-01-01 00:00:00";
                vi.setDate_Scanned(fnDate);
            } else {
                DateFormat tf = new DateFormat();
                // The pattern gives a value such as "2024-…" style year-month-day then 24-hour
                // time, the same format used for modification and photo dates.
                String fnDate = (String) tf.format("yyyy-MM-dd HH:mm:ss", new Date());
                vi.setDate_Scanned(fnDate);
            }
            // Must be set before helpnotes, which reads the barcode and type back from vi.
            vi.setVehicle_barcode(mCurrentBarCode);

            // Runs before setUpForm, so the prefilled notes are in place before any layout
            // preference hides the notes field.
            helpnotes();

            // All user actions will be tied to this random ID
            Random random = new Random();
            // nextInt(999888) yields 0 to 999887, so the ID falls between 111 and 999998. A
            // recreated instance draws a new one here, and onRestoreInstanceState then puts back
            // the saved ID.
            Random_ID = (random.nextInt(999888) + 111);

            // SETUP FORM
            setUpForm(mCurrentBarCode, Equipment_Type_FK);

            // CHECK LIST AND OR PHOTO VERIFICATION TO LAUNCH, once per inspection
            if (savedInstanceState == null)
                helplaunch();



            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Must follow setUpForm because it reads vehicle. With -1 it shows the questions
            // before the first section header and hides those after it.
            show_questions(-1);

            // Do we have an ACTIVE NFC adapter?
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                // Checked once at creation, so switching NFC on later does not enable tag dispatch
                // for this instance.
                nfc_working = true;
            }
            // Registered last in onCreate and unregistered in onDestroy alongside shutdown1.
            registerReceiver(flir_file_found, new IntentFilter("flir_file_found"));
        }
    }

    /**
     * Preferences are read afresh on each click, so permission and auto-sync changes made
     * elsewhere apply to the next click.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences prefs_onclick = PreferenceManager.getDefaultSharedPreferences(context);
        int permission_level = prefs_onclick.getInt("Permission_Level", 0);
        highest_permission_level = prefs_onclick.getInt("highest_permission_level", 0);
        int Auto_Sync = prefs_onclick.getInt("Auto_Sync", 0);
        Intent activityChangeIntent;
        SharedPreferences.Editor editor = prefs_onclick.edit();
        switch (v.getId()) {
            case R.id.bHelp:
                // Help with launch 0 always shows the dialog, even when there is no checklist.
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - Help()");
                helpPopMenu(0);
                break;

            case R.id.bBack:
                onBackPressed();
                break;

            case  R.id.llHeader:
                // Tapping the header is a shortcut that runs the full submit path through the
                // submit button.
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - Header()");
                findViewById(R.id.bSubmit).performClick();
                break;

            case R.id.tvMoreStatus:
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - MoreStatus()");
                // Toggles the extra status options. setUpForm hides this link when
                // Expand_More_Options is 1.
                if (more_status_shown) {
                    more_status_shown = false;
                    llMoreStatus.setVisibility(View.GONE);
                } else {
                    more_status_shown = true;
                    llMoreStatus.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.tvMoreCauseCodes:
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - MoreCauseCodes()");
                // Reveals the next cause-code row and focuses its spinner, which opens the
                // dropdown. At row 5 the link itself hides, so no sixth reveal is possible.
                if (cause_code_shown == 1) {
                    cause_code_shown = 2;
                    llCauseCode2.setVisibility(View.VISIBLE);
                    sCauseCode2.requestFocus();
                } else if (cause_code_shown == 2) {
                    cause_code_shown = 3;
                    llCauseCode3.setVisibility(View.VISIBLE);
                    sCauseCode3.requestFocus();
                } else if (cause_code_shown == 3) {
                    cause_code_shown = 4;
                    llCauseCode4.setVisibility(View.VISIBLE);
                    sCauseCode4.requestFocus();
                } else if (cause_code_shown == 4) {
                    cause_code_shown = 5;
                    llCauseCode5.setVisibility(View.VISIBLE);
                    tvMoreCauseCodes.setVisibility(View.GONE);
                    sCauseCode5.requestFocus();
                }
                break;

            case R.id.bPhoto:
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - Photo()");
                Intent tigerLaunchIntent = getPackageManager().getLaunchIntentForPackage("com.flir.tiger");
                Intent haloLaunchIntent = getPackageManager().getLaunchIntentForPackage("com.flir.halo");
                getPackageManager().getLaunchIntentForPackage("com.myos.camera");
                // The first of the two named camera packages that is installed is offered
                // alongside the built-in camera. With neither installed, the standard capture
                // intent is used directly.
                if (tigerLaunchIntent != null) {
                    choice_of_camera("com.flir.tiger");
                } else if (haloLaunchIntent != null) {
                    choice_of_camera("com.flir.halo");
                } else {
                    dispatchTakePictureIntent();
                }
                break;

            case R.id.bMore:
            case R.id.tvDetails:
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - Details()");
                // At permission level 1 the details screen opens on top of this one; any other
                // level finishes this screen instead.
                if (permission_level == 1) {
                    activityChangeIntent = new Intent(this, VehicleActivityLite.class);
                    activityChangeIntent.putExtra("barcode", mCurrentBarCode);
                    activityChangeIntent.putExtra("Equipment_Type_FK", Equipment_Type_FK);
                    startActivity(activityChangeIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    finish();
                }
                break;

            case R.id.bViewonline:
                SyncHelper syncHelper = new SyncHelper(this);
                // Hands the barcode to SyncHelper with 0.0 for both coordinates.
                syncHelper.syncDatabase(1, mCurrentBarCode, 0.0, 0.0);
                break;

            case R.id.bSubmit:
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > Click - Submit()");

                // if no status selected, remind user
                if (status == -1) {
                    // No status chosen: show the reminder and leave the switch without saving, so
                    // the user can pick one and submit again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle("Oops");
                    builder.setMessage(getString(R.string.status_is_required));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }

                // vehicle comes from setUpForm and must be non-null here.
                vi.setEquipment_FK(vehicle.getID());
                int user_id = prefs_onclick.getInt("user_id", 0);
                DateFormat tf = new DateFormat();
                String fnDate = (String) tf.format("yyyy-MM-dd HH:mm:ss", new Date());
                // Modification time is stamped at submit, separate from the scan date set in
                // onCreate.
                vi.setDate_modified(fnDate);
                vi.setNotes(etNotes.getText().toString());
                vi.setStatus(status);
                // Cleared so the record carries no sync time when it is stored.
                vi.setDate_synced(null);
                vi.setUser_Id(user_id);
                vi.setPermission_Level(permission_level);

                // Joins the positive IDs of the five spinners in order, skipping entries whose ID
                // is not positive. For example, selections with IDs 12, 0, 7, 0 and 0 give "12,7",
                // and all non-positive gives "".
                EquipmentCauseCode sel_cause_code = (EquipmentCauseCode) sCauseCode.getSelectedItem();
                String causeCodeList = "";
                if (sel_cause_code.getID() > 0) { causeCodeList += Integer.toString(sel_cause_code.getID());}

                sel_cause_code = (EquipmentCauseCode) sCauseCode2.getSelectedItem();
                if (sel_cause_code.getID() > 0) {
                    if (!causeCodeList.equals("")) {
                        causeCodeList += ",";
                    }
                    causeCodeList += Integer.toString(sel_cause_code.getID());
                }

                sel_cause_code = (EquipmentCauseCode) sCauseCode3.getSelectedItem();
                if (sel_cause_code.getID() > 0) {
                    if (!causeCodeList.equals("")) {
                        causeCodeList += ",";
                    }
                    causeCodeList += Integer.toString(sel_cause_code.getID());
                }

                sel_cause_code = (EquipmentCauseCode) sCauseCode4.getSelectedItem();
                if (sel_cause_code.getID() > 0) {
                    if (!causeCodeList.equals("")) {
                        causeCodeList += ",";
                    }
                    causeCodeList += Integer.toString(sel_cause_code.getID());
                }

                sel_cause_code = (EquipmentCauseCode) sCauseCode5.getSelectedItem();
                if (sel_cause_code.getID() > 0) {
                    if (!causeCodeList.equals("")) {
                        causeCodeList += ",";
                    }
                    causeCodeList += Integer.toString(sel_cause_code.getID());
                }

                vi.setEquipment_Cause_Code_FK(causeCodeList);

                // Same ID that photos of this session were stored with, linking them to this
                // record.
                vi.setRandom_ID(Random_ID);

                // Collect the answers to the dynamic questions as a JSON array
                questionIndex = 0;
                // The answers are collected as objects holding Question, Answer_Type and Value, in
                // the same order as the question list.
                JSONArray jsonArray = new JSONArray();
                JSONObject json;
                String unansweredQuestion = "";
                try {
                    jsonArray = new JSONArray();
                    // A null question string parses as an empty array, so no answers are collected
                    // and none are required.
                    JSONArray jArray = new JSONArray(dynamic_questions == null ? "[]" : dynamic_questions);
                    int id;

                    // The JSON position i doubles as the view id suffix, so answer i is always
                    // read from row i.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        json = new JSONObject();
                        String fnQuestion = obj.getString("Question");
                        json.put("Question", fnQuestion);
                        json.put("Answer_Type", obj.getInt("Answer_Type"));
                        String fnAns = "";
                        if (obj.getInt("Answer_Type") == 2) {
                            // Number
                            String txtNumber = "etNumber" + Integer.toString(i);
                            // Looks the view up again by name; it resolves to the same view
                            // already cached in the array.
                            id = getResources().getIdentifier(txtNumber, "id", getPackageName());
                            etNumber[i] = findViewById(id);

                            fnAns = etNumber[i].getText().toString();
                            json.put("Value", fnAns);
                        } else if (obj.getInt("Answer_Type") == 3) {
                            // Text
                            String txtText = "etText" + Integer.toString(i);
                            id = getResources().getIdentifier(txtText, "id", getPackageName());
                            etText[i] = findViewById(id);

                            fnAns = etText[i].getText().toString();
                            json.put("Value", fnAns);
                        } else if (obj.getInt("Answer_Type") == 5) {
                            // Fixed Choice
                            String txtRating = "sRating" + Integer.toString(i);
                            // Spinner position p maps to choice p of the comma-split list, because
                            // position 0 is the "Select" entry added in setUpForm.
                            id = getResources().getIdentifier(txtRating, "id", getPackageName());
                            sRating[i] = findViewById(id);
                            String fnDropDown = obj.getString("Dropdown");
                            String fnChoices[] = fnDropDown.split(",");
                            selected_position = sRating[i].getSelectedItemPosition();
                            fnAns = "";
                            int selected_position_iterator = 0;
                            for (String c : fnChoices) {
                                fnAns = c;
                                // With choices "A,B,C" and position 2, the counter reaches 2 at
                                // "B" and breaks, giving "B". Position 0 never matches, so the
                                // loop ends at 3 and the check below clears the answer.
                                selected_position_iterator += 1;
                                if (selected_position_iterator == selected_position) {
                                    break;
                                }
                            }
                            // Nothing chosen ("Select" or no match)
                            if (selected_position_iterator != selected_position) {
                                // Without this, an unmatched position would keep the last choice,
                                // such as "C", from the loop.
                                fnAns = "";
                            }
                            json.put("Value", fnAns);
                        } else {
                            // is it YES or NO?
                            String txtYes = "rbYesQuestion" + Integer.toString(i);
                            // Any answer type other than 2, 3 or 5 is read as yes/no. That
                            // includes section headers (type 9) and type 4, which always give ""
                            // here.
                            id = getResources().getIdentifier(txtYes, "id", getPackageName());
                            rbYesQuestion[i] = findViewById(id);
                            fnAns = "";
                            if (rbYesQuestion[i].isChecked()) {
                                fnAns = "yes";
                            } else if (rbNoQuestion[i].isChecked()) {
                                fnAns = "no";
                            }
                            json.put("Value", fnAns);
                        }
                        jsonArray.put(json);

                        // Make sure all answers were provided
                        if (fnAns.isEmpty() && unansweredQuestion.isEmpty() && obj.getInt("Answer_Type") != 9) {
                            // Records only the first blank answer. Headers are excluded because
                            // they never hold a value.
                            unansweredQuestion = json.getString("Question");
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the answers gathered so far are kept and submit carries on
                    // with them.
                    e.printStackTrace();
                }

                // The model is fetched again for its Require_Questions flag, which decides whether
                // blank answers block saving.
                Model md = DBModel.getModel(this, vehicle.getModel_FK());

                // Answers are stored on vi before validation. If validation fails, nothing is
                // saved and the next submit rebuilds them.
                vi.setDynamic_Answers(jsonArray.toString());
                if (md.getRequire_Questions() == 1 && !unansweredQuestion.isEmpty()) {
                    // Stop at the first unanswered question
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Shows the first unanswered question's text with the required message; the
                    // form stays open.
                    builder.setCancelable(true);
                    builder.setTitle("Oops");
                    builder.setMessage(unansweredQuestion + " " + getString(R.string.is_required));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }

                // GPS
                if (gpsTracker != null) {
                    // A tracker reading between -1 and 1 degrees is treated as no fix and the
                    // fused value is kept. For example, a tracker latitude of 0.0 leaves GPS_Lat
                    // from the last-location callback.
                    if (gpsTracker.getLatitude() > 1.0 || gpsTracker.getLatitude() < -1.0) {
                        GPS_Lat = gpsTracker.getLatitude();
                    }
                    if (gpsTracker.getLongitude() > 1.0 || gpsTracker.getLongitude() < -1.0) {
                        GPS_Long = gpsTracker.getLongitude();
                    }
                    // Stopped and cleared so it is not left running after the record is saved;
                    // onDestroy skips it once it is null.
                    gpsTracker.stopUsingGPS();
                    gpsTracker = null;
                }
                vi.setGPS_Lat(GPS_Lat);
                vi.setGPS_Long(GPS_Long);

                // Save the inspection
                DBVehicleInspection.createTempVehicleInspection(this, vi);
                // Shows the count text returned by countLocationsChecked for this barcode, type
                // and vehicle.
                String confirm_locations_checked = DBVehicleInspection.countLocationsChecked(this, mCurrentBarCode, Equipment_Type_FK, vehicle.getID());
                Toast toast = Toast.makeText(this, confirm_locations_checked, Toast.LENGTH_LONG);
                toast.show();

                // User has entered new data, sync all on logout
                editor = prefs_onclick.edit();
                // Flags that new data exists, which the logout path reads.
                editor.putInt("Sync_On_Logout", 1);
                editor.commit();

                // Broadcast before this screen closes, so screens listening for "finish_activity"
                // close too.
                sendBroadcast(new Intent("finish_activity"));

                // must have auto sync on
                if (Auto_Sync == 1) {
                    // With auto-sync on, asks for a sync; otherwise the remaining-locations
                    // broadcast is sent instead.
                    sendBroadcast(new Intent("sync_needed"));
                } else {
                    // update the main activity and test for remaining locations to sync
                    sendBroadcast(new Intent("BR_remaining_locations"));
                }

                // Offer to reuse a writable tag
                if (writable && status == 4 && highest_permission_level == 2) {
                    // The reuse offer needs all three: a writable tag, status 4 and highest
                    // permission level 2. Either button finishes this screen, and "yes" first
                    // opens the reuse scan.
                    new AlertDialog.Builder(this).setCancelable(false)
                            .setTitle(getString(R.string.confirm))
                            .setMessage(getString(R.string.reuse_tag6))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent activityChangeIntent = new Intent(context, VehicleReuseScan.class);
                                    activityChangeIntent.putExtra("from_inspection_activity", true);
                                    startActivity(activityChangeIntent);
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    finish();
                }
                break;
        }
    }


    /**
     * Shows or hides question rows. With -1 it runs once at start: questions before the first
     * header stay visible and every later non-header row is hidden. With a header index it flips
     * that header's title_shown entry and applies the result to the questions up to the next
     * header. For example, with headers at 3 and 7, clicking header 3 toggles rows 4 to 6.
     */
    protected void show_questions(int index) {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > show_questions()");
        int visibility = View.VISIBLE;
        if (index != -1) {
            // The toggle decides visibility: a shown section collapses to GONE, a collapsed one
            // expands.
            if (title_shown[index] == 1) {
                title_shown[index] = 0;
                visibility = View.GONE;
            } else {
                title_shown[index] = 1;
            }
        }

        JSONArray jArray = null;
        try {
            // Reads the questions from vehicle on every call, so setUpForm must have loaded
            // vehicle first.
            dynamic_questions = vehicle.getDynamic_Questions();
            if (dynamic_questions != null && !dynamic_questions.isEmpty()) {
                if (!dynamic_questions.equals("null")) {
                    // A string of five characters or fewer, such as "[]", counts as no questions
                    // and nothing changes.
                    if (dynamic_questions.length() > 5) {
                        jArray = new JSONArray(dynamic_questions);

                        if (index >= 0) {
                            if (visibility == View.VISIBLE) {
                                // An expanded header turns orange with white text and reveals its
                                // autofill link; a collapsed one returns to the light grey style
                                // set in setUpForm.
                                llQuestion[index].setBackgroundColor(Color.parseColor("#f49c49"));
                                tvQuestion[index].setTextColor(Color.parseColor("#FFFFFF"));
                                tvAutofill[index].setVisibility(View.VISIBLE);
                            } else {
                                llQuestion[index].setBackgroundColor(Color.parseColor("#F5F5F5"));
                                tvQuestion[index].setTextColor(Color.parseColor("#f49c49"));
                                tvAutofill[index].setVisibility(View.GONE);
                            }
                        }

                        // Starts after the clicked header, or at 0 when index is -1. Each row's
                        // text is set again on every pass.
                        for (int i = index+1; i < jArray.length(); i++) {
                            JSONObject obj = jArray.getJSONObject(i);
                            int Answer_Type = obj.getInt("Answer_Type");
                            String fnQuestion = obj.getString("Question");
                            tvQuestion[i].setText(fnQuestion);

                            // When toggling a section, the next header ends it. At start-up the
                            // first header switches visibility to GONE for every row after it,
                            // while header rows themselves keep the visibility setUpForm gave
                            // them.
                            if (Answer_Type == 9) {
                                if (index >= 0) {
                                    break;
                                }
                                visibility = View.GONE;
                            } else {
                                llQuestion[i].setVisibility(visibility);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills blank answers in one section with the defaults set up in setUpForm, from the row after
     * the header to the next header. It counts questions in the range that have a default and
     * fields actually changed, then reports the result in a toast.
     */
    protected void autofill_answers(int index) {
        // fill in forms with default answers, if user leaves field blank
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > autofill_answers()");
        int change = 0;
        int exist = 0;
        JSONArray jArray = null;
        try {
            dynamic_questions = vehicle.getDynamic_Questions();
            if (dynamic_questions != null && !dynamic_questions.isEmpty()) {
                if (!dynamic_questions.equals("null")) {
                    if (dynamic_questions.length() > 5) {
                        jArray = new JSONArray(dynamic_questions);

                        for (int i = index+1; i < jArray.length(); i++) {
                            JSONObject obj = jArray.getJSONObject(i);
                            int Answer_Type = obj.getInt("Answer_Type");
                            String fnQuestion = obj.getString("Question");

                            tvQuestion[i].setText(fnQuestion);

                            // Counted before the header check, so the closing header row is
                            // counted too if it carries a default.
                            if (!default_answers[i].isEmpty() || default_indexs[i] > 0) {
                                exist += 1;
                            }
                            if (Answer_Type == 9) {
                                if (index >= 0) {
                                    break;
                                }
                            } else if (Answer_Type == 2) {
                                // Only an empty field is filled, so typed answers are never
                                // overwritten; the same holds for text below.
                                if (!default_answers[i].isEmpty() && etNumber[i].getText().toString().isEmpty()) {
                                    etNumber[i].setText(default_answers[i]);
                                    change += 1;
                                }
                            } else if (Answer_Type == 3) {
                                if (!default_answers[i].isEmpty() && etText[i].getText().toString().isEmpty()) {
                                    etText[i].setText(default_answers[i]);
                                    change += 1;
                                }
                            } else if (Answer_Type == 5) {
                                // Position 0 is "Select", so only a spinner still on "Select"
                                // takes its default position.
                                if (default_indexs[i] > 0 && sRating[i].getSelectedItemPosition() == 0) {
                                    sRating[i].setSelection(default_indexs[i]);
                                    change += 1;
                                }
                            } else {
                                // A yes/no question is filled only when neither button is checked,
                                // and only when its default is "yes" or "no".
                                if (!rbYesQuestion[i].isChecked() && !rbNoQuestion[i].isChecked()) {
                                    if (default_answers[i].equalsIgnoreCase("yes")) {
                                        rbYesQuestion[i].setChecked(true);
                                        change += 1;
                                    } else if (default_answers[i].equalsIgnoreCase("no")) {
                                        rbNoQuestion[i].setChecked(true);
                                        change += 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, with two defaults in the section and one field already filled, exist is 2
        // and change is 1, giving "1 answer changed". With no defaults at all the message says
        // none are configured.
        if (exist == 0) {
            Toast.makeText(getApplicationContext(), "No default answers configured", Toast.LENGTH_LONG).show();
        } else if (change == 1) {
            Toast.makeText(getApplicationContext(), String.valueOf(change) + " answer changed", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), String.valueOf(change) + " answers changed", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_activity", "VehicleInspectionActivity");
        editor.commit();

        DBUser.crash_log_entry(this, "VehicleInspectionActivity > onResume()");
        // Tag intents go to this activity only while it is in the foreground; onPause stops the
        // dispatch.
        if (nfc_working) {
            setupForegroundDispatch(this, mNfcAdapter);
        }
        int Permission_Level = prefs.getInt("Permission_Level", 0);
        // With no permission level stored, the screen closes as soon as it resumes.
        if (Permission_Level == 0) {
            finish();
        }

        // A new capture or gallery path arms the poll once. Saving it as mLastPhotoPath stops a
        // later resume from arming it again.
        if (mCurrentPhotoPath != null && !mCurrentPhotoPath.equals(mLastPhotoPath)) {
            mLastPhotoPath = mCurrentPhotoPath;
            photo_saved = false;
            sourceFile = new File(mCurrentPhotoPath);
            boolean exists = sourceFile.isFile();
            if (exists) {
                // Polls every 500 ms for up to 10 s, since the camera app may still be writing the
                // file when this activity resumes. The poll can run about 20 times before
                // onFinish.
                CountDownTimer mUpdateUITimer = new CountDownTimer(10000, 500) {
                    @Override
                    public void onTick(long l) {
                        if (sourceFile != null && sourceFile.isFile()) {
                            // A length above 1 byte is taken as a written photo; an empty temp
                            // file from createImageFile does not pass.
                            if (sourceFile.length() > 1 && !photo_saved) {
                                // Asks the media scanner to index the file before it is recorded
                                // in the database.
                                galleryAddPic();
                                // Record Photo to Database
                                DateFormat tf = new DateFormat();
                                String photoDate = (String) tf.format("yyyy-MM-dd HH:mm:ss", new Date());
                                // Stored with the barcode and this session's Random_ID, which
                                // links the photo to the submitted inspection.
                                DBPhoto.createPhoto(getApplicationContext(), mCurrentPhotoPath, mCurrentBarCode, Random_ID, photoDate);
                                // The count comes from DBPhoto.photosTaken for the barcode. The
                                // first photo is the only one that marks the form as changed.
                                number_of_photos = DBPhoto.photosTaken(getApplicationContext(), mCurrentBarCode);
                                if (number_of_photos == 1) {
                                    Toast.makeText(getApplicationContext(), "1 " + getApplicationContext().getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
                                    unsaved_changes = true;
                                } else if (number_of_photos > 1) {
                                    Toast.makeText(getApplicationContext(), String.valueOf(number_of_photos) + " " + getApplicationContext().getString(R.string.photos_saved), Toast.LENGTH_LONG).show();
                                }
                                // Clearing the path and file stops later ticks from recording the
                                // same photo twice.
                                mCurrentPhotoPath = null;
                                sourceFile = null;
                                // Cancelling stops the timer, so onFinish does not run after a
                                // successful save.
                                cancel();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached only when no tick found a written file within the 10 s window.
                        if (!photo_saved) {
                            Toast.makeText(getApplicationContext(), "Issue saving photo, try again", Toast.LENGTH_LONG).show();
                            mCurrentPhotoPath = null;
                        }
                    }
                };
                mUpdateUITimer.start();
            }
        } else if (photo_start_time > 1) {
            // Seconds spent in the external camera app, from photo_start_time set in
            // choice_of_camera to now.
            photo_end_time = System.currentTimeMillis() / 1000L;
            long log_length = photo_end_time - photo_start_time;
            int i = 0;
            // Probes only when the visit lasted more than 2 s and less than an hour.
            if (log_length > 2 && log_length < 3600) {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
                File flir_photo_folder = Environment.getExternalStoragePublicDirectory("FLIR");
                // Checks one file name per elapsed second, inclusive. For example, start 1000 and
                // return at 1005 give log_length 5, so six names are probed for seconds 1000 to
                // 1005, each built from the fixed prefix, the date, "T" and the time.
                while (i <= log_length) {
                    long date_to_check = (photo_start_time + i) * 1000;
                    String file_suffix = "/flir_" + sdfDate.format(date_to_check) + "T" + sdfTime.format(date_to_check) + ".jpg";
                    String flir_photo_file = flir_photo_folder.getAbsolutePath() + file_suffix;
                    DateFormat tf = new DateFormat();
                    String photoDate = (String) tf.format("yyyy-MM-dd HH:mm:ss", new Date());
                    File sourcePhotoFile = new File(flir_photo_file);
                    // Each matching file is recorded under this barcode and session ID. Seconds
                    // with no file are skipped.
                    if (sourcePhotoFile.exists()) {
                        DBPhoto.createPhoto(getApplicationContext(), flir_photo_file, mCurrentBarCode, Random_ID, photoDate);
                        photo_saved = true;
                    }
                    i++;
                }

                number_of_photos = DBPhoto.photosTaken(getApplicationContext(), mCurrentBarCode);
                if (number_of_photos == 1) {
                    Toast.makeText(getApplicationContext(), "1 " + getApplicationContext().getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
                } else if (number_of_photos > 1) {
                    Toast.makeText(getApplicationContext(), String.valueOf(number_of_photos) + " " + getApplicationContext().getString(R.string.photos_saved), Toast.LENGTH_LONG).show();
                }
            }
            // Reset so a later resume does not probe the same window again.
            photo_start_time = 0;
        }
        // Alerts for inactivity, if needed
        DBUser.check_user_activity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        DBUser.crash_log_entry(this, "VehicleInspectionActivity > onPause()");
        // Paired with setupForegroundDispatch in onResume; dispatch must be disabled before the
        // activity leaves the foreground.
        if (nfc_working) {
            stopForegroundDispatch(this, mNfcAdapter);
        }
        // Hides the soft keyboard of the focused field so it does not stay open over the next
        // screen.
        try {
            View v = this.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the tracker if no submit already did.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
            gpsTracker = null;
        }
        unregisterReceiver(shutdown1);
        unregisterReceiver(flir_file_found);
    }

    /**
     * The three keys written here must match those read in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the chosen status, the ID this session's photos carry and the unsaved mark, which no
        // view keeps
        outState.putInt("status", status);
        outState.putInt("Random_ID", Random_ID);
        outState.putBoolean("unsaved_changes", unsaved_changes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has rebuilt the form, so these values replace the fresh status, the
        // new Random_ID and the initial unsaved mark.
        status = savedInstanceState.getInt("status");
        Random_ID = savedInstanceState.getInt("Random_ID");
        unsaved_changes = savedInstanceState.getBoolean("unsaved_changes");
    }

    /**
     * With the SINGLE_TOP dispatch intent, tag scans while this screen is on top arrive here
     * rather than as a new instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {  // NFC Tag
        DBUser.crash_log_entry(this, "VehicleInspectionActivity > handleIntent()");
        // Only NDEF-discovered intents are read; other actions are ignored.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                // Cleared first, so a decoding failure leaves scanResult null rather than a value
                // from an earlier tag.
                scanResult = null;
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
                // Only the first message's first record is read, decoded as UTF-8.
                NdefMessage message = msgs[0];
                try {
                    scanResult = new String(message.getRecords()[0].getPayload(), "UTF-8");
                    // Drops the first three characters of the decoded payload. For example, a
                    // decoded "xyzABC" becomes "ABC". A payload shorter than three characters
                    // throws and is caught below.
                    scanResult = scanResult.substring(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                etNotes.length();
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }




    /**
     * With unsaved changes, back asks for confirmation: "yes" finishes, "no" keeps the form.
     * Otherwise it finishes at once.
     */
    @Override
    public void onBackPressed() {
        // CONFIRM BEFORE LEAVING WITHOUT SAVING
        if (unsaved_changes) {
            Toast toast = Toast.makeText(this, getString(R.string.unsaved_changes), Toast.LENGTH_LONG);
            toast.show();
            new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle(getString(R.string.confirm))
                    .setMessage(getString(R.string.leave_without_save))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }


    /**
     * launch 0 comes from the help button and always shows a dialog, using the no-checklist text
     * when the checklist is empty. launch 1 comes from helplaunch and shows the dialog only when a
     * checklist exists.
     */
    private void helpPopMenu(int launch) {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > helpPopMenu()");

        String equipmentName = vi.getVehicle_barcode();
        int Equipment_Type_FK = vi.getEquipment_Type_FK();

        boolean emptyCheckList = false;
        AlertDialog.Builder builder;
        // Looked up by the barcode and type stored on vi in onCreate.
        String checkList = DBVehicle.getVehicleHelpCheckList(getApplicationContext(), equipmentName, Equipment_Type_FK);

        if (checkList.equals("") || checkList == null || checkList.isEmpty()) {
            checkList = getString(R.string.no_check_list);
            emptyCheckList = true;
        }
        builder = new AlertDialog.Builder(this);
        // For example, launch 1 with an empty checklist shows nothing, while launch 0 with an
        // empty checklist shows the no-checklist message.
        if (launch == 0 || emptyCheckList == false) {
            builder.setTitle(getString(R.string.check_list));
            builder.setMessage(checkList);
            builder.create();
            builder.show();
        }
    }


    /**
     * Decides what appears on first open from the vehicle's help setting: 1 shows the checklist, 2
     * asks for a verification photo, 3 does both, and any other value does nothing.
     */
    private void helplaunch() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > helplaunch()");

        String equipmentName = vi.getVehicle_barcode();
        int Equipment_Type_FK = vi.getEquipment_Type_FK();

        int helpLaunch = DBVehicle.getVehicleHelp_Launch(getApplicationContext(), equipmentName, Equipment_Type_FK);

        if (helpLaunch == 1) {
            helpPopMenu(1);
        } else if (helpLaunch == 2) {
            photo_verification();
        } else if (helpLaunch == 3) {
            helpPopMenu(1);
            photo_verification();
        }
    }

    /**
     * Records a separate inspection with status 9 at once, before any photo is taken, then asks
     * the user to take one. It does nothing when the vehicle has no positive ID.
     */
    private void photo_verification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        DateFormat tf = new DateFormat();
        String fnDate = (String) tf.format("yyyy-MM-dd HH:mm:ss", new Date());

        int user_id = prefs.getInt("user_id", 0);

        if (vehicle.getID() > 0) {
            // Record Photo Verification
            VehicleInspection verification = new VehicleInspection();
            verification.setEquipment_FK(vehicle.getID());
            verification.setVehicle_barcode(mCurrentBarCode);
            verification.setStatus(9);
            verification.setDate_modified(fnDate);
            verification.setDate_synced(null);
            verification.setUser_Id(user_id);
            // This record carries no Random_ID, notes or answers; it is distinct from the
            // inspection saved on submit.
            DBVehicleInspection.createTempVehicleInspection(this, verification);

            new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle(getString(R.string.site_verification))
                    .setMessage(getString(R.string.photo_verification))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The OK button launches the standard camera, and the resulting photo
                            // is picked up by onResume's poll.
                            dispatchTakePictureIntent();
                        }
                    }).show();
        }
    }


    /**
     * Fills the notes with the vehicle's prefilled help notes, replacing any text already in the
     * field.
     */
    private void helpnotes() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > helpnotes()");
        // get pre-filled notes, if any
        String equipmentName = vi.getVehicle_barcode();
        int Equipment_Type_FK = vi.getEquipment_Type_FK();
        String notes = DBVehicle.getVehicleHelp_Notes(getApplicationContext(), equipmentName, Equipment_Type_FK);
        etNotes.setText(notes);
    }

    /**
     * Creates an empty target file first and remembers its path. onActivityResult later copies the
     * picked image into it with request code 2, and onResume then records it.
     */
    private void dispatchGalleryIntent() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > dispatchGalleryIntent()");
        File photoFile = null;
        try {
            // A failure to create the file leaves photoFile null, and the picker is then not
            // opened.
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            Intent gintent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(gintent, 2);
        }
    }

    /**
     * Only a successful request 2 (gallery pick) is handled here. Camera results with code 1 are
     * picked up in onResume through mCurrentPhotoPath, and onActivityResult runs before onResume,
     * so the copied file exists by the time onResume polls it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When image is picked
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                Uri sourceUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                // Resolves the picked content URI to a file path through the media store DATA
                // column.
                Cursor cursor = getContentResolver().query(sourceUri, projection, null, null, null);
                cursor.moveToFirst();
                String Path_String = cursor.getString(cursor.getColumnIndex(projection[0]));
                cursor.close();
                // The image is decoded and re-encoded as JPEG at quality 100 into the file made in
                // dispatchGalleryIntent. Any failure, including a null bitmap, is printed and
                // leaves that file as it was.
                Bitmap sourceBitmap = BitmapFactory.decodeFile(Path_String);
                File destinationFile = new File(mCurrentPhotoPath);
                try {
                    OutputStream outputStream = new FileOutputStream(destinationFile);
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prepares a new file in the app's picture folder and sends the standard capture intent with a
     * FileProvider URI for it. The result is recorded later by onResume, which spots the changed
     * mCurrentPhotoPath.
     */
    private void dispatchTakePictureIntent() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > displatchTakePictureIntent()");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Set before launching, so onResume sees a path different from mLastPhotoPath when
                // the camera returns.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "com.rapidevac.nfc.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("error while creating file");
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * File.createTempFile inserts random characters between the prefix and ".jpg", so two photos
     * in the same second still get distinct names. The file is created empty in the app's external
     * pictures directory.
     */
    private File createImageFile() throws IOException {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > createImageFile()");
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Prefix is the fixed text plus a timestamp such as "20240101_093000"-style year-month-day
        // and time, keeping names sortable by time.
        String imageFileName = "TapReport$" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Sends a media-scanner broadcast for the current photo path so the image shows up in
     * galleries. It relies on mCurrentPhotoPath still being set, so it runs before that field is
     * cleared in onResume.
     */
    private void galleryAddPic() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > galleryAddPic()");
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    /**
     * Builds the form for one piece of equipment. It applies layout preferences, loads the
     * vehicle, latest inspection and model, and remembers them as the last scanned item. It posts
     * the cause-code and details work to run after onCreate, then builds the question rows with
     * hints and defaults. When there are no questions it preselects status 2.
     */
    private void setUpForm(String currentBarCode, int Equipment_Type_FK) {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > setUpForm()");

        final Model model;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each layout preference takes effect only at value 1.
        int hide_notes = prefs.getInt("Hide_Notes", 0);
        int hide_status = prefs.getInt("Hide_Service_Required", 0);
        int expand_more_options = prefs.getInt("Expand_More_Options", 0);

        if (hide_notes == 1) {
            etNotes.setVisibility(View.GONE);
        }
        if (hide_status == 1) {
            rgStatus_RequiresService.setVisibility(View.GONE);
        }
        if (expand_more_options == 1) {
            tvMoreStatus.setVisibility(View.GONE);
            llMoreStatus.setVisibility(View.VISIBLE);
        }

        // LOOK UP VEHICLE IN DATABASE
        vehicle = DBVehicle.getVehicle(this, currentBarCode, Equipment_Type_FK);

        // Needs vehicle to be non-null; its ID selects the latest stored inspection, which
        // supplies hints and the last status below.
        latest_inspection = DBVehicleInspection.getLatestVehicleInspection(this, vehicle.getID());

        // REMEMBER THE LAST SCANNED EQUIPMENT
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the make, model, floor, barcode and ID of this item for other screens to read.
        editor.putString("last_barcode", vehicle.getBarcode());
        editor.putInt("last_make", DBModel.getMake(this, vehicle.getModel_FK()));
        editor.putInt("last_model", vehicle.getModel_FK());
        editor.putInt("last_floor", vehicle.getFloor_FK());
        editor.putLong("last_Equipment_FK", vehicle.getID());
        editor.commit();

        // Lite_Mode and the make used for cause codes both come from this model.
        model = DBModel.getModel(this, vehicle.getModel_FK());
        Lite_Mode = model.getLite_Mode();

        // On the UI thread
        List CauseCodeList = new ArrayList<EquipmentCauseCode>();
        // Each posted runnable runs on the main thread after onCreate returns, in posting order.
        // The spinners are therefore empty during onCreate, and Cause_Cude_Count stays 0 until
        // this first runnable fills it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Each of the five spinners gets its own list from a separate query for the same
                // make, so selecting in one does not affect the others.
                CauseCodeList.addAll(DBEquipmentCauseCode.getAllCauseCodesWithDefault(VehicleInspectionActivity.this, model.getMake_FK()));
                SpinAdapter adapter = new SpinAdapter<EquipmentCauseCode>(
                        VehicleInspectionActivity.this,
                        R.layout.spinner_item,
                        CauseCodeList);
                // Only the first list's size is kept; the status handlers use it to decide whether
                // to reveal cause-code rows.
                Cause_Cude_Count = CauseCodeList.size();
                sCauseCode.setAdapter(adapter);
                // The item listeners have empty bodies; selections are read directly from the
                // spinners at submit time.
                sCauseCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        List CauseCodeList2 = new ArrayList<EquipmentCauseCode>();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CauseCodeList2.addAll(DBEquipmentCauseCode.getAllCauseCodesWithDefault(VehicleInspectionActivity.this, model.getMake_FK()));
                SpinAdapter adapter = new SpinAdapter<EquipmentCauseCode>(
                        VehicleInspectionActivity.this,
                        R.layout.spinner_item,
                        CauseCodeList2);
                sCauseCode2.setAdapter(adapter);
                sCauseCode2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        List CauseCodeList3 = new ArrayList<EquipmentCauseCode>();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CauseCodeList3.addAll(DBEquipmentCauseCode.getAllCauseCodesWithDefault(VehicleInspectionActivity.this, model.getMake_FK()));
                SpinAdapter adapter = new SpinAdapter<EquipmentCauseCode>(
                        VehicleInspectionActivity.this,
                        R.layout.spinner_item,
                        CauseCodeList3);
                sCauseCode3.setAdapter(adapter);
                sCauseCode3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        List CauseCodeList4 = new ArrayList<EquipmentCauseCode>();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CauseCodeList4.addAll(DBEquipmentCauseCode.getAllCauseCodesWithDefault(VehicleInspectionActivity.this, model.getMake_FK()));
                SpinAdapter adapter = new SpinAdapter<EquipmentCauseCode>(
                        VehicleInspectionActivity.this,
                        R.layout.spinner_item,
                        CauseCodeList4);
                sCauseCode4.setAdapter(adapter);
                sCauseCode4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        List CauseCodeList5 = new ArrayList<EquipmentCauseCode>();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CauseCodeList5.addAll(DBEquipmentCauseCode.getAllCauseCodesWithDefault(VehicleInspectionActivity.this, model.getMake_FK()));
                SpinAdapter adapter = new SpinAdapter<EquipmentCauseCode>(
                        VehicleInspectionActivity.this,
                        R.layout.spinner_item,
                        CauseCodeList5);
                sCauseCode5.setAdapter(adapter);
                sCauseCode5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        // Only some status are allowed on Lite Mode
        if (Lite_Mode == 1) {
            // Keep this grayed out
            rgStatus_RequiresService.setEnabled(false);
        }


        // Setup Details line that will show manufacturer, model, building, floor and description
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > setUpForm() - 2");
        // Runs after the posted cause-code runnables. Lookups are chained from model to make and
        // from floor to building to territory, and a missing link leaves the details line as it is
        // in the layout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                DBUser.crash_log_entry(context, "VehicleInspectionActivity > setUpForm() - 3");
                StringBuilder details = new StringBuilder();
                StringBuilder service_details = new StringBuilder();
                final Model model = DBModel.getModel(VehicleInspectionActivity.this, vehicle.getModel_FK());
                final Make make = model == null ? null : DBMake.getMake(VehicleInspectionActivity.this, model.getMake_FK());
                final Floor floor = DBFloor.getFloor(VehicleInspectionActivity.this, vehicle.getFloor_FK());
                final Building building = floor == null ? null : DBBuilding.getBuilding(VehicleInspectionActivity.this, floor.getBuilding_FK());
                final Territory territory = building == null ? null : DBTerritory.getTerritory(VehicleInspectionActivity.this, building.getTerritory_FK());
                // Only make and territory are checked; a non-null territory implies that building
                // and floor were found, since each was needed to look up the next.
                if (make != null && territory != null) {
                    // Show the project name
                    if (Show_Services == 1 && vehicle.getProject_FK() > 0) {
                        // The project name is shown only when services display is on and the
                        // vehicle belongs to a project.
                        details.append(DBProject.getProject(context, vehicle.getProject_FK()).getName());
                        details.append("<br>");
                    }
                    details.append(make.getName()); // Manufacturer
                    details.append(" - ");
                    details.append(model.getName()); // Model
                    details.append("<br>");
                    details.append(building.getName());
                    details.append(" - ");
                    details.append(floor.getName());
                    details.append(" - ");
                    details.append("<b>" + vehicle.getFull_Description(context) + "</b>");
                    // Upcoming services, with dates after now, are listed in the details only when
                    // services display is on. Each appears as a formatted date plus the service
                    // type in bold.
                    if (Show_Services == 1 && vehicle.getNext_Service_Type_FK() > 0 && vehicle.getNext_Service_Date().after(Calendar.getInstance())) {
                        details.append("<br>");
                        NextServiceType service_type = DBNextServiceType.getNextServiceType(context, vehicle.getNext_Service_Type_FK());
                        details.append(DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date().getTime()) + " - <b>" + service_type.getName() + "</b>");
                    }
                    if (Show_Services == 1 && vehicle.getNext_Service_Type_FK2() > 0 && vehicle.getNext_Service_Date2().after(Calendar.getInstance())) {
                        details.append("<br>");
                        NextServiceType service_type = DBNextServiceType.getNextServiceType(context, vehicle.getNext_Service_Type_FK2());
                        details.append(DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date2().getTime()) + " - <b>" + service_type.getName() + "</b>");
                    }

                    // Check for due or overdue services
                    if (vehicle.getNext_Service_Type_FK() > 0 && vehicle.getNext_Service_Date().before(Calendar.getInstance())) {
                        // Past-due services are listed in the warning regardless of the services
                        // setting, each with a short toast. Lines are joined with "<br>" only
                        // between entries.
                        if (service_details.length() > 0) {
                            service_details.append("<br>");
                        }
                        NextServiceType service_type = DBNextServiceType.getNextServiceType(context, vehicle.getNext_Service_Type_FK());
                        Toast toast = Toast.makeText(VehicleInspectionActivity.this, getString(R.string.due_service), Toast.LENGTH_SHORT);
                        toast.show();
                        service_details.append(DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date().getTime()) + " - <b>" + service_type.getName() + "</b>");
                    }
                    if (vehicle.getNext_Service_Type_FK2() > 0 && vehicle.getNext_Service_Date2().before(Calendar.getInstance())) {
                        if (service_details.length() > 0) {
                            service_details.append("<br>");
                        }
                        NextServiceType service_type = DBNextServiceType.getNextServiceType(context, vehicle.getNext_Service_Type_FK2());
                        Toast toast = Toast.makeText(VehicleInspectionActivity.this, getString(R.string.due_service), Toast.LENGTH_SHORT);
                        toast.show();
                        service_details.append(DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date2().getTime()) + " - <b>" + service_type.getName() + "</b>");
                    }

                    // Show the last submitted status in the warning line
                    if (latest_inspection.getStatus() == 6 && vehicle.getID() > 0) {
                        // Adds the last stored status to the warning only when it was 6 or 1,
                        // using the custom labels read in onCreate.
                        if (service_details.length() > 0) {
                            service_details.append("<br>");
                        }
                        service_details.append("Last submitted as: <b>" + Label_Status_AR + "</b>");
                    } else if (latest_inspection.getStatus() == 1 && vehicle.getID() > 0) {
                        if (service_details.length() > 0) {
                            service_details.append("<br>");
                        }
                        service_details.append("Last submitted as: <b>" + Label_Status_SR + "</b>");
                    }
                    // Details and warning are assembled as simple HTML and rendered with
                    // Html.fromHtml.
                    tvDetails.setText(Html.fromHtml(details.toString()));
                    String service_msg = service_details.toString();
                    // The warning line stays hidden unless at least one due-service or last-status
                    // line was added.
                    if (service_msg.length() > 0) {
                        tvWarning.setText(Html.fromHtml(service_msg));
                        tvWarning.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Dynamic questions for this equipment
        questionIndex = 0;
        JSONArray jArray = null;

        DBUser.crash_log_entry(context, "VehicleInspectionActivity > setUpForm() - 4");
        try {
            dynamic_questions = vehicle.getDynamic_Questions();
            // A question string counts only when it is non-null, non-empty, not the text "null"
            // and longer than five characters, so "[]" is treated as no questions.
            if (dynamic_questions != null && !dynamic_questions.isEmpty()
                    && !dynamic_questions.equals("null") && dynamic_questions.length() > 5) {
                jArray = new JSONArray(dynamic_questions);

                // Answers from the latest inspection are used only as hints, never as values.
                JSONArray last_answers = null;
                if (latest_inspection.getDynamic_Answers() != null && !latest_inspection.getDynamic_Answers().isEmpty()) {
                    last_answers = new JSONArray(latest_inspection.getDynamic_Answers());
                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);

                    String last_answer = "";
                    if (last_answers != null) {
                        // Previous answers are matched by question text, not position, so
                        // reordered questions keep their hints. The first match wins.
                        for (int j = 0; j < last_answers.length(); j++) {
                            JSONObject objLastAnswers = last_answers.getJSONObject(j);
                            if (objLastAnswers.getString("Question").equals(obj.getString("Question"))) {
                                last_answer = objLastAnswers.getString("Value");
                                if (last_answer == null) {
                                    last_answer = "";
                                }
                                break;
                            }
                        }
                    }

                    // apply any predefined defaults
                    default_indexs[i] = 0;
                    // Defaults are reset for every row before this pass, so values from an earlier
                    // run cannot linger.
                    default_answers[i] = "";
                    int Answer_Type = obj.getInt("Answer_Type");
                    String fnQuestion = obj.getString("Question");
                    tvQuestion[i].setText(fnQuestion);
                    String fnDefault = "";
                    // A missing "Default" key leaves "", which the checks below treat as no
                    // default.
                    if (obj.has("Default")) {
                        fnDefault = obj.getString("Default");
                        if (fnDefault == null || fnDefault.isEmpty()) {
                            fnDefault = "";
                        }
                    }

                    if (Answer_Type == 9) {
                        // Section header: toggles the following questions and offers autofill
                        llQuestion[i].setVisibility(View.VISIBLE);
                        // The header text is prefixed with two line breaks, which adds space above
                        // each section.
                        tvQuestion[i].setText("\r\n\r\n" + obj.getString("Question"));
                        tvQuestion[i].setTextColor(Color.parseColor("#f49c49"));
                        llQuestion[i].setBackgroundColor(Color.parseColor("#F5F5F5"));
                        final int finalI = i;
                        // Header rows toggle their section through show_questions, and their
                        // autofill link fills only that section.
                        llQuestion[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_questions(finalI);
                            }
                        });
                        tvAutofill[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                autofill_answers(finalI);
                            }
                        });
                    } else if (Answer_Type == 2) {
                        // Number
                        llNumber[i].setVisibility(View.VISIBLE);
                        if (!last_answer.isEmpty()) {
                            // The last answer is shown as a hint, so the field still starts empty
                            // and submit still sees it as blank.
                            etNumber[i].setHint(last_answer);
                        }
                        if (!fnDefault.isEmpty()) {
                            default_answers[i] = fnDefault;
                        }
                        // The keyboard's action key shows "done" instead of moving to the next
                        // field.
                        etNumber[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else if (Answer_Type == 3) {
                        // TEXT
                        llText[i].setVisibility(View.VISIBLE);
                        if (!last_answer.isEmpty()) {
                            etText[i].setHint(last_answer);
                        }
                        if (!fnDefault.isEmpty()) {
                            default_answers[i] = fnDefault;
                        }
                        etText[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else if (Answer_Type == 4) {
                        // Type 4 only shows the rating row; no adapter is attached here.
                        llRating[i].setVisibility(View.VISIBLE);
                    } else if (Answer_Type == 5) {
                        // Fixed Choice
                        llRating[i].setVisibility(View.VISIBLE);
                        // The choices come from the comma-separated "Dropdown" value, and submit
                        // splits the same string to map the spinner position back to text.
                        final String fnDropDown = obj.getString("Dropdown");
                        final String fnChoices[] = fnDropDown.split(",");


                        List<String> list = new ArrayList<String>();
                        String fnDefaultTrimmed = "";
                        list.add("Select");
                        fnDefaultTrimmed = fnDefault.trim();
                        default_indexs[i] = 0;
                        int alt_pos = 0;
                        // The default is matched case-insensitively after trimming. For example,
                        // "Good, Fair ,Poor" with default "fair" gives positions Select=0, Good=1,
                        // Fair=2, Poor=3, so default_indexs is 2. If several choices match, the
                        // last one wins.
                        for (String c : fnChoices) {
                            list.add(c);
                            alt_pos += 1;
                            if (fnDefaultTrimmed.equalsIgnoreCase(c.trim())) {
                               default_indexs[i] = alt_pos;
                            }
                        }
                        SpinAdapter adapter = new SpinAdapter<String>(
                                VehicleInspectionActivity.this,
                                R.layout.spinner_item,
                                list);
                        sRating[i].setAdapter(adapter);
                    } else {
                        // YES / NO
                        llYesNo[i].setVisibility(View.VISIBLE);
                        // For yes/no questions only a trimmed "yes" or "no" default, in any case,
                        // is kept; any other text leaves no default.
                        if (!fnDefault.isEmpty()) {
                            fnDefault = fnDefault.trim();
                            if (fnDefault.equalsIgnoreCase("yes")) {
                                default_answers[i] = "yes";
                            } else if (fnDefault.equalsIgnoreCase("no")){
                                default_answers[i] = "no";
                            }
                        }
                    }
                }
            } else {
                // No questions: "all in order" is preselected so submit does not stop for a
                // missing status. The radio's focus handler does not run here, so unsaved_changes
                // stays false.
                status = 2;
                rgStatus_AllInOrder.setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Offers the external camera app or the standard camera. Choosing the external app records the
     * launch second, starts FlirTimer and opens the app; onResume then probes for files named by
     * each second of the visit. Choosing "Photo" uses the capture-intent flow instead.
     */
    private void choice_of_camera(final String camera_app) {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > choice_of_camera()");

        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(getString(R.string.choose_camera))
                .setMessage("Thermoimage (\"FLIR\"), or\nPhotograph (\"Photo\")")
                .setPositiveButton("FLIR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        photo_start_time = System.currentTimeMillis() / 1000L;
                        FlirTimer flirTimer = new FlirTimer(VehicleInspectionActivity.this);
                        flirTimer.execute();
                        // camera_app was confirmed installed in onClick, so a launch intent exists
                        // for it.
                        Intent takePhoto = getPackageManager().getLaunchIntentForPackage(camera_app);
                        startActivity(takePhoto);
                    }
                })
                .setNegativeButton("Photo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dispatchTakePictureIntent();
                    }
                })
                .show();
    }

    /**
     * Offers the standard camera or a copy of a gallery image, each feeding mCurrentPhotoPath for
     * onResume to record.
     */
    private void choice_of_camera2() {
        DBUser.crash_log_entry(context, "VehicleInspectionActivity > choice_of_camera2()");

        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(getString(R.string.choose_camera))
                .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dispatchTakePictureIntent();
                    }
                })
                .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dispatchGalleryIntent();
                    }
                })
                .show();
    }



    /**
     * Sends every tag read to this activity while it is in the foreground, instead of letting the
     * system pick an app. It is called from onResume and undone in onPause.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP makes tag intents reach the running instance through onNewIntent rather than
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The pending intent must be mutable so the system can add the tag extras when it fires.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

        // Falls back to the default adapter when none is passed.
        if (adapter == null)
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

        // Both the filter list and the tech list are null here.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }


    /**
     * Safe to call with a null adapter or activity; it then does nothing.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if(adapter!= null && activity!=null)
            adapter.disableForegroundDispatch(activity);
    }


}
