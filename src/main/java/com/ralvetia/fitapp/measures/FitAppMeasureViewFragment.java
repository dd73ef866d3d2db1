/*
 * Shows the user's latest non-target measurement on the body diagram. onCreateView inflates the
 * layout and takes the label list from FitAppBodyMeasureView. onActivityCreated reads the units
 * preference to choose suffixes, shows height and stored body fat from the saved user, and then
 * starts a background query for the newest row. The task fills every label from that row, or shows
 * "..." placeholders when none exists. unitsMode and the suffixes are set before the task starts
 * because both of its steps read them.
 */
package com.ralvetia.fitapp.measures;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.model.FitAppUser;
import com.ralvetia.fitapp.model.measures.FitAppMeasure;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

import java.util.List;

public class FitAppMeasureViewFragment extends Fragment {

	private TextView heightPart;
	private TextView weightPart;
	private TextView bmcPart;
	
	/**
	 * Same list the diagram view draws lines for. Indexes 0 to 8 follow that view's order.
	 */
	private List<TextView> bodyParts;
	
	/**
	 * Set on the main thread in onActivityCreated and read by doInBackground to choose the
	 * columns.
	 */
	private int unitsMode;
	
	private String lengthLabel;
	private String weightLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The preference is stored as a string and parsed, with "0" when unset. A non-numeric
		// value makes Integer.valueOf throw NumberFormatException.
		unitsMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.preference_units_key), "0"));
		
		// Any value other than UNITS_KG_CM falls back to inches and pounds.
		if(unitsMode == Utils.UNITS_KG_CM) {
			lengthLabel = " cm";
			weightLabel = " Kg";
		} else {
			lengthLabel = " in";
			weightLabel = " Lbs";
		}
		
		FitAppUser user = FitAppUser.loadUser(getActivity().getApplicationContext());
		// Shown right away; replaced by the measurement's height if a row is found.
		heightPart.setText(getString(R.string.height) + ": " + Integer.toString(user.getAltura()) + lengthLabel);
		// A stored value of -1 leaves the body-fat label as inflated.
		if(user.getBmc() != -1)
			bmcPart.setText(getString(R.string.fat_view) + ": " + Integer.toString(user.getBmc()) + " %");
		
		// Started last so unitsMode and the labels are ready when it runs.
		new SearchLastMeasureTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.measure_body_view, null);
		
		FitAppBodyMeasureView view = (FitAppBodyMeasureView)v.findViewById(R.id.measureBodyView);
		bodyParts = view.getBodyParts();
		
		weightPart = (TextView)v.findViewById(R.id.textWeight);
		bmcPart = (TextView)v.findViewById(R.id.textBodyFat);
		heightPart = (TextView)v.findViewById(R.id.textHeight);
		
		return v;
	}
	
	private class SearchLastMeasureTask extends AsyncTask<Void, Void, FitAppMeasure> {
		@Override
		protected FitAppMeasure doInBackground(Void... params) {
			SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(getActivity()).getReadableDatabase();
			// The indexes below depend on this order. Each imperial column sits one index after
			// its metric twin, and grasaCorporal at 6 serves both modes.
			String[] columns = new String[] {"_id","fecha","alturaCm","alturaIn","pesoKg","pesoLbs","grasaCorporal","pechoCm","pechoIn","brazosCm","brazosIn","hombrosCm","hombrosIn","cinturaCm","cinturaIn","caderaCm","caderaIn","antebrazoCm","antebrazoIn","cuelloCm","cuelloIn","musloCm","musloIn","gemeloCm","gemeloIn"};
			// Only non-target rows are read, newest fecha first, so the first row is the latest
			// measurement.
			Cursor c = db.query("medidas", columns, "esTarget = 0" , null, null, null, "fecha DESC");
			FitAppMeasure lastMeasure;
			
			if(c.getCount() > 0) {
				c.moveToFirst();
				
				if(unitsMode == Utils.UNITS_KG_CM) {
					// Metric columns: 2, 4, 6 and then the odd indexes 7 to 23.
					lastMeasure = new FitAppMeasure(c.getLong(1)
												  , c.getInt(2) //Altura
												  , c.getInt(4) //Peso
												  , c.getInt(6) //Grasa corporal
												  , c.getInt(7) //Pecho
												  , c.getInt(9) //Brazos
												  , c.getInt(11) //Hombros
												  , c.getInt(13) //Cintura
												  , c.getInt(15) //Cadera
												  , c.getInt(17) //Antebrazo
												  , c.getInt(19) //Cuello
												  , c.getInt(21) //Muslo
												  , c.getInt(23) //Gemelo
												  , 0);
				} else {
					// Imperial columns: 3, 5, the shared 6 and then the even indexes 8 to 24.
					lastMeasure = new FitAppMeasure(c.getLong(1)
												  , c.getInt(3) //Altura
												  , c.getInt(5) //Peso
												  , c.getInt(6) //Grasa corporal
												  , c.getInt(8) //Pecho
												  , c.getInt(10) //Brazos
												  , c.getInt(12) //Hombros
												  , c.getInt(14) //Cintura
												  , c.getInt(16) //Cadera
												  , c.getInt(18) //Antebrazo
												  , c.getInt(20) //Cuello
												  , c.getInt(22) //Muslo
												  , c.getInt(24) //Gemelo
												  , 0);
				}
			} else 
				lastMeasure = null;
			
			// Only the cursor is closed. The database comes from the shared helper and is left
			// open.
			c.close();
			
			return lastMeasure;
		}
		
		@Override
		public void onPostExecute(FitAppMeasure measure) {
			// The page may have been left or rebuilt while the query ran
			if(!isAdded())
				return;
			if(measure != null) {
				// Height and weight get unit suffixes; the body part labels show bare numbers.
				heightPart.setText(getString(R.string.height) + ": " + measure.getAltura() + lengthLabel);
				weightPart.setText(getString(R.string.weight) + ": " + measure.getPeso() + weightLabel);
				bmcPart.setText(getString(R.string.fat_view) + ": " + measure.getGrasaCorporal() + " %");
				bodyParts.get(0).setText(getString(R.string.shoulders) + ": " + measure.getHombros());
				bodyParts.get(1).setText(getString(R.string.neck) + ": " + measure.getCuello());
				bodyParts.get(2).setText(getString(R.string.chest) + ": " + measure.getPecho());
				bodyParts.get(3).setText(getString(R.string.arms) + ": " + measure.getBrazos());
				bodyParts.get(4).setText(getString(R.string.forearm) + ": " + measure.getAntebrazo());
				bodyParts.get(5).setText(getString(R.string.hip) + ": " + measure.getCadera());
				bodyParts.get(6).setText(getString(R.string.waist) + ": " + measure.getCintura());
				bodyParts.get(7).setText(getString(R.string.calf) + ": " + measure.getGemelo());
				bodyParts.get(8).setText(getString(R.string.thigh) + ": " + measure.getMuslo());
			} else {
				// Height is not touched here and keeps the value set from the user profile.
				weightPart.setText(getString(R.string.weight) + ": " + "...");
				bmcPart.setText(getString(R.string.fat_view) + ": " + "...");
				
				bodyParts.get(0).setText(getString(R.string.shoulders) + ": " + "...");
				bodyParts.get(1).setText(getString(R.string.neck) + ": " + "...");
				bodyParts.get(2).setText(getString(R.string.chest) + ": " + "...");
				bodyParts.get(3).setText(getString(R.string.arms) + ": " + "...");
				bodyParts.get(4).setText(getString(R.string.forearm) + ": " + "...");
				bodyParts.get(5).setText(getString(R.string.hip) + ": " + "...");
				bodyParts.get(6).setText(getString(R.string.waist) + ": " + "...");
				bodyParts.get(7).setText(getString(R.string.calf) + ": " + "...");
				bodyParts.get(8).setText(getString(R.string.thigh) + ": " + "...");
			}
		}
	}
}
