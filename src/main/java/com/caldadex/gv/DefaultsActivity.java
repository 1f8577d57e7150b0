/*
 * Shows and edits one row of defaults in the Defectos table, keyed by the current user ID and
 * company NIF, as a list of nine Data rows. mostrar loads that row, or builds starting values and
 * sets alta when there is none. Tapping a row opens BuscaActivity for a result, a text or number
 * dialog, or flips the row's switch. Each answer reaches seleccionarDatoResult, which updates the
 * row and any rows that depend on it. refreshList then redraws the list and calls grabar, which
 * inserts on the first save and updates after that. The shared Rutinas singleton carries the field
 * being edited, in estado, across the BuscaActivity round trip.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DefaultsActivity extends AppCompatActivity {

    private ListView lst;
    /**
     * True only when mostrar found no Defectos row for this user and company; grabar then inserts
     * instead of updating and clears it, so the insert happens at most once.
     */
    private boolean  alta;
    /**
     * Copy of rutinas.estado taken at creation; onActivityResult puts it back because
     * seleccionarDato overwrites the shared value.
     */
    private int      estado;

    private final Rutinas        rutinas  = Rutinas.getInstance();
    /**
     * Rebuilt by mostrar with exactly one Data for each ESTADO_ constant, in both branches, so
     * getDato finds every field and its callers skip null checks.
     */
    private final List<Data>     dataList = new ArrayList<>();

    /**
     * Each ESTADO_ value tags one row and is stored in rutinas.estado while a picker is open; the
     * values must stay distinct for getDato and the switch statements.
     */
    private final static int ESTADO_PAIS				= 64;
    private final static int ESTADO_MONEDA				= 65;
    private final static int ESTADO_VIAJE				= 74;
    private final static int ESTADO_TIPO_TRANSPORTE		= 69;
    private final static int ESTADO_CAMBIO				= 85;
    private final static int ESTADO_ORIGEN				= 93;
    private final static int ESTADO_TARJETA             = 63;
    private final static int ESTADO_PROYECTO            = 73;
    private final static int ESTADO_SUBPROYECTO         = 86;

    private final static int REQUEST_CODE				= 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defaults);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        // Saved before any row is tapped, so the value that was shared on entry can be restored
        // after each BuscaActivity result.
        estado=rutinas.estado;
        alta = false;

        lst = findViewById(R.id.listView);
        lst.setOnItemClickListener((parent, view, position, id) -> {
            // id -1 marks the row's switch; toggle it, then redraw and save, instead of opening a selector
            if (id == -1) {
                if (dataList.get(position).getSwitch() == 0) {
                    dataList.get(position).setSwitch(1);
                } else {
                    dataList.get(position).setSwitch(0);
                }
                refreshList();
            }else {
                seleccionarDato(position);
            }
        });

        // Cleared on entry; seleccionarDato sets it to true once any row is opened for editing.
        rutinas.saved = false;

        mostrar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The activity closes itself whenever it comes to the front while rutinas.menuId is -1.
        if (rutinas.menuId==-1) finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.defaults, menu);

        // Runs after onCreate, so when both configured colours are present their gradient replaces
        // the side_nav_bar background set there.
        leerColores();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_clear:
                borrar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // rutinas.estado is restored for every result with this request code, cancelled ones
        // included; extras are read only on RESULT_OK, and the picked id is upper-cased before
        // use.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                seleccionarDatoResult(rutinas.estado,
                        data.getExtras().getString("titulo"),
                        data.getExtras().getString("dato"),
                        data.getExtras().getString("id").toUpperCase(),
                        data.getExtras().getString("dato1"));
            }
            rutinas.estado=estado;
        }
    }


    /**
     * Deletes the stored row, then mostrar finds nothing, sets alta and shows the starting values;
     * nothing is written again until the next edit calls grabar.
     */
    private void borrar() {
        SQLiteDatabase db;

        db = rutinas.sql.getWritableDatabase();
        db.delete("Defectos", "Usuario=? and Empresa=?", new String[]{rutinas.getConfig().getUser().getID(), rutinas.getConfig().getEmpresa().getNIF()});

        mostrar();
    }

    /**
     * Shows a non-cancelable warning when today, as compareTo orders it, falls before the current
     * trip's start or after its end; it does not change any row.
     */
    private void comprobarViaje() {
        if (rutinas.hoy().compareTo(rutinas.getViaje().getInicio()) < 0 || rutinas.hoy().compareTo(rutinas.getViaje().getFin() )>0) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
            dialogo.setTitle(getString(R.string.app_name));
            dialogo.setCancelable(false);
            dialogo.setMessage(getString(R.string.alert_fecha_viaje));
            dialogo.setNeutralButton(getString(R.string.close),null);
            dialogo.create().show();
        }
    }

    /**
     * Reads the label's row from Etiquetas and takes the column whose index is rutinas.idioma()
     * parsed as an integer. When no row or an empty text comes back, only "Proyecto" and
     * "SubProyecto" fall back to string resources; any other label returns an empty string.
     */
    private String etiquetaIdioma(String etiqueta){
        String    sql;
        String    result="";
        Cursor cur;

        sql="SELECT * FROM Etiquetas WHERE Etiqueta=?";
        cur = rutinas.db.rawQuery(sql, new String[]{String.valueOf(etiqueta)});

        if(cur.moveToFirst()){
            result=cur.getString(Integer.valueOf(rutinas.idioma()));
        }
        cur.close();

        if (result.isEmpty()){
            if (etiqueta.equals("Proyecto")) result=getString(R.string.proyecto);
            if (etiqueta.equals("SubProyecto")) result=getString(R.string.proyectosub);
        }
        return result;
    }

    /**
     * Linear search over dataList by the row's estado; returns null only if no row has it, which
     * cannot happen after mostrar has run.
     */
    private Data getDato(int estado){
        for (Data data:dataList){
            if (data.getEstado()==estado) return data;
        }
        return null;
    }

    /**
     * Writes every row back to Defectos: ID and display text for card, project and subproject, the
     * trip's DNI, counter and origin, the country with the pais row's switch as Canarias, and the
     * currency, rate, origin and transport type. The Cambio ID must be a string that
     * Double.valueOf can parse, which is why seleccionarDatoResult normalises it with a dot.
     */
    private void grabar(){
        String texto="";
        SQLiteDatabase db;
        ContentValues valores;

        db=rutinas.sql.getWritableDatabase();

        valores = new ContentValues();
        valores.put("Tarjeta", getDato(ESTADO_TARJETA).getID());
        valores.put("TarjetaD", getDato(ESTADO_TARJETA).getDato());
        valores.put("Nota1", getDato(ESTADO_PROYECTO).getID());
        valores.put("Nota1D", getDato(ESTADO_PROYECTO).getDato());
        valores.put("Subproyecto", getDato(ESTADO_SUBPROYECTO).getID());
        valores.put("SubproyectoD", getDato(ESTADO_SUBPROYECTO).getDato());
        valores.put("DNIViaje", getDato(ESTADO_VIAJE).getDNI());
        valores.put("ContadorViaje", getDato(ESTADO_VIAJE).getID());
        valores.put("OrigenViaje", getDato(ESTADO_VIAJE).getOrigen());
        // With an empty DNIViaje the trip text holds no counter prefix, so it is stored whole.
        if (getDato(ESTADO_VIAJE).getDNI().isEmpty()){
            valores.put("ViajeD", getDato(ESTADO_VIAJE).getDato());
        }else{
            texto=getDato(ESTADO_VIAJE).getDato();
            String[] parts = texto.split(" · ", 2);
            // With a non-empty DNIViaje, mostrar shows the trip as "<number> · <ViajeD>". Taking
            // the second piece stores only the description: for "A12 · Lisboa" it stores "Lisboa",
            // for "A12 · " an empty one. A " · " inside the description is kept.
            valores.put("ViajeD", parts[1]);
        }

        valores.put("Pais", getDato(ESTADO_PAIS).getID());
        valores.put("Canarias", getDato(ESTADO_PAIS).getSwitch());
        valores.put("Moneda", getDato(ESTADO_MONEDA).getID());
        valores.put("Cambio", Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
        valores.put("Origen", getDato(ESTADO_ORIGEN).getID());
        valores.put("TipoTransporte", getDato(ESTADO_TIPO_TRANSPORTE).getID());

        // ContadorAViaje comes from the shared current trip, or 0 when there is none; mostrar uses
        // 0 to choose the OrigenViaje plus ContadorViaje prefix.
        if (rutinas.getViaje()==null){
            valores.put("ContadorAViaje", 0);
        }else{
            valores.put("ContadorAViaje", rutinas.getViaje().getContadorA());
        }
        // User and company are written only on insert, since an update already selects the row by
        // them.
        if (alta) {
            alta=false;
            valores.put("Usuario", rutinas.getConfig().getUser().getID());
            valores.put("Empresa", rutinas.getConfig().getEmpresa().getNIF());
            db.insert("Defectos", null, valores);
        }else{
            db.update("Defectos", valores, "Usuario=? and Empresa=?", new String[]{rutinas.getConfig().getUser().getID(), rutinas.getConfig().getEmpresa().getNIF()});
        }
    }

    /**
     * Both colour strings are hex digits without the leading #, which is added here; the bar gets
     * a left-to-right gradient from the dark colour to the normal one, and the status bar gets the
     * dark colour.
     */
    private void leerColores() {
        int[] colors;

        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()){
            colors = new int[2];
            colors[0]=Color.parseColor("#" + rutinas.getConfig().getColorDark());
            colors[1]=Color.parseColor("#" + rutinas.getConfig().getColor());

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gd);
        }
    }

    private void mostrar() {
        String      sql;
        Cursor      cur;

        // Cursor columns by index: 0-1 card, 2-3 project, 4 DNIViaje, 5 ContadorViaje, 6
        // OrigenViaje, 7 ViajeD, 8 country, 9 Canarias, 10 currency, 11 origin, 12 transport, 13
        // currency name, 14 country name, 15 rate, 16 ContadorAViaje, 17-18 subproject. The left
        // joins and ifnull keep the row when a code has no name.
        sql="SELECT Tarjeta, TarjetaD, Nota1, Nota1D, DNIViaje, ContadorViaje, OrigenViaje, ViajeD, Defectos.Pais, Canarias, Defectos.Moneda, "
                + "Origen, TipoTransporte, ifnull(Monedas.Nombre,''), ifnull(Paises.Nombre,''), Cambio, ifnull(ContadorAViaje,0), Subproyecto, SubproyectoD FROM Defectos "
                + "     LEFT JOIN Monedas ON Defectos.Moneda=Monedas.Moneda"
                + "     LEFT JOIN Paises ON Defectos.Pais=Paises.Pais"
                + " WHERE Usuario=? and Empresa=?";
        // Only the first matching row is read; if none exists the else branch below supplies
        // starting values.
        cur = rutinas.db.rawQuery(sql, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
        dataList.clear();
        if(cur.moveToFirst()){
            dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), cur.getString(1),cur.getString(0),false, oculto(23)));
            dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), cur.getString(3),cur.getString(2)));
            dataList.add(new Data(ESTADO_SUBPROYECTO, getString(R.string.proyectosub), cur.getString(18),cur.getString(17), cur.getString(2)));
            // Trip text: with no DNIViaje just ViajeD; otherwise a prefix is added, OrigenViaje
            // plus ContadorViaje when ContadorAViaje is 0, for example "M" and 12 give "M12 ·
            // Lisboa", else ContadorAViaje alone, such as "7 · Lisboa".
            if (cur.getString(4).isEmpty()) {
                dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), cur.getString(7), String.valueOf(cur.getInt(5)),false,!rutinas.getConfig().getUser().getAccesoViajes(),cur.getString(6),cur.getString(4)));
            }else{
                if (cur.getInt(16)==0) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), cur.getString(6) + cur.getInt(5) + " · " + cur.getString(7), String.valueOf(cur.getInt(5)), false, !rutinas.getConfig().getUser().getAccesoViajes(), cur.getString(6), cur.getString(4)));
                }else{
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), cur.getInt(16) + " · " + cur.getString(7), String.valueOf(cur.getInt(5)), false, !rutinas.getConfig().getUser().getAccesoViajes(), cur.getString(6), cur.getString(4)));
                }
            }
            dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), cur.getString(8) +" · "+ cur.getString(14),cur.getString(8),false, oculto(24),cur.getInt(9),getString(R.string.canarias)));
            dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), cur.getString(10) + " · " + cur.getString(13),cur.getString(10),false, oculto(25)));
            // A stored rate of 0 is shown as the automatic text; any other rate is shown through
            // rutinas.dec8, while the ID keeps the raw double as a string.
            if (cur.getDouble(15)==0) {
                // The rate row also gets true for its last flag when the stored currency is the
                // company's configured currency, the same test seleccionarDatoResult passes to
                // setIsOculto.
                dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(cur.getDouble(15)), false, oculto(25) || cur.getString(10).equals(rutinas.getConfig().getMoneda().getID())));
            }else{
                dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(cur.getDouble(15)), String.valueOf(cur.getDouble(15)), false, oculto(25) || cur.getString(10).equals(rutinas.getConfig().getMoneda().getID())));
            }

            dataList.add(new Data(ESTADO_ORIGEN, getString(R.string.origen), cur.getString(11),cur.getString(11),false, oculto(10)));
            // tipoTransporte shows a label only for types 1 to 3; other values show an empty
            // string.
            dataList.add(new Data(ESTADO_TIPO_TRANSPORTE, getString(R.string.ttrans), tipoTransporte(cur.getInt(12)),String.valueOf(cur.getString(12)),false, oculto(26)));
        }else{
            // No stored defaults yet: the card ID is "-" (cash), the trip counter "0" with origin
            // "-", and country and currency come from the company's configured currency.
            alta = true;
            dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico),"-",false, oculto(23)));
            dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno),""));
            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno),"",""));
            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno),"0", false, !rutinas.getConfig().getUser().getAccesoViajes(),"-",""));
            dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), rutinas.getConfig().getMoneda().getPais() + " · " + rutinas.getConfig().getMoneda().getNombrePais(),rutinas.getConfig().getMoneda().getPais(), false, oculto(24),0,getString(R.string.canarias)));
            dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), rutinas.getConfig().getMoneda().getID() + " · " + rutinas.getConfig().getMoneda().getNombre(),rutinas.getConfig().getMoneda().getID(), false, oculto(25)));
            // The rate starts as "0" (automatic) with its last flag set to true.
            dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto),"0", false, true));
            dataList.add(new Data(ESTADO_ORIGEN, getString(R.string.origen), rutinas.getConfig().getUser().getOrigenDef(),rutinas.getConfig().getUser().getOrigenDef(),false,oculto(10)));
            dataList.add(new Data(ESTADO_TIPO_TRANSPORTE, getString(R.string.ttrans), tipoTransporte(rutinas.getConfig().getUser().getTransporteDef()),String.valueOf(rutinas.getConfig().getUser().getTransporteDef()),false, oculto(26)));
        }

        cur.close();

        // A new adapter is built on every load, so the list always reflects the freshly rebuilt
        // dataList.
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    /**
     * Returns the currency's name, or "(na)" when the code is not in Monedas or its name is null.
     */
    private String nombreMoneda(String moneda){
        String sql;
        String result="(na)";
        Cursor cur;

        sql="SELECT ifNull(Nombre,'(na)') FROM Monedas WHERE Moneda=?";
        cur = rutinas.db.rawQuery(sql, new String[]{String.valueOf(moneda)});

        if(cur.moveToFirst()){
            result=cur.getString(0);
        }
        cur.close();

        return result;
    }

    /**
     * Returns the country's name, or "(na)" when the code is not in Paises or its name is null.
     */
    private String nombrePais(String pais){
        String sql;
        String result="(na)";
        Cursor cur;

        sql="SELECT ifNull(Nombre,'(na)') FROM Paises WHERE Pais=?";
        cur = rutinas.db.rawQuery(sql, new String[]{String.valueOf(pais)});

        if(cur.moveToFirst()){
            result=cur.getString(0);
        }
        cur.close();

        return result;
    }

    /**
     * Looks up field id in CamposGasto for Tipo 98; true only when oculto is exactly 1, false when
     * the row is missing or holds any other value.
     */
    private Boolean oculto(int id){
        Cursor      cur;
        Boolean     result=false;

        cur=rutinas.db.rawQuery("SELECT oculto FROM CamposGasto WHERE ID=" + id + " and Tipo=98", null);
        if (cur.moveToFirst()) {
            if (cur.getInt(0) == 1) result=true;
        }
        cur.close();

        return result;
    }

    /**
     * Stores the row's estado in rutinas.estado so the BuscaActivity result can be routed to the
     * right row, then opens the editor for that field.
     */
    private void seleccionarDato(int index){
        Intent          intent=null;
        Data            dato;

        dato=dataList.get(index);
        rutinas.estado=dato.getEstado();

        switch (rutinas.estado) {
            case ESTADO_TARJETA:
            case ESTADO_PROYECTO:
            case ESTADO_VIAJE:
            case ESTADO_MONEDA:
            case ESTADO_PAIS:
            case ESTADO_TIPO_TRANSPORTE:
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", dato.getID());
                break;
            // The subproject picker needs the selected project, so its ID is pushed to rutinas
            // before BuscaActivity starts.
            case ESTADO_SUBPROYECTO:
                rutinas.setProyecto(getDato(ESTADO_PROYECTO).getID());
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", dato.getID());
                break;
            case ESTADO_ORIGEN:
                // Origin is edited inline with a text dialog of at most 50 characters, so no
                // activity result is involved.
                setText(dato, 50);
                break;
            case ESTADO_CAMBIO:
                // The rate is entered in a decimal, unsigned number dialog.
                setNumber(dato,true,false);
                break;
        }
        rutinas.saved = true;
        // Only picker fields start BuscaActivity; the dialog fields call seleccionarDatoResult
        // themselves when OK is pressed.
        if ( intent!=null) startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Applies one picked or typed value to the row for estado and keeps dependent rows consistent,
     * then refreshList redraws and saves. Changing the project clears the subproject, a trip sets
     * country, currency and rate, a country sets its currency and rate, and a currency resets the
     * rate.
     */
    private void seleccionarDatoResult(int estado, String titulo, String dato, String id, String dato1){
        Data        result;
        Data        dato2;
        Cursor      cur;
        String      moneda;

        result=getDato(estado);
        switch (estado) {
           case ESTADO_TARJETA:
               // An empty id means no card was chosen: the ID becomes "-" and the text is shown
               // alone; otherwise the text reads "dato · titulo".
               if (id.isEmpty()){
                   result.setID("-");
                   result.setDato(dato);
               }else{
                   result.setID(id);
                   result.setDato(dato +" · "+titulo);
               }
               break;
            case ESTADO_ORIGEN:
                result.setID(id);
                result.setDato(dato);
                break;
            case ESTADO_PROYECTO:
               if (id.isEmpty()){
                   result.setID("");
                   result.setDato(dato);
               }else {
                   result.setID(id);
                   result.setDato(id + " · " + dato);
               }
               // A subproject belongs to a project, so any project change resets it to none with
               // an empty ID.
               dato2=getDato(ESTADO_SUBPROYECTO);
               dato2.setID("");
               dato2.setDato(getString(R.string.ninguno));
               break;
            case ESTADO_SUBPROYECTO:
               if (id.isEmpty()){
                   result.setID(""); result.setDato(dato);
               }else {
                   result.setID(id); result.setDato(id + " · " + dato);
               }
               break;
           case ESTADO_VIAJE:
               // An empty id clears the trip, with counter "0", origin "-" and no DNI, and puts
               // country and currency back to the company's configured values.
               if (id.isEmpty()) {
                   result.setID("0");
                   result.setOrigen("-");
                   result.setDNI("");
                   result.setDato(dato);
                   moneda=rutinas.getConfig().getMoneda().getID();
                   dato2=getDato(ESTADO_PAIS);
                   dato2.setID(rutinas.getConfig().getMoneda().getPais());
                   dato2.setDato(rutinas.getConfig().getMoneda().getPais() +" · "+rutinas.getConfig().getMoneda().getNombrePais());
                   dato2=getDato(ESTADO_MONEDA);
                   dato2.setID(moneda);
                   dato2.setDato(moneda +" · "+rutinas.getConfig().getMoneda().getNombre());
               }else {
                   // With a trip chosen, its data comes from rutinas.getViaje(), and the shown
                   // prefix is its ContadorA, matching the second form mostrar builds.
                   result.setID(String.valueOf(rutinas.getViaje().getContador()));
                   result.setOrigen(rutinas.getViaje().getOrigen());
                   result.setDNI(rutinas.getViaje().getDNI());
                   result.setDato(rutinas.getViaje().getContadorA()+" · "+dato);
                   moneda=rutinas.getViaje().getMoneda();
                   dato2=getDato(ESTADO_PAIS);
                   dato2.setID(rutinas.getViaje().getPais());
                   dato2.setDato(rutinas.getViaje().getPais() +" · "+nombrePais(rutinas.getViaje().getPais()));
                   dato2=getDato(ESTADO_MONEDA);
                   dato2.setID(moneda);
                   dato2.setDato(moneda +" · "+nombreMoneda(moneda));
                   dato2=getDato(ESTADO_CAMBIO);
                   dato2.setID("0");
                   dato2.setDato(getString(R.string.auto));
               }
               // Runs for both trip branches: the rate goes back to automatic and is flagged
               // hidden when the trip's currency equals the company's currency.
               dato2=getDato(ESTADO_CAMBIO);
               dato2.setID("0");
               dato2.setDato(getString(R.string.auto));
               dato2.setIsOculto((moneda.equals(rutinas.getConfig().getMoneda().getID())));

               // After a trip is set or cleared, a warning appears if today lies outside the
               // current trip's dates.
               comprobarViaje();

               break;
           case ESTADO_PAIS:
                result.setID(id); result.setDato(id +" · "+dato);
                // Picking a country also picks its currency from Paises; if the country is not
                // found, currency and rate are left as they were.
                cur = rutinas.db.rawQuery("SELECT Paises.Moneda, ifNull(Monedas.Nombre,'(na)'), ifnull(Monedas.Abreviatura,'') FROM Paises"
                        + "     LEFT JOIN Monedas ON Paises.Moneda=Monedas.Moneda"
                        + " WHERE Paises.Pais=?", new String[]{String.valueOf(id)});
                if(cur.moveToFirst()){
                    moneda=cur.getString(0);
                    dato2=getDato(ESTADO_MONEDA); dato2.setID(moneda); dato2.setDato(moneda +" · "+cur.getString(1));
                    dato2=getDato(ESTADO_CAMBIO); dato2.setID("0"); dato2.setDato(getString(R.string.auto));
                    dato2.setIsOculto((moneda.equals(rutinas.getConfig().getMoneda().getID())));
                }
                cur.close();
                break;
            case ESTADO_MONEDA:
                result.setID(id); result.setDato(id +" · "+dato);
                dato2=getDato(ESTADO_CAMBIO); dato2.setID("0"); dato2.setDato(getString(R.string.auto));
                dato2.setIsOculto((id.equals(rutinas.getConfig().getMoneda().getID())));
                break;
            case ESTADO_TIPO_TRANSPORTE:
                result.setID(id); result.setDato(dato);
                break;
            case ESTADO_CAMBIO:
                double cambio;

                // The typed text must parse as a double. rutinas.dec8C formats it, and any comma
                // it produces becomes a dot so that grabar's Double.valueOf can read it; 0 is
                // shown as the automatic text.
                cambio=Double.valueOf(id);
                result.setID(rutinas.dec8C.format(cambio).replace(",", "."));
                if (cambio==0){
                    result.setDato(getString(R.string.auto));
                }else{
                    result.setDato(rutinas.dec8.format(cambio));
                }
                break;
        }

        refreshList();
    }

    /**
     * Re-creating the adapter redraws every row after a change; the first visible position is
     * restored so the list does not jump to the top. Every edit path ends here, so each change is
     * written at once.
     */
    private void refreshList(){
        int firstVisiblePos = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
        lst.setSelection(firstVisiblePos);

        grabar();
    }

    /**
     * Opens a number dialog prefilled from the row's ID. Zero prefills an empty box, and other
     * values drop trailing zeros and a bare point, so "1.50000000" shows as "1.5" and "2.0" as
     * "2".
     */
    private void setNumber(final Data data, boolean decimal, boolean sign){
        final Data result=data;
        final EditText input;
        final AlertDialog alertDialog;
        TextView textView;
        String dato;

        LayoutInflater inflater=LayoutInflater.from(this);
        final View alertLayout = inflater.inflate(R.layout.dialog_input_number, null);

        final AlertDialog.Builder builder=new AlertDialog.Builder(this);
        dato=result.getID();
        builder.setView(alertLayout);

        textView=alertLayout.findViewById(R.id.textView);
        input=alertLayout.findViewById(R.id.editText);
        textView.setText(data.getTitulo());

        if (Double.valueOf(dato)==0){
            dato="";
        }else {
            // strip trailing zeros and a dangling decimal point
            while (dato.endsWith("0")) {
                dato = dato.substring(0, dato.length() - 1);
            }

            if (dato.endsWith(".")) {
                dato = dato.substring(0, dato.length() - 1);
            }
        }
        input.setText(dato);
        input.selectAll();

        // Only the three cases with at least one flag set change the input type.
        if (sign && decimal) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (sign && !decimal) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        if (!sign && decimal) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    // OK with an empty box acts like cancel, so a rate is never set to an empty
                    // string; otherwise the text goes in as both dato and id.
                    if (input.getText().toString().isEmpty()){
                        dialog.cancel();
                    }else{
                        seleccionarDatoResult(result.getEstado(),
                                result.getTitulo(),
                                input.getText().toString(),
                                input.getText().toString(),
                                "");
                    }
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        alertDialog = builder.create();
        // Shows the soft keyboard as soon as the dialog opens, so a number can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    /**
     * Opens a text dialog prefilled with the row's ID and capped at length characters; unlike
     * setNumber, OK accepts an empty text and passes it as both dato and id.
     */
    private void setText(final Data data, int length){
        final Data result=data;
        final EditText input;
        final AlertDialog alertDialog;
        TextView textView;
        String dato;

        LayoutInflater inflater=LayoutInflater.from(this);
        final View alertLayout = inflater.inflate(R.layout.dialog_input_text, null);

        final AlertDialog.Builder builder=new AlertDialog.Builder(this);
        dato=result.getID();
        builder.setView(alertLayout);

        textView=alertLayout.findViewById(R.id.textView);
        input=alertLayout.findViewById(R.id.editText);
        textView.setText(data.getTitulo());
        input.setText(dato);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        input.selectAll();

        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> seleccionarDatoResult(result.getEstado(),
                        result.getTitulo(),
                        input.getText().toString(),
                        input.getText().toString(),
                        ""))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    /**
     * Maps a transport type code to its label; only 1, 2 and 3 have one, and any other code gives
     * an empty string.
     */
    private String tipoTransporte(int tipo){
        String result="";

        switch (tipo){
            case 1: result=getString(R.string.t1); break;
            case 2: result=getString(R.string.t2); break;
            case 3: result=getString(R.string.t3); break;
        }

        return result;
    }

}
