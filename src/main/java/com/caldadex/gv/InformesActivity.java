/*
 * Hosts the reports screen: a toolbar, a navigation drawer, a floating add button and a ViewPager
 * with two tabs. Position 0 is handled by InformesTabMisInformes and position 1 by
 * InformesTabAprobacion. Toolbar actions, the button and tab changes are routed to the fragment at
 * the selected position, fetched through adapterTab.instantiateItem. Coordination with other
 * screens goes through the Rutinas singleton: estado marks whether the legend screen was opened,
 * menuId carries a drawer choice or -1 to finish, and saved requests a reload. The enCarga flag
 * suppresses loading while the first onResume makes its tab selections.
 */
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class InformesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Values of rutinas.estado: PRAL means the screen is showing normally, and LEYENDA that the
     * legend screen was opened from here, which makes the next onResume reload instead of
     * reselecting tabs.
     */
    private final static int ESTADO_PRAL = 0;
    private final static int ESTADO_LEYENDA = 1;

    private InformesTabAdapter adapterTab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private ImageView imgLogo;
    private LinearLayout llNav;
    private FloatingActionButton fab;
    /**
     * Read from the launching intent. When true, the first onResume leaves tab 1 selected; it is
     * then cleared, so later resumes always end on tab 0.
     */
    private boolean enAprobacion;
    /**
     * True from onCreate until the end of the first onResume, so the tab selections made there do
     * not trigger leer.
     */
    private boolean enCarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informes);

        rutinas.estado = ESTADO_PRAL;
        enCarga = true;
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle carrying enAprobacion.
        enAprobacion = getIntent().getExtras().getBoolean("enAprobacion");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imgLogo = findViewById(R.id.imageLogo);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> addInforme());

        drawer = findViewById(R.id.drawer_layout_informes);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Button buttonUsers = findViewById(R.id.buttonUsers);
        buttonUsers.setText(rutinas.getConfig().getUser().getNombre());
        buttonUsers.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        Button buttonEmpresas = findViewById(R.id.buttonEmpresas);
        buttonEmpresas.setText(rutinas.getConfig().getEmpresa().getNombre());
        buttonEmpresas.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.tabItemView);
        llNav = findViewById(R.id.linearLayoutNav);

        // The page count comes from the tabs declared in the layout, so the adapter and TabLayout
        // stay in step.
        adapterTab = new InformesTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapterTab);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Each selection moves the pager and rebuilds the menu for the new tab. Once loading is
        // enabled, it also reloads the newly selected fragment.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                invalidateOptionsMenu();
                if (!enCarga) leer();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Users who are not report validators get no visible tab strip, so they cannot switch to
        // the approvals tab.
        if (!rutinas.getConfig().getUser().getValidadorInformes())
            tabLayout.setVisibility(View.GONE);
        leerLogo();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_informes);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Set after super, so the shared id points at the home item once this activity has
            // begun finishing.
            rutinas.menuId = R.id.nav_home;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // -1 is left in menuId by fin in InformeTabHistorico when a token is rejected, so this
        // activity closes too instead of showing again.
        if (rutinas.menuId == -1)
            finish();
        else {
            if (rutinas.estado == ESTADO_PRAL) {
                // Passing through tab 1 makes the final selection of tab 0 a real change, which
                // fires onTabSelected rather than onTabReselected, so once enCarga is false each
                // normal resume reloads tab 0. On the first resume enCarga is still true, so
                // nothing loads here; with enAprobacion true, tab 0 is not selected and tab 1
                // stays current.
                tabLayout.getTabAt(1).select();
                if (!enAprobacion)
                    tabLayout.getTabAt(0).select();
                enCarga = false;
                enAprobacion = false;
            } else {
                // Returning from the legend screen resets the state to PRAL and clears saved, so
                // the current tab reloads once here rather than again below.
                rutinas.estado = ESTADO_PRAL;
                rutinas.saved = false;

                invalidateOptionsMenu();

                leer();
            }

            // A pending saved flag set elsewhere forces one more reload of the current tab.
            if (rutinas.saved) {
                rutinas.saved = false;

                leer();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment fragment;
        boolean selectItem;

        // instantiateItem returns the fragment the adapter holds for each position, creating it if
        // needed, so both tabs can be asked whether they have a selected row.
        fragment = (Fragment) adapterTab.instantiateItem(viewPager, 0);
        Fragment fragment1 = (Fragment) adapterTab.instantiateItem(viewPager, 1);
        selectItem = ((InformesTabMisInformes) fragment).hasSelectItem() || ((InformesTabAprobacion) fragment1).hasSelectItem();

        leerColores();

        getMenuInflater().inflate(R.menu.informes, menu);
        // Items are addressed by position in R.menu.informes. Item 0 shows only on tab 1 with a
        // selection, item 1 only on tab 0 with a selection, and item 2 only when neither tab has a
        // selection.
        if (viewPager.getCurrentItem() == 0) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(selectItem);
            menu.getItem(2).setVisible(!selectItem);
        } else {
            menu.getItem(0).setVisible(selectItem);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(!selectItem);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu_nav = navigationView.getMenu();
        // nav_add and every submenu entry except nav_exit are enabled only when the company NIF is
        // non-empty. The anticipos, estadisticas and viajes entries are also shown or hidden by
        // the access flags. Top-level items without a submenu, other than nav_add, are left
        // untouched.
        boolean tieneNIF = !rutinas.getConfig().getEmpresa().getNIF().isEmpty();
        for (int i = 0; i < menu_nav.size(); i++) {
            MenuItem item = menu_nav.getItem(i);
            if (item.getItemId() != R.id.nav_add) {
                if (item.hasSubMenu()) {
                    Menu menu_sub = item.getSubMenu();
                    for (int ii = 0; ii < menu_sub.size(); ii++) {
                        MenuItem i_item = menu_sub.getItem(ii);
                        switch (i_item.getItemId()) {
                            case R.id.nav_anticipos:
                                i_item.setVisible(rutinas.getConfig().getUser().getAccesoAnticipos());
                                i_item.setEnabled(tieneNIF);
                                break;
                            case R.id.nav_estadisticas:
                                i_item.setVisible(!rutinas.getConfig().getOcultarLiquidaciones());
                                i_item.setEnabled(tieneNIF);
                                break;
                            case R.id.nav_viajes:
                                i_item.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                i_item.setEnabled(tieneNIF);
                                break;
                            case R.id.nav_exit:
                                break;
                            default:
                                i_item.setEnabled(tieneNIF);
                                break;
                        }
                    }
                }
            } else
                item.setEnabled(tieneNIF);
        }

        // The add button needs both a company NIF and closing access.
        if (tieneNIF && rutinas.getConfig().getAccesoCierres())
            fab.setVisibility(View.VISIBLE);
        else
            fab.setVisibility(View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Approve and delete share borrar, which calls aprobar or borrar depending on the
            // selected tab.
            case R.id.action_approve:
                borrar();
                return true;
            case R.id.action_delete:
                borrar();
                return true;
            case R.id.action_about:
                // Marks the departure, so the next onResume reloads the current tab instead of
                // reselecting tabs.
                rutinas.estado = ESTADO_LEYENDA;
                Intent myIntent = new Intent(InformesActivity.this, LeyendaActivity.class);
                // The legend id is the tab position plus 10, so tab 0 sends 10 and tab 1 sends 11.
                myIntent.putExtra("leyenda", tabLayout.getSelectedTabPosition() + 10);
                startActivity(myIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The chosen item id is left in the shared menuId and this activity finishes; the drawer
        // is then closed on the way out.
        rutinas.menuId = id;
        finish();

        DrawerLayout drawer = findViewById(R.id.drawer_layout_informes);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void addInforme() {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment;

        fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);
        switch (posicion) {
            case 0:
                ((InformesTabMisInformes) fragment).addInforme();
                break;
            case 1:
                // From the approvals tab, the button first switches to tab 0 and reruns, which
                // then takes case 0, so reports are always added through the own-reports fragment.
                tabLayout.getTabAt(0).select();
                addInforme();
                break;
        }
    }

    private void borrar() {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment;

        fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);
        switch (posicion) {
            case 0:
                ((InformesTabMisInformes) fragment).borrar();
                break;
            case 1:
                ((InformesTabAprobacion) fragment).aprobar();
                break;
        }
    }

    private void leer() {
        int posicion = tabLayout.getSelectedTabPosition();
        Fragment fragment;

        // Only the fragment at the selected tab is reloaded.
        fragment = (Fragment) adapterTab.instantiateItem(viewPager, posicion);
        switch (posicion) {
            case 0:
                ((InformesTabMisInformes) fragment).leer();
                break;
            case 1:
                ((InformesTabAprobacion) fragment).leer();
                break;
        }
    }

    private void leerColores() {
        // Both config colors are hex strings stored without '#', and the theme applies only when
        // both are non-empty. The toolbar, tabs and drawer header get a gradient running from the
        // dark color on the left to the base color on the right. The dark color also sets the
        // status bar and the button tint. This runs on every menu rebuild.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] colors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            toolbar.setBackground(gd);
            tabLayout.setBackground(gd);
            llNav.setBackground(gd);
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + rutinas.getConfig().getColorDark())));
        }
    }

    private void leerLogo() {
        // Takes the first stored image of Tipo 'L' as the logo, or clears it when there is none,
        // and closes the cursor before decoding.
        Cursor cLogo = rutinas.db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null);
        if (cLogo.moveToFirst()) {
            rutinas.getConfig().setLogo(cLogo.getBlob(0));
        } else
            rutinas.getConfig().setLogo(null);
        cLogo.close();

        // A null logo leaves the ImageView unchanged.
        if (rutinas.getConfig().getLogo() != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(rutinas.getConfig().getLogo(), 0, rutinas.getConfig().getLogo().length);
            bmp.setHasAlpha(true);
            imgLogo.setImageBitmap(bmp);
        }
    }

    @Override
    public void setDrawnerEnabled(boolean enabled) {
        // Disabling locks the drawer closed and hides the toggle icon; enabling restores both.
        this.drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toggle.setDrawerIndicatorEnabled(enabled);
    }
}
