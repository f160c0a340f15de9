/*
 * Shows a six-entry setup menu as a list and sends each tap to another screen, with guest users
 * blocked from the app settings and activity log entries. onCreate builds the preferences wrapper
 * and reads the active receiver, then sets up the action bar and list. onResume re-reads the guest
 * flag each time the screen returns. Rows come from menuList, and the click listener switches on
 * the row id, so both must keep the same order. For guests, the security entry instead runs a
 * password flow on the active receiver, and a non-blank entry is saved back through the
 * preferences.
 */
package com.garrazo.garagemate;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrazo.garagemate.PersistentData.GMSharedPreferences;
import com.garrazo.garagemate.commonclass.FontUtils;
import com.garrazo.garagemate.commonclass.GMActionBar;
import com.garrazo.garagemate.dialog.Alert;
import com.garrazo.garagemate.dialog.IAlert;
import com.garrazo.garagemate.entity.Receiver;

import java.util.ArrayList;
import java.util.HashMap;

public class SetupView extends ListActivity {

	private Context context = this;
	private Activity activity = this;
	private boolean isCustomTitleSupported;
	private GMSharedPreferences mSharedPreferences;
	private Receiver activeReceiver;
	private boolean isGuest;
	private TextView svTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so it comes ahead of any layout inflation
		// in this activity.
		FontUtils.loadLayoutInflaterForFont(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_view);

		// Must run in onCreate so mSharedPreferences is set before onRestart and onResume
		// dereference it.
		init();
		loadActionBar();
		loadMenu();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		mSharedPreferences.checkGarageAutoOpen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so a guest-permission change made while away takes effect;
		// defaults to false when the key is absent.
		isGuest = mSharedPreferences.getBoolean(
				mSharedPreferences.SP_IS_GUEST_PERMISSION, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes this activity, so coming back starts a new instance.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is routed to the action bar's exit handler with false rather than the default back
		// behaviour.
		new GMActionBar(activity).onAbExitButtonClickHandler(false);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void init() {
		mSharedPreferences = new GMSharedPreferences(context);
		// Cached once here and possibly null; the guest branch of case 4 checks for null before
		// using it.
		activeReceiver = mSharedPreferences.getActiveReceiver();
	}

	private void loadActionBar() {
		GMActionBar gmActionBar = new GMActionBar(this);
		gmActionBar.setTitle(getString(R.string.SetupViewTitle));
		gmActionBar.show();
	}

	private void loadMenu() {
		ListView svListView = getListView();
		svListView.setOnItemClickListener(onSvListViewItemClickListener);

		final ListAdapter adapter = new SimpleAdapter(context, menuList(),
				R.layout.setup_view_item, new String[] { "name" },
				new int[] { R.id.svMenuTextView });

		setListAdapter(adapter);
	}

	AdapterView.OnItemClickListener onSvListViewItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent svIntent;
			// The same slide-left animation bundle is passed to every screen started from this
			// menu.
			Bundle bundle = ActivityOptions.makeCustomAnimation(
					getApplicationContext(), R.anim.slide_in_left,
					R.anim.slide_out_left).toBundle();

			// Item ids follow the order of the entries in menuList()
			switch ((int) id) {

			case 0:
				svIntent = new Intent(context, MyGaragesView.class);
				startActivity(svIntent, bundle);
				break;

			case 1:
				svIntent = new Intent(context, GuestPermissionsView.class);
				startActivity(svIntent, bundle);
				break;

			case 2:

				// Guests get the restricted alert instead of the screen.
				if (isGuest) {
					alertRestrictedGuest();
					break;
				} else {
					svIntent = new Intent(context, AppSettingsView.class);
					startActivity(svIntent, bundle);
				}
				break;

			case 3:

				if (isGuest) {
					alertRestrictedGuest();
					break;
				} else {
					svIntent = new Intent(context, ActivityLogView.class);
					startActivity(svIntent, bundle);
				}

				break;

			case 4:

				if (isGuest) {
					// Uses the receiver cached in init, not a fresh read, so a null here shows the
					// no-garage alert.
					if (activeReceiver == null) {
						alertNoGarage();
					} else {

						// TextUtils.isEmpty treats null and "" alike, so either opens the prompt
						// to set a password, and any stored value opens the reset alert.
						if (TextUtils.isEmpty(activeReceiver.getPassword())) {
							enterPassword();
						} else {
							passwordExists();
						}

					}
				} else {
					svIntent = new Intent(context, SecurityView.class);
					startActivity(svIntent, bundle);
				}

				break;

			case 5:

				svIntent = new Intent(context, AboutView.class);
				startActivity(svIntent, bundle);
				break;
			}
		}

	};

	private ArrayList<HashMap<String, String>> menuList() {
		ArrayList<HashMap<String, String>> menuListArray = new ArrayList<HashMap<String, String>>();

		// This order defines the ids the click listener switches on, because SimpleAdapter returns
		// the position as the item id; for example, the third string, app settings, arrives as id
		// 2.
		String[] setupViewMenuList = { getString(R.string.SetupViewMenuMyGarages),
				getString(R.string.SetupViewMenuGuestPermissions),
				getString(R.string.SetupViewMenuAppSettings),
				getString(R.string.SetupViewMenuViewActivityLog),
				getString(R.string.SetupViewMenuSecurity),
				getString(R.string.SetupViewMenuAbout), };

		for (String anInfoMenuList : setupViewMenuList) {
			HashMap<String, String> m = new HashMap<String, String>();
			// The "name" key must match the from array in loadMenu, which binds it to
			// svMenuTextView.
			m.put("name", anInfoMenuList);
			menuListArray.add(m);
		}

		return menuListArray;
	}

	private void alertRestrictedGuest() {
		Alert.restrictedGuest(context, new IAlert.Null() {
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	private void alertNoGarage() {
		Alert.noGarage(context, new IAlert.Null() {
			public void negative(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	private void passwordExists() {
		Alert.resetPassword(context, new IAlert.Null() {
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}

	private void failedPassword() {
		Alert.failedPassword(context, new IAlert.Null() {
			public void negative(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}

	private void enterPassword() {
		// Created here and captured by the positive callback, which reads its text after the
		// dialog closes.
		final EditText passwordEditText = new EditText(context);

		Alert.enterPassword(context, activeReceiver.getGarageName(),
				passwordEditText, new IAlert.Null() {
					public void negative(DialogInterface dialog, int id) {
						dialog.cancel();
					}

					public void positive(DialogInterface dialog, int whichButton) {
						// Input is trimmed first, so "   " counts as empty, shows the failure
						// alert and saves nothing, while " abc " is saved as "abc".
						if (TextUtils.isEmpty(passwordEditText.getText()
								.toString().trim())) {
							failedPassword();
						} else {
							savePassword(passwordEditText.getText().toString().trim());

						}
					}
				});
	}

	private void savePassword(String password) {
		// Re-read from preferences, given the password, then written back, so both the stored
		// receiver and this field hold the update.
		activeReceiver = mSharedPreferences.getActiveReceiver();
		activeReceiver.setPassword(password);
		mSharedPreferences.setActiveReceiver(activeReceiver);

		Alert.savedPassword(context, activeReceiver.getGarageName(), password,
				new IAlert.Null() {
					public void positive(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
	}
}
