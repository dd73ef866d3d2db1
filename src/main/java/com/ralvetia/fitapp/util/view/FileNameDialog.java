/*
 * Asks for a file name, then writes either a copy of the app database or CSV exports of exercises
 * and/or foods into a "4Fitting" folder on external storage. The constructor resolves the
 * muscle-group and exercise-type labels once and prefills the name fields for the dialog type. On
 * OK the dialog dismisses itself and dispatches the work. A backup runs directly in the click
 * handler through SQLiteDatabaseHelper.exportDatabase. Each CSV export runs as an AsyncTask that
 * shows a progress dialog and ends with a toast. The combined type starts both tasks, and each one
 * reads its own name field.
 */
package com.ralvetia.fitapp.util.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.fitapp.R;
import com.ralvetia.fitapp.util.Utils;
import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;
import com.ralvetia.fitapp.util.file.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileNameDialog extends Dialog {

	public static final int DIALOG_TYPE_BACKUP = 0;
	public static final int DIALOG_TYPE_EX_CSV = 1;
	public static final int DIALOG_TYPE_FOOD_CSV = 2;
	public static final int DIALOG_TYPE_EX_FOOD_CSV = 3;

	/**
	 * Indexed by exercise type id minus 1, so type id 1 maps to the first entry.
	 */
	private static final int[] EXERCISE_TYPES = { R.string.ex_type_reps_weight,
			R.string.ex_type_reps, R.string.ex_type_cardio };

	/**
	 * Indexed directly by muscle-group id, so id 0 maps to the "none" label and valid ids run from
	 * 0 to 10.
	 */
	private static final int[] MUSCLES_GROUP = { R.string.none,
			R.string.shoulder_group, R.string.back_group, R.string.chest_group,
			R.string.triceps_group, R.string.forearm_group,
			R.string.biceps_group, R.string.abdominal_group,
			R.string.buttocks_group, R.string.upper_leg_group,
			R.string.lower_leg_group };

	private Context context;
	/**
	 * Localized labels filled in the constructor; the export loop looks them up by id.
	 */
	private String[] musclesGroup = new String[MUSCLES_GROUP.length];
	private String[] exTypes = new String[EXERCISE_TYPES.length];

	public FileNameDialog(Context c, final int typeDialog) {
		super(c, R.style.FittingDialogTheme);
		setContentView(R.layout.filename_dialog);

		context = c;
		setCancelable(false);

		for (int i = 0, length = musclesGroup.length; i < length; i++) {
			musclesGroup[i] = context.getString(MUSCLES_GROUP[i]);
		}

		for (int i = 0, length = exTypes.length; i < length; i++) {
			exTypes[i] = context.getString(EXERCISE_TYPES[i]);
		}

		final EditText fileName1 = (EditText) findViewById(R.id.filenameEdit);
		final EditText fileName2 = (EditText) findViewById(R.id.filenameEdit_bis);

		String text = "";

		// There is no default branch. An unknown type leaves the label empty and the name field
		// blank, and fileName2 is made visible only for the combined type.
		switch (typeDialog) {
		case DIALOG_TYPE_BACKUP:
			text = context.getString(R.string.backup_file_name);
			fileName1.setText("4F_backup.db");
			break;
		case DIALOG_TYPE_EX_CSV:
			text = context.getString(R.string.csv_file_name);
			fileName1.setText(context.getString(R.string.ex_csv) + ".csv");
			break;
		case DIALOG_TYPE_FOOD_CSV:
			text = context.getString(R.string.csv_file_name);
			fileName1.setText(context.getString(R.string.food_csv) + ".csv");
			break;
		case DIALOG_TYPE_EX_FOOD_CSV:
			text = context.getString(R.string.csv_file_names);
			fileName1.setText(context.getString(R.string.ex_csv) + ".csv");
			fileName2.setVisibility(View.VISIBLE);
			fileName2.setText(context.getString(R.string.food_csv) + ".csv");
			break;
		}

		TextView introText = (TextView) findViewById(R.id.filenameLabel);
		introText.setText(text);

		Button okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The EditTexts keep their text after the dialog is dismissed, so the names are
				// still read correctly below.
				dismiss();

				switch (typeDialog) {
				case DIALOG_TYPE_BACKUP:
					saveBackup(fileName1.getText().toString());
					break;
				case DIALOG_TYPE_EX_CSV:
					new ExportExercisesToCSVTask().execute(fileName1.getText()
							.toString());
					break;
				case DIALOG_TYPE_FOOD_CSV:
					new ExportFoodToCSVTask().execute(fileName1.getText()
							.toString());
					break;
				// Two independent tasks are started, and each one has its own progress dialog and
				// result toast.
				case DIALOG_TYPE_EX_FOOD_CSV:
					new ExportExercisesToCSVTask().execute(fileName1.getText()
							.toString());
					new ExportFoodToCSVTask().execute(fileName2.getText()
							.toString());
					break;
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
	
	private void saveBackup(String fileName) {
		// When external storage is not writable the method returns without writing anything or
		// showing a toast.
		if (Utils.isExternalStorageWritable()) {
			File exportDir = new File(Environment.getExternalStorageDirectory(), "4Fitting");
			if (!exportDir.exists())
				exportDir.mkdirs();
			// ".db" is appended only when the name contains it nowhere: "mydata" becomes
			// "mydata.db", while "x.db.old" is kept as it is.
			if (!fileName.contains(".db"))
				fileName = fileName + ".db";
			File newDb = new File(exportDir, fileName);
			try {
				SQLiteDatabaseHelper dbHelper = SQLiteDatabaseHelper
						.getInstance(context);
				dbHelper.exportDatabase(newDb);
				Toast.makeText(context, R.string.backup_saved,
						Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "Error de exportacion",
						e);
				Toast.makeText(context, R.string.error_save_backup,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class ExportExercisesToCSVTask extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * Created with the outer dialog's context when the task object is built; it is shown in
		 * onPreExecute and dismissed in onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(context.getString(R.string.exporting));
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			File exportDir = new File(Environment.getExternalStorageDirectory(), "4Fitting");
			if (!exportDir.exists())
				exportDir.mkdirs();

			
			String fileName = args[0];
			// Same suffix rule as the backup: ".csv" is appended only when the name does not
			// already contain it.
			if (!fileName.contains(".csv"))
				fileName = fileName + ".csv";
			File file = new File(exportDir, fileName);
			try {
				String[] columns = new String[] {
						"_id",
						"nombre",
						"descripcion",
						"idGrupoMuscular",
						"idTipoEjercicio",
						"creadoPorUsuario" };
				CSVWriter csvWrite = new CSVWriter(new FileWriter(file));

				SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(context)
						.getReadableDatabase();
				// Only rows with eliminado = 0 are read, and the column order matches the columns
				// array, which the index-based getters below depend on.
				Cursor curCSV = db.query(
						"ejercicios", columns,
						"eliminado = 0",
						null, null, null, null);

				String[] columnNames = curCSV.getColumnNames();

				// The _id column is left out of the exported header
				String[] realColumnNames = {
						columnNames[1], columnNames[2], columnNames[3],
						columnNames[4], columnNames[5] };

				csvWrite.writeNext(realColumnNames);

				// One array is reused for every row, and all five of its slots are overwritten for
				// each exercise.
				String[] arrStr = new String[realColumnNames.length];

				while (curCSV.moveToNext()) {
					// Column 0 is _id; it is used only to fetch the extra muscles linked to this
					// exercise.
					int idEx = curCSV.getInt(0);
					Cursor muscleCur = db
							.query("musculosEnEjercicio",
									new String[] { "idMusculo" },
									"idEjercicio"
											+ " = " + idEx, null, null, null,
									null);
					int musclesSize = muscleCur.getCount();
					String[] musclesNames = null;
					if (musclesSize > 0) {
						musclesNames = new String[muscleCur.getCount()];
						muscleCur.moveToFirst();
						for (int i = 0; i < musclesSize; i++) {
							// Each linked idMusculo is turned into a label through the
							// musclesGroup array.
							musclesNames[i] = musclesGroup[muscleCur.getInt(0)];
							muscleCur.moveToNext();
						}
					}
					muscleCur.close();
					arrStr[0] = curCSV.getString(1);
					arrStr[1] = curCSV.getString(2);
					// The main muscle-group id indexes the labels directly, so 0 yields the "none"
					// label.
					arrStr[2] = musclesGroup[curCSV.getInt(3)];
					// Exercise type ids are one-based: id 3 reads exTypes[2], the cardio label.
					arrStr[3] = exTypes[curCSV.getInt(4) - 1];
					// A creadoPorUsuario value of 0 becomes the localized "no", and any other
					// value becomes "yes".
					arrStr[4] = curCSV.getInt(5) == 0 ? context
							.getString(R.string.no) : context
							.getString(R.string.yes);
					// Extra muscles are appended after the five fixed fields, so a data row can be
					// longer than the header: two muscles give seven fields.
					if (musclesNames != null) {
						int sizeStr = arrStr.length;
						int sizeMuscles = musclesNames.length;
						String[] result = new String[sizeStr + sizeMuscles];
						System.arraycopy(arrStr, 0, result, 0, sizeStr);
						System.arraycopy(musclesNames, 0, result, sizeStr,
								sizeMuscles);

						csvWrite.writeNext(result);
					} else {
						csvWrite.writeNext(arrStr);
					}
				}
				curCSV.close();
				csvWrite.close();
			} catch (SQLException sqlEx) {
				Log.e("FitAppHomeTabActivity", sqlEx.getMessage(), sqlEx);
				return false;
			} catch (IOException e) {
				Log.e("FitAppHomeTabActivity", e.getMessage(), e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The progress dialog is dismissed only if it is still showing.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(context, R.string.export_done,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_export,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Exports the food rows with eliminado = 0 into one CSV. The header is the queried column
	 * names, and creadoPorUsuario is turned into a yes or no label.
	 */
	public class ExportFoodToCSVTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(context.getString(R.string.exporting));
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			File exportDir = new File(Environment.getExternalStorageDirectory(), "4Fitting");
			if (!exportDir.exists())
				exportDir.mkdirs();

			String fileName = args[0];
			if (!fileName.contains(".csv"))
				fileName = fileName + ".csv";
			File file = new File(exportDir, fileName);
			try {
				String[] columns = new String[] {
						"nombre",
						"proteinasKg",
						"proteinasLbs",
						"carbohidratosKg",
						"carbohidratosLbs",
						"grasasKg",
						"grasasLbs",
						"caloriasKg",
						"caloriasLbs",
						"descripcion",
						"creadoPorUsuario" };
				CSVWriter csvWrite = new CSVWriter(new FileWriter(file));

				SQLiteDatabase db = SQLiteDatabaseHelper.getInstance(context)
						.getReadableDatabase();
				Cursor curCSV = db.query("alimentos",
						columns,
						"eliminado = 0",
						null, null, null, null);
				// The header is the eleven column names in the order of the columns array, with
				// none left out.
				csvWrite.writeNext(curCSV.getColumnNames());
				while (curCSV.moveToNext()) {
					// Columns 0 to 9 are written as strings, and column 10 is mapped to the
					// localized no or yes label.
					String arrStr[] = {
							curCSV.getString(0), curCSV.getString(1),
							curCSV.getString(2), curCSV.getString(3),
							curCSV.getString(4), curCSV.getString(5),
							curCSV.getString(6), curCSV.getString(7),
							curCSV.getString(8), curCSV.getString(9),
							curCSV.getInt(10) == 0 ? context
									.getString(R.string.no) : context
									.getString(R.string.yes) };
					csvWrite.writeNext(arrStr);
				}
				curCSV.close();
				csvWrite.close();
			} catch (SQLException sqlEx) {
				Log.e("MainActivity", sqlEx.getMessage(), sqlEx);
				return false;
			} catch (IOException e) {
				Log.e("MainActivity", e.getMessage(), e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(context, R.string.export_done,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_export,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
