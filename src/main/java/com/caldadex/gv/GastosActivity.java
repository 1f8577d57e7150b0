/*
 * Runs the expenses screen: a toolbar with a navigation drawer, a tab pager whose first page is
 * the GastosTabMisGastos list, and a floating button that opens TiposGastosActivity. State is
 * shared with other screens through the Rutinas singleton. Its estado field tells onResume whether
 * the screen is coming back from the filter screen, menuId carries the chosen drawer entry out as
 * this activity finishes, and saved asks for a list reload. Each menu rebuild, triggered by tab
 * changes or the return from filtering, reapplies the configured colours and enables or disables
 * drawer entries depending on whether the company NIF is filled in.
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
import android.support.annotation.NonNull;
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

/**
 * As a DrawerLocker it lets callers lock or unlock the drawer through setDrawnerEnabled.
 */
public class GastosActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {

    /**
     * ESTADO_PRAL is the normal state. ESTADO_OTHER is set just before opening the filter screen,
     * so the next onResume refreshes the menu instead of reselecting tabs.
     */
    private static final int ESTADO_PRAL = 0;
    private static final int ESTADO_OTHER = -1;

    private GastosTabAdapter adapterTab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout llNav;
    private Toolbar toolbar;
    private ImageView imgLogo;
    private FloatingActionButton fab;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private final Rutinas rutinas = Rutinas.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gastos);
        // Starting in ESTADO_PRAL makes the first onResume take the tab reselection path.
        rutinas.estado = ESTADO_PRAL;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imgLogo = findViewById(R.id.imageLogo);
        fab = findViewById(R.id.fab);

        fab.setOnClickListener(view -> addGasto());

        drawer = findViewById(R.id.drawer_layout_gastos);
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
        // The page count comes from the tabs the TabLayout already holds, so pager pages and tabs
        // match one to one.
        adapterTab = new GastosTabAdapter(this.getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapterTab);
        // This keeps the tab indicator in step when the user swipes pages; the tab listener below
        // handles the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Menu contents depend on the current page, so the options menu is rebuilt on
                // every tab change.
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tab strip stays hidden, so pages change only by swiping or by the selections made in
        // onResume.
        tabLayout.setVisibility(View.GONE);
        leerLogo();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_gastos);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Home is recorded as the selected drawer entry after the normal back navigation has
            // run.
            rutinas.menuId = R.id.nav_home;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shared menuId of -1 closes this screen as soon as it returns to the foreground.
        if (rutinas.menuId == -1) {
            finish();
        } else {
            if (rutinas.estado == ESTADO_PRAL) {
                // Select another tab and back so the first tab gets selected again
                tabLayout.getTabAt(1).select();
                tabLayout.getTabAt(0).select();
            } else {
                // Coming back from the filter screen restores the normal state and rebuilds the
                // menu, so the filter icon reflects the filters just chosen.
                rutinas.estado = ESTADO_PRAL;
                invalidateOptionsMenu();
            }
            // The flag is cleared before reloading, so one save causes exactly one reload of the
            // current page.
            if (rutinas.saved) {
                rutinas.saved = false;
                leer();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // instantiateItem returns the page-0 fragment, existing or newly created, so its selection
        // state can be read even while another page is shown.
        GastosTabMisGastos f = (GastosTabMisGastos) adapterTab.instantiateItem(viewPager, 0);
        boolean selected = f.hasSelectItem();
        leerColores();
        getMenuInflater().inflate(R.menu.gastos, menu);
        // Menu items are addressed by position in R.menu.gastos, with item 1 carrying the filter
        // icon. On the first page a selection shows item 0 and hides items 1 and 2, and no
        // selection does the reverse. Other pages never show item 0.
        if (viewPager.getCurrentItem() == 0) {
            menu.getItem(0).setVisible(selected);
            menu.getItem(1).setVisible(!selected);
            menu.getItem(2).setVisible(!selected);
        } else {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(true);
        }

        // The "on" filter icon appears whenever at least one filter is stored in Rutinas.
        if (rutinas.getFiltros().isEmpty()) {
            menu.getItem(1).setIcon(R.drawable.ic_action_filter);
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_action_filter_on);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu m = navigationView.getMenu();
        // An empty company NIF disables nav_add and the submenu entries (except nav_exit) and
        // hides the add button further down.
        boolean enabled = !rutinas.getConfig().getEmpresa().getNIF().isEmpty();

        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            if (mi.getItemId() == R.id.nav_add) {
                mi.setEnabled(enabled);
            } else {
                if (mi.hasSubMenu()) {
                    Menu sub = mi.getSubMenu();
                    for (int j = 0; j < sub.size(); j++) {
                        MenuItem subM = sub.getItem(j);
                        // Statistics are hidden when the config hides liquidaciones. Advances and
                        // trips are shown only if the user has access to them, and nav_exit is
                        // left untouched so it stays usable without a NIF.
                        switch (subM.getItemId()) {
                            case R.id.nav_estadisticas:
                                subM.setVisible(!rutinas.getConfig().getOcultarLiquidaciones());
                                subM.setEnabled(enabled);
                                break;
                            case R.id.nav_anticipos:
                                subM.setVisible(rutinas.getConfig().getUser().getAccesoAnticipos());
                                subM.setEnabled(enabled);
                                break;
                            case R.id.nav_viajes:
                                subM.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                subM.setEnabled(enabled);
                                break;
                            case R.id.nav_exit:
                                break;
                            default:
                                subM.setEnabled(enabled);
                                break;
                        }
                    }
                }
            }
        }

        if (enabled) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_delete:
                borrar();
                return true;
            case R.id.action_filter:
                // Marking the other state before leaving makes onResume refresh the menu rather
                // than reselect tabs when the filter screen closes.
                rutinas.estado = ESTADO_OTHER;
                intent = new Intent(this, FiltrosGastosActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_about:
                intent = new Intent(this, LeyendaActivity.class);
                // The legend code is the tab position plus 20, so the first tab sends 20 and the
                // second sends 21.
                intent.putExtra("leyenda", tabLayout.getSelectedTabPosition() + 20);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings({"StatementWithEmptyBody"})
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The chosen entry is stored in the shared menuId and this activity finishes instead of
        // opening the target itself.
        rutinas.menuId = item.getItemId();
        finish();
        DrawerLayout drawer = findViewById(R.id.drawer_layout_gastos);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void addGasto() {
        Intent intent = new Intent(this, TiposGastosActivity.class);
        startActivity(intent);
    }

    /**
     * Only the first page handles deletion. For any other selected position the switch matches
     * nothing and the call does nothing.
     */
    private void borrar() {
        int idx = tabLayout.getSelectedTabPosition();
        Fragment f = (Fragment) adapterTab.instantiateItem(viewPager, idx);
        switch (idx) {
            case 0:
                GastosTabMisGastos misGastos = (GastosTabMisGastos) f;
                misGastos.borrar();
                break;
        }
    }

    /**
     * As with deletion, only the first page is reloaded, and other positions are ignored.
     */
    private void leer() {
        int idx = tabLayout.getSelectedTabPosition();
        Fragment f = (Fragment) adapterTab.instantiateItem(viewPager, idx);
        switch (idx) {
            case 0:
                GastosTabMisGastos misGastos = (GastosTabMisGastos) f;
                misGastos.leer();
                break;
        }
    }

    /**
     * Colours are stored as hex digits without '#', so "1565C0" is parsed as "#1565C0". Both
     * values must be non-empty, otherwise the default theme colours remain. The gradient runs from
     * the dark colour on the left to the normal colour on the right.
     */
    private void leerColores() {
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] gradientColors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);

            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));

            toolbar.setBackground(gradientDrawable);
            tabLayout.setBackground(gradientDrawable);
            llNav.setBackground(gradientDrawable);
            fab.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor("#" + rutinas.getConfig().getColorDark())));
        }
    }

    /**
     * Reads the image stored with Tipo 'L' from the local database, keeps the first row's blob in
     * the config (null when there is no row) and, if present, shows it in the toolbar logo view.
     */
    private void leerLogo() {
        String sql = "SELECT Imagen FROM Imagenes WHERE Tipo='L'";
        Cursor cursor = rutinas.db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            rutinas.getConfig().setLogo(cursor.getBlob(0));
        } else {
            rutinas.getConfig().setLogo(null);
        }
        // The cursor is closed before decoding, since the blob has already been copied out through
        // getBlob.
        cursor.close();
        if (rutinas.getConfig().getLogo() != null) {
            Bitmap lBitmap = BitmapFactory.decodeByteArray(rutinas.getConfig().getLogo(), 0,
                    rutinas.getConfig().getLogo().length);
            // Marking the bitmap as having alpha keeps transparent logo pixels transparent over
            // the gradient toolbar.
            lBitmap.setHasAlpha(true);
            imgLogo.setImageBitmap(lBitmap);
        }
    }

    @Override
    public void setDrawnerEnabled(boolean enabled) {
        drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toggle.setDrawerIndicatorEnabled(enabled);
    }
}
