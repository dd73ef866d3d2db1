/*
 * Holds app-wide constants (database column and table names, unit codes and labels, backup and
 * export file naming, stats interval codes, sharing text pieces, activity request codes and loader
 * ids) plus small static helpers that read the app's version code, copy one file stream into
 * another and check external storage state. Nothing here keeps state; the constants only work
 * because every caller uses the same value for the same purpose, so changing one string or code
 * here changes it everywhere it is used.
 */
package com.ralvetia.fitapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * No instance state; all members are static and used through the class name.
 */
public class Utils {

	//KEYS de base de datos
	public static final String FIELD_ID = "_id";
	/**
	 * Column names are literal identifiers: many measures come in metric and imperial pairs
	 * (Kg/Lbs, Cm/In) and some in Prog and Real pairs, so code choosing a column must pick the
	 * right unit and the right member of each pair.
	 */
	public static final String FIELD_ID_MUSCGROUP = "idGrupoMuscular";
	public static final String FIELD_ID_MUSC = "idMusculo";
	public static final String FIELD_ID_FOOD = "idAlimento";
	public static final String FIELD_ID_EXTYPE = "idTipoEjercicio";
	public static final String FIELD_ID_ROUT = "idRutina";
	public static final String FIELD_ID_EX = "idEjercicio";
	public static final String FIELD_ID_MEAL = "idComida";
	public static final String FIELD_ID_MENU = "idMenu";
	public static final String FIELD_FAT_KG = "grasasKg";
	public static final String FIELD_FAT_LB = "grasasLbs";
	public static final String FIELD_PROT_KG = "proteinasKg";
	public static final String FIELD_PROT_LB = "proteinasLbs";
	public static final String FIELD_CARB_KG = "carbohidratosKg";
	public static final String FIELD_CARB_LB = "carbohidratosLbs";
	public static final String FIELD_CALOR_KG = "caloriasKg";
	public static final String FIELD_CALOR_LB = "caloriasLbs";
	public static final String FIELD_REPS = "repeticiones";
	public static final String FIELD_REPS_PROG = "repeticionesProg";
	public static final String FIELD_REPS_REAL = "repeticionesReal";
	public static final String FIELD_NUMSETS = "numSets";
	public static final String FIELD_NUMSETS_PROG = "numSetsProg";
	public static final String FIELD_NUMSETS_REAL = "numSetsReal";
	public static final String FIELD_TIME = "tiempo";
	public static final String FIELD_TIME_PROG = "tiempoProg";
	public static final String FIELD_TIME_REAL = "tiempoReal";
	public static final String FIELD_WEIGHT_KG = "pesoKg";
	public static final String FIELD_WEIGHT_LB = "pesoLbs";
	public static final String FIELD_QUANT_KG = "cantidadKg";
	public static final String FIELD_QUANT_LB = "cantidadLbs";
	public static final String FIELD_WEIGHT_PROG_KG = "pesoProgKg";
	public static final String FIELD_WEIGHT_PROG_LB = "pesoProgLbs";
	public static final String FIELD_QUANT_PROG_KG = "cantidadProgKg";
	public static final String FIELD_QUANT_PROG_LB = "cantidadProgLbs";
	public static final String FIELD_WEIGHT_REAL_KG = "pesoRealKg";
	public static final String FIELD_WEIGHT_REAL_LB = "pesoRealLbs";
	public static final String FIELD_QUANT_REAL_KG = "cantidadRealKg";
	public static final String FIELD_QUANT_REAL_LB = "cantidadRealLbs";
	public static final String FIELD_HOUR = "hora";
	public static final String FIELD_BODYFAT = "grasaCorporal";
	public static final String FIELD_NAME = "nombre";
	public static final String FIELD_DESC = "descripcion";
	public static final String FIELD_CUSTOM = "creadoPorUsuario";
	public static final String FIELD_DELETED = "eliminado";
	public static final String FIELD_DATE = "fecha";
	public static final String FIELD_TEMPLATE = "esPlantilla";
	public static final String FIELD_TARGET = "esTarget";
	public static final String FIELD_NECK_CM = "cuelloCm";
	public static final String FIELD_NECK_IN = "cuelloIn";
	public static final String FIELD_SHOULD_CM = "hombrosCm";
	public static final String FIELD_SHOULD_IN = "hombrosIn";
	public static final String FIELD_CHEST_CM = "pechoCm";
	public static final String FIELD_CHEST_IN = "pechoIn";
	public static final String FIELD_ARMS_CM = "brazosCm";
	public static final String FIELD_ARMS_IN = "brazosIn";
	public static final String FIELD_FORE_CM = "antebrazoCm";
	public static final String FIELD_FORE_IN = "antebrazoIn";
	public static final String FIELD_WAIST_CM = "cinturaCm";
	public static final String FIELD_WAIST_IN = "cinturaIn";
	public static final String FIELD_HIP_CM = "caderaCm";
	public static final String FIELD_HIP_IN = "caderaIn";
	public static final String FIELD_THIGH_CM = "musloCm";
	public static final String FIELD_THIGH_IN = "musloIn";
	public static final String FIELD_CALF_CM = "gemeloCm";
	public static final String FIELD_CALF_IN = "gemeloIn";
	public static final String FIELD_HEIGHT_CM = "alturaCm";
	public static final String FIELD_HEIGHT_IN = "alturaIn";

	//TABLAS de base de datos
	public static final String MEASURE_TABLE_NAME = "medidas";
	/**
	 * Table names are used as they stand in queries, so they must match the tables in the database
	 * file; renaming one here without changing the stored tables would make those queries fail.
	 */
	public static final String EX_TABLE_NAME = "ejercicios";
	public static final String EX_SP_TABLE_NAME = "ejerciciosEsporadicos";
	public static final String EX_ON_ROUT_TABLE_NAME = "ejerciciosRutina";
	public static final String EX_MUSCLES_TABLE_NAME = "musculosEnEjercicio";
	public static final String ROUT_TABLE_NAME = "rutinas";
	public static final String FOOD_TABLE_NAME = "alimentos";
	public static final String FOOD_SP_TABLE_NAME = "alimentosEsporadicos";
	public static final String FOOD_MEAL_TABLE_NAME = "alimentosEnComida";
	public static final String MEAL_TABLE_NAME = "comidas";
	public static final String MENU_TABLE_NAME = "menus";

	//UNIDADES de MEDIDA
	public static final int UNITS_KG_CM = 0;
	/**
	 * The two unit-system codes are 0 and 1, so a stored preference holding either value selects
	 * metric or imperial; the strings below are short unit labels.
	 */
	public static final int UNITS_LB_IN = 1;
	public static final String UNIT_LBS = "Lbs";
	public static final String UNIT_KG = "Kg";
	public static final String UNIT_CM = "cm";
	public static final String UNIT_INCHES = "in";
	public static final String UNIT_REPS = "reps";
	public static final String UNIT_GRS_LOW = "grs";
	public static final String UNIT_GRS = "GRS";

	//FITTING backups
	public static final String FITTING_BACKUP_FILE = "4F_backup";
	/**
	 * A backup file name is the base plus this extension, e.g. 4F_backup followed by .db gives
	 * 4F_backup.db; CSV exports use the .csv extension instead.
	 */
	public static final String FITTING_BACKUP_EXTENSION = ".db";
	public static final String CSV_FILE_EXTENSION = ".csv";
	public static final String EXPORTS_DIR = "4Fitting";

	//INTERVALOS de tiempo para las stats
	public static final int INTERVAL_7_DAYS = 0;
	/**
	 * Interval codes are indices 0 to 7, not day counts: INTERVAL_30_DAYS is 4, so turning a code
	 * into days needs a mapping rather than the raw value.
	 */
	public static final int INTERVAL_10_DAYS = 1;
	public static final int INTERVAL_14_DAYS = 2;
	public static final int INTERVAL_21_DAYS = 3;
	public static final int INTERVAL_30_DAYS = 4;
	public static final int INTERVAL_60_DAYS = 5;
	public static final int INTERVAL_90_DAYS = 6;
	public static final int INTERVAL_180_DAYS = 7;
	
	
	//TWITTER
	public static final String TWITTER_TWEET_URL = "https://twitter.com/intent/tweet?text=";
	public static final String TWITTER_VIA = "via=4Fitting";

	//CODES para checkear los resultados de startActivityForResult()
	public static final int NEW_FOOD_REQUEST = 0;
	/**
	 * Request codes 0 to 11 are all different so onActivityResult can tell which started activity
	 * is returning; a new request needs a value not already taken.
	 */
	public static final int PICK_FOOD_REQUEST = 1;
	public static final int NEW_MENU_REQUEST = 2;
	public static final int MENU_EAT_REQUEST = 3;
	public static final int NEW_EXERCISE_REQUEST = 4;
	public static final int PICK_EXERCISE_REQUEST = 5;
	public static final int NEW_ROUTINE_REQUEST = 6;
	public static final int EXERCISE_PERFORM_REQUEST = 7;
	public static final int BACKUP_PICK_REQUEST = 8;
	public static final int EX_CSV_PICK_REQUEST = 9;
	public static final int FOOD_CSV_PICK_REQUEST = 10;
	public static final int UNIT_PREFS_REQUEST = 11;

	//CODES para checkear los loaders (en las listas)
	public static final int ROUTINES_LOADER = 0;
	/**
	 * Loader ids 0 to 7 are different from each other for the same reason; they reuse the values
	 * of the request codes above, which are matched in a separate place.
	 */
	public static final int USER_ROUTINES_LOADER = 1;
	public static final int EXERCISES_LOADER = 2;
	public static final int EX_MUSCLES_LOADER = 3;
	public static final int MENUS_LOADER = 4;
	public static final int USER_MENUS_LOADER = 5;
	public static final int FOOD_LOADER = 6;
	public static final int TARGET_LOADER = 7; //para calcular targets

	/*
	 * Metodo para obtener el versionCode de la aplicacion.
	 */
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		// Looks up the app's own package with no extra flags and returns its versionCode;
		// NameNotFoundException is checked, so every caller has to catch or declare it.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
		return info.versionCode;
	}

	/**
	 * copia un archivo
	 * @param src - el archivo a copiar como inputStream
	 * @param dst - la ubicacion del destino a copiar como outputStream
	 * @throws IOException
	 */
	public static void copyFile(FileInputStream src, FileOutputStream dst) throws IOException{
		// Both channels are declared before the try so the finally block can close whichever of
		// them was obtained.
		FileChannel inChannel = null, outChannel = null;
		try{
			inChannel = src.getChannel();
			outChannel = dst.getChannel();
			// Asks to transfer every byte from position 0 up to the source's size into dst,
			// writing at dst's current position.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}finally{
			// The nested finally still closes outChannel when closing inChannel throws; an
			// exception thrown by either close replaces any earlier exception from the transfer.
			try{
				if (inChannel != null) inChannel.close();
			}finally{
				if (outChannel != null) outChannel.close();
			}
		}
	}

	
	/**
	 * Checks if external storage is available or mounted in read/write mode
	 * @return true si lo está en paar escribir y leer
	 * @return false si no
	 */
	public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount, an unmounted card or one
        // shared over USB all return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
	
	/**
	 * Checks if external storage is available to at least read
	 * @return true si lo está en paar escribir o leer
	 * @return false si no
	 */
	public static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    // Also accepts a read-only mount, so this can return true while isExternalStorageWritable
	    // returns false; code that writes must use the other check.
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
