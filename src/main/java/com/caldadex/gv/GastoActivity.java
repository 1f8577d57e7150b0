/*
 * Runs the screen for one expense, taking its data, colour code and navigation state from the
 * shared Rutinas singleton. Each pager tab is fetched from GastoTabAdapter, and loading, saving,
 * photo and rejection work is handed to the GastoTabDetalles fragment at tab 0. Trips to the
 * camera, the photo viewer and BuscaActivity are coordinated through rutinas.estado: a state is
 * set before leaving, and onResume or onActivityResult acts on it on return. The menu reflects
 * hayRechazo and hayFoto, and isModified makes back and up ask for confirmation.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GastoActivity extends AppCompatActivity {
    /**
     * Passed to every startActivityForResult here and matched in onActivityResult.
     */
    final private int REQUEST_CODE=10;
    /**
     * Values stored in rutinas.estado. onResume switches on OTHER, PRAL, FOTO and FOTO_VIEW; the
     * picker ids from PAIS to SUBCAMPO are switched on in seleccionarDato.
     */
    final private int ESTADO_OTHER=-1;
    final private int ESTADO_PRAL=0;
    final private int ESTADO_FOTO =1;
    final private int ESTADO_FOTO_VIEW=2;
    final private int ESTADO_PAIS=64;
    final private int ESTADO_PROYECTO=73;
    final private int ESTADO_VIAJE=74;
    final private int ESTADO_TIPO_TRANSPORTE=69;
    final private int ESTADO_TARJETA=63;
    final private int ESTADO_MONEDA=65;
    final private int ESTADO_SUBPROYECTO=86;
    final private int ESTADO_RUTA=83;
    /**
     * Picker ids of 101 or more are all sent to BuscaActivity as this value.
     */
    final private int ESTADO_SUBCAMPO=101;
    /**
     * Set by onResume when the camera returns without a photo.
     */
    final private int ESTADO_GASTO_NEW=600;
    @SuppressWarnings("CanBeFinal")
    private Rutinas rutinas;
    /**
     * hayRechazo and hayFoto set the visibility of menu items 0 and 1. isFirst stays true until
     * the first onResume has done its tab selection.
     */
    private boolean hayFoto,hayRechazo,isModified,isFirst;
    private TextView tvNombre,tvFecha,tvTotal;
    private LinearLayout llCab;
    boolean   canUpdate ;
    boolean   inInforme ;
    boolean inAprobacion;
    boolean canEditarImporteValidado;
    int colorFab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * estado holds the rutinas.estado value to restore after a sub-activity returns; color is the
     * data's colour code (1 to 4 are themed).
     */
    private int estado,color;
    /**
     * Keeps the unnormalised picker id so onActivityResult can pass it to the fragment.
     */
    private int estadoSubcampo;
    private GastoTabAdapter adapterTab;

    public GastoActivity() { rutinas =Rutinas.getInstance();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gasto);
        Data data=rutinas.getData();
        estado=rutinas.estado;
        isModified=false;
        // Starts true, so the photo item shows until actualizarFoto or actualizarMenu clears it.
        hayFoto=true;
        hayRechazo=data.getR()             ;
        color=data.getColor()              ;
        isFirst=true;
        rutinas.estado=ESTADO_PRAL;
        // Clears any earlier photo and photo-menu mode so results from a previous expense are not
        // reused.
        rutinas.setFoto(null);
        rutinas.menuFoto=-1;
        llCab = findViewById(R.id.llCabecera);
        // Subtype 0 uses the generic type name; any other subtype is looked up in the database by
        // subTipo().
        if(rutinas.getSubtipoGasto()==0) {
            getSupportActionBar().setTitle(rutinas.tipoGasto(rutinas.getTipoGasto(),this));
        } else {
            getSupportActionBar().setTitle(subTipo());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        tvNombre=findViewById(R.id.textViewNombre);
        tvFecha=findViewById(R.id.textViewFecha);
        tvTotal=findViewById(R.id.textViewTotal);

        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.tabItemView);
        switch (color) {
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteAprobarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                colorFab=ContextCompat.getColor(this, R.color.colorPdteAprobarDark);
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorRechazadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                colorFab=ContextCompat.getColor(this, R.color.colorRechazadoDark);
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteCerrarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar, null));
                colorFab=ContextCompat.getColor(this, R.color.colorPdteCerrarDark);
                break;
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorAprobadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado,null));
                colorFab=ContextCompat.getColor(this, R.color.colorAprobadoDark);
                break;
            default:
                break;
        }

        // The tab count comes from the tabs declared in the layout, so the pager always has as
        // many pages as there are tabs.
        adapterTab
                = new GastoTabAdapter
                (getSupportFragmentManager(),
                        tabLayout.getTabCount());
        viewPager.setAdapter(adapterTab);
        // Swiping updates the tab, and the listener below moves the pager when a tab is picked, so
        // the two stay in sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // During the first-resume toggle isFirst is still true, so no read is triggered
                // there.
                if (tab.getPosition()!=0&&!isFirst) leer();
                // The menu is rebuilt on every tab change.
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab strip is hidden, so pages change only through code or swipes.
        tabLayout.setVisibility(View.GONE);

        //noinspection ConstantConditions
        Bundle b =getIntent().getExtras()    ;
        // A key missing from the extras reads as false. getExtras() must not be null.
        canUpdate=b.getBoolean("canUpdate")  ;
        inInforme=b.getBoolean("inInforme")  ;
        inAprobacion=b.getBoolean("inAprobacion");
        // The validated-amount edit permission applies only in approval mode; otherwise it is
        // forced to false.
        if (inAprobacion)
        canEditarImporteValidado=b.getBoolean("canEditIV");
        else canEditarImporteValidado=false;
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed. "No" returns to tab 0 and stays here; "yes" goes back
        // with the default behaviour.
        if (isModified) {
            new AlertDialog.Builder(this)
                    .setTitle(getSupportActionBar().getTitle())
                    .setCancelable(false)
                    .setMessage(getString(R.string.alert_save))
                    .setNegativeButton(android.R.string.no,(
                            (dialog, which) -> selectTab(0)
                    ))
                    .setPositiveButton(android.R.string.yes, (
                            (dialog, which) -> super.onBackPressed()
                    ))
                    .create()
                    .show();
        } else super.onBackPressed();
    }

    /**
     * Each of the three setters below calls invalidateOptionsMenu so that onCreateOptionsMenu
     * reads the new flags again.
     */
    void actualizarFoto(boolean val) {
        hayFoto=val;
        invalidateOptionsMenu();
    }
    void actualizarMod(boolean val) {
        isModified=val;
        invalidateOptionsMenu();
    }
    void actualizarMenu(boolean hayFoto,boolean isModified) {
        this.hayFoto     =hayFoto     ;
        this.isModified  =isModified  ;
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When rutinas.menuId is -1, the activity closes on every resume before any state is
        // handled.
        if (rutinas.menuId==-1) finish();
        else  switch (rutinas.estado) {
            // Resets to the main state, refreshes the menu and has tab 0 reload its data.
            case ESTADO_OTHER:
                rutinas.estado=ESTADO_PRAL;
                invalidateOptionsMenu();
                leer();
                break;
            // Reached on the first resume after onCreate, which set ESTADO_PRAL. The saved state
            // is put back. Selecting tab 1 and then tab 0 makes onTabSelected run for tab 0: it is
            // already selected, so selecting it alone would only fire onTabReselected.
            case ESTADO_PRAL:
                rutinas.estado=estado;
                if(isFirst) {
                    tabLayout.getTabAt(1).select();
                    tabLayout.getTabAt(0).select();
                    isFirst=false;
                }
                break;
            // Back from Camera2Activity. With no photo the state becomes ESTADO_GASTO_NEW;
            // otherwise save() either saves or shows the photo, depending on menuFoto.
            case ESTADO_FOTO:
                if (rutinas.getFoto()==null) rutinas.estado=ESTADO_GASTO_NEW;
                else save();
                break;
            // Back from FotoViewActivity. repetirFoto marks the expense modified and reopens the
            // camera. Otherwise menuFoto 0 sets rutinas.saved and closes, and any other value
            // resets menuFoto to -1 and stays.
            case ESTADO_FOTO_VIEW:
                if (rutinas.repetirFoto) {
                    actualizarMod(true);
                    makeFoto();
                } else {
                    if (rutinas.menuFoto==0) {
                        //guarda acciones
                        rutinas.saved=true;
                        finish();
                    } else
                        rutinas.menuFoto=-1; //regreso veo foto
                }
                break;
        }
    }

    void cabecera(String nombre,String fecha,String total) {
        tvNombre.setText(nombre);
        tvFecha.setText(fecha);
        tvTotal.setText(total);
        // Colour code 4 always hides the header, even when text is supplied.
        if (color==4) llCab.setVisibility(View.GONE);
        else llCab.setVisibility(View.VISIBLE);
    }
    void cabecera() {
        llCab.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gasto, menu);
        // Items are found by position, so reordering R.menu.gasto changes which flag controls
        // which item.
        menu.getItem(0).setVisible(hayRechazo) ;
        menu.getItem(1).setVisible(hayFoto);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Same confirmation as onBackPressed, except that "yes" finishes the activity.
                if (isModified) {
                    new AlertDialog.Builder(this)
                            .setTitle(getSupportActionBar().getTitle())
                            .setCancelable(false)
                            .setMessage(getString(R.string.alert_save))
                            .setNegativeButton(android.R.string.no,(
                                    (dialog, which) -> selectTab(0)
                            ))
                            .setPositiveButton(android.R.string.yes, (
                                    (dialog, which) -> finish()
                            ))
                            .create()
                            .show();
                } else finish();
                return true;
            case R.id.action_rechazo:
                motivoRechazo();
                return true;
            case R.id.action_foto:
                // A menuFoto above 0 makes save() call the fragment's viewFoto instead of save
                // when the camera returns.
                rutinas.menuFoto=1;
                viewFoto();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void selectTab(int pos){
        // Selecting a tab goes through the listener, which also moves the pager and rebuilds the
        // menu.
        tabLayout.getTabAt(pos).select();
    }

    private void leer() {
        // The fragment for the selected position is taken from the adapter. Only position 0 is
        // acted on, and it is cast to GastoTabDetalles.
        int position = tabLayout.getSelectedTabPosition();
        Fragment fragment=(Fragment) adapterTab.instantiateItem(viewPager,position);
        switch (position) {
            case 0:
                ((GastoTabDetalles)fragment).leer();
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    public void makeFoto() {
        // onResume then treats the return from the camera as a photo result.
        rutinas.estado =ESTADO_FOTO;
        // Cleared so that onResume can tell whether the camera produced a photo.
        rutinas.setFoto(null);
        Intent i=new Intent(this, Camera2Activity.class);
        startActivity(i);
    }

    private void motivoRechazo() {
        // Passed on only when tab 0 is selected; other tabs ignore the menu action.
        int position = tabLayout.getSelectedTabPosition();
        Fragment fragment=(Fragment) adapterTab.instantiateItem(viewPager,position);
        switch (position) {
            case 0:
                ((GastoTabDetalles)fragment).motivoRechazo();
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    private void result(int estadoSubcampo,String titulo, String dato,String id,String dato1) {
        int position = tabLayout.getSelectedTabPosition();
        Fragment fragment=(Fragment) adapterTab.instantiateItem(viewPager,position);
        // Puts back the state saved by seleccionarDato before the fragment handles the picked
        // value.
        rutinas.estado =estado;
        switch (position) {
            case 0:
                ((GastoTabDetalles)fragment).seleccionarDatoResult(estadoSubcampo,titulo,dato,id,dato1);
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE:
                // On RESULT_OK the returned extras must hold "id", because it is upper-cased. The
                // other strings are passed through as they are.
                if(resultCode==RESULT_OK)
                    result(estadoSubcampo,data.getExtras().getString("titulo"),data.getExtras().getString("dato"),data.getExtras().getString("id").toUpperCase(),data.getExtras().getString("dato1"));
                // The state is restored whether the picker was confirmed or cancelled.
                rutinas.estado =estado;
                break;
            default:
                break;
        }
    }

    private void save() {
        int position = tabLayout.getSelectedTabPosition();
        Fragment fragment=(Fragment) adapterTab.instantiateItem(viewPager,position);
        switch (position) {
            case 0:
                // A menuFoto of 0 or -1 saves the expense; a positive value, set by the photo menu
                // item, shows the photo instead.
                if (rutinas.menuFoto<=0)
                    ((GastoTabDetalles)fragment).save();
                else ((GastoTabDetalles)fragment).viewFoto();
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    void seleccionarDato(int estadoSubcampo, String valor) {
        Intent intent = null;
        // The current state is saved into estado and replaced with the picker id, and
        // onActivityResult undoes this. For example, id 105 sets rutinas.estado to 101 while
        // estadoSubcampo keeps 105 for the fragment.
        this.estadoSubcampo=estadoSubcampo;
        estado= rutinas.estado;
        rutinas.estado =estadoSubcampo;
        switch (rutinas.estado) {
            case ESTADO_PAIS:
            case ESTADO_TARJETA:
            case ESTADO_MONEDA:
            case ESTADO_TIPO_TRANSPORTE:
            case ESTADO_RUTA:
            case ESTADO_SUBPROYECTO:
            case ESTADO_PROYECTO:
            case ESTADO_VIAJE:
                intent = new Intent(this, BuscaActivity.class);
                // The current value goes to BuscaActivity under "id".
                intent.putExtra("id", valor);
                startActivityForResult(intent, REQUEST_CODE);
                return;
            default:
                if (rutinas.estado>=ESTADO_SUBCAMPO) {
                    rutinas.estado =ESTADO_SUBCAMPO;
                    intent = new Intent(this, BuscaActivity.class);
                    intent.putExtra("id", valor);
                    startActivityForResult(intent, REQUEST_CODE);
                    return;
                }
                break;
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    private String subTipo() {
        // The description is looked up for the current type, subtype and language. If there is no
        // row and the language is not "1", the query is repeated with Idioma=1. For example,
        // language 2 with no row falls back to language 1. The result is an empty string when both
        // lookups fail.
        String sql = ( "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=" + rutinas.getTipoGasto() + " and Subtipo=" + rutinas.getSubtipoGasto() + " and Idioma=" + rutinas.idioma() );
        Cursor cur= rutinas.db.rawQuery(sql, null);
        String texto = "";
        if (cur.moveToFirst()) {
            texto=cur.getString(0);
        } else {
            if(!rutinas.idioma().equals("1")) {
                cur.close();
                sql = ( "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=" + rutinas.getTipoGasto() + " and Subtipo=" + rutinas.getSubtipoGasto() + " and Idioma=1" );
                cur= rutinas.db.rawQuery(sql, null );
                if(cur.moveToFirst()) texto=cur.getString(0);
            }
        }
        cur.close();
        return texto;
    }

    public void viewFoto() {
        // Set first, so that onResume handles the return from the viewer or camera as a photo-view
        // result.
        rutinas.estado =ESTADO_FOTO_VIEW;
        // With no photo in memory, the fragment at tab 0 is asked to provide one; otherwise the
        // viewer opens directly.
        if (rutinas.getFoto()==null) {
            int position = tabLayout.getSelectedTabPosition();
            Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, position);
            switch (position) {
                case 0:
                    ((GastoTabDetalles) fragment).foto();
                    break;
            }
        } else {
            Intent intent = new Intent(this, FotoViewActivity.class);
            startActivity(intent);
        }
    }
}
