/*
 * Holds one row of values as a mutable set of fields: strings, ints, two doubles, a byte array,
 * many boolean flags and a LiquidacionResumen reference, each read and written through a plain
 * package-level getter and setter. The constructors differ only in which fields they take from
 * arguments. Each one fills every other string with an empty string, sets _SN and _Borrable to
 * "N", _Switch to -1 and _Foto to null, then calls inicializa to clear the flags, both doubles and
 * _Resumen. cloneData builds a second instance from the getters and setters.
 */
package com.caldadex.gv;

class Data {
	
	/**
	 * Starts at 0 unless it is passed to a constructor whose first parameter is an int estado. In
	 * the constructors whose leading int is img, that int goes to _Imagen instead, so what a
	 * leading int means depends on the overload.
	 */
	private int		_Estado;
	private String	_Fecha;
	private int 	_Imagen;
	private String 	_Titulo;
	private String 	_Subtitulo;
	private String 	_Dato;
	private String 	_Subdato;
	private String 	_ID;
	private String 	_Origen;
	private String 	_DNI;
	private int		_Color;
	/**
	 * Normally "S" or "N". The boolean constructor and the nine-argument constructor map their
	 * input to one of these. The twelve-argument constructor and setSN store whatever string they
	 * are given, including null.
	 */
	private String 	_SN;
	/**
	 * setBorrable stores any string unchanged, so the S/N rule holds only for values set by the
	 * constructors.
	 */
	private String 	_Borrable;	// Quedará a S (sí) o N (no)
	private String	_Dato1;
	private String	_Dato2;
	/**
	 * Every constructor leaves this null; only setFoto and cloneData put a value here. The array
	 * is held by reference, so later changes to the caller's array show through getFoto.
	 */
	private byte[] 	_Foto;
	private int		_ContadorA;
	/**
	 * -1 in every constructor except the one taking sw and textSwitch, which stores both as given.
	 */
	private int		_Switch;
	private String 	_TextSwitch;
	/**
	 * inicializa zeroes this along with _IL, so the constructors that take iv must assign it only
	 * after that call.
	 */
	private double	_IV;
	private double _IL;
	
	/**
	 * All flags below start false through inicializa. Only _IsOculto and _IsObligatorio can be set
	 * by constructor arguments; the rest change only through their setters.
	 */
	private boolean _IsSeleccionado;
	private boolean _IsOculto;
	private boolean _IsObligatorio;
	private boolean _EM;
	private boolean _PT;
	private boolean _P;
	private boolean _V;
	private boolean _F;
	private boolean _I;
	private boolean _R;
	private boolean _A;
	private boolean _Vs;
	private boolean _WFd;
	private boolean _WFdd;
	private boolean _WFe;
	private boolean _WFf;
	private boolean _SL;
	
	private boolean _VTransporte;
	private boolean _VAlojamiento;
	private boolean _VAlquiler;
	private boolean _VAparcamiento;
	private boolean _Traveller;
	
	int getEstado() {
		return _Estado;
	}

	void setEstado(int estados) {
		_Estado = estados;
	}
	
	String getFecha() {
		return _Fecha;
	}

	void setFecha(String fec) {
		_Fecha = fec;
	}

	int getImagen() {
		return _Imagen;
	}

	void setImagen(int img) {
		_Imagen = img;
	}

	String getTitulo() {
		return _Titulo;
	}

	void setTitulo(String titu) {
		_Titulo = titu;
	}

	String getSubtitulo() {
		return _Subtitulo;
	}

	void setSubtitulo(String subtit) {
		_Subtitulo = subtit;
	}

	String getDato() {
		return _Dato;
	}

	void setDato ( String dat) {
		_Dato = dat;
	}
	
	String getSubdato() {
		return _Subdato;
	}

	void setSubdato ( String dat) {
		_Subdato = dat;
	}
	
	String getID() {
		return _ID;
	}

	void setID ( String id) {
		_ID = id;
	}
	
	String getOrigen() {
		return _Origen;
	}

	void setOrigen(String origen) {
		_Origen = origen;
	}
	
	String getDNI() {
		return _DNI;
	}

	void setDNI(String dni) {
		_DNI = dni;
	}
	
	int getColor() {
		return _Color;
	}

	void setColor(int col) {
		_Color = col;
	}
	
	String getSN() {
		return _SN;
	}

	void setSN(String newFlag) {
		_SN = newFlag;
	}
	
	String getBorrable() {
		return _Borrable;
	}
	
	void setBorrable(String brr) {
		_Borrable = brr;
	}
	
	String getDato1() {
		return _Dato1;
	}
	
	void setDato1(String dt) {
		_Dato1 = dt;
	}
	
	String getDato2() {
		return _Dato2;
	}
	
	void setDato2(String dt) {
		_Dato2 = dt;
	}
	
	public void setFoto(byte [] foto) {
		_Foto = foto;
	}
	
	public byte[] getFoto() {
		return _Foto;
	}

	int getContadorA() {
		return _ContadorA;
	}
	
	void setContadorA(int value) {
		_ContadorA = value;
	}
	
	int getSwitch() {
		return _Switch;
	}
	
	void setSwitch(int value) {
		_Switch = value;
	}
	
	String getTextSwitch() {
		return _TextSwitch;
	}
	
	void setTextSwitch(String value) {
		_TextSwitch = value;
	}

	boolean getIsSeleccionado() {
		return _IsSeleccionado;
	}
	
	void setIsSeleccionado(boolean value) {
		_IsSeleccionado = value;
	}

	boolean getIsOculto() {
		return _IsOculto;
	}
	
	void setIsOculto(boolean value) {
		_IsOculto = value;
	}

	boolean getIsObligatorio() {
		return _IsObligatorio;
	}
	
	void setIsObligatorio(boolean value) {
		_IsObligatorio = value;
	}

	boolean getEM() {
		return _EM;
	}
	
	void setEM(boolean value) {
		_EM = value;
	}

	boolean getPT() {
		return _PT;
	}
	
	void setPT(boolean value) {
		_PT = value;
	}

	boolean getA() {
		return _A;
	}
	
	void setA(boolean value) {
		_A = value;
	}

	boolean getP() {
		return _P;
	}
	
	void setP(boolean value) {
		_P = value;
	}
	
	boolean getV() {
		return _V;
	}
	
	void setV(boolean value) {
		_V = value;
	}
	
	boolean getF() {
		return _F;
	}
	
	void setF(boolean value) {
		_F = value;
	}
	
	boolean getI() {
		return _I;
	}
	
	void setI(boolean value) {
		_I = value;
	}
	
	boolean getR() {
		return _R;
	}
	
	void setR(boolean value) {
		_R = value;
	}
	
	boolean getVs() {
		return _Vs;
	}
	
	void setVs(boolean value) {
		_Vs = value;
	}
	
	boolean getWFdd() {
		return _WFdd;
	}
	
	void setWFdd(boolean value) {
		_WFdd = value;
	}

	boolean getWFd() {
		return _WFd;
	}
	
	void setWFd(boolean value) {
		_WFd = value;
	}

	boolean getWFe() {
		return _WFe;
	}
	
	void setWFe(boolean value) {
		_WFe = value;
	}
	
	boolean getWFf() {
		return _WFf;
	}
	
	void setWFf(boolean value) {
		_WFf = value;
	}
	
	double getIV() {
		return _IV;
	}
	
	void setIV(double value) {
		_IV = value;
	}
	
	double getIL() {
		return _IL;
	}
	
	void setIL(double value) {
		_IL = value;
	}
	
	boolean getSL() {
		return _SL;
	}
	
	void setSL(boolean value) {
		_SL = value;
	}
	
	boolean getVTransporte() {
		return _VTransporte;
	}
	
	void setVTransporte(boolean value) {
		_VTransporte = value;
	}
	boolean getVAlojamiento() {
		return _VAlojamiento;
	}
	
	void setVAlojamiento(boolean value) {
		_VAlojamiento = value;
	}
	boolean getVAlquiler() {
		return _VAlquiler;
	}
	
	void setVAlquiler(boolean value) {
		_VAlquiler = value;
	}
	boolean getVAparcamiento() {
		return _VAparcamiento;
	}
	
	void setVAparcamiento(boolean value) {
		_VAparcamiento = value;
	}

	boolean getTraveller() {
		return _Traveller;
	}
	
	void setTraveller(boolean value) {
		_Traveller = value;
	}
	
	
	/**
	 * No constructor takes this and cloneData does not copy it. It is null until setResumen is
	 * called, because inicializa clears it.
	 */
	private LiquidacionResumen _Resumen;
	
	LiquidacionResumen getResumen() {
		return _Resumen;
	}

	void setResumen(LiquidacionResumen sal) {
		_Resumen = sal;
	}

	
	/**
	 * The only constructor that sets _Fecha; all the others leave it as an empty string.
	 */
	Data(String fecha) {	
		_Estado = 0;
		_Fecha = fecha;			
		_Imagen = 0;				
		_Titulo = "";
		_Subtitulo = "";
		_Dato = "";	
		_Subdato = "";
		_ID = "";					
		_Origen = "";				
		_DNI = "";	
		_Color = 0;
		_SN = "N";
		_Borrable = "N";
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	/**
	 * The single int here is the colour, not the state or the image, so Data(5) sets _Color to 5
	 * and leaves _Estado and _Imagen at 0.
	 */
	Data(int col) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = "";
		_Subtitulo = "";
		_Dato = "";
		_Subdato = "";
		_ID = "";
		_Origen = "";
		_DNI = "";
		_Color = col;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	Data(String titu, String dat, String id) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	Data(String titu, String dat, String id, boolean yesNo) {	// Igual que el anterior pero con un parámetro boolean para poner _SN
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		if (yesNo) {
			_SN = "S";
		} else {
			_SN = "N";
		}
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	Data(String titu, String dat, String id, String dat1) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = dat1;
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	/**
	 * Overload choice rests on the static type of the last argument. Data("a", "b", "c", 3) picks
	 * this one and sets _Imagen to 3, while 3.0 picks the double constructor below and sets _IV
	 * instead.
	 */
	Data(String titu, String dat, String id, int img) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = img;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	/**
	 * Here the leading int is the state, so Data(2, "t", "d", "i") sets _Estado to 2. In the
	 * (String, String, String, int) overload the int comes last and becomes _Imagen.
	 */
	Data(int estado, String titu, String dat, String id) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	
	Data(String titu, String dat, String id, double iv) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
		// Must follow inicializa, which sets _IV to 0.0; swapping the two lines would lose the
		// passed value.
		this._IV = iv;
	}
	
	Data(int estado, String titu, String dat, String id, String dat1) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = dat1;
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	/**
	 * Differs from the (String, String, String, boolean) constructor by the leading estado, and
	 * here the boolean goes to _IsOculto rather than _SN.
	 */
	Data(int estado, String titu, String dat, String id, boolean oculto) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
		// Set after inicializa for the same reason as _IV, since inicializa writes false into
		// _IsOculto.
		_IsOculto = oculto;
	}
	
	Data(int estado, String titu, String dat, String id, boolean obligatorio, boolean oculto) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
		// Both flags are written after inicializa, which would otherwise reset them to false.
		_IsObligatorio = obligatorio;
		_IsOculto = oculto;
	}
	
	Data(int estado, String titu, String dat, String id, boolean obligatorio, boolean oculto, String origen, String dni) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
		_IsObligatorio = obligatorio;
		_IsOculto = oculto;
	}
	
	Data(int estado, String titu, String dat, String id, boolean obligatorio, boolean oculto, int sw, String textSwitch) {
		_Estado = estado;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = "";
		_DNI = "";
		_Color = 0;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		// These two survive the later inicializa call because it only touches the flags, the
		// doubles and _Resumen.
		_Switch = sw;
		_TextSwitch = textSwitch;
		inicializa(); 
		_IsObligatorio = obligatorio;
		_IsOculto = oculto;
	}
	
	Data(int img, String titu, String subtit, String dat, String subdat, String id, String origen, String dni, int color, String dat1) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = img;
		_Titulo = titu;
		_Subtitulo = subtit;
		_Dato = dat;
		_Subdato = subdat;
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = color;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = dat1;
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}

	Data(int img, String titu, String subtit, String dat, String subdat, String id, String origen, String dni, int color, String dat1, double iv) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = img;
		_Titulo = titu;
		_Subtitulo = subtit;
		_Dato = dat;
		_Subdato = subdat;
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = color;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = dat1;
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
		// Same as the ten-argument constructor above, plus iv, which again has to be assigned
		// after inicializa.
		this._IV = iv;
	}

	/**
	 * Takes no dat or subdat, so _Dato and _Subdato stay empty even though the argument list looks
	 * like the ten-argument one.
	 */
	Data(int img, String titu, String subtit, String id, String origen, String dni, int color) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = img;
		_Titulo = titu;
		_Subtitulo = subtit;
		_Dato = "";
		_Subdato = "";
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = color;
		_SN = "N";
		_Borrable = "N";	
		_Dato1 = "";
		_Dato2 = "";
		_Foto = null;
		_ContadorA = 0;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	Data(int img, String titu, String subtit, String dat, String id, String origen, String dni, String yesNo, String brr, int color, String dat1, int contadorA) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = img;
		_Titulo = titu;
		_Subtitulo = subtit;
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = color;
		// Stored unchanged, unlike the nine-argument constructor, which maps "1" to "S"; here a
		// "1" stays "1".
		_SN = yesNo;
		// Only "1" or "S" gives "S"; lower-case "s", "0" or any other string gives "N". A null brr
		// throws NullPointerException because equals is called on it.
		if  (brr.equals("1") || brr.equals("S"))															// Borrable
			_Borrable = "S";	
		else
			_Borrable = "N";
		_Dato1 = dat1;
		_Dato2 = "";
		_Foto = null;
		_ContadorA = contadorA;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}
	
	/**
	 * Builds the copy with the double constructor, because getIV() returns a double and so selects
	 * that overload over the int-image one. It then copies the remaining string, int and array
	 * fields with setters. The boolean flags, _IL and _Resumen are not copied and keep the values
	 * inicializa gives them, so a copy of a selected or hidden row has all flags false.
	 */
	Data cloneData() {
		Data newData = new Data(this.getTitulo(), this.getDato(), this.getID(), this.getIV());
		newData.setEstado(this.getEstado());
		newData.setFecha(this.getFecha());
		newData.setImagen(this.getImagen());
		newData.setSubtitulo(this.getSubtitulo());
		newData.setSubdato(this.getSubdato());
		newData.setOrigen(this.getOrigen());
		newData.setDNI(this.getDNI());
		newData.setColor(this.getColor());
		newData.setSN(this.getSN());
		newData.setBorrable(this.getBorrable());
		newData.setDato1(this.getDato1());
		newData.setDato2(this.getDato2());
		// Passes the same array reference, so both instances share one byte array rather than two
		// separate ones.
		newData.setFoto(this.getFoto());
		newData.setContadorA(this.getContadorA());
		newData.setSwitch(this.getSwitch());
		newData.setTextSwitch(this.getTextSwitch());
		return newData;
	}
	
	/**
	 * Unlike the twelve-argument constructor, this one normalizes yesNo. It is also the only
	 * constructor that sets _Dato2 from an argument, while _Borrable stays "N" here.
	 */
	Data(String titu, String dat, String id, String origen, String dni, String yesNo, String dat1, String dat2, int contadorA) {
		_Estado = 0;
		_Fecha = "";
		_Imagen = 0;
		_Titulo = titu;
		_Subtitulo = "";
		_Dato = dat;
		_Subdato = "";
		_ID = id;
		_Origen = origen;
		_DNI = dni;
		_Color = 0;
		// "1" or "S" becomes "S" and any other non-null value becomes "N". A null yesNo throws
		// NullPointerException.
		if  (yesNo.equals("1") || yesNo.equals("S"))
			_SN = "S";
		else
			_SN = "N";
		_Borrable = "N";	
		_Dato1 = dat1;
		_Dato2 = dat2;
		_Foto = null;
		_ContadorA = contadorA;
		_Switch = -1;
		_TextSwitch = "";
		inicializa(); 
	}

	/**
	 * Resets every boolean flag, both doubles and _Resumen, but none of the string, int or array
	 * fields. Each constructor calls it after assigning those fields, so any flag or double taken
	 * from an argument has to be written after this call.
	 */
	private void inicializa() {
		_IsSeleccionado = false;
		_IsOculto = false;
		_IsObligatorio = false;
		
		_EM = false;
		_PT = false;
		_P = false;
		_V = false;
		_F = false;
		_I = false;
		_R = false;
		_A = false;
		_Vs = false;
		_WFd = false;
		_WFe = false;
		_WFf = false;
		_WFdd = false;
		_IV = 0.0d;
		_IL = 0.0d;
		_SL = false;
		

		_VTransporte = false;
		_VAlojamiento = false;
		_VAlquiler = false;
		_VAparcamiento = false;
		_Traveller = false;
		// Leaves _Resumen null, so getResumen returns null for every new instance until setResumen
		// is called.
		_Resumen = null;
	}
}
