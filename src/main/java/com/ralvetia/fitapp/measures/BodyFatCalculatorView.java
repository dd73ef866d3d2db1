/*
 * Estimates body fat percentage from tape measurements and places the result in one of six body
 * categories by sex. Measurement fields start at "0" and are edited through EnterValueDialog. The
 * calculate button parses them, multiplies by 2.54 unless the units preference is centimetres, and
 * calls the man or woman formula depending on the checked radio button. A result in range sets
 * bmc, shows the percentage and category name, slides the indicator arrow to that category's
 * precomputed offset, and reveals the save button. Saving stores bmc on the saved FitAppUser and
 * notifies the host activity through OnBmcSavedListener.
 */
package com.ralvetia.fitapp.measures;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.model.measures.CategoryInterval;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.view.EnterValueDialog;

public class BodyFatCalculatorView extends Fragment {
	/**
	 * Label resources in the same order as both interval arrays, so one category index picks the
	 * name, the interval and the indicator position.
	 */
	private static final int[] CATEGORY_NAMES = { R.string.bodybuilder,
			R.string.skinny, R.string.athletic, R.string.normal,
			R.string.overweight, R.string.obese };
	/**
	 * Six ranges per sex, from leanest to heaviest; the lookup returns the first interval that
	 * accepts the value, or -1 when none does.
	 */
	private static final CategoryInterval[] manCategoryIntervals = {
			new CategoryInterval(3, 7), new CategoryInterval(7, 10),
			new CategoryInterval(10, 13), new CategoryInterval(13, 17),
			new CategoryInterval(17, 25), new CategoryInterval(25, 100) };
	private static final CategoryInterval[] womanCategoryIntervals = {
			new CategoryInterval(9, 14), new CategoryInterval(14, 17),
			new CategoryInterval(17, 20), new CategoryInterval(20, 27),
			new CategoryInterval(27, 31), new CategoryInterval(31, 100) };
	private TextView cintura, cuello, altura, cadera;
	private ImageView indicator, save;
	private OnBmcSavedListener mListener;
	private TextView cinturaUnit, cuelloUnit, alturaUnit, caderaUnit;
	private int unitsMode;
	/**
	 * optionSelected holds the checked radio id; idViewSelected records which measurement field
	 * opened the dialog, so the dialog callback updates that field.
	 */
	private int optionSelected, idViewSelected;
	private DisplayMetrics metrics;
	private String[] categoryNames = new String[CATEGORY_NAMES.length];
	/**
	 * Horizontal indicator offsets in pixels, one per category, filled by
	 * populateCategoryPositions.
	 */
	private float[] categoryPos = new float[6];
	/**
	 * Stays -1 until a calculation runs; the save listener stores whatever value is held here.
	 */
	private int bmc = -1;
	private Animation animation;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Label strings are resolved once here, so the calculate methods can index them directly.
		for (int i = 0; i < CATEGORY_NAMES.length; i++) {
			this.categoryNames[i] = getString(CATEGORY_NAMES[i]);
		}
		unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString(
				getString(R.string.preference_units_key), "0"));
		metrics = getResources().getDisplayMetrics();
		populateCategoryPositions();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)

	{
		ScrollView calculatorLayout = (ScrollView) inflater.inflate(
				R.layout.calculator, null);
		// onCreateView runs before onActivityCreated, so the unitsMode field is not set yet and
		// the preference is read again into a local.
		int unitsModeLocal = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(calculatorLayout.getContext())
				.getString(getString(R.string.preference_units_key), "0"));

		String s;
		if (unitsModeLocal == Utils.UNITS_KG_CM)
			s = " (cm)";
		else
			s = " (in)"; 

		cinturaUnit = (TextView) calculatorLayout.findViewById(R.id.waistLabel);
		cinturaUnit.setText(getString(R.string.waist) + s);
		cuelloUnit = (TextView) calculatorLayout.findViewById(R.id.neckLabel);
		cuelloUnit.setText(getString(R.string.neck) + s);
		alturaUnit = (TextView) calculatorLayout.findViewById(R.id.heightLabel);
		alturaUnit.setText(getString(R.string.height) + s);
		caderaUnit = (TextView) calculatorLayout.findViewById(R.id.hipLabel);
		caderaUnit.setText(getString(R.string.hip) + s);

		cintura = (TextView) calculatorLayout.findViewById(R.id.waistCm);
		cintura.setOnClickListener(showEnterValueDialog);
		cintura.setText("0");
		cuello = (TextView) calculatorLayout.findViewById(R.id.neckCm);
		cuello.setOnClickListener(showEnterValueDialog);
		cuello.setText("0");
		altura = (TextView) calculatorLayout.findViewById(R.id.heightCm);
		altura.setOnClickListener(showEnterValueDialog);
		altura.setText("0");
		cadera = (TextView) calculatorLayout.findViewById(R.id.hipCm);
		cadera.setOnClickListener(showEnterValueDialog);
		cadera.setText("0");
		RadioGroup sex = (RadioGroup) calculatorLayout
				.findViewById(R.id.genderGroup);
		// The default man choice is made before the listener is attached, so it does not set
		// optionSelected; the read after the restore block covers that.
		sex.clearCheck();
		sex.check(R.id.radioMan);
		sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				optionSelected = checkedId;
				switch (checkedId) {
				case R.id.radioMan:
					caderaUnit.setVisibility(View.GONE);
					cadera.setVisibility(View.GONE);
					break;
				case R.id.radioWoman:
					caderaUnit.setVisibility(View.VISIBLE);
					cadera.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});
		if (savedInstanceState != null) {
			cintura.setText(savedInstanceState
					.getString("waistText"));
			cuello.setText(savedInstanceState
					.getString("neckText"));
			altura.setText(savedInstanceState
					.getString("heightText"));
			cadera.setText(savedInstanceState
					.getString("hipText"));
			sex.check(savedInstanceState
					.getInt("idGender"));
		}
		// Syncs optionSelected with either the default or the restored checked button, neither of
		// which passed through the listener.
		optionSelected = sex.getCheckedRadioButtonId();
		final TextView result = (TextView) calculatorLayout
				.findViewById(R.id.calcLabel);
		ImageView calculate = (ImageView) calculatorLayout
				.findViewById(R.id.calcButton);
		calculate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					int enteredCintura = Integer.valueOf(cintura.getText()
							.toString());
					int enteredCuello = Integer.valueOf(cuello.getText().toString());
					int enteredAltura = Integer.valueOf(altura.getText().toString());
					// The formulas take centimetres; values entered in inches are converted
					float toCm = (unitsMode == Utils.UNITS_KG_CM) ? 1 : 2.54f;
					if (optionSelected == R.id.radioWoman) {
						int enteredCadera = Integer.valueOf(cadera.getText()
								.toString());
						// The hip text is parsed only for women, so an empty or unparsable hip
						// field never blocks a man's calculation.
						calculateWoman(enteredCintura * toCm, enteredCuello * toCm, enteredAltura * toCm, enteredCadera * toCm, result);
					} else
						calculateMan(enteredCintura * toCm, enteredCuello * toCm, enteredAltura * toCm, result);
				} catch (NumberFormatException e1) {
					Toast.makeText(BodyFatCalculatorView.this.getActivity(),
							R.string.enter_right_values, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		save = (ImageView) calculatorLayout.findViewById(R.id.saveFatButton);
		save.setOnClickListener(saveListener);
		indicator = (ImageView) calculatorLayout
				.findViewById(R.id.indicatorCategory);
		return calculatorLayout;
	}

	/**
	 * Relabels the units using the unitsMode read in onActivityCreated, so the labels match the
	 * units the calculation will apply.
	 */
	public void onResume() {
		super.onResume();
		String s;
		if (unitsMode == Utils.UNITS_KG_CM)
			s = " (cm)";
		else
			s = " (in)";
		this.cinturaUnit.setText(this.getString(R.string.waist) + s);
		this.cuelloUnit.setText(this.getString(R.string.neck) + s);
		this.alturaUnit.setText(this.getString(R.string.height) + s);
		this.caderaUnit.setText(this.getString(R.string.hip) + s);
	}

	/**
	 * Keeps the four field texts and the checked radio id under the keys that onCreateView
	 * restores.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("waistText", cintura.getText()
				.toString());
		outState.putString("neckText", cuello.getText()
				.toString());
		outState.putString("heightText", altura.getText()
				.toString());
		outState.putString("hipText", cadera.getText().toString());
		outState.putInt("idGender", optionSelected);
	}

	/**
	 * Splits the screen width minus a 40dp arrow margin into six equal slots and stores each
	 * slot's centre. E.g. 1080px at density 3 gives a 120px margin and 160px slots, so the centres
	 * are 80, 240, 400, 560, 720 and 880.
	 */
	private void populateCategoryPositions() {
		new Thread() {
			public void run() {
				float arrowMargin = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
				float separateCategoriesWidth = (metrics.widthPixels - arrowMargin) / 6;
				categoryPos[0] = separateCategoriesWidth / 2;
				for (int i = 1; i < categoryPos.length; i++) {
					categoryPos[i] = categoryPos[i - 1]
							+ separateCategoriesWidth;
				}
			}
		}.start();
	}

	// Body fat percentage from waist, neck and height circumferences
	private void calculateMan(float cmCintura, float cmCuello, float cmAltura,
            TextView result) {
		// E.g. waist 90, neck 38, height 180 cm: log10(52)≈1.716 and log10(180)≈2.255 give a
		// divisor of about 1.0536. Then 495/1.0536≈469.8, minus 450 is 19.8, truncated to 19,
		// which falls in the 17–25 interval at index 4.
		bmc = (int) (495 / (1.0324f-0.19077f*Math.log10(cmCintura-cmCuello) +
				0.15456f*Math.log10(cmAltura)) - 450);
        int posCategory = getCategoryForMan(bmc);
        // -1 means the percentage fits no interval, so a toast is shown, the save button stays
        // hidden, and bmc keeps the out-of-range value.
        if(posCategory !=-1){
            result.setText(bmc+"% \n" + categoryNames[posCategory]);
            // Moves the arrow right from its layout position by the category's offset; fillAfter
            // keeps it there once the 750 ms animation ends.
            animation = new TranslateAnimation(0, categoryPos[posCategory], 0, 0);
            animation.setDuration(750);
            animation.setFillAfter(true);
            indicator.startAnimation(animation);
            save.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this.getActivity(), R.string.enter_right_values, Toast.LENGTH_SHORT).show();
        }
    }

	// Body fat percentage from waist, hip, neck and height circumferences
	private void calculateWoman(float cmCintura, float cmCuello,
			float cmAltura, float cmCadera, TextView result) {
		// E.g. waist 75, hip 95, neck 33, height 165 cm: log10(137)≈2.137 and log10(165)≈2.218
		// give a divisor of about 1.038. Then 495/1.038≈476.9 gives 26, which falls in the 20–27
		// interval at index 3.
		bmc = (int) (495 / (1.29579f-0.35004f*Math.log10(cmCintura+cmCadera-cmCuello) +
				0.221f*Math.log10(cmAltura)) - 450);
        int posCategory = getCategoryForWoman(bmc);
        if(posCategory !=-1){
            result.setText(bmc+"% \n" + categoryNames[posCategory]);
            animation = new TranslateAnimation(0, categoryPos[posCategory], 0, 0);
            animation.setDuration(750);
            animation.setFillAfter(true);
            indicator.startAnimation(animation);
            save.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this.getActivity(), R.string.enter_right_values, Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Loads the saved user, overwrites its bmc with the last calculated value, saves it back, and
	 * then tells the host activity.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View v) {
			FitAppUser user = FitAppUser.loadUser(BodyFatCalculatorView.this
					.getActivity().getApplicationContext());
            user.setBmc(bmc);
            user.saveUser(BodyFatCalculatorView.this
            		.getActivity().getApplicationContext());
            Toast.makeText(BodyFatCalculatorView.this.getActivity(), R.string.bmc_saved, Toast.LENGTH_SHORT).show();
            mListener.onBmcSaved();
		}
	};

	/**
	 * Linear scan in category order, so when interval limits touch, the earlier category is
	 * checked first.
	 */
	private int getCategoryForMan(int result) {
		for (int i = 0; i < manCategoryIntervals.length; i++) {
			if (manCategoryIntervals[i].isInInterval(result)) {
				return i;
			}
		}
		return -1;
	}
	
	private int getCategoryForWoman(int result) {
		for (int i = 0; i < womanCategoryIntervals.length; i++) {
			if (womanCategoryIntervals[i].isInInterval(result)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Remembers the tapped field, then opens the measure dialog seeded with that field's number; 0
	 * is replaced by 1 as the starting value.
	 */
	private View.OnClickListener showEnterValueDialog = new View.OnClickListener() {
		public void onClick(View v) {
			idViewSelected = v.getId();
			int initialValue = Integer.valueOf(((TextView) v).getText()
					.toString());
			EnterValueDialog dialog = new EnterValueDialog(
					BodyFatCalculatorView.this.getActivity(),
					EnterValueDialog.DIALOG_TYPE_MEASURE,
					(initialValue == 0) ? 1 : initialValue);
			dialog.setOnValueSetListener(new EnterValueDialog.OnValueSetListener() {
				public void onValueSet(int value) {
					switch (idViewSelected) {
					case R.id.waistCm:
						cintura.setText(Integer.toString(value));
						break;
					case R.id.neckCm:
						cuello.setText(Integer.toString(value));
						break;
					case R.id.heightCm:
						altura.setText(Integer.toString(value));
						break;
					case R.id.hipCm:
						cadera.setText(Integer.toString(value));
						break;
					}
				}
			});
			dialog.show();
		}
	};

	/**
	 * Implemented by the host activity so it can react after a body fat value is stored.
	 */
	public interface OnBmcSavedListener {
		void onBmcSaved();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the exception is swallowed and
			// mListener stays null.
			mListener = (OnBmcSavedListener) activity;
		} catch (ClassCastException e) {
		}
	}

}
