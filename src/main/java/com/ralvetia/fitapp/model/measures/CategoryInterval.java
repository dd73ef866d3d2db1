package com.ralvetia.fitapp.model.measures;

public class CategoryInterval {
	//Números enteros como tope derecho e izquierdo
	private int left;
	private int right;
	
	/**
	 * Constructor básico
	 * 
	 * @param izq Límite izquierdo del intervalo
	 * @param der Límite derecho del intervalo
	 */
	public CategoryInterval(int izq, int der){
		// Checked only when assertions are enabled; otherwise a left bound greater than the right
		// one is stored as given.
		assert (izq <= der);
		this.left=izq;
		this.right=der;
	}
	
	public int getLeft() {
		return left;
	}


	public int getRight() {
		return right;
	}


	/**
	 * Chequea si este intervalo intersecciona con otro
	 * 
	 * @param intervalo el intervalo con el que se chequea la interseccion
	 * @return true si los intervalos se intersecan, false en otro caso
	 */
	public boolean intersects(CategoryInterval intervalo){
		// Both ends count as inclusive here, so [0, 5] and [5, 9] intersect.
		return (intervalo.left<=this.right && intervalo.left>=this.left) ||  (this.left<=intervalo.right && this.left>=intervalo.left);
	}
	
	
	/**
	 * Chequea si un número pertenece a este intervalo
	 * 
	 * @param numero el número para el que se quiere ver si está incluido en el intervalo
	 * @return TRUE si pertenece, FALSE en otro caso
	 */
	public boolean isInInterval(int numero){
		// Left bound is included and right bound excluded: for [0, 5], 0 belongs and 5 does not.
		return numero>=left && numero<right;
	}


	@Override
	public String toString() {
		return "[" + left + ", " + right + "]";
	}
	
}
