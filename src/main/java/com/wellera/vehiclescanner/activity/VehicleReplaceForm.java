/*
 * Lets the user pick a vehicle to replace by narrowing one shared vehicle list with several
 * filters: project, make, territory, building and floor spinners, a "not in use" checkbox and a
 * search box. Every filter listener stores its value in a field and then re-queries DBVehicle1
 * with all the stored filters, so each change keeps the others in force. Choosing a vehicle whose
 * barcode still exists starts VehicleReplaceScan with it as "old_barcode". All spinner setup is
 * posted to main-thread Handlers, and a final chain of delayed posts restores the last used
 * territory, building and floor. While the activity is resumed, NFC foreground dispatch routes tag
 * scans to onNewIntent, which only shows hints.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle1;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleReplaceForm extends Activity implements OnClickListener {
	/**
	 * Filter state shared by every listener in setUpForm; each refresh passes all of these to
	 * DBVehicle1.getAllVehicle1sWithDefault. The territory and building listeners reset the levels
	 * below them to 0.
	 */
	public int property_selected = 0;
	public int building_selected = 0;
	public int floor_selected = 0;
	public int group_selected = 0;
	public int project_selected = 0;
	/**
	 * Set to 1 when cbNotInUse is checked and to 0 otherwise, then passed to the query as is.
	 */
	public int show_not_in_use = 0;
	public String search_text = "";
	/**
	 * Barcode of the vehicle last chosen in sVehicle; it is handed to VehicleReplaceScan as
	 * "old_barcode".
	 */
	public String barcode_selected = "";
	/**
	 * Captions read from preferences; they replace the layout text only when longer than one
	 * character.
	 */
	private String Label_Territory = "";
	private String Label_Building = "";
	private String Label_Floor = "";
	
	Spinner sMake;
	Spinner sProject;
	Spinner sTerritory;
	Spinner sBuilding;
	Spinner sFloor;
	Spinner sVehicle;
	CheckBox cbNotInUse;
	EditText etSearch;
	
	Vehicle vehicle;

	Context context;

	TextView tvTerritory;
	TextView tvBuilding;
	TextView tvFloor;
	
	private NfcAdapter mNfcAdapter;
    public static final String TAG = "NfcDemo";
    public static final String MIME_TEXT_PLAIN = "text/plain";

	/**
	 * Set once in onCreate and never rechecked, so NFC turned on later is ignored until the
	 * activity is created again.
	 */
	boolean nfc_working = false;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.vehicle_replace_form);
      
      context = this;
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = preferences.edit();
		// commit() writes synchronously, so "cur_activity" is stored before anything else runs;
		// onResume writes it again.
		editor.putString("cur_activity", "VehicleReplaceForm");
		editor.commit();
		DBUser.crash_log_entry(this,"VehicleReplaceForm > onCreate()");
		// The handler is passed through DBUser.crash_handler_chained. On an uncaught exception it
		// logs the event, calls onPause so NFC foreground dispatch is stopped, and closes the
		// task.
		Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
			 public void uncaughtException(Thread thread, Throwable ex) {
					DBUser.crash_log_event(context,thread,ex);
					onPause();
					finishAndRemoveTask();
		   }
		}));
		// Paired with unregisterReceiver in onDestroy, as is finish1 below; dropping either call
		// leaves a registration out of balance.
		registerReceiver(shutdown1, new IntentFilter("shutdown"));
		
		sMake = findViewById(R.id.sMake);
		sProject = findViewById(R.id.sProject);
		sTerritory = findViewById(R.id.sTerritory);
		sBuilding = findViewById(R.id.sBuilding);
		sFloor = findViewById(R.id.sFloor);
		sVehicle = findViewById(R.id.sVehicle);
		cbNotInUse = findViewById(R.id.cbNotInUse);
		etSearch = findViewById(R.id.etSearch);
		
  	Label_Territory = preferences.getString("Label_Territory","");
  	Label_Building = preferences.getString("Label_Building","");
  	Label_Floor = preferences.getString("Label_Floor","");
		
		// A label of zero or one character leaves the caption from the layout in place.
		if (Label_Territory.length() > 1) {
	  	tvTerritory = findViewById(R.id.tvTerritory);    	
	  	tvTerritory.setText(Label_Territory);
		}
		if (Label_Building.length() > 1) {
	  	tvBuilding = findViewById(R.id.tvBuilding);    	
	  	tvBuilding.setText(Label_Building);
		}
		if (Label_Floor.length() > 1) {
	  	tvFloor = findViewById(R.id.tvFloor);    	
	  	tvFloor.setText(Label_Floor);
		}
		// setUpForm only posts work to the main looper, so the spinners are filled after onCreate
		// returns.
		setUpForm();
    
    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // getDefaultAdapter gives null on devices without NFC; a disabled adapter also leaves
    // nfc_working false.
    if ((mNfcAdapter != null) && (mNfcAdapter.isEnabled())) {
    	nfc_working = true;
    }
    
    registerReceiver(finish1, new IntentFilter("finish_activity"));
  }
	
	/**
	 * The lists are locals captured by the posted runnables and listeners. Each adapter wraps one
	 * of these list objects, so clearing and refilling a list and then calling
	 * notifyDataSetChanged updates its spinner. vehicle1List is shared by all the refresh paths.
	 */
	private void setUpForm() {
		DBUser.crash_log_entry(this, "VehicleReplaceForm > setUpForm()");
		List<Territory> territoryList = new ArrayList<Territory>();
		List<Building> buildingList = new ArrayList<Building>();
		List<Floor> floorList = new ArrayList<Floor>();
		List<Vehicle1> vehicle1List = new ArrayList<Vehicle1>();
		List<Make> makeList = new ArrayList<Make>();
		List<Project> projectList = new ArrayList<Project>();

		// Each block goes to a new Handler on the main looper and runs in post order: project,
		// make, territories and listeners, last model, then the restore chain.
		new Handler().post(new Runnable() {
						@Override
						public void run() {
								projectList.addAll(DBProject.getAllProjectsWithDefault(context, 1));
								final SpinAdapter projectAdapter = new SpinAdapter(context, R.layout.spinner_item, projectList);
		        		sProject.setAdapter(projectAdapter);
								
			        	sProject.setOnItemSelectedListener(new OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
										Project project = projectList.get(position);
										project_selected = project.getID();
										// Refresh pattern used by every filter: rebind sVehicle to
										// a fresh adapter over vehicle1List, reset it to position
										// 0 so the earlier pick is dropped, then replace the
										// list's contents and notify.
										SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
				        		sVehicle.setAdapter(vehicleAdapter);
				        		sVehicle.setSelection(0, true);
										
										// Reads every filter field at call time. For example, a
										// project picked after a territory is queried with both
										// ids.
										List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
										vehicle1List.clear();
										vehicle1List.addAll(vehicle1s);
										vehicleAdapter.notifyDataSetChanged();
									}
									
									@Override
						      public void onNothingSelected(AdapterView<?>parent) {}
								});
				    }
		});
    
		new Handler().post(new Runnable() {
			@Override
			public void run() {
					makeList.addAll(DBMake.getAllMakesWithDefault(VehicleReplaceForm.this, 1));
        	final SpinAdapter makeAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, makeList);
	    		// The make block rebinds sVehicle as well; the territory block posted after it
	    		// binds it again, so that adapter is the one in place once setup finishes.
	    		final SpinAdapter vehicleAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, vehicle1List);
	    		sVehicle.setAdapter(vehicleAdapter);
	    		sMake.setAdapter(makeAdapter);
	    		sMake.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
							Make make = makeList.get(position);
							group_selected = make.getID();
							SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
	        		sVehicle.setAdapter(vehicleAdapter);
	        		sVehicle.setSelection(0, true);
							
							List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
							vehicle1List.clear();
							vehicle1List.addAll(vehicle1s);
							vehicleAdapter.notifyDataSetChanged();
						}
						
						@Override
			      public void onNothingSelected(AdapterView<?>parent) {}
					});
	    		// The checkbox is read on click: checked gives 1, unchecked gives 0. The list is
	    		// then refreshed with the new value.
	    		cbNotInUse.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							show_not_in_use = 0;
							if (cbNotInUse.isChecked()) {
								show_not_in_use = 1;
							}
							SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
	        		sVehicle.setAdapter(vehicleAdapter);
	        		sVehicle.setSelection(0, true);
							
							List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
							vehicle1List.clear();
							vehicle1List.addAll(vehicle1s);
							vehicleAdapter.notifyDataSetChanged();
						}
					});
    	}
		});
    
		new Handler().post(new Runnable() {
        	@Override
        	public void run() {
        			territoryList.addAll(DBTerritory.getAllTerritoriesWithDefault(VehicleReplaceForm.this, 0));
		        	final SpinAdapter territoryAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, territoryList);
		    			// The building and floor adapters are final locals so the territory and
		    			// building listeners notify the same adapters bound to sBuilding and
		    			// sFloor.
		    			final SpinAdapter buildingAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, buildingList);
		    			final SpinAdapter floorAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, floorList);
		    			final SpinAdapter vehicleAdapter = new SpinAdapter(VehicleReplaceForm.this, R.layout.spinner_item, vehicle1List);
							sTerritory.setAdapter(territoryAdapter);
							sBuilding.setAdapter(buildingAdapter);
							sFloor.setAdapter(floorAdapter);
							sVehicle.setAdapter(vehicleAdapter);
							sTerritory.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
									Territory territory = territoryList.get(position);
									property_selected = territory.getID();
									// Choosing a territory zeroes building and floor before the
									// query. The vehicles are then filtered by territory alone
									// until a building is picked.
									building_selected = 0;
									floor_selected = 0;
									List<Building> buildings = DBBuilding.getAllBuildingsWithDefault(VehicleReplaceForm.this, territory.getID(), 0);
									SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
			        		sVehicle.setAdapter(vehicleAdapter);
			        		sVehicle.setSelection(0, true);
									
									List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
									vehicle1List.clear();
									vehicle1List.addAll(vehicle1s);
									vehicleAdapter.notifyDataSetChanged();
									// Each spinner is set back to position 0 before its list
									// changes. Floors are emptied because no building is chosen
									// yet, and the buildings of the new territory replace the old
									// ones.
									sFloor.setSelection(0, true);
									floorList.clear();
									floorAdapter.notifyDataSetChanged();
									sBuilding.setSelection(0, true);
									buildingList.clear();
									buildingList.addAll(buildings);
									buildingAdapter.notifyDataSetChanged();
								}
								
								@Override
						    public void onNothingSelected(AdapterView<?>parent) {}
							});
							
							sBuilding.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
									Building building = buildingList.get(position);
									building_selected = building.getID();
									// A new building clears the floor filter, so its query covers
									// the whole building.
									floor_selected = 0;
									List<Floor> floors = DBFloor.getAllFloorsWithDefault(VehicleReplaceForm.this, building.getID(), 0);
									SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
			        		sVehicle.setAdapter(vehicleAdapter);
			        		sVehicle.setSelection(0, true);
									
									List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
									vehicle1List.clear();
									vehicle1List.addAll(vehicle1s);
									vehicleAdapter.notifyDataSetChanged();
									// The floor spinner is reset and given the floors of the
									// chosen building; floorAdapter is the one bound to sFloor
									// during setup.
									sFloor.setSelection(0, true);
									floorList.clear();
									floorList.addAll(floors);
									floorAdapter.notifyDataSetChanged();
								}
								
								@Override
						    public void onNothingSelected(AdapterView<?>parent){}
							});
							
							sFloor.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
									Floor floor = floorList.get(position);
									floor_selected = floor.getID();
									SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
			        		sVehicle.setAdapter(vehicleAdapter);
			        		sVehicle.setSelection(0, true);
									
									List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
									vehicle1List.clear();
									vehicle1List.addAll(vehicle1s);
									vehicleAdapter.notifyDataSetChanged();
								}
								
								@Override
						    public void onNothingSelected(AdapterView<?>parent){}
							});
							
							sVehicle.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
									// The barcode is looked up before the id check. Nothing
									// happens when the selected item id is 0 or less, which the
									// refresh pattern's reset to position 0 relies on.
									Vehicle1 vehicle1 = vehicle1List.get(position);
									barcode_selected = vehicle1.getBarCode();
									int BarCode_exists = DBVehicle1.BarCode_exists(context, barcode_selected);
									if (sVehicle.getSelectedItemId() > 0) {
										// Only a result of exactly 1 opens the scan screen; any
										// other result shows the "tag no longer found" message.
										if (BarCode_exists == 1) {
											// The old barcode travels as the "old_barcode" extra,
											// with a slide-left transition.
											Intent myIntent = new Intent(context, VehicleReplaceScan.class);
											myIntent.putExtra("old_barcode", barcode_selected);
											startActivity(myIntent);
											overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
										} else {
											Toast.makeText(context, context.getString(R.string.tag_no_longer_found), Toast.LENGTH_LONG).show();
										}
									}
        				}
								
								@Override
					      public void onNothingSelected(AdapterView<?>parent){}
							});
							
							etSearch.addTextChangedListener(new TextWatcher() {
		   	         @Override
		   	         public void onTextChanged(CharSequence s, int start,int before, int count){
		   	        	 	// Reads the field's text rather than the callback argument and
		   	        	 	// re-queries on every keystroke.
		   	        	 	search_text = etSearch.getText().toString();
		   	        	 	SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
				        		sVehicle.setAdapter(vehicleAdapter);
				        		sVehicle.setSelection(0, true);
											
											List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, 0, project_selected, show_not_in_use, 3);
											vehicle1List.clear();
											vehicle1List.addAll(vehicle1s);
											vehicleAdapter.notifyDataSetChanged();
		    					}
		   	        	 
		   	        	@Override
		   	        	public void afterTextChanged(Editable s) {}
		   	        	@Override
		   	        	public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		      		});
		        }
      });
        
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 is the default when no model was ever stored.
		final int last_model = preferences.getInt("last_model", -1);
	  new Handler().post(new Runnable() {
					@Override
					public void run() {
						// If the stored model still exists, only the make spinner is moved to its
						// first entry.
						if (DBModel.getModel(VehicleReplaceForm.this, last_model) != null) {
							sMake.setSelection(0);
						}
					}
		});
	  
	  // Restore the last used territory, building and floor, one step at a time so each spinner is filled first
	  final int last_floor = preferences.getInt("last_floor", -1);
	  // One Handler is kept so the nested delayed steps below can be posted to it.
	  final Handler territoryBuildingFloorSpinner = new Handler();
	  territoryBuildingFloorSpinner.post(new Runnable() {
					@Override
					public void run() {
						// With no stored floor, or a floor or building that no longer loads,
						// nothing is restored.
						final Floor oldFloor = DBFloor.getFloor(VehicleReplaceForm.this, last_floor);
						if (oldFloor != null) {
							final Building oldBuilding = DBBuilding.getBuilding(VehicleReplaceForm.this, oldFloor.getBuilding_FK());
							if (oldBuilding != null) {
								final Territory oldTerritory = oldBuilding == null ? null : DBTerritory.getTerritory(VehicleReplaceForm.this, oldBuilding.getTerritory_FK());
								// indexOf uses the model classes' equals, so the restored objects
								// must match entries in territoryList. Selecting the territory
								// fires its listener, which refills buildingList.
								int territoryIndexSpinner = territoryList.indexOf(oldTerritory);
								sTerritory.setSelection(territoryIndexSpinner);
								
								List<Building> buildings = DBBuilding.getAllBuildingsWithDefault(VehicleReplaceForm.this, oldTerritory.getID(), 0);
								final int buildingIndexSpinner = buildings.indexOf(oldBuilding);
								// Adding the buildings here fills the list for the delayed
								// selection, even if the territory listener has not run yet.
								buildingList.addAll(buildings);
								// The one-second delay lets the territory listener run first.
								// Otherwise its reset of sBuilding to position 0 would override
								// the restored building.
								territoryBuildingFloorSpinner.postDelayed(new Runnable() {
									@Override
									public void run() {
										sBuilding.setSelection(buildingIndexSpinner);
										List<Floor> floors = DBFloor.getAllFloorsWithDefault(VehicleReplaceForm.this, oldBuilding.getID(), 0);
										final int floorIndexSpinner = floors.indexOf(oldFloor);
										floorList.addAll(floors);
										// A further second follows because the building listener
										// also clears and refills floorList and resets sFloor. The
										// floor is restored about two seconds after setup runs.
										territoryBuildingFloorSpinner.postDelayed(new Runnable() {
											@Override
											public void run() {
												sFloor.setSelection(floorIndexSpinner);
											}
										}, 1000);
									}
								}, 1000);
							}
						}
					}
		});
	}
	
  
  /**
   * Both receivers only finish the activity; one listens for "shutdown" and the other for
   * "finish_activity".
   */
  private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	     	finish();
		}
  };

  private final BroadcastReceiver finish1 = new BroadcastReceiver() {
  	@Override
  	public void onReceive(Context context, Intent intent) {
	     	finish();
  	}
  };

	/**
	 * The only effect is a crash-log entry.
	 */
	@Override
	public void onClick(View v) {
		DBUser.crash_log_entry(this,"VehicleReplaceForm > onClick()");
	}
	
 	@Override
  protected void onResume() {
    super.onResume();
    
    // Dispatch is enabled here and disabled in onPause, so tags reach this screen only while it is
    // in the foreground.
    if (nfc_working) {
    	setupForegroundDispatch(this, mNfcAdapter);
    }
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    Editor editor = preferences.edit();
		editor.putString("cur_activity", "VehicleReplaceForm");
		editor.commit();
    DBUser.crash_log_entry(this,"VehicleReplaceForm > onResume()");
    
    preferences.getInt("user_id",0);
		int highest_permission_level = preferences.getInt("highest_permission_level", 0);
		// Permission levels 0 and 1 close the screen. Any other value, such as 2, keeps it open
		// and goes on to check_user_activity.
		switch (highest_permission_level) {
			case 0:
				this.finish();
				break;
			case 1:
				this.finish();
				break;
		}
		DBUser.check_user_activity(this);
    
  }
 	
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	// Matches the two registerReceiver calls in onCreate.
  	unregisterReceiver(shutdown1);
  	unregisterReceiver(finish1);
  }

  @Override
  protected void onPause() {
  	super.onPause();
    // Disables foreground dispatch, pairing the enable call in onResume.
    if (nfc_working) {
    	stopForegroundDispatch(this, mNfcAdapter);
    }
  	DBUser.crash_log_entry(this,"VehicleReplaceForm > onPause()");
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
      /**
       * Called when a new Intent is delivered to the existing activity instance,
       * here when the user attaches a Tag to the device.
       */
  	super.onNewIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
  	// The tag intent itself is never read. The user is prompted to choose a vehicle first if none
  	// is selected, and otherwise to press next.
  	if (sVehicle.getSelectedItemId() <= 0) {
        Toast.makeText(this, getString(R.string.select_location_first),Toast.LENGTH_LONG).show();
    	} else {
        Toast.makeText(this, getString(R.string.press_next),Toast.LENGTH_LONG).show();
    	}
  }
  
  /**
   * @param activity The activity requesting the foreground dispatch.
   * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
   */
  public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
      // The PendingIntent relaunches this same activity class. With FLAG_ACTIVITY_SINGLE_TOP, a
      // tag is delivered to the running instance through onNewIntent.
      final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_MUTABLE lets the system add the tag extras to the intent. The null filters and tech
      // lists passed to enableForegroundDispatch below send every tag to this activity.
      final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
      // A null adapter argument is replaced with the device default before enabling.
      if (adapter == null) {
      	adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
      }
     	adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
  }
  public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
  	// A null adapter makes this a no-op, since there is no dispatch to disable.
  	if (adapter != null)
      adapter.disableForegroundDispatch(activity);
  }
}
