/*
 * Shows a user's advance requests in a two-tab ViewPager: tab 0 holds the user's own advances
 * (AnticiposTabMisAnticipos) and tab 1 holds those awaiting approval (AnticiposTabAprobacion). A
 * navigation drawer sits alongside the tabs. The toolbar actions, the FAB and reloads are all sent
 * to the fragment of the selected tab, which is fetched through the adapter's instantiateItem.
 * Coordination with other screens goes through the shared Rutinas singleton: estado tracks the
 * screen state, menuId records the drawer choice, and saved asks for a reload on return. Theme
 * colours and the logo come from the stored configuration and the local database.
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

public class AnticiposActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {

    /**
     * Shared singleton whose estado, menuId, saved, db and config fields are read and written here
     * and by other screens.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    private static final int ESTADO_PRAL = 0;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    private LinearLayout llNav;
    private ImageView imgLogo;
    private FloatingActionButton fab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AnticiposTabAdapter adapterTab;
    /**
     * True when the launching intent asks to open on the approval tab; only honoured on the first
     * resume.
     */
    private boolean enAprobacion;
    /**
     * True until the first onResume ends, so the tab selections made there do not trigger leer().
     */
    private boolean enCarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anticipos);

        rutinas.estado = ESTADO_PRAL;
        enCarga = true;
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws.
        enAprobacion = getIntent().getExtras().getBoolean("enAprobacion");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imgLogo = findViewById(R.id.imageLogo);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            addAnticipo();
        });

        drawer = findViewById(R.id.drawer_layout_anticipos);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Button buttonUser = findViewById(R.id.buttonUsers);
        buttonUser.setText(rutinas.getConfig().getUser().getNombre());
        buttonUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        Button buttonEmpresa = findViewById(R.id.buttonEmpresas);
        buttonEmpresa.setText(rutinas.getConfig().getEmpresa().getNombre());
        buttonEmpresa.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        tabLayout = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.tabItemView);
        llNav = findViewById(R.id.linearLayoutNav);
        // The page count is taken from the tabs declared in the layout, so pages and tabs stay
        // matched.
        adapterTab = new AnticiposTabAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapterTab);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                invalidateOptionsMenu();
                // Reloads the newly selected tab only after initial loading, so the first two
                // selections in onResume do not fetch data twice.
                if (!enCarga) leer();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Users who cannot validate advances get no tab strip, which leaves the approval tab out
        // of reach by touch.
        if (!rutinas.getConfig().getUser().getValidadorAnticipos())
            tabLayout.setVisibility(View.GONE);

        leerLogo();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_anticipos);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Set after super so the screen that regains focus sees the home entry as the last
            // menu choice.
            rutinas.menuId = R.id.nav_home;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A menuId of -1 set elsewhere tells this screen to close as soon as it becomes visible.
        if (rutinas.menuId == -1) {
            finish();
        } else {
            if (rutinas.estado == ESTADO_PRAL) {
                // Tab 0 is selected by default, so selecting it again would only count as a
                // reselect. Going through tab 1 first makes onTabSelected fire for tab 0 as well,
                // which syncs the pager and menu.
                tabLayout.getTabAt(1).select();
                if (!enAprobacion) {
                    tabLayout.getTabAt(0).select();
                }
                enCarga = false;
                enAprobacion = false;
            } else {
                // A non-main estado means another screen changed the state; it is reset and the
                // toolbar menu is rebuilt without changing tabs.
                rutinas.estado = ESTADO_PRAL;
                invalidateOptionsMenu();
            }
            // One-shot flag: cleared before reloading, so only one leer() runs per save.
            if (rutinas.saved) {
                rutinas.saved = false;
                leer();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment fragment1 = (Fragment) adapterTab.instantiateItem(viewPager, 0);
        Fragment fragment2 = (Fragment) adapterTab.instantiateItem(viewPager, 1);
        // A selection in either fragment counts. For example, a row selected on the approval tab
        // still makes hayVisible true while tab 0 is shown.
        boolean hayVisible = ((AnticiposTabMisAnticipos) fragment1).hasSelectItem() ||
                ((AnticiposTabAprobacion) fragment2).hasSelectItem();

        leerColores();
        getMenuInflater().inflate(R.menu.anticipos, menu);
        // Menu positions 0 and 1 each appear only on one tab and only with a selection; position 2
        // appears whenever nothing is selected.
        if (viewPager.getCurrentItem() == 0) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(hayVisible);
            menu.getItem(2).setVisible(!hayVisible);
        } else {
            menu.getItem(0).setVisible(hayVisible);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(!hayVisible);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menuNav = navigationView.getMenu();
        // An empty company NIF is treated as an unconfigured company. In that case creation and
        // most drawer entries are disabled and the FAB is hidden.
        boolean empresaConfigurada = !rutinas.getConfig().getEmpresa().getNIF().isEmpty();
        for (int i = 0; i < menuNav.size(); i++) {
            MenuItem item = menuNav.getItem(i);
            int idMenu = item.getItemId();
            if (idMenu == R.id.nav_add) {
                item.setEnabled(empresaConfigurada);
            } else {
                if (item.hasSubMenu()) {
                    Menu menuSub = item.getSubMenu();
                    for (int j = 0; j < menuSub.size(); j++) {
                        MenuItem itemSub = menuSub.getItem(j);
                        switch (itemSub.getItemId()) {
                            // The exit entry stays enabled even without a configured company.
                            case R.id.nav_exit:
                                break;
                            case R.id.nav_viajes:
                                // Trip entries are shown only when the user has trip access;
                                // without a company they are also disabled.
                                itemSub.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                itemSub.setEnabled(empresaConfigurada);
                                break;
                            default:
                                itemSub.setEnabled(empresaConfigurada);
                                break;
                        }
                    }
                }
            }
        }
        if (empresaConfigurada) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                Intent intent = new Intent(this, LeyendaActivity.class);
                // Each tab gets its own legend by offsetting the tab position by 30, so tab 0
                // gives 30 and tab 1 gives 31.
                intent.putExtra("leyenda", tabLayout.getSelectedTabPosition() + 30);
                startActivity(intent);
                return true;
            case R.id.action_approve:
                aprobar();
                return true;
            case R.id.action_delete:
                borrar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The chosen drawer id is left in the shared state for the screen underneath to act on
        // after this one finishes.
        rutinas.menuId = id;
        finish();
        DrawerLayout drawer = findViewById(R.id.drawer_layout_anticipos);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void addAnticipo() {
        int pos = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pos);
        switch (pos) {
            case 0:
                ((AnticiposTabMisAnticipos) fragment).addAnticipo();
                break;
            case 1:
                // Creating an advance always happens on tab 0. Selecting it is synchronous, so the
                // recursive call sees position 0 and stops.
                tabLayout.getTabAt(0).select();
                addAnticipo();
                break;
        }
    }

    private void aprobar() {
        int pos = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pos);
        switch (pos) {
            // Tab 0 has no approve action, so nothing happens there.
            case 0:
                break;
            case 1:
                ((AnticiposTabAprobacion) fragment).aprobar();
                break;
        }

    }

    private void borrar() {
        int pos = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pos);
        switch (pos) {
            case 0:
                ((AnticiposTabMisAnticipos) fragment).borrar();
                break;
            case 1:
                ((AnticiposTabAprobacion) fragment).aprobar();
                break;
        }
    }

    private void leer() {
        // Asks the fragment of the selected tab to reload its list; unknown positions do nothing.
        int pos = tabLayout.getSelectedTabPosition();
        Fragment fragment = (Fragment) adapterTab.instantiateItem(viewPager, pos);
        switch (pos) {
            case 0:
                ((AnticiposTabMisAnticipos) fragment).leer();
                break;
            case 1:
                ((AnticiposTabAprobacion) fragment).leer();
                break;
        }
    }

    private void leerColores() {
        // Colours are applied only when both are configured. They are stored as hex without a
        // leading '#', so a value like 3F51B5 becomes #3F51B5 before parsing.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int color = Color.parseColor("#" + rutinas.getConfig().getColor());
            int colorDark = Color.parseColor("#" + rutinas.getConfig().getColorDark());
            // The gradient runs left to right from the dark colour to the base colour; the status
            // bar and FAB use the dark colour alone.
            int[] colors = {colorDark, color};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(colorDark);
            toolbar.setBackground(gradient);
            tabLayout.setBackground(gradient);
            llNav.setBackground(gradient);
            fab.setBackgroundTintList(ColorStateList.valueOf(colorDark));
        }
    }

    private void leerLogo() {
        // Reads the first stored image of type 'L' as the logo and caches its bytes in the config,
        // or null when there is none.
        Cursor cursor = rutinas.db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null);
        if (cursor.moveToFirst()) {
            rutinas.getConfig().setLogo(cursor.getBlob(0));
        } else {
            rutinas.getConfig().setLogo(null);
        }
        // The cursor is closed before decoding, since the bytes have already been copied into the
        // config.
        cursor.close();
        // With no stored logo, the layout's default image is left unchanged.
        if (rutinas.getConfig().getLogo() != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(rutinas.getConfig().getLogo(), 0, rutinas.getConfig().getLogo().length);
            bmp.setHasAlpha(true);
            imgLogo.setImageBitmap(bmp);
        }
    }

    @Override
    public void setDrawnerEnabled(boolean enabled) {
        // Disabling locks the drawer closed and hides the toolbar toggle icon, so the drawer can
        // be opened neither by swipe nor by tap.
        final int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(lockMode);
        toggle.setDrawerIndicatorEnabled(enabled);
    }
}
