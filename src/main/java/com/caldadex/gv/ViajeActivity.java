/*
 * Hosts a tabbed screen for one trip held by the shared Rutinas singleton. It tints its bars from
 * the record's color code and routes menu actions and reloads to the tab fragments by position:
 * position 0 is handled as ViajeTabMedios, 1 as ViajeTabDetalles and 2 as ViajeTabHistorico, each
 * reached through adapterTab.instantiateItem. The shared rutinas.estado is swapped in and out.
 * onCreate saves the caller's value and writes ESTADO_VIAJE, the first onResume restores it, and
 * seleccionarDato and onActivityResult stash and restore it around a picker activity. Tabs call
 * actualizarMod to flag unsaved edits, which keeps the user on tab 1 and asks before the screen
 * closes.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

public class ViajeActivity extends AppCompatActivity {

    /**
     * Request code for the picker started by seleccionarDato; onActivityResult ignores results
     * that carry any other code.
     */
    private static final int REQUEST_CODE = 10;
    /**
     * Marker written to rutinas.estado while this screen is active; onResume uses it to tell
     * whether the state still needs to be restored.
     */
    private static final int ESTADO_VIAJE = 6;
    /**
     * ESTADO_PAIS through ESTADO_VIAJEROS select which picker activity seleccionarDato launches
     * and are passed back to the detail tab with the result.
     */
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_SUBTIPOS_VIAJE = 66;
    private static final int ESTADO_VIAJEROS = 68;
    /**
     * Compared against the restored caller state: for this value the first onResume stays on tab 1
     * instead of moving to tab 0.
     */
    private static final int ESTADO_VIAJE_NEW = 600;

    private final Rutinas rutinas = Rutinas.getInstance();
    private ViajeTabAdapter adapterTab;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    
    /**
     * Dark color chosen in onCreate for the color code. It stays 0 when the code matches no case,
     * and for code 10 it keeps colorPrimaryDark unless leerColores overrides it.
     */
    int colorFab;
    /**
     * Id of the shown trip; ViajeTabHistorico fetches nothing while it is empty.
     */
    String viaje;
    /**
     * Company name passed by the caller in approval mode, otherwise the separator " · ".
     */
    String empresa;
    
    /**
     * The caller's rutinas.estado, kept so it can be written back after this screen or a picker
     * has overridden the shared value.
     */
    private int estado;
    /**
     * Unsaved-edits flag set only through actualizarMod; it blocks leaving tab 1, triggers the
     * discard prompts and hides menu item 2.
     */
    private boolean isModified;
    /**
     * True until the first onResume has chosen the start tab; while true, selecting a tab does not
     * call leer.
     */
    private boolean isFirst;
    /**
     * Approval mode from the launching intent; it hides both conditional menu items and makes
     * onCreate read empresa.
     */
    boolean inAprobacion;

    private LinearLayout llCab;
    private TextView tvNombre;
    private TextView tvFecha;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viaje);

        // The trip id comes from the shared data item, not from the intent extras.
        viaje = rutinas.getData().getID();

        // The caller's state must be saved before it is overwritten with the marker, or it could
        // not be restored later.
        estado = rutinas.estado;
        isModified = false;
        isFirst = true;

        rutinas.estado = ESTADO_VIAJE;

        llCab = findViewById(R.id.llCabecera);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        tvNombre = findViewById(R.id.textViewNombre);
        tvFecha = findViewById(R.id.textViewFecha);

        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.tabItemView);

        // The color code picks one drawable for the action bar, header and tabs, plus a dark
        // status-bar and FAB color. Code 10 takes colors from the configuration through
        // leerColores, and any other code keeps the side_nav_bar background set above.
        switch (rutinas.getData().getColor()){
            default:
                break;
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_aprobado,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorAprobadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado,null));
                colorFab = ContextCompat.getColor(this, R.color.colorAprobadoDark);
                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteAprobarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar,null));
                colorFab = ContextCompat.getColor(this, R.color.colorPdteAprobarDark);
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_rechazado,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorRechazadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado,null));
                colorFab = ContextCompat.getColor(this, R.color.colorRechazadoDark);
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteCerrarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar,null));
                colorFab = ContextCompat.getColor(this, R.color.colorPdteCerrarDark);
                break;
            case 5:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_viajes,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_viajes,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorViajesDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_viajes,null));
                colorFab = ContextCompat.getColor(this, R.color.colorViajesDark);
                break;
            case 6:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_elmininar,null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_elmininar,null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorEliminarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_elmininar,null));
                colorFab = ContextCompat.getColor(this, R.color.colorEliminarDark);
                break;
            case 10:
                colorFab = ContextCompat.getColor(this, R.color.colorPrimaryDark);
                leerColores();
                break;
        }

        // The tab count is read from the TabLayout as inflated from the layout.
        adapterTab = new ViajeTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapterTab);
        // Swiping the pager moves the tab strip; the tab listener below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With unsaved edits only tab 1 may show. Picking another tab warns and reselects
                // tab 1; the pager was never moved, and the reselection reenters this listener
                // through the else branch.
                if (isModified && tab.getPosition() != 1) {
                    messageBox(getString(R.string.viaje), getString(R.string.alert_save1));
                    selectTab(1);
                } else {
                    viewPager.setCurrentItem(tab.getPosition());
                    // After the first resume, tabs 0 and 2 reload on every visit; tab 1 is not
                    // reloaded here.
                    if ((tab.getPosition()!= 1) &&!isFirst)
                        leer();
                    // The menu items depend on the pager position, so the menu is rebuilt.
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        
        // The launching intent is expected to carry extras; a missing "inAprobacion" key reads as
        // false.
        Bundle bundle = getIntent().getExtras();
        inAprobacion = bundle.getBoolean("inAprobacion");
        if (inAprobacion)
            empresa = bundle.getString("empresa");
        else
        	empresa = " · ";

        if (!rutinas.getConfig().getAccesoSolicitudes()) // sin acceso no se muestran las solicitudes
            tabLayout.setVisibility(View.GONE);

    }

    /**
     * Same unsaved-edits guard as the home button: "no" returns to tab 1, and "yes" performs the
     * normal back action.
     */
    @Override
    public void onBackPressed() {
        if (isModified) {
                new AlertDialog.Builder(this)
                        .setTitle(getSupportActionBar().getTitle())
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_save))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(1))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // finish the activity
                            ViajeActivity.super.onBackPressed();
                        })
                        .create().show();
            }
            else
            super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // ViajeTabHistorico sets menuId to -1 when the service rejects the token; this screen then
        // closes as soon as it resumes.
        if (rutinas.menuId==-1){
            finish();
        }else{
            // If the marker is still in place, the caller's value is restored. Otherwise the else
            // branch puts the marker back, refreshes the menu and reloads if a save was flagged.
            if (rutinas.estado == ESTADO_VIAJE) {
                rutinas.estado = estado;

                if (isFirst) {
                    // TabLayout starts on tab 0, so selecting tab 1 fires the listener even when
                    // tab 0 is selected right after. isFirst is still true, so neither selection
                    // calls leer.
                    tabLayout.getTabAt(1).select();
                    // apertura directa de solicitudes si el viaje no es nuevo y hay acceso
                    if (rutinas.estado!=ESTADO_VIAJE_NEW && rutinas.getConfig().getAccesoSolicitudes())
                        tabLayout.getTabAt(0).select();
                    // Cleared only after the start tab is chosen, so those initial selections skip
                    // leer.
                    isFirst = false;
                } else if (rutinas.saved) {
                    // The shared saved flag is cleared before leer, so one save causes exactly one
                    // reload of the selected tab.
                    rutinas.saved = false;
                    leer();
                }
            }else{
                rutinas.estado=ESTADO_VIAJE;
                invalidateOptionsMenu();
                if (rutinas.saved) {
                    rutinas.saved = false;
                    leer();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Fragment 0 is obtained through the adapter on every menu build, even when another tab is
    	// showing, because its items and selection drive the visibility below.
    	ViajeTabMedios medios = (ViajeTabMedios) adapterTab.instantiateItem(viewPager, 0);
    	boolean hasSelectItem = medios.hasSelectItem();
    	boolean hasItems = medios.hasItems();
        getMenuInflater().inflate(R.menu.viaje, menu);
        if (viewPager.getCurrentItem() == 0) {
			// Item 0 shows only on tab 0, when there are items and none is selected, the user owns
			// the trip, incident management is enabled, approval mode is off, and the color code
			// is neither 3 nor 4.
			menu.getItem(0).setVisible(hasItems && !inAprobacion
					&& rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())
					&& rutinas.getConfig().getGestionIncidencias()
					&& !hasSelectItem
					&& (rutinas.getViaje().getColor()!=3 && rutinas.getViaje().getColor()!=4)
					);
			// Item 1 follows the selection in tab 0 alone.
			menu.getItem(1).setVisible(hasSelectItem);
        } else {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
        }

		// Item 2 needs the opposite color case, code 3 or 4, plus an open trip (getCerrado 0)
		// owned by the user. It also needs the state not to be ESTADO_VIAJE_NEW, no unsaved edits,
		// approval mode off, items present and none selected.
		if (rutinas.getConfig().getAccesoSolicitudes()) // sin acceso no se muestra el menu de las solicitudes
			menu.getItem(2).setVisible((rutinas.getViaje().getCerrado() == 0
					&& rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())
					&& (rutinas.estado!=ESTADO_VIAJE_NEW && !isModified)
					&& !inAprobacion
					&& !hasSelectItem
					&& (rutinas.getViaje().getColor()==3 || rutinas.getViaje().getColor()==4)
					&& hasItems));
		else
			menu.getItem(2).setVisible(false);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				borrar();
				return true;
			case R.id.action_send:
				// Sending is confirmed first; only "yes" forwards to ViajeTabMedios through
				// sendClose.
				new AlertDialog.Builder(this)
						.setTitle(getSupportActionBar().getTitle())
						.setCancelable(false)
						.setMessage(getString(R.string.alert_viaje_send))
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, (dialog, which) -> sendClose())
						.create().show();
				return true;
			case R.id.action_warning:
				startActivity(new Intent(this, IncidenciaActivity.class));
				return true;
			case android.R.id.home:
				// Same guard as onBackPressed, but "yes" closes the screen with finish.
				if (isModified) {
					new AlertDialog.Builder(this)
							.setTitle(getSupportActionBar().getTitle())
							.setCancelable(false)
							.setMessage(getString(R.string.alert_save))
							.setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(1))
							.setPositiveButton(android.R.string.yes, (dialog, which) -> {
								// finish the activity
								finish();
							})
							.create().show();
				}
				else
					finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // rutinas.estado still holds the picker state set by seleccionarDato and is passed
                // on, so the detail tab knows which field was picked. The result must carry "id",
                // which is upper-cased.
                result(rutinas.estado, data.getExtras().getString("titulo"), data.getExtras().getString("dato"), data.getExtras().getString("id").toUpperCase(), data.getExtras().getString("dato1"));
            }
            // The saved value is written back on every result for this request code, whether
            // confirmed or cancelled.
            rutinas.estado = estado;
        }
    }

    /**
     * Called by the tabs to report unsaved edits; the menu is rebuilt because item 2 depends on
     * the flag.
     */
    void actualizarMod(boolean modificado) {
        isModified = modificado;
        invalidateOptionsMenu();
    }

    /**
     * Delete acts only on tab 0; other positions ignore it.
     */
    private void borrar() {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);

        // seleccionar
        switch (posicion) {
            case 0:
                // Medios
                ((ViajeTabMedios) fragment).borrar();
                break;
            case 1:
                // Datos
                // no hay ninguna acción
                break;
            default:
                // Todos
                // no hay ninguna acción
                break;
        }
    }

    /**
     * Hides both the header and the tabs; the two-argument overload shows them again.
     */
    void cabecera(){
    	tabLayout.setVisibility(View.GONE);
    	llCab.setVisibility(View.GONE);
    }
    
    /**
     * The tabs reappear only when configuration grants access to requests, matching the check in
     * onCreate.
     */
    void cabecera(String nombre, String fecha) {
        tvNombre.setText(nombre);
        tvFecha.setText(fecha);
        // el apartado de solicitudes solo se muestra si hay acceso
        if (rutinas.getConfig().getAccesoSolicitudes())
            tabLayout.setVisibility(View.VISIBLE);
        llCab.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads only the selected tab, casting the fragment by position; positions above 2 are
     * ignored.
     */
    private void leer() {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);

        // seleccionar
        switch (posicion) {
            case 0:
                // Medios
                ((ViajeTabMedios) fragment).leer();
                break;
            case 1:
                // Datos
                ((ViajeTabDetalles) fragment).leer();
                break;
            case 2:
                // Histórico
                ((ViajeTabHistorico) fragment).leer();
                break;
            default:
                break;
        }
    }

    /**
     * Applies only when both configured colors are non-empty; otherwise the defaults from onCreate
     * stay. The values are hex without "#": "1A2B3C" becomes "#1A2B3C" before Color.parseColor.
     */
    private void leerColores() {
        // colores desde el wcf
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            // modificar los colores según los colores del wcf
            int[] colores = new int[2];
            colores[0] = Color.parseColor("#" + rutinas.getConfig().getColorDark());
            colores[1] = Color.parseColor("#" + rutinas.getConfig().getColor());
            // The dark color on the left fades to the normal color on the right; the same drawable
            // instance backs all three views.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colores);
            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            llCab.setBackground(gradientDrawable);
            tabLayout.setBackground(gradientDrawable);
           colorFab = Color.parseColor("#" + rutinas.getConfig().getColorDark());
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by its close button.
     */
    private void messageBox(String titulo, String mensaje) {
        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton((getString(R.string.close)), null)
                .create().show();
    }

    /**
     * The estado parameter shadows the field: it is the picker state, while the field is the saved
     * caller value written back to rutinas. Only tab 1 receives picker results.
     */
    private void result(int estado, String titulo, String dato, String id, String dato1) {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);
        rutinas.estado = this.estado;

        switch (posicion) {
            case 0:
                // Medios
                break;
            case 1:
                // Datos
                ((ViajeTabDetalles) fragment).seleccionarDatoResult(estado, titulo, dato, id, dato1);
                break;
            default:
                // Todos
                break;
        }
    }

    private void sendClose() {
        ((ViajeTabMedios) adapterTab.instantiateItem(viewPager, 0)).sendClose();
    }

    /**
     * Saves the current shared state, then sets the picker state that onActivityResult later
     * reads. That state picks the activity, with clave passed as "id".
     */
    void seleccionarDato(int estado, String clave) {
        this.estado = rutinas.estado;
        rutinas.estado = estado;

        Intent intent = null;
        switch (rutinas.estado) {
            case ESTADO_MONEDA:
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", clave);
                break;
            case ESTADO_PAIS:
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", clave);
                break;
            case ESTADO_SUBTIPOS_VIAJE:
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", clave);
                break;
            case ESTADO_VIAJEROS:
                intent = new Intent(this, ViajerosActivity.class);
                intent.putExtra("id", clave);
                break;
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Selecting a tab goes through the tab listener, so the unsaved-edits guard and reload rules
     * apply.
     */
    void selectTab(int pos){
        tabLayout.getTabAt(pos).select();
    }

}
