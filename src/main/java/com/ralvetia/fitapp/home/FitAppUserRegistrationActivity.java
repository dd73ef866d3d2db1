/*
 * Collects a user's age, height and sex on first launch, stores them as a FitAppUser, and then
 * opens FitAppHomeTabsActivity. onCreate first checks for a saved user and, if one exists, goes
 * straight to the home tabs. Otherwise it sets up three input buttons: age and height open an
 * EnterValueDialog, and sex opens a dropdown popup. The done listener parses the button texts,
 * saves the user and finishes, so registration is not left on the back stack. The button texts are
 * the only copy of the entered values, and the instance state bundle carries them across
 * recreation.
 */
package com.ralvetia.fitapp.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

public class FitAppUserRegistrationActivity extends FragmentActivity {
	/**
	 * Parsed units preference; here it only decides whether the height label ends in cm or in.
	 */
	private int unitsMode;
	private TextView edad, altura;
	private Button proceed, sexo;
	private PopupWindow popupWindow;
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration);
		// The preference is stored as a string that defaults to "0", so it is parsed before
		// comparing with Utils.UNITS_KG_CM.
		unitsMode = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						getString(R.string.preference_units_key), "0"));
		// A saved user means registration already happened, so the screen forwards and finishes
		// without wiring any of the inputs below.
		if (FitAppUser.loadUser(this.getApplicationContext()) != null) {
			startActivity(new Intent(this, FitAppHomeTabsActivity.class));
			FitAppUserRegistrationActivity.this.finish();
		} else {
			edad = (Button) this.findViewById(R.id.ageEdit);
			edad.setOnClickListener(showEnterDataListener);

			altura = (Button) this.findViewById(R.id.heightEdit);
			altura.setOnClickListener(showEnterDataListener);
			String height = getString(R.string.height);
			if (unitsMode == Utils.UNITS_KG_CM)
				height += " (cm)";
			else
				height += " (in)";
			TextView altText = (TextView) this.findViewById(R.id.heightLabel);
			altText.setText(height);

			sexo = (Button) this.findViewById(R.id.genEdit);
			sexo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDropDownPopup(v);
				}
			});
			// Male is the starting choice; the done listener treats any other text as female.
			sexo.setText(R.string.male);

			proceed = (Button) this.findViewById(R.id.registerDone);
			proceed.setOnClickListener(doneListener);

			// Restoring after the defaults are set lets the saved texts replace the initial "male"
			// and empty labels.
			if (savedInstanceState != null) {
				edad.setText(savedInstanceState.getString("age"));
				altura.setText(savedInstanceState.getString("height"));
				sexo.setText(savedInstanceState.getString("sex"));
			}
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
			
			// The interstitial is only preloaded here; displayInterstitial shows it later if
			// loading has finished.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest2 = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest2);
		}
	}
	
	/**
	 * Does nothing when the ad has not finished loading, so callers need not check readiness
	 * first.
	 */
	public void displayInterstitial() {
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	  }
	}

	/**
	 * Uses the same three keys that onCreate reads back, since the button texts are the only
	 * holders of the entered values.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("age", edad.getText().toString());
		outState.putString("height", altura.getText().toString());
		outState.putString("sex", sexo.getText().toString());
	}

	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees each visible session of this
		// screen.
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Empty or non-numeric text makes Integer.valueOf throw, which shows a toast and
				// leaves the user unsaved and the screen open; e.g. "30", "175" and the male label
				// build FitAppUser(30, 175, Hombre).
				int edadVal = Integer.valueOf(edad.getText().toString());
				int alturaVal = Integer.valueOf(altura.getText().toString());
				FitAppUser.Sexo sexoVal = sexo.getText().toString()
						.equals(getString(R.string.male)) ? FitAppUser.Sexo.Hombre
						: FitAppUser.Sexo.Mujer;

				FitAppUser user = new FitAppUser(edadVal, alturaVal, sexoVal);
				user.saveUser(FitAppUserRegistrationActivity.this
						.getApplicationContext());

				startActivity(new Intent(FitAppUserRegistrationActivity.this,
						FitAppHomeTabsActivity.class));
				// Finishing after starting the home tabs means back from there does not return to
				// registration.
				FitAppUserRegistrationActivity.this.finish();
			} catch (NumberFormatException e) {
				Toast.makeText(FitAppUserRegistrationActivity.this,
						R.string.enter_right_values, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Shared by the age and height buttons: the pressed button's id picks the dialog mode, and the
	 * chosen value is written back to that same button.
	 */
	public View.OnClickListener showEnterDataListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Button b = (Button) v;
			// Input mode of the value dialog: 3 for age, 1 otherwise
			int mode;
			switch (b.getId()) {
			case R.id.ageEdit:
				mode = 3;
				break;
			default:
				mode = EnterValueDialog.DIALOG_TYPE_MEASURE;
				break;
			}
			// Stays 0 when the button text is not an integer, such as a label shown before any
			// value was chosen.
			int previous = 0;
			try {
				previous = Integer.valueOf((b).getText().toString());
			} catch (NumberFormatException e) {

			}
			EnterValueDialog dialog = new EnterValueDialog(
					FitAppUserRegistrationActivity.this, mode, previous);
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener() {
				public void onValueSet(int value) {
					b.setText(Integer.toString(value));
				}
			});
			dialog.show();
		}
	};

	/**
	 * Builds a fresh popup on each click, as wide as the tapped button and listing
	 * R.array.genre_array. Picking a row copies its text onto the sex button, and the popup is
	 * kept in a field so the item listener can dismiss it.
	 */
	private void showDropDownPopup(View v) {
		LayoutInflater layoutInflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_dropdown, null);
		final String[] data = getResources().getStringArray(R.array.genre_array);
		ListView listView = (ListView) popupView.findViewById(R.id.listPopup);
		listView.setAdapter(new ArrayAdapter<String>(v.getContext(),
				R.layout.dropdown_text, data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				sexo.setText(data[position]);
				popupWindow.dismiss();
			}
		});
		popupWindow = new PopupWindow(popupView, v.getMeasuredWidth(),
				LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(v.getContext().getResources()
				.getDrawable(R.drawable.popup_filter_grey));
		// Together with the focusable flag and background, this lets a tap outside the popup close
		// it without a choice.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(v);
	}
}
