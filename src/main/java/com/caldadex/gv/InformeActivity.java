/*
 * Shows one report as a header plus a tabbed pager, where tab 0 is InformeTabGastos and tab 1 is
 * InformeTabDetalles. Menu actions, picker results and reloads are handed to the fragment of the
 * relevant tab, fetched with adapterTab.instantiateItem. The report's colour code picks the
 * drawables for the action bar, header, status bar and tabs. The fragments call back into
 * actualizarMod, the cabecera overloads, seleccionarDato and selectTab. While isModified is true,
 * the user cannot switch away from the details tab, and leaving the screen asks for confirmation
 * first. rutinas.estado alternates between ESTADO_INFORME and the caller's value, which lets
 * onResume tell the first resume from a return from a child screen; a set rutinas.saved triggers a
 * reload.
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

public class InformeActivity extends AppCompatActivity {
	private static final int REQUEST_CODE = 10;

	private final Rutinas rutinas = Rutinas.getInstance();
	private LinearLayout llCab;
	private TextView tvNombre, tvFecha, tvTotal;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private InformeTabAdapter adapterTab;
    String empresa, informe;
	Data data;
	/**
	 * Taken from the intent extras in approval mode; otherwise fixed defaults are set at the end
	 * of onCreate.
	 */
	boolean canQuitarGastos, canEditarImporteValidado, inAprobacion;
	/**
	 * color is the report's state code, where 1 to 4 select a theme; for any other value the
	 * default bar stays and colorFab remains 0.
	 */
	int color, colorFab;
	private int estado;
	/**
	 * isFirst stays true until the first onResume picks the opening tab; isModified is driven by
	 * the fragments through actualizarMod.
	 */
	private boolean isFirst, isModified;

	/**
	 * ESTADO_INFORME marks this screen in rutinas.estado, ESTADO_INFORME_NEW is a caller estado
	 * that marks a new report, and ESTADO_PROYECTO routes project picker results.
	 */
	private final static int ESTADO_PROYECTO = 73;
	private final static int ESTADO_INFORME = 6;
	private final static int ESTADO_INFORME_NEW = 600;

        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_informe);

		// The report Data is kept here and put back into rutinas on every onResume.
		data = rutinas.getData();
		this.informe = this.rutinas.getData().getID();

		// The caller's estado is saved before rutinas.estado is overwritten with ESTADO_INFORME,
		// which onResume then checks.
		estado = rutinas.estado;
		isModified = false;
		color = rutinas.getData().getColor();
		isFirst = true;
		rutinas.estado = ESTADO_INFORME;

		llCab = findViewById(R.id.llCabecera);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

		tvNombre = findViewById(R.id.textViewNombre);
		tvFecha = findViewById(R.id.textViewFecha);
		tvTotal = findViewById(R.id.textViewTotal);

		tabLayout = findViewById(R.id.sliding_tabs);
		viewPager = findViewById(R.id.tabItemView);

        switch (color) {
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorAprobadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_aprobado, null));
                colorFab = ContextCompat.getColor(this, R.color.colorAprobadoDark);
                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteAprobarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdteaprobar, null));
                colorFab = ContextCompat.getColor(this, R.color.colorPdteAprobarDark);
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorRechazadoDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_rechazado, null));
                colorFab = ContextCompat.getColor(this, R.color.colorRechazadoDark);
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar, null));
                llCab.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar, null));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPdteCerrarDark));
                tabLayout.setBackground(getResources().getDrawable(R.drawable.side_nav_bar_pdtecerrar, null));
                colorFab = ContextCompat.getColor(this, R.color.colorPdteCerrarDark);
                break;
        }
        
		// The page count comes from the tabs declared in the layout.
		adapterTab = new InformeTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapterTab);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
				// Unsaved changes on the details tab block switching to another tab
				if (isModified && tab.getPosition() != 1) {
					messageBox(getString(R.string.informe), getString(R.string.alert_save1));
					selectTab(1);
				} else {
					viewPager.setCurrentItem(tab.getPosition());
					// Switching to a tab other than details after start-up reloads it, though leer
					// acts only for tab 0.
					if (tab.getPosition() != 1 && !isFirst) {
						leer();
					}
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

		inAprobacion = getIntent().getExtras().getBoolean("inAprobacion");

		if (inAprobacion) {
			canQuitarGastos = getIntent().getExtras().getBoolean("canQuitarGastos");
			canEditarImporteValidado = getIntent().getExtras().getBoolean("canEditarImporteValidado");
			empresa = getIntent().getExtras().getString("empresa");
		} else {
			canQuitarGastos = true;
			canEditarImporteValidado = false;
			empresa = " · ";
		}
	}

    @Override
    public void onBackPressed() {
		// With pending edits, No returns to the details tab and Yes leaves, discarding them.
		if	(isModified) {
			new AlertDialog.Builder(this)
					.setTitle(getSupportActionBar().getTitle())
					.setCancelable(false)
					.setMessage(getString(R.string.alert_save))
					.setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(1))
					.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        super.onBackPressed();
                    }).create().show();

		} else {
			super.onBackPressed();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Republishes this report as the shared current data.
		rutinas.setData(data);
		if (rutinas.menuId == -1){
			this.finish();
		} else if (rutinas.estado == ESTADO_INFORME) {
			// Reached on the first resume, and on any later resume where rutinas.estado is
			// ESTADO_INFORME; it gives the caller its estado back.
			rutinas.estado = estado;

			if (isFirst) {
				// Tab 0 starts out selected, so selecting it directly would only count as a
				// reselect. Selecting tab 1 first makes the later select of tab 0 fire
				// onTabSelected. A new report stays on tab 1.
				tabLayout.getTabAt(1).select();
				if (rutinas.estado != ESTADO_INFORME_NEW) {
					tabLayout.getTabAt(0).select();
				}
				isFirst = false;
			} else if (rutinas.saved) {
				rutinas.saved = false;
				leer();
			}
		} else {
			// Returning from a child: the marker is set again, the menu is refreshed, and the
			// expenses tab is reloaded if the child saved.
			rutinas.estado = ESTADO_INFORME;

			invalidateOptionsMenu();
			if (rutinas.saved) {
				rutinas.saved = false;
				leer();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu depends on the expenses fragment's selection and item state; instantiateItem
		// gives back the pager's fragment for position 0.
		InformeTabGastos gastos = (InformeTabGastos) adapterTab.instantiateItem(viewPager,0);
		boolean hasSelectItem = gastos.hasSelectItem();
		boolean hasItems = gastos.hasItems();

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.informe, menu);

		if (rutinas.getConfig().getAccesoCierres()) {
			if (viewPager.getCurrentItem() == 0) {
				menu.getItem(0).setVisible(hasSelectItem);
				menu.getItem(2).setVisible(!hasSelectItem);
			} else {
				menu.getItem(0).setVisible(false);
				menu.getItem(2).setVisible(true);
			}
			// Item 1 needs state code 3 or 4, a report that is not new, no unsaved edits, no
			// approval mode, no selected expense and at least one expense.
			menu.getItem(1).setVisible(color > 2 && rutinas.estado != ESTADO_INFORME_NEW && !isModified && !inAprobacion && !hasSelectItem && hasItems);
		} else {
			menu.getItem(0).setVisible(false);
			// Without access to closing, item 1 is shown only for state code 3 outside approval
			// mode.
			menu.getItem(1).setVisible(color == 3 && !inAprobacion);
			menu.getItem(2).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_about:
				Intent intent;
				intent = new Intent(this, LeyendaActivity.class);
				if (inAprobacion) {
					// The legend is 13 in approval mode and 12 otherwise.
					intent.putExtra("leyenda", 13);
				} else {
					intent.putExtra("leyenda", 12);
				}
				startActivity(intent);
				return true;
			case android.R.id.home:
				if	(isModified) {
					new AlertDialog.Builder(this)
							.setTitle(getSupportActionBar().getTitle())
							.setCancelable(false)
							.setMessage(getString(R.string.alert_save))
							.setNegativeButton(android.R.string.no, (dialog, which) -> selectTab(1))
							.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                finish();
                            }).create().show();

				} else {
					this.finish();
				}
				return true;
			case R.id.action_send:
				new AlertDialog.Builder(this)
						.setTitle(getSupportActionBar().getTitle())
						.setCancelable(false)
						.setMessage(getString(R.string.alert_informe_send))
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, (dialog, which) -> sendClose()).create().show();
				return true;
			case R.id.action_delete:
				borrar();
				return true;
		}

        return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				result(rutinas.estado, data.getExtras().getString("titulo"), data.getExtras().getString("dato"), data.getExtras().getString("id").toUpperCase(), data.getExtras().getString("dato1"));
				
			}
			
			rutinas.estado = estado;
		}
		
	}

	void actualizarMod(boolean isModified) {
		this.isModified = isModified;

		// Once a new report has no pending changes, the stored estado drops the new-report code,
		// so later restores of rutinas.estado carry ESTADO_INFORME.
		if (!this.isModified && estado == ESTADO_INFORME_NEW) {
			estado = ESTADO_INFORME;
		}

		invalidateOptionsMenu();
	}

	/**
	 * Hides the header and tabs; the two overloads below update only the total, or fill the whole
	 * header and show it again.
	 */
	void cabecera() {
		tabLayout.setVisibility(View.GONE);
		llCab.setVisibility(View.GONE);
	}

	void cabecera(String total) {
		tvTotal.setText(total);
	}

	void cabecera(String nombre, String fecha, String total) {
		tvNombre.setText(nombre);
		tvFecha.setText(fecha);
		tvTotal.setText(total);
		
		tabLayout.setVisibility(View.VISIBLE);
		llCab.setVisibility(View.VISIBLE);
	}

	private void leer() {
		int position = tabLayout.getSelectedTabPosition();
        Fragment page = (Fragment) adapterTab.instantiateItem(viewPager, position);

		// Only the expenses tab has a reload, so other positions do nothing.
		switch (position) {
		    case 0:
		        ((InformeTabGastos) page).leer();
		        break;
		}
	}

	private void messageBox(String Title, String Message) {
		new AlertDialog.Builder(this)
			.setTitle(Title)
		    .setCancelable(false)
			.setMessage(Message)
			.setNeutralButton(getString(R.string.close), null)
			.create()
			.show();
	}

	private void result(int estado, String titulo, String dato, String id, String dato1) {
		int position = tabLayout.getSelectedTabPosition();
		Fragment page = (Fragment) adapterTab.instantiateItem(viewPager, position);

		// Restores the caller's estado before delegating; the estado argument is the picker's
		// code, read before this reset.
		rutinas.estado = this.estado;
		switch (position) {
			case 0:
				break;
			case 1:
				((InformeTabDetalles) page).seleccionarDatoResult(estado, titulo, dato, id, dato1);
				break;
		}
	}

	private void borrar() {
		int position = tabLayout.getSelectedTabPosition();
        Fragment page = (Fragment) adapterTab.instantiateItem(viewPager, position);

		switch (position) {
			case 0:
				((InformeTabGastos) page).borrar();
				break;
		}
	}

	private void sendClose() {
		// Always the details tab, whichever tab is showing.
		int position = 1;
        Fragment page = (Fragment) adapterTab.instantiateItem(viewPager, position);
		((InformeTabDetalles) page).sendClose();
	}

	void seleccionarDato(int estado, String id) {
		Intent intent;
		
		// Saves the current estado so onActivityResult can restore it, then sets the requested
		// code so the picker's reply is routed back to it.
		this.estado = rutinas.estado;
		rutinas.estado = estado;

		intent = null;
		switch (rutinas.estado) {
			case ESTADO_PROYECTO:
				intent = new Intent(this, BuscaActivity.class);
				intent.putExtra("id", id);
				break;
		}

		startActivityForResult(intent, REQUEST_CODE);
		
	}

	/**
	 * Selecting a tab programmatically runs the same onTabSelected checks as a user tap.
	 */
	void selectTab(int position) {
		tabLayout.getTabAt(position).select();
	}
}
