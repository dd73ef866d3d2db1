package com.ralvetia.fitapp.model.measures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Measurement snapshot passed between components as a Parcelable. writeToParcel and readFromParcel
 * must keep the same field order.
 */
public class FitAppMeasure implements Parcelable {

	public static final float IN_TO_CM = 2.54f;
	/**
	 * Reciprocal of IN_TO_CM, 1 / 2.54. For example, 180 cm * 0.39370078 gives about 70.87 in.
	 */
	public static final float CM_TO_IN = 0.39370078f;
	
	private long fecha; //Fecha de cuando se tomaron las medidas
	private int altura; //Altura del usuario
	private int peso; //Peso del usuario
	private int grasaCorporal; //% de grasa corporal
	private int pecho; //Tamaño del pecho
	private int brazos; //Tamaño de los brazos
	private int hombros; //Tamaño de los hombros
	private int cintura; //Tamaño de la cintura
	private int cadera; //Tamaño de la cadera
	private int antebrazo; //Tamaño de los antebrazos
	private int cuello; //Tamaño del cuello
	private int muslo; //Tamaño del muslo
	private int gemelo; //Tamaño del gemelo
	private boolean target; 
	
	/**
	 * Constructor basico de FitAppMeasure
	 * 
	 * @param fecha Fecha de cuando se tomaron las medidas
	 * @param altura Altura del usuario
	 * @param peso Peso del usuario
	 * @param grasaCorporal % de grasa corporal
	 * @param pecho Tamaño del pecho
	 * @param brazos Tamaño de los brazos
	 * @param hombros Tamaño de los hombros
	 * @param cintura Tamaño de la cintura
	 * @param cadera Tamaño de la cadera
	 * @param antebrazos Tamaño de los antebrazos
	 * @param cuello Tamaño del cuello
	 * @param muslo Tamaño del muslo
	 * @param gemelo Tamaño del gemelo
	 * @param target 1 si la medida es un valor objetivo, cualquier otro valor en caso contrario
	 */
	public FitAppMeasure(long fecha, int altura, int peso, int grasaCorporal, int pecho,
			int brazos, int hombros, int cintura, int cadera, int antebrazos, int cuello,
			int muslo, int gemelo, int target) {
		super();
		this.fecha = fecha;
		this.altura = altura;
		this.peso = peso;
		this.grasaCorporal = grasaCorporal;
		this.pecho = pecho;
		this.brazos = brazos;
		this.hombros = hombros;
		this.cintura = cintura;
		this.cadera = cadera;
		this.antebrazo = antebrazos;
		this.cuello = cuello;
		this.muslo = muslo;
		this.gemelo = gemelo;
		// Only exactly 1 marks a target; 0, 2 or -1 all give false.
		this.target = (target == 1);
	}
	
	@Override
	public int describeContents() {
		// The parcel carries no file descriptors, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel field by field. A new field has to go at the same
		// position in both, or every later value is read into the wrong field.
		dest.writeLong(fecha);
		dest.writeInt(altura);
		dest.writeInt(peso);
		dest.writeInt(grasaCorporal);
		dest.writeInt(pecho);
		dest.writeInt(brazos);
		dest.writeInt(hombros);
		dest.writeInt(cintura);
		dest.writeInt(cadera);
		dest.writeInt(antebrazo);
		dest.writeInt(cuello);
		dest.writeInt(muslo);
		dest.writeInt(gemelo);
		// The boolean travels as a single byte, 1 or 0, and is read back by comparing it to 1.
		dest.writeByte((byte) (target ? 1 : 0));
	}
	
	
	/**
	 * Every field is filled from the parcel, in the order writeToParcel wrote them.
	 */
	public FitAppMeasure(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FitAppMeasure> CREATOR = new Parcelable.Creator<FitAppMeasure>() {
		public FitAppMeasure createFromParcel(Parcel in) {
			return new FitAppMeasure(in);
		}

		public FitAppMeasure[] newArray(int size) {
			return new FitAppMeasure[size];
		}
	};
	
	
	private void readFromParcel(Parcel in) {
		this.fecha = in.readLong();
		this.altura = in.readInt();
		this.peso = in.readInt();
		this.grasaCorporal = in.readInt();
		this.pecho = in.readInt();
		this.brazos = in.readInt();
		this.hombros = in.readInt();
		this.cintura = in.readInt();
		this.cadera = in.readInt();
		this.antebrazo = in.readInt();
		this.cuello = in.readInt();
		this.muslo = in.readInt();
		this.gemelo = in.readInt();
		this.target = (in.readByte() == 1);
	}
	
	
	public long getFecha() {
		return fecha;
	}

	public void setFecha(long fecha) {
		this.fecha = fecha;
	}

	public int getAltura() {
		return altura;
	}

	public void setAltura(int altura) {
		this.altura = altura;
	}

	public int getPeso() {
		return peso;
	}

	public void setPeso(int peso) {
		this.peso = peso;
	}

	public int getGrasaCorporal() {
		return grasaCorporal;
	}

	public void setGrasaCorporal(int grasaCorporal) {
		this.grasaCorporal = grasaCorporal;
	}

	public int getPecho() {
		return pecho;
	}

	public void setPecho(int pecho) {
		this.pecho = pecho;
	}

	public int getBrazos() {
		return brazos;
	}

	public void setBrazos(int brazos) {
		this.brazos = brazos;
	}

	public int getHombros() {
		return hombros;
	}

	public void setHombros(int hombros) {
		this.hombros = hombros;
	}

	public int getCintura() {
		return cintura;
	}

	public void setCintura(int cintura) {
		this.cintura = cintura;
	}

	public int getCadera() {
		return cadera;
	}

	public void setCadera(int cadera) {
		this.cadera = cadera;
	}

	public int getAntebrazo() {
		return antebrazo;
	}

	public void setAntebrazo(int antebrazos) {
		this.antebrazo = antebrazos;
	}

	public int getCuello() {
		return cuello;
	}

	public void setCuello(int cuello) {
		this.cuello = cuello;
	}

	public int getMuslo() {
		return muslo;
	}

	public void setMuslo(int muslo) {
		this.muslo = muslo;
	}

	public int getGemelo() {
		return gemelo;
	}

	public void setGemelo(int gemelo) {
		this.gemelo = gemelo;
	}

	public boolean isTarget() {
		return target;
	}

	public void setTarget(boolean target) {
		this.target = target;
	}
			

}
