package com.caldadex.gv;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * @brief Lista de viajes de un user
 * @details Muestra una lista de viajes en dos etapas: Mis Viajes y Aprobación
 */
public class ViajesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {
    /**
     * Constante de control.
     */
    private static final int ESTADO_PRAL = 0;
    /**
     * Constante de control.
     */
    private static final int ESTADO_LEYENDA = 1;
    /**
     * Elementos de datos público de todo el sistema.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Control de elementos.
     */
    private Toolbar toolbar;
    /**
     * Control de elementos.
     */
    private ImageView imgLogo;
    /**
     * Control de elementos.
     */
    private DrawerLayout drawer;
    /**
     * Control de elementos.
     */
    private FloatingActionButton fab;
    /**
     * Control de elementos.
     */
    private TabLayout tabLayout;
    /**
     * Control de elementos.
     */
    private ViewPager viewPager;
    /**
     * Objeto para manejar las pestañas del activity.
     */
    private ViajesTabAdapter adapterTab;
    /**
     * Objeto para manejar el despliegue del drawer.
     */
    private ActionBarDrawerToggle toggle;
    /**
     * Control interno de proceso.
     */
    private boolean enCarga;
    /**
     * Control interno de proceso.
     */
    private boolean enAprobacion;
    /**
     * Control de elementos.
     */
    private LinearLayout llNav;

    /**
     * onCreate.
     *
     * @param savedInstanceState Instancia previa si se ha perdido
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajes);
        rutinas.estado = ESTADO_PRAL;
        enCarga = true;
        Bundle extras = getIntent().getExtras();
        // getExtras() must not be null here. getBoolean returns false when the key is missing.
        enAprobacion = extras.getBoolean("enAprobacion");
        // Obtener controles
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imgLogo = findViewById(R.id.imageLogo);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> addViaje());
        drawer = findViewById(R.id.drawer_layout_viajes);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Button buttonUsers = findViewById(R.id.buttonUsers);
        buttonUsers.setText(rutinas.getConfig().getUser().getNombre());
        // This clears any drawables the layout gives these buttons, leaving only the names.
        buttonUsers.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        Button buttonEmpresas = findViewById(R.id.buttonEmpresas);
        buttonEmpresas.setText(rutinas.getConfig().getEmpresa().getNombre());
        buttonEmpresas.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.tabItemView);
        llNav = findViewById(R.id.linearLayoutNav);
        // Crear adaptor para las pestañas y asociar el listener correspondiente
        adapterTab = new ViajesTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapterTab);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Asociar un listener que cambie de pestaña al hacer click en cada tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // The menu is rebuilt so that its icons match the newly selected tab.
                invalidateOptionsMenu();
                if (!enCarga) {
                    leer();
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
        // Ocultar la pestaña de aprobación si no se tiene
        if (!rutinas.getConfig().getUser().getValidadorViajes()) {
            // Only the tab strip is hidden. The adapter still holds both pages, and onResume still
            // selects both tabs by index.
            tabLayout.setVisibility(View.GONE);
        }
        // Recuperar el logo de la empresa
        leerLogo();
    }

    /**
     * Cierra el menú lateral si está abierto o sale de la actividad
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_viajes);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // When the activity is left with Back, nav_home is recorded as the last menu choice.
            rutinas.menuId = R.id.nav_home;
        }
    }

    /**
     * Recupera los datos de sesiones anteriores
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The shared menuId is -1 only when another screen has asked for this activity to close.
        if (rutinas.menuId == -1) {
            finish();
        } else {
            // Recuperar leyenda si procede
            if (rutinas.estado == ESTADO_PRAL) {
                // Tab 1 is selected first so that selecting tab 0 afterwards is a real change and
                // fires onTabSelected, which moves the ViewPager. If enAprobacion is true, the
                // screen stays on tab 1. While enCarga is true the listener does not call leer().
                tabLayout.getTabAt(1).select();
                if (!enAprobacion) {
                    tabLayout.getTabAt(0).select();
                }
                // After the first resume both flags are cleared. A later resume in ESTADO_PRAL
                // goes through tab 1 and then tab 0 again, and each selection now calls leer() for
                // that tab.
                enCarga = false;
                enAprobacion = false;
            } else {
                rutinas.estado = ESTADO_PRAL;
                rutinas.saved = false;
                invalidateOptionsMenu();
                leer();
            }
            // Si venimos de una edición hay que refrescar la lista
            if (rutinas.saved) {
                rutinas.saved = false;
                leer();
            }
        }
    }

    /**
     * Crea el menú dependiendo de si tenemos seleccionadas o no filas y si estamos en Aprobación o no
     *
     * @param menu Objeto que describe el menú a crear
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean select;
        // The casts assume the adapter keeps ViajesTabMisViajes at position 0 and
        // ViajesTabAprobacion at position 1. instantiateItem is used to reach the page fragments
        // for those positions.
        ViajesTabMisViajes viajesTabMisViajes = (ViajesTabMisViajes) adapterTab.instantiateItem(viewPager, 0);
        ViajesTabAprobacion viajesTabAprobacion = (ViajesTabAprobacion) adapterTab.instantiateItem(viewPager, 1);
        // ¿Hay filas marcadas?
        select = viewPager.getCurrentItem() == 0 ? viajesTabMisViajes.hasSelectItem() : viajesTabAprobacion.hasSelectItem();
        // Leer los colores a usar según Empresa
        leerColores();
        // Crear el menú
        getMenuInflater().inflate(R.menu.viajes, menu);
        // Debo dejar visible el icono según haya o no filas marcadas y si está en una pestaña o en otra
        if (viewPager.getCurrentItem() == 0) {
            // The indices 0, 1 and 2 follow the order of the items in R.menu.viajes. Item 0 shows
            // only on tab 1 with rows marked, item 1 only on tab 0 with rows marked, and item 2
            // only when nothing is marked.
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(select);
            menu.getItem(2).setVisible(!select);
        } else {
            menu.getItem(0).setVisible(select);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(!select);
        }
        // Habilitar/Deshabilitar opciones según parámetros y datos del user
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menuLateralIzq = navigationView.getMenu();
        // An empty NIF disables the navigation entries handled below and hides the fab.
        boolean existeNif = !rutinas.getConfig().getEmpresa().getNIF().isEmpty();
        for (int i = 0; i < menuLateralIzq.size(); i++) {
            //Entramos dentro de GrupoMenu
            MenuItem opcionMenu = menuLateralIzq.getItem(i);
            // Consulta las opciones que tienen submenu
            if (opcionMenu.getItemId() != R.id.nav_add) {
                // Si no Añadir Ir al centro de datos que si que tiene submenú
                if (opcionMenu.hasSubMenu()) {
                    //Creamos otro Objeto Menu
                    Menu submenuLateralIzq = opcionMenu.getSubMenu();
                    //Iteramos todos los objetos del submenu
                    for (int a = 0; a < submenuLateralIzq.size(); a++) {
                        //item es cada uno de los objetos del Submenu
                        MenuItem opcionMenuItem = submenuLateralIzq.getItem(a);
                        switch (opcionMenuItem.getItemId()) {
                            case R.id.nav_anticipos:
                                // Mostrar anticipos si permite acceder
                                opcionMenuItem.setVisible(rutinas.getConfig().getUser().getAccesoAnticipos());
                                opcionMenuItem.setEnabled(existeNif);
                                break;
                            case R.id.nav_estadisticas:
                                // Mostrar estadisticas de liquidaciones
                                opcionMenuItem.setVisible(!rutinas.getConfig().getOcultarLiquidaciones());
                                opcionMenuItem.setEnabled(existeNif);
                                break;
                            case R.id.nav_viajes:
                                opcionMenuItem.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                opcionMenuItem.setEnabled(existeNif);
                                break;
                            case R.id.nav_exit:
                                // Nada que hacer aquí
                                break;
                            default:
                                // Activar o desactivar el botón de ir al centro de datos según exista empresa seleccionada o no
                                opcionMenuItem.setEnabled(existeNif);
                                break;
                        }
                    }
                }
            } else {
                // Activar o desactivar el menú de añadir viaje según exista empresa seleccionada o no
                opcionMenu.setEnabled(existeNif);
            }
        }
        // Mostrar o no fab según exista empresa o no
        if (existeNif) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Gestiona la acción a realizar en el menú según el item seleccionado
     *
     * @param item Item del nmenú selecionado por el usuario
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.action_about):
                rutinas.estado = ESTADO_LEYENDA;
                Intent intent = new Intent(this, LeyendaActivity.class);
                // The legend code is derived from the tab: tab 0 sends 40 and tab 1 sends 41.
                intent.putExtra("leyenda", tabLayout.getSelectedTabPosition() + 40);
                startActivity(intent);
                return true;
            // Delete and approve share one handler, and borrarAprobar picks the operation from the
            // selected tab.
            case (R.id.action_delete):
                borrarAprobar();
                return true;
            case (R.id.action_approve):
                borrarAprobar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Procesa la selección en el menú lateral izquierdo
     *
     * @param item Item seleccionado por el usuario
     * @return boolean
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Cerrar focos no útiles y cerrar la actividad actual pues siempre se vuelve al principio
        int id = item.getItemId();
        // The chosen id is kept in the shared Rutinas so the screen that resumes next can act on
        // it. This activity always finishes here.
        rutinas.menuId = id;
        finish();
        DrawerLayout drawer = findViewById(R.id.drawer_layout_viajes);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Añadir un viaje
     */
    private void addViaje() {
        int pestañaActual = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pestañaActual);
        switch (pestañaActual) {
            case 0:
                ((ViajesTabMisViajes) fragment).addViaje();
                break;
            case 1:
                tabLayout.getTabAt(0).select();
                // select() updates the selected position at once, so this recursive call takes the
                // tab 0 branch and does not loop.
                addViaje();
                break;
            default:
                break;
        }
    }

    /**
     * Según dónde estemos se realiza la operación correspondiente de borrado o aprobación
     */
    private void borrarAprobar() {
        int pestañaActual = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pestañaActual);
        switch (pestañaActual) {
            case 0:
                ((ViajesTabMisViajes) fragment).borrar();
                break;
            case 1:
                ((ViajesTabAprobacion) fragment).aprobar();
                break;
            default:
                break;
        }
    }

    /**
     * Se procede a leer la pestaña correspondiente
     */
    private void leer() {
        int pestañaActual = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pestañaActual);
        switch (pestañaActual) {
            case 0:
                ((ViajesTabMisViajes) fragment).leer();
                break;
            case 1:
                ((ViajesTabAprobacion) fragment).leer();
                break;
            default:
                break;
        }
    }

    /**
     * Obtener los colores de la configuración y aplicarlos a los elementos de acuerdo a lo leido
     */
    private void leerColores() {
        // Both colours are stored as hex digits without '#'. The gradient runs from the dark
        // colour on the left to the normal colour on the right, and nothing changes unless both
        // are set.
        if (!(rutinas.getConfig().getColor().isEmpty()) && !(rutinas.getConfig().getColorDark().isEmpty())) {
            int[] colores = {
                    Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())
            };
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colores);
            Window window = this.getWindow();
            // The status bar and the fab use the dark colour alone.
            window.setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            toolbar.setBackground(drawable);
            tabLayout.setBackground(drawable);
            llNav.setBackground(drawable);
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + rutinas.getConfig().getColorDark())));
        }
    }

    /**
     * Leo el logo de la empresa
     */
    private void leerLogo() {
        byte[] bytearray;
        // Only the first row of type 'L' is used as the logo.
        Cursor c = rutinas.db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null);
        if (c.moveToFirst()) {
            rutinas.getConfig().setLogo(c.getBlob(0));
        } else {
            // With no row the logo is set to null, so a logo kept from an earlier company is not
            // shown.
            rutinas.getConfig().setLogo(null);
        }
        // The cursor is closed before decoding, and the blob is already held in the config.
        c.close();
        if (rutinas.getConfig().getLogo() != null) {
            bytearray = rutinas.getConfig().getLogo();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            bitmap.setHasAlpha(true);
            imgLogo.setImageBitmap(bitmap);
        }
    }

    /**
     * Cierra el drawer y bloquea el poder desplazarlo si se necesita
     *
     * @param enabled Si el drawer se puede hacer visible o no
     */
    @Override
    public void setDrawnerEnabled(final boolean enabled) {
        // When disabled, the drawer is locked closed and the toolbar toggle icon is hidden, so it
        // cannot be opened by swipe or by tap.
        drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toggle.setDrawerIndicatorEnabled(enabled);
    }
}
