/*
 * Shows one record, taken from the shared Rutinas singleton, as a tabbed screen, and colours the
 * action bar, header, status bar and tabs by the record's color code. Tab fragments call back into
 * it: actualizarMod records unsaved changes, cabecera hides or fills the header, and
 * seleccionarDato opens BuscaActivity for a lookup whose result onActivityResult passes back to
 * the first tab through result. The shared rutinas.estado field acts as a mode flag between
 * screens: onCreate saves the incoming value and sets ESTADO_PRAL, and onResume either restores
 * that value or reloads, depending on what it finds there. Unsaved changes make Back and Up ask
 * for confirmation first.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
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

public class AnticipoActivity extends AppCompatActivity {
	/**
	 * Request code for BuscaActivity lookups; onActivityResult ignores results that arrive with
	 * any other code.
	 */
	private static final int REQUEST_CODE = 10;
	/**
	 * Values written to rutinas.estado: onResume reloads when it finds ESTADO_OTHER and treats
	 * ESTADO_PRAL as this screen's own resume, while the last four codes choose the lookup in
	 * seleccionarDato.
	 */
	private static final int ESTADO_OTHER = -1;
	private static final int ESTADO_PRAL = 0;
	private static final int ESTADO_MONEDA = 65;
	private static final int ESTADO_PROYECTO = 73;
	private static final int ESTADO_VIAJE = 74;
	private static final int ESTADO_SUBPROYECTO = 86;
	
	//Estado
	private int estado;

	//Cabecera
	private TextView tvNombre;
	private TextView tvFecha;
	private TextView tvTotal;
	private LinearLayout llCab;

	private AnticipoTabAdapter adapterTab;
	private TabLayout tabLayout;
	private ViewPager viewPager;

	//Interfaz
	private final Rutinas rutinas = Rutinas.getInstance();

	//Color
	int colorFab;

	//Datos
	boolean canUpdate;

	//Variable control
	private boolean isModified;
	/**
	 * Stays true until the first onResume forces a tab selection; while it is true, onTabSelected
	 * never calls leer.
	 */
	private boolean isFirst;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anticipo);

		//Interfaz de control
		final Data data = rutinas.getData();
		// Keeps the value the previous screen left in rutinas.estado, so it can be written back on
		// the first resume and after each lookup.
		estado = rutinas.estado;
		isModified = false;
		isFirst = true;
		
		// Color codes 1, 2 and 3 pick the aprobado, pdteaprobar and rechazado palettes; any other
		// value keeps the default action bar drawable and leaves colorFab at 0.
		int estadoAnticipo = data.getColor();
		//Estado anterior
		rutinas.estado = ESTADO_PRAL;
		
		//Cabecera
		llCab = findViewById(R.id.llCabecera);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));
		tvNombre = findViewById(R.id.textViewNombre);
		tvFecha = findViewById(R.id.textViewFecha);
		tvTotal = findViewById(R.id.textViewTotal);
		
		//Tabs
		tabLayout = findViewById(R.id.sliding_tabs);
		viewPager = findViewById(R.id.tabItemView);
		
		//Pone colores al actionbar y tabs
		switch (estadoAnticipo) {
			case 1:
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
				
				llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
				
				getWindow().setStatusBarColor(ContextCompat.getColor(AnticipoActivity.this, R.color.colorAprobadoDark));
				
				tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
				
				colorFab = ContextCompat.getColor(AnticipoActivity.this, R.color.colorAprobadoDark);
				
				break;
			case 2:
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
				
				llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
				
				getWindow().setStatusBarColor(ContextCompat.getColor(AnticipoActivity.this, R.color.colorPdteAprobarDark));
				
				tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
				
				colorFab = ContextCompat.getColor(AnticipoActivity.this, R.color.colorPdteAprobarDark);
				
				
				break;
			case 3:
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
				
				llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
				
				getWindow().setStatusBarColor(ContextCompat.getColor(AnticipoActivity.this, R.color.colorRechazadoDark));
				
				tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
				
				colorFab = ContextCompat.getColor(AnticipoActivity.this, R.color.colorRechazadoDark);
				
				break;
		}
		
		// The adapter gets its page count from the tabs that tabLayout holds at this point, so
		// pages and tabs line up by index.
		adapterTab = new AnticipoTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapterTab);
		
		// Swiping moves the tab indicator, and the listener below moves the pager when a tab is
		// tapped.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				if (tab.getPosition() != 0) if (!isFirst) leer();
				// Rebuilds the options menu for the newly selected tab.
				invalidateOptionsMenu();
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			
			}
		});

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; a missing canUpdate key reads as false.
		canUpdate = bundle.getBoolean("canUpdate");
		bundle.getBoolean("inAprobacion");
		
	}
	
	@Override
	public void onBackPressed(){
		// With unsaved changes, "no" switches to the first tab instead of leaving, and "yes"
		// carries on with the normal back navigation.
		if (isModified){
			new AlertDialog.Builder(AnticipoActivity.this)
				.setTitle(getSupportActionBar().getTitle())
				.setCancelable(false)
				.setMessage(getString(R.string.alert_save))
				.setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(0))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> AnticipoActivity.super.onBackPressed())
				.create().show();
		}else super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// AnticipoTabHistorico.fin sets menuId to -1 when the token check fails, and that closes
		// this screen on resume.
		if (rutinas.menuId==-1) finish();
		else {
			switch (rutinas.estado) {
				// On the first resume this restores the saved estado, then selects tab 1 and then
				// tab 0 so that onTabSelected runs for tab 0. While isFirst is still true, the
				// detour through tab 1 triggers no read.
				case ESTADO_PRAL:
					rutinas.estado = this.estado;
					if (isFirst) {
						tabLayout.getTabAt(1).select();
						tabLayout.getTabAt(0).select();
						isFirst = false;
					}
					break;
				// Another screen left ESTADO_OTHER: reset the flag, rebuild the menu and reload
				// the current tab.
				case ESTADO_OTHER:
					rutinas.estado = ESTADO_PRAL;
					invalidateOptionsMenu();
					leer();
					break;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.anticipo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home){
			if (isModified) {
				new AlertDialog.Builder(AnticipoActivity.this)
					.setTitle(getSupportActionBar().getTitle())
					.setCancelable(false)
					.setMessage(getString(R.string.alert_save))
					.setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(0))
					.setPositiveButton(android.R.string.yes, (dialog, which) -> finish())
					.create().show();
			}else finish();
			return true;
		}else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// rutinas.estado still holds the lookup code set by seleccionarDato, which tells
				// the fragment which field the returned values fill. id is upper-cased, and all
				// four extras must be present on RESULT_OK.
				result(rutinas.estado, data.getExtras().getString("titulo"), data.getExtras().getString("dato"), data.getExtras().getString("id").toUpperCase(), data.getExtras().getString("dato1"));
			}

			// Restores the saved state even when the lookup was cancelled, so the lookup code does
			// not stay behind in rutinas.
			rutinas.estado = estado;
		}
	}

	/**
	 * The flag decides whether leaving needs confirmation, and the menu is rebuilt to match it.
	 */
	void actualizarMod(boolean mod) {
		isModified = mod;
		invalidateOptionsMenu();
	}
	
	/**
	 * Hides the tab strip and header; the three-argument overload fills them in and shows them
	 * again.
	 */
	void cabecera(){
		tabLayout.setVisibility(View.GONE);
		llCab.setVisibility(View.GONE);
	}
	
	void cabecera(String nombre, String fecha, String total){
		tvNombre.setText(nombre);
		tvFecha.setText(fecha);
		tvTotal.setText(total);
		tabLayout.setVisibility(View.VISIBLE);
		llCab.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Gets the current tab's fragment from the adapter and asks it to re-read its data; only tab 0
	 * (AnticipoTabDetalles) is handled.
	 */
	private void leer() {
		int pos = tabLayout.getSelectedTabPosition();

		//Tab actual
		Fragment fragmentActual = (Fragment) adapterTab.instantiateItem(viewPager, pos);

		switch (pos) {
			case 0:
				((AnticipoTabDetalles) fragmentActual).leer();
				break;
		}
	}

	private void result(int est, String tit, String dato, String id, String dato1) {
		int pos = tabLayout.getSelectedTabPosition();

		//Tab actual
		Fragment fragmentActual = (Fragment) adapterTab.instantiateItem(viewPager, pos);

		// Puts the saved state back before the value is handed to the fragment.
		rutinas.estado = estado;

		switch (pos) {
			case 0:
				((AnticipoTabDetalles) fragmentActual).seleccionarDatoResult(est, tit, dato, id, dato1);
				break;
		}
	}

	/**
	 * Saves the current shared state into estado, then stores est in rutinas so onActivityResult
	 * can pass it back through result. Each of the four lookup codes opens BuscaActivity with dato
	 * as its id extra.
	 */
	void seleccionarDato(int est, String dato) {
		estado = rutinas.estado;
		rutinas.estado = est;

		Intent i = null;
		switch (rutinas.estado) {
			case ESTADO_MONEDA:
				i = new Intent(this, BuscaActivity.class);
				i.putExtra("id", dato);
				break;
			case ESTADO_PROYECTO:
			case ESTADO_VIAJE:
			case ESTADO_SUBPROYECTO:
				i = new Intent(this, BuscaActivity.class);
				i.putExtra("id", dato);
				break;
		}

		startActivityForResult(i, REQUEST_CODE);
	}
	
	/**
	 * Used by the leave dialogs to return to the first tab.
	 */
	private void selectTab(int index){
		TabLayout.Tab tab = tabLayout.getTabAt(index);
		tab.select();
	}
	
}
