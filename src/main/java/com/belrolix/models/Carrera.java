/*
 * Holds one ride in memory: its client, address, type, state, measurement mode, duration,
 * distance, cost, payment type, voucher, card and vehicle. The fields can be filled one by one
 * through the setters, or column by column with setVal using the INDEX_ constants, which follow
 * the column order listed for the CARRERAS table. _set fills most fields at once, and reset
 * returns every field to its initial value so one instance can be reused for the next ride.
 */
package com.belrolix.models;

public class Carrera {
	//Id de la carrera
	private int ID = 0;
		
	//Cliente al que pertenece la carrera
	private String IDCLIENTE;
	private String CLIENTE;
	private int CLIENTE_RESERVAS;
	
	//Ubicacion de la Carrera
	private String DIRECCION;
	private String UBICACION;
	private int TIPO;
	
	//Valores de la carrera
	private int ESTADO;
	private int MEDICION;
	private String TIEMPO_DURACION;
	private String KMS;
    private String COSTO;
    
    //Tipo de Cobro para la Carrera
    private int TIPO_COBRO;
    
    //Datos Adicionales de la Carrera
    private String VOUCHER = "0";
    /**
     * VOUCHER and TARJETA start at "0" and return to "0" in reset. They have no INDEX_ constant,
     * so setVal cannot set them; only their own setters can.
     */
    private String TARJETA = "0";
    
    //vehiculo que tomo la carrera
    private String MOVIL;
    
    /**TABLA CARRERAS**/
    //ID_CARRERA 1
	//IDCLIENTE 2
	//CLIENTE 3
	//CLIENTE_RESERVAS 4
	//DIRECCION 5
	//UBICACION 6
	//TIPO 7
	//ESTADO 8
	//MEDICION 9
	//TIEMPO_DURACION 10
	//KMS 11
    //COSTO 12
    //TIPO_COBRO 13
    //MOVIL 14
	
	/** INDICES DE CARRERA **/
	public static final int INDEX_ID = 1;
	/**
	 * These numbers run 1 to 14 in the table's column order, and setVal switches on them. Changing
	 * one must keep it in line with whoever supplies the column number.
	 */
	public static final int INDEX_IDCLIENTE = 2;
	public static final int INDEX_CLIENTE = 3;
	public static final int INDEX_CLIENTE_RESERVAS = 4;
	public static final int INDEX_DIRECCION = 5;
	public static final int INDEX_UBICACION = 6;
	public static final int INDEX_TIPO = 7;
	public static final int INDEX_ESTADO = 8;
	public static final int INDEX_MEDICION = 9;
	public static final int INDEX_TIEMPO_DURACION = 10;
	public static final int INDEX_KMS = 11;
	public static final int INDEX_COSTO = 12;
	public static final int INDEX_TIPO_COBRO = 13;
	public static final int INDEX_MOVIL = 14;
	
		
	/**
	 * Leaves IDCLIENTE, CLIENTE_RESERVAS, MOVIL, VOUCHER and TARJETA as they were. Call reset
	 * first if stale values from an earlier ride must not remain.
	 */
	public void _set(int id, String cliente, String direccion, String ubicacion, 
						int tipo, int estado, int medicion, String tiempo_duracion, 
						String kms, String costo, int tipo_cobro){
			this.ID = id;
			this.CLIENTE = cliente;			
			this.DIRECCION = direccion;
			this.UBICACION = ubicacion;
			this.TIPO = tipo;
			this.ESTADO = estado;
			this.MEDICION = medicion;
			this.TIEMPO_DURACION = tiempo_duracion;
			this.KMS = kms;
			this.COSTO = costo;
			this.TIPO_COBRO = tipo_cobro;
	}
	
	/**
	 * Each column uses only one of the two values: vt for text columns, vi for numeric ones. For
	 * example, setVal(INDEX_ESTADO, null, 2) sets ESTADO to 2 and ignores vt. A column number
	 * outside 1 to 14 changes nothing.
	 */
	public void setVal(int column, String vt, int vi){
		switch(column){
			case INDEX_ID:
				this.ID = vi;
			break;
			
			case INDEX_IDCLIENTE:
				this.IDCLIENTE = vt;
			break;
			
			case INDEX_CLIENTE:
				this.CLIENTE = vt;
			break;
			
			case INDEX_CLIENTE_RESERVAS:
				this.CLIENTE_RESERVAS = vi;
			break;
			
			case INDEX_DIRECCION:
				this.DIRECCION = vt;
			break;
			
			case INDEX_UBICACION:
				this.UBICACION = vt;
			break;
			
			case INDEX_TIPO:
				this.TIPO = vi;
			break;
			
			case INDEX_ESTADO:
				this.ESTADO = vi;
			break;
			
			case INDEX_MEDICION:
				this.MEDICION = vi;
			break;
			
			case INDEX_TIEMPO_DURACION:
				this.TIEMPO_DURACION = vt;
			break;
			
			case INDEX_KMS:
				this.KMS = vt;
			break;
			
			case INDEX_COSTO:
				this.COSTO = vt;
			break;
			
			case INDEX_TIPO_COBRO:
				this.TIPO_COBRO = vi;
			break;
			
			case INDEX_MOVIL:
				this.MOVIL = vt;
			break;
			
		}
	}
	
	/**
	 * Matches the field initializers: ID becomes 0, VOUCHER and TARJETA become "0", other numbers
	 * become 0 and other strings null. This leaves getId() at 0 until a new id is set.
	 */
	public void reset(){
		this.ID = 0;
		this.IDCLIENTE = null;
		this.CLIENTE = null;
		this.CLIENTE_RESERVAS = 0;
		this.DIRECCION = null;
		this.UBICACION = null;
		this.TIPO = 0;
		this.ESTADO = 0;
		this.MEDICION = 0;
		this.TIEMPO_DURACION = null;
		this.KMS = null;
		this.COSTO = null;
		this.TIPO_COBRO = 0;
		this.VOUCHER = "0";
		this.TARJETA = "0";
		this.MOVIL = null;
	}
	
	/********GETTERS Y SETTERS********/
	public void setId(int value){
		// The setters store values as given, with no checks, so nulls and any int are accepted.
		this.ID = value;
	}
	
	public int getId(){
		return this.ID;
	}
	
	public void setIdCliente(String value){
		this.IDCLIENTE = value;
	}
	
	public String getIdCliente(){
		return this.IDCLIENTE;
	}
	
	public void setCliente(String value){
		this.CLIENTE = value;
	}
	
	public String getCliente(){
		return this.CLIENTE;
	}
	
	public void setClienteReservas(int value){
		this.CLIENTE_RESERVAS = value;
	}
	
	public int getClienteReservas(){
		return this.CLIENTE_RESERVAS;
	}
	
	public void setDireccion(String value){
		this.DIRECCION = value;
	}
	
	public String getDireccion(){
		return this.DIRECCION;
	}
	
	public void setUbicacion(String value){
		this.UBICACION = value;
	}
	
	public String getUbicacion(){
		return this.UBICACION;
	}
	
	public void setTipo(int value){
		this.TIPO = value;
	}
	
	public int getTipo(){
		return this.TIPO;
	}
	
	public void setEstado(int value){
		this.ESTADO = value;
	}
	
	public int getEstado(){
		return this.ESTADO;
	}
	
	public void setMedicion(int value){
		this.MEDICION = value;
	}
	
	public int getMedicion(){
		return this.MEDICION;
	}
	
	public void setTiempoDuracion(String value){
		this.TIEMPO_DURACION = value;
	}
	
	public String getTiempoDuracion(){
		return this.TIEMPO_DURACION;
	}
	
	public void setKms(String value){
		this.KMS = value;
	}
	
	public String getKms(){
		return this.KMS;
	}
	
	public void setCosto(String value){
		this.COSTO = value;
	}
	
	public String getCosto(){
		return this.COSTO;
	}
	
	public void setTipoCobro(int value){
		this.TIPO_COBRO = value;
	}
	
	public int getTipoCobro(){
		return this.TIPO_COBRO;
	}
	
	public void setVoucher(String value){
		this.VOUCHER = value;
	}
	
	public String getVoucher(){
		return this.VOUCHER;
	}
	
	public void setTarjeta(String value){
		this.TARJETA = value;
	}
	
	public String getTarjeta(){
		return this.TARJETA;
	}
	
	public void setMovil(String value){
		this.MOVIL = value;
	}
	
	public String getMovil(){
		return this.MOVIL;
	}
	
}//end class
