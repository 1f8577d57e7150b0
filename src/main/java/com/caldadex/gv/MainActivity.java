/*
 * Main screen of a client for expenses, advances, reports and trips. It brings up the session,
 * downloads reference data into the local SQLite database and shows a home list of pending counts
 * that leads into the other screens. Startup is a state machine held in the shared rutinas.estado.
 * onResume reads stored settings, then either runs the llenarMaestros chain (colors, logo,
 * countries, currencies) or goes through the user list, the company list and the IsAll call; each
 * step sets estado before its request so getService can route the reply. Every server call is a
 * Volley GET built from the stored server, database, token, user and company values. rutinas also
 * carries menuId and tokenResult across resumes, and selectMenu, login and setting reset them to
 * steer what the next onResume does.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLocker {
    /**
     * Schema version handed to GVSQL when GV.db is opened; onResume asks that helper through
     * getIsAlter whether master data must be downloaded again.
     */
    private static final int DATABASE_VERSION = 18;
    /**
     * Values stored in the shared rutinas.estado. ESTADO_PRAL marks the main screen as idle, so
     * onResume runs no startup step; ESTADO_INICIO means startup or the IsAll call is pending;
     * each other value names the download step whose reply getService and llenarList are waiting
     * for.
     */
    private static final int ESTADO_PRAL = 0;
    private static final int ESTADO_INICIO = 2000;
    private static final int ESTADO_LIST_PAISES = 2001;
    private static final int ESTADO_LIST_MONEDAS = 2002;
    private static final int ESTADO_LIST_CAMPOSGASTO = 2003;
    private static final int ESTADO_LIST_SUBTIPOSGASTO = 2004;
    private static final int ESTADO_LIST_SUBCAMPOSGASTO = 2005;
    private static final int ESTADO_LIST_TIPOSGASTO = 2006;
    private static final int ESTADO_LIST_ETIQUETAS = 2007;
    private static final int ESTADO_LIST_USERS = 2008;
    private static final int ESTADO_LIST_EMPRESAS = 2009;
    /**
     * The color and logo steps are the first two links of the llenarMaestros chain; getService
     * handles their replies itself instead of passing them to llenarList.
     */
    private static final int ESTADO_COLOR_TICKELIA = 2010;
    private static final int ESTADO_IMAGEN_LOGO = 2011;

    private FloatingActionButton fab;
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private ListView lstUsers, lstEmpresas;
    private Button btnUser, btnEmpresa;
    private LinearLayout ll, llNav;
    private ImageView imgLogo;
    private TextView txtTotal;
    private RecyclerView recyclerView;
    private DataListAdapterImport mAdapter;
    private ProgressBar wait;
    /**
     * result is the service method name, and the reply wraps its payload under result + "Result":
     * "GetPaises" gives "GetPaisesResult". metodo is the full URL the next getService call
     * requests. Both are set just before each getService call and read when the reply arrives.
     */
    private String result, metodo;
    /**
     * Approval mode passed as the "enAprobacion" extra to the screen that selectMenu opens; drawer
     * choices and onResume reset it to false, and only home rows with IDs 2, 3 and 4 set it true.
     */
    private boolean enAprobacion;

    /**
     * Shared singleton, reachable through getInstance, that holds the database, the config and the
     * estado, menuId, tokenResult and saved values this activity reads and writes.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Rows of the home list. The same list object is given to mAdapter and rebuilt by
     * llenarListHome, and the click listener in onCreate indexes into it by position.
     */
    private final List<Data> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The database is opened first because leerLogo at the end of onCreate, and every later
        // step, query rutinas.db. menuId -1 together with ESTADO_INICIO makes the first onResume
        // take the startup path.
        rutinas.sql = new GVSQL(this, "GV.db", null, DATABASE_VERSION);
        rutinas.db = rutinas.sql.getReadableDatabase();
        rutinas.estado = ESTADO_INICIO;
        rutinas.menuId = -1;
        enAprobacion = false;

        // leerAll sends the installed versionName to the server, and the IsVersionActiva code in
        // the reply drives versionActiva; the literal is used only when the package lookup fails.
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            rutinas.getConfig().setVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            rutinas.getConfig().setVersion("18.0");
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        // The FAB starts expense entry; onCreateOptionsMenu hides it until a company NIF is set.
        fab.setOnClickListener(view -> addGasto());
        drawer = findViewById(R.id.drawer_layout_main);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // The drawer starts locked and without its indicator, and it is unlocked when a download
        // step ends or fails. This call runs before ll is assigned, which is why setDrawnerEnabled
        // checks ll for null.
        setDrawnerEnabled(false);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        lstUsers = findViewById(R.id.listViewUsuarios);
        lstEmpresas = findViewById(R.id.listViewEmpresas);
        btnUser = findViewById(R.id.buttonUsers);
        btnUser.setOnClickListener(view -> selectUser());
        btnEmpresa = findViewById(R.id.buttonEmpresas);
        btnEmpresa.setOnClickListener(view -> selectEmpresa());
        imgLogo = findViewById(R.id.imageLogo);
        ll = findViewById(R.id.linearLayoutTotal);
        llNav = findViewById(R.id.linearLayoutNav);
        txtTotal = findViewById(R.id.textViewT);
        wait = findViewById(R.id.progressBar);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        // Home row clicks act only on rows whose fecha is empty, and the row's ID string picks the
        // target screen and the approval mode as set up in llenarListHome. For example ID "3"
        // opens the reports screen in approval mode, while "6" opens the same screen for the
        // user's own reports.
        RecyclerItemClickListener mClickListener = (view, position) -> {
            Data data = dataList.get(position);
            if (data.getFecha().isEmpty()) {
                switch (Integer.valueOf(data.getID())) {
                    case 1:
                        enAprobacion = false;
                        rutinas.menuId = R.id.nav_gastos;
                        break;
                    case 2:
                        enAprobacion = true;
                        rutinas.menuId = R.id.nav_anticipos;
                        break;
                    case 3:
                        enAprobacion = true;
                        rutinas.menuId = R.id.nav_informes;
                        break;
                    case 4:
                        enAprobacion = true;
                        rutinas.menuId = R.id.nav_viajes;
                        break;
                    case 5:
                        enAprobacion = false;
                        rutinas.menuId = R.id.nav_anticipos;
                        break;
                    case 6:
                        enAprobacion = false;
                        rutinas.menuId = R.id.nav_informes;
                        break;
                    case 7:
                        enAprobacion = false;
                        rutinas.menuId = R.id.nav_viajes;
                        break;
                }
                selectMenu();
            }
        };

        // leer only queues an asynchronous request, so the swipe indicator is cleared at once and
        // the progress bar wait covers the actual load.
        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.ptr);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    leer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
        );

        // The adapter renders dataList. leerLogo then shows any logo cached by an earlier run
        // before the network answers.
        mAdapter = new DataListAdapterImport(dataList, null, mClickListener, 1);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        leerLogo();
    }

    @Override
    public void onBackPressed() {
        // A first back press closes an open drawer; otherwise the user must confirm before the
        // default back handling finishes the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout_main);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.alert_close))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> MainActivity.super.onBackPressed()).create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again on each invalidateOptionsMenu, for example after a company is chosen or after
        // IsAll changes the permission flags. The drawer's items are gated on whether a company
        // NIF is set.
        getMenuInflater().inflate(R.menu.main, menu);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu2 = navigationView.getMenu();
        int i, x;
        boolean isNIF = !(rutinas.getConfig().getEmpresa().getNIF().isEmpty());
        // Walks the drawer menu rather than the inflated options menu. Only items with submenus
        // are walked further, and top-level items without a submenu other than nav_add are left as
        // they are.
        for (i = 0; i < menu2.size(); i++) {
            MenuItem mi = menu2.getItem(i);
            if (mi.getItemId() != R.id.nav_add) {
                if (mi.hasSubMenu()) {
                    SubMenu subMenu = mi.getSubMenu();
                    for (x = 0; x < subMenu.size(); x++) {
                        MenuItem mi2 = subMenu.getItem(x);
                        // Advances and trips are shown only when the user has access to them, and
                        // statistics are hidden when OcultarLiquidaciones is set. nav_exit is left
                        // untouched here, so a user with no company can still log out; every other
                        // subitem just follows isNIF.
                        switch (mi2.getItemId()) {
                            case R.id.nav_anticipos:
                                mi2.setVisible(rutinas.getConfig().getUser().getAccesoAnticipos());
                                mi2.setEnabled(isNIF);
                                break;
                            case R.id.nav_estadisticas:
                                mi2.setVisible(!rutinas.getConfig().getOcultarLiquidaciones());
                                mi2.setEnabled(isNIF);
                                break;
                            case R.id.nav_viajes:
                                mi2.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                mi2.setEnabled(isNIF);
                                break;
                            case R.id.nav_exit:
                                break;
                            default:
                                mi2.setEnabled(isNIF);
                        }
                    }
                }
            } else {
                // nav_add sits at the top level and is enabled only when a company is set.
                mi.setEnabled(isNIF);
            }
        }
        // The FAB also opens expense entry, so it follows the same company rule as the menu items.
        if (isNIF) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer choices always open screens outside approval mode. The drawer is closed after
        // selectMenu has started the chosen screen.
        enAprobacion = false;
        rutinas.menuId = item.getItemId();
        selectMenu();
        DrawerLayout drawer = findViewById(R.id.drawer_layout_main);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // menuId -1 means no screen is selected. In that case a nonzero tokenResult left in
        // rutinas is reported through comprovarToken; with no token result, stored settings are
        // loaded and startup goes on, but only while estado is still ESTADO_INICIO.
        if (rutinas.menuId == -1) {
            if (rutinas.tokenResult == 0) {
                if (rutinas.estado == ESTADO_INICIO) {
                    // leerConfig fails only when no server is stored, and that sends the user to
                    // settings. With a server, a schema change or an empty stored user ID reruns
                    // the full master-data chain; otherwise the cached data is kept and startup
                    // moves straight to the user list.
                    if (leerConfig()) {
                        leerColores();
                        if (rutinas.sql.getIsAlter() || rutinas.getConfig().getUser().getID().isEmpty()) {
                            setDrawnerEnabled(false);
                            wait.setVisibility(View.VISIBLE);
                            llenarMaestros();
                            // isAlter is cleared as soon as the chain starts, so a later resume
                            // does not start the chain again on account of the schema change.
                            rutinas.sql.setIsAlter(false);
                        } else {
                            leerUsuarios();
                        }
                    } else {
                        setting();
                    }
                }
            } else {
                comprovarToken(rutinas.tokenResult);
            }
        } else {
            // A screen chosen earlier is opened again on resume, in non-approval mode.
            enAprobacion = false;
            selectMenu();
        }
        // Reset on every resume, so a token result is acted on only once.
        rutinas.tokenResult = 0;
    }

    /**
     * Starts expense entry. estado is not changed, so the resume that follows takes whatever path
     * the current state selects.
     */
    private void addGasto() {
        Intent intent = new Intent(this, TiposGastosActivity.class);
        startActivity(intent);
    }

    /**
     * campo is spliced into the SQL as a column name, and a second column named campo plus "D"
     * must also exist. For example "Tarjeta" clears Tarjeta and writes textoOut into TarjetaD.
     * Only the row for the current user and company NIF changes.
     */
    private void borrarDefecto(String campo, String textoOut) {
        String SQL = "UPDATE Defectos SET " + campo + "='', " + campo + "D=? WHERE Usuario=? and Empresa=?";
        rutinas.db.execSQL(SQL, new Object[]{textoOut, rutinas.getConfig().getUser().getID(), rutinas.getConfig().getEmpresa().getNIF()});
    }

    /**
     * Resets the default trip for the current user and company: empty DNI, counter 0, origin "-"
     * and the "ninguno" text as its display value.
     */
    private void borrarDefectoViaje() {
        String SQL = "UPDATE Defectos SET DNIViaje='', ContadorViaje=0, OrigenViaje='-', ViajeD=? WHERE Usuario=? and Empresa=?";
        rutinas.db.execSQL(SQL, new Object[]{getString(R.string.ninguno), rutinas.getConfig().getUser().getID(),
                rutinas.getConfig().getEmpresa().getNIF()});
    }

    /**
     * Returns true only for 0. Codes 11 and 12 each show their own message and clear the session
     * through login when it is closed. Any other value returns false with no dialog, so callers
     * drop that reply.
     */
    private boolean comprovarToken(int tokenResult) {
        switch (tokenResult) {
            case 0:
                return true;
            case 11:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_login_11))
                        .setNeutralButton(R.string.close, (dialog, which) -> login()).create().show();
                break;
            case 12:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_login_12))
                        .setNeutralButton(R.string.close, (dialog, which) -> login()).create().show();
                break;
        }
        return false;
    }

    /**
     * Decodes the downloaded bytes and re-encodes them as PNG, so the cached logo is in one known
     * format; PNG is lossless, so the quality value of 100 has no effect. A null input gives null.
     * Any exception during decoding or encoding shows its message and also gives null, which
     * grabarLogo then stores as "no logo".
     */
    private byte[] convertImage2(byte[] myImage) {
        if (myImage == null) return null;
        try {
            Bitmap theImage = BitmapFactory.decodeByteArray(myImage, 0, myImage.length, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            theImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Exception ex) {
            messageBox(getString(R.string.app_name), ex.getMessage());
        }

        return null;
    }

    /**
     * Reads one column of the Defectos row for the current user and company, with campo spliced in
     * as the column name. Returns the fallback when no such row exists.
     */
    private String defecto(String campo, String defecto) {
        String result = defecto;
        Cursor cursor = rutinas.db.rawQuery("SELECT " + campo + " FROM Defectos WHERE Usuario=? and Empresa=?",
                new String[]{rutinas.getConfig().getUser().getID(), rutinas.getConfig().getEmpresa().getNIF()});
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();

        return result;
    }

    /**
     * Sends the GET in metodo on a fresh queue that stops once its request finishes. The reply is
     * routed by rutinas.estado as it stands when the reply arrives, so estado must not change
     * between sending and receiving; the chain therefore has one step in flight at a time.
     */
    private void getService() {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, metodo, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                switch (rutinas.estado) {
                    case ESTADO_INICIO:
                        // The IsAll reply carries a TokenResult, and only a value of 0 lets
                        // llenarAll fill the config and the tables.
                        jsonObject = jsonObject.getJSONObject(result + "Result");
                        if (comprovarToken(jsonObject.getInt("TokenResult"))) {
                            llenarAll(jsonObject);
                        }
                        break;
                    case ESTADO_COLOR_TICKELIA:
                        // Colors are emptied before the new ones are read, so a reply that lacks a
                        // key, which makes getString throw, leaves them empty instead of stale.
                        // grabarColor then stores them and moves the chain on.
                        rutinas.getConfig().setColor("");
                        rutinas.getConfig().setColorDark("");
                        jsonObject = jsonObject.getJSONObject(result + "Result");
                        rutinas.getConfig().setColor(jsonObject.getString("Color"));
                        rutinas.getConfig().setColorDark(jsonObject.getString("ColorDark"));
                        grabarColor();
                        break;
                    case ESTADO_IMAGEN_LOGO:
                        rutinas.getConfig().setLogo(null);
                        // A null payload means the server has no logo, and grabarLogo then deletes
                        // the cached one. Each array element is an int narrowed to a byte, so 255
                        // becomes -1 with its bit pattern kept.
                        if (!jsonObject.isNull(result + "Result")) {
                            JSONArray jsonArray = jsonObject.getJSONArray(result + "Result");
                            byte[] logo2 = new byte[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                logo2[i] = (byte) jsonArray.getInt(i);
                            }
                            rutinas.getConfig().setLogo(convertImage2(logo2));
                        }
                        grabarLogo();
                        break;
                    default:
                        jsonObject = jsonObject.getJSONObject(result + "Result");
                        // Replies without a TokenResult key skip the token check; replies that
                        // carry one must hold 0 to be loaded.
                        if (!jsonObject.has("TokenResult") || comprovarToken(jsonObject.getInt("TokenResult"))) {
                            llenarList(jsonObject);
                        }
                }
            } catch (JSONException e) {
                // A malformed reply, like a network error below, stops the current chain: the
                // drawer is unlocked, the spinner hidden and a message chosen by network state is
                // shown. estado keeps the value of the step that failed.
                setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }, error -> {
            setDrawnerEnabled(true);
            wait.setVisibility(View.GONE);
            messageBox();
        });
        // 10-second timeout with zero retries, so a failed call is reported at once instead of
        // being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Fetches the home counters. Unlike getService it does not read estado, so it can run
     * alongside a chain step, and a valid reply goes to llenarListHome.
     */
    private void getServiceHome() {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetMainPendientes?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("GetMainPendientesResult");
                if (!jsonObject.has("TokenResult") || comprovarToken(jsonObject.getInt("TokenResult"))) {
                    llenarListHome(jsonObject);
                }
            } catch (JSONException e) {
                setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }, error -> {
            setDrawnerEnabled(true);
            wait.setVisibility(View.GONE);
            messageBox();
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * The chosen company NIF is stored so that llenarEmpresas can preselect it on the next start.
     * The menu is then refreshed and IsAll is called for the new company.
     */
    private void grabarConfigEmpresa() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE).edit();
        editor.putString("Empresa", rutinas.getConfig().getEmpresa().getNIF());
        editor.apply();
        invalidateOptionsMenu();
        leerAll();
    }

    /**
     * Stores the colors and moves the chain on. estado is still the color step, so llenarMaestros
     * next asks for the logo.
     */
    private void grabarColor() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE).edit();
        editor.putString("Color", rutinas.getConfig().getColor());
        editor.putString("ColorDark", rutinas.getConfig().getColorDark());
        editor.apply();
        llenarMaestros();
    }

    /**
     * Keeps at most one logo row of type L: the old row is deleted first, and a null logo leaves
     * none. SQLite column names ignore case, so "tipo" matches the Tipo column. The chain then
     * moves from the logo step to the countries request.
     */
    private void grabarLogo() {
        rutinas.db.delete("Imagenes", "tipo=?", new String[]{"L"});
        if (rutinas.getConfig().getLogo() != null) {
            ContentValues values = new ContentValues();
            values.put("Tipo", "L");
            values.put("Imagen", rutinas.getConfig().getLogo());
            rutinas.db.insert("Imagenes", null, values);
        }
        llenarMaestros();
    }

    /**
     * Refreshes the home list only when a company object with a non-null NIF exists.
     */
    private void leer() {
        if (rutinas.getConfig().getEmpresa() != null && rutinas.getConfig().getEmpresa().getNIF() != null) {
            setDrawnerEnabled(false);
            wait.setVisibility(View.VISIBLE);
            getServiceHome();
        }
    }

    /**
     * Every permission flag is cleared before IsAll is sent, so the features stay off if the call
     * fails, and invalidateOptionsMenu hides the gated items in the meantime. The request also
     * carries the app version, the OS name and the stored default card (Tarjeta) and project
     * (Nota1); llenarAll clears those defaults when IsTarjetaOK or IsProyectoOK come back false.
     */
    private void leerAll() {
        rutinas.getConfig().setAccesoCierres(false);
        rutinas.getConfig().getUser().setAccesoViajes(false);
        rutinas.getConfig().getUser().setAccesoAnticipos(false);
        rutinas.getConfig().setVersionActiva(false);
        rutinas.getConfig().setInformeXProyecto(false);
        rutinas.getConfig().setLiquidacionExterna(false);
        rutinas.getConfig().setOcultarLiquidaciones(false);
        rutinas.getConfig().setAccesoSolicitudes(false);
        rutinas.getConfig().setAccesoViajeros(false);
        rutinas.getConfig().setAgenciaViajes(false);
        rutinas.getConfig().setGestionIncidencias(false);
        rutinas.getConfig().setSubtiposViajes(false);
        rutinas.getConfig().setControlFacturaEM(0);
        rutinas.estado = ESTADO_INICIO;
        result = "IsAll";
        metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/IsAll?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) +
                "&version=" + rutinas.encode(rutinas.getConfig().getVersion()) + "&so=Android&tarjeta=" + rutinas.encode(defecto("Tarjeta", "")) +
                "&proyecto=" + rutinas.encode(defecto("Nota1", ""));
        invalidateOptionsMenu();
        setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Applies the company colors only when both are stored. They are kept as hex without '#', so
     * "1A73E8" becomes "#1A73E8", and Color.parseColor throws for anything outside the #RRGGBB or
     * #AARRGGBB forms. The gradient runs from the dark color on the left to the main color on the
     * right, and the dark color also tints the status bar and the FAB.
     */
    private void leerColores() {
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int gradient[] = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradient);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            toolbar.setBackground(grad);
            ll.setBackground(grad);
            llNav.setBackground(grad);
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + rutinas.getConfig().getColorDark())));
        }
    }

    /**
     * Loads the stored connection and session into the config, with empty strings, false and -1 as
     * defaults. Returns false only when Server is empty, and the other values are loaded either
     * way.
     */
    private boolean leerConfig() {
        boolean result = true;
        SharedPreferences preferences = getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE);
        String server = preferences.getString("Server", "");
        if (server.isEmpty()) {
            rutinas.getConfig().setServer("");
            result = false;
        } else {
            rutinas.getConfig().setServer(server);
        }
        rutinas.getConfig().setIP(preferences.getString("IP", ""));
        rutinas.getConfig().setBDD(preferences.getString("BDD", ""));
        rutinas.getConfig().setHttp(preferences.getBoolean("Http", false));
        rutinas.getConfig().setLoginAPP(preferences.getInt("LoginAPP", -1));
        rutinas.getConfig().setUser(new User(preferences.getString("User", ""), preferences.getString("Token", "")));
        rutinas.getConfig().setEmpresa(new Empresa(preferences.getString("Empresa", "")));
        rutinas.getConfig().setColor(preferences.getString("Color", ""));
        rutinas.getConfig().setColorDark(preferences.getString("ColorDark", ""));

        return result;
    }

    /**
     * Asks for the companies of the current user; the reply goes through llenarList to
     * llenarEmpresas.
     */
    private void leerEmpresas() {
        rutinas.estado = ESTADO_LIST_EMPRESAS;
        result = "GetEmpresas";
        metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetEmpresas?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
        setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Shows the logo cached by grabarLogo before any download. With no row, the config logo is set
     * to null and the image view keeps what it had.
     */
    private void leerLogo() {
        Cursor cursor = rutinas.db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null);
        if (cursor.moveToFirst()) {
            rutinas.getConfig().setLogo(cursor.getBlob(0));
        } else {
            rutinas.getConfig().setLogo(null);
        }
        cursor.close();

        if (rutinas.getConfig().getLogo() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(rutinas.getConfig().getLogo(), 0, rutinas.getConfig().getLogo().length);
            bitmap.setHasAlpha(true);
            imgLogo.setImageBitmap(bitmap);
        }
    }

    /**
     * Asks for the user list; the reply goes through llenarList to llenarUsers, which looks for
     * the stored user ID.
     */
    private void leerUsuarios() {
        rutinas.estado = ESTADO_LIST_USERS;
        result = "GetUsuarios";
        metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetUsuarios?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
        setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Handles the IsAll payload. It sets the base currency and the feature flags, drops stored
     * defaults the server no longer accepts and refreshes five lookup tables. It then shows the
     * home list and checks the app version.
     */
    private void llenarAll(JSONObject Datos) throws JSONException {

        //******************************
        //Moneda Base del sistema
        //******************************
        Cursor c = rutinas.db.rawQuery("SELECT Monedas.Moneda, ifnull(Monedas.Nombre,'?'), ifnull(Monedas.Abreviatura,'-'), Paises.Pais, ifnull(Paises.Nombre,'?') FROM " +
                "Monedas, Paises WHERE Monedas.Moneda=? and Paises.Pais=?", new String[]{Datos.getString("Moneda"), Datos.getString("Pais")});
        // Monedas and Paises are joined with no join condition and each is filtered to its own
        // code, so a row comes back only when both the company's currency and its country exist
        // locally; otherwise an empty MonedaBase is used.
        if (c.moveToFirst()) rutinas.getConfig().setMoneda(new MonedaBase(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        else rutinas.getConfig().setMoneda(new MonedaBase());
        c.close();
        //******************************
        //Leemos configuración
        //******************************
        rutinas.getConfig().getUser().setAccesoAnticipos(Datos.getBoolean("IsAccesoAnticipos"));
        rutinas.getConfig().getUser().setAccesoViajes(Datos.getBoolean("IsAccesoViajes"));
        rutinas.getConfig().setAccesoCierres(Datos.getBoolean("IsAccesoCierres"));
        rutinas.getConfig().setInformeXProyecto(Datos.getBoolean("IsInformeXProyecto"));
        rutinas.getConfig().setLiquidacionExterna(Datos.getBoolean("LiquidacionExterna"));
        rutinas.getConfig().setOcultarLiquidaciones(Datos.getBoolean("OcultarLiquidaciones"));
        rutinas.getConfig().setAccesoSolicitudes(Datos.getBoolean("Solicitudes"));
        rutinas.getConfig().setAccesoViajeros(Datos.getBoolean("Viajeros"));
        rutinas.getConfig().setAgenciaViajes(Datos.getBoolean("AgenciaViajes"));
        rutinas.getConfig().setGestionIncidencias(Datos.getBoolean("GestionIncidencias"));
        rutinas.getConfig().setSubtiposViajes(Datos.getBoolean("SubTiposViaje"));
        rutinas.getConfig().setControlFacturaEM(Datos.getInt("ControlFacturaEM"));

        // A user without trip access loses the default trip. A default card or project that the
        // server marks invalid is reset, with the "metalico" or "ninguno" text as its display
        // value.
        if (!Datos.getBoolean("IsAccesoViajes")) borrarDefectoViaje();
        if (!Datos.getBoolean("IsTarjetaOK")) borrarDefecto("Tarjeta", getString(R.string.metalico));
        if (!Datos.getBoolean("IsProyectoOK")) borrarDefecto("Nota1", getString(R.string.ninguno));

        // Each call sets estado first because llenarList picks its table by estado. For these four
        // states llenarList ends in llenarMaestros, which has no case for them and so starts no
        // request; the labels state instead ends by unlocking the drawer.
        rutinas.estado = ESTADO_LIST_CAMPOSGASTO;
        llenarList(Datos.getJSONObject("CamposGasto"));
        rutinas.estado = ESTADO_LIST_SUBTIPOSGASTO;
        llenarList(Datos.getJSONObject("SubtiposGasto"));
        rutinas.estado = ESTADO_LIST_SUBCAMPOSGASTO;
        llenarList(Datos.getJSONObject("SubcamposGasto"));
        rutinas.estado = ESTADO_LIST_TIPOSGASTO;
        llenarList(Datos.getJSONObject("TiposGasto"));
        rutinas.estado = ESTADO_LIST_ETIQUETAS;
        llenarList(Datos.getJSONObject("Etiquetas"));

        // estado goes back to the startup value, so a later onResume with no menu selected runs
        // the startup path again. Only selectMenu moves it to ESTADO_PRAL.
        rutinas.estado = ESTADO_INICIO;
        setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);

        leerColores();

        // The home counters are requested after the flags are set, because llenarListHome filters
        // rows by the access flags.
        leer();

        // versionActiva runs last, so any version dialog opens over the loaded screen.
        versionActiva(Datos.getInt("IsVersionActiva"));
    }

    /**
     * Shows the companies returned for the user and picks one; picking goes through selectEmpresa
     * to grabarConfigEmpresa and the IsAll call.
     */
    private void llenarEmpresas(List<Empresa> datasAux) {
        int x;
        ArrayAdapter<Empresa> aa = new ArrayAdapter<>(this, R.layout.layout_simple_list, R.id.tv, datasAux);
        String empresa = rutinas.getConfig().getEmpresa().getNIF();
        // "|" marks that no company is stored. A stored NIF found in the list picks that company;
        // with none stored, or a stored one not found, the first company is picked, and an empty
        // list shows a message instead. For example a stored "" becomes "|", the loop is skipped
        // and the first company is selected.
        if (empresa.isEmpty()) empresa = "|";
        lstEmpresas.setAdapter(aa);
        lstEmpresas.setOnItemClickListener((parent, view, position, id) -> {
            selectEmpresa((Empresa) parent.getItemAtPosition(position));
        });
        if (!empresa.equals("|")) {
            for (x = 0; x < datasAux.size(); x++) {
                if (datasAux.get(x).getNIF().equals(empresa)) {
                    selectEmpresa(datasAux.get(x));
                    // Blanking empresa after a match keeps the fallback below from choosing a
                    // second company.
                    empresa = "";
                    break;
                }
            }
        }
        if (!empresa.isEmpty()) {
            if (aa.getCount() == 0) {
                messageBox(getString(R.string.login), getString(R.string.empresai));
            } else {
                selectEmpresa(datasAux.get(0));
            }
        }
    }

    /**
     * Handles one list reply according to estado. Lookup tables are emptied first and then
     * refilled row by row, so each download replaces the whole table, while users and companies go
     * into in-memory lists. A null Datos leaves the table or the list empty.
     */
    private void llenarList(JSONObject Datos) throws JSONException {
        JSONArray jsonArray;
        JSONObject jsonObject, jsonObject2;
        int i, x;
        List<User> datasAuxUser = null;
        List<Empresa> datasAuxEmpresa = null;
        switch (rutinas.estado) {
            case ESTADO_LIST_USERS:
                datasAuxUser = new ArrayList<>();
                break;
            case ESTADO_LIST_EMPRESAS:
                datasAuxEmpresa = new ArrayList<>();
                break;
            case ESTADO_LIST_PAISES:
                rutinas.db.delete("Paises", null, null);
                break;
            case ESTADO_LIST_MONEDAS:
                rutinas.db.delete("Monedas", null, null);
                break;
            case ESTADO_LIST_CAMPOSGASTO:
                rutinas.db.delete("CamposGasto", null, null);
                break;
            case ESTADO_LIST_SUBTIPOSGASTO:
                rutinas.db.delete("SubtiposGasto", null, null);
                break;
            case ESTADO_LIST_SUBCAMPOSGASTO:
                rutinas.db.delete("SubcamposGasto", null, null);
                rutinas.db.delete("SubcamposGastoDescripciones", null, null);
                break;
            case ESTADO_LIST_TIPOSGASTO:
                rutinas.db.delete("TiposGasto", null, null);
                break;
            case ESTADO_LIST_ETIQUETAS:
                rutinas.db.delete("Etiquetas", null, null);
                break;
        }

        if (!Datos.isNull("Datos")) {
            jsonArray = Datos.getJSONArray("Datos");
            for (i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                switch (rutinas.estado) {
                    case ESTADO_LIST_USERS:
                        // Each downloaded user is given the current session token, so picking one
                        // keeps the session.
                        datasAuxUser.add(new User(jsonObject.getString("DNI"), jsonObject.getString("Nombre"), jsonObject.getString("TransporteDefecto"),
                                jsonObject.getString("OrigenDefecto"), jsonObject.getString("HoraMinimaSalidaDefecto"), jsonObject.getBoolean("ValidadorInformes"),
                                jsonObject.getBoolean("ValidadorViajes"), jsonObject.getBoolean("ValidadorAnticipos"), jsonObject.getBoolean("ForzarLogin"),
                                rutinas.getConfig().getUser().getToken()));
                        break;
                    case ESTADO_LIST_EMPRESAS:
                        datasAuxEmpresa.add(new Empresa(jsonObject.getString("NIF"), jsonObject.getString("Nombre"), jsonObject.getString("Pais"),
                                jsonObject.getString("Moneda")));
                        break;
                    case ESTADO_LIST_PAISES:
                        rutinas.db.execSQL("INSERT INTO Paises (Pais, Nombre, Moneda, Distintivo) VALUES (?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Pais"), jsonObject.getString("Nombre"), jsonObject.getString("Moneda"),
                                        jsonObject.getString("Distintivo")});
                        break;
                    case ESTADO_LIST_MONEDAS:
                        rutinas.db.execSQL("INSERT INTO Monedas (Moneda, Nombre, Abreviatura, FormatoMoneda) VALUES (?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Moneda"), jsonObject.getString("Nombre"), jsonObject.getString("Abreviatura"),
                                        jsonObject.getString("FormatoMoneda")});
                        break;
                    case ESTADO_LIST_CAMPOSGASTO:
                        rutinas.db.execSQL("INSERT INTO CamposGasto (Tipo, ID, Obligatorio, Oculto) VALUES (?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Tipo"), jsonObject.getString("ID"), jsonObject.getString("Obligatorio"),
                                        jsonObject.getString("Oculto")});
                        break;
                    case ESTADO_LIST_SUBTIPOSGASTO:
                        rutinas.db.execSQL("INSERT INTO SubtiposGasto (Tipo, Subtipo, Idioma, Descripcion, Oculto, Defecto) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Tipo"), jsonObject.getString("Subtipo"), jsonObject.getString("Idioma"),
                                        jsonObject.getString("Descripcion"), jsonObject.getString("Oculto"), jsonObject.getString("Defecto")});
                        break;
                    case ESTADO_LIST_SUBCAMPOSGASTO:
                        JSONArray jsonArray2 = jsonObject.getJSONArray("Descripciones");
                        rutinas.db.execSQL("INSERT INTO SubcamposGasto (Tipo, Subtipo, Campo, Seleccion, Formato, Tamaño, Obligatorio, Orden) VALUES (" +
                                "?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Tipo"), jsonObject.getString("Subtipo"),
                                        jsonObject.getString("Campo"), jsonObject.getString("Seleccion"), jsonObject.getString("Formato"),
                                        jsonObject.getString("Tamaño"), jsonObject.getString("Obligatorio"), jsonObject.getString("Orden")});
                        // Descriptions are stored per field and per language. Each insert is
                        // wrapped on its own, so one failing description ends neither the loop nor
                        // the outer JSON handling.
                        for (x = 0; x < jsonArray2.length(); x++) {
                            jsonObject2 = jsonArray2.getJSONObject(x);
                            try {
                                //Los errores de inserción se ignoran
                                rutinas.db.execSQL("INSERT INTO SubcamposGastoDescripciones (Campo, Idioma, Descripcion) VALUES (?, ?, ?)",
                                        new Object[]{jsonObject.getString("Campo"), jsonObject2.getString("Idioma"), jsonObject2.getString("Descripcion")});
                            }catch (Exception ignored) {}
                        }
                        break;
                    case ESTADO_LIST_TIPOSGASTO:
                        rutinas.db.execSQL("INSERT INTO TiposGasto (Tipo, Oculto) VALUES (?, ?)",
                                new Object[]{jsonObject.getString("Tipo"), jsonObject.getString("Oculto")});
                        break;
                    case ESTADO_LIST_ETIQUETAS:
                        rutinas.db.execSQL("INSERT INTO Etiquetas (Etiqueta, Idioma1, Idioma2, Idioma3, Idioma4, Idioma5, Idioma6, Idioma7, Idioma8, Idioma9) VALUES (" +
                                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{jsonObject.getString("Etiqueta"),
                                        jsonObject.getString("Idioma1"), jsonObject.getString("Idioma2"),
                                        jsonObject.getString("Idioma3"), jsonObject.getString("Idioma4"),
                                        jsonObject.getString("Idioma5"), jsonObject.getString("Idioma6"),
                                        jsonObject.getString("Idioma7"), jsonObject.getString("Idioma8"),
                                        jsonObject.getString("Idioma9")});
                        break;
                }
            }
        }
        // Users and companies go on to their pickers. The labels table is the last one llenarAll
        // loads, so it unlocks the drawer. Countries and currencies continue the llenarMaestros
        // chain, which has no case for the other IsAll tables.
        switch (rutinas.estado) {
            case ESTADO_LIST_USERS:
                llenarUsers(datasAuxUser);
                break;
            case ESTADO_LIST_EMPRESAS:
                llenarEmpresas(datasAuxEmpresa);
                break;
            case ESTADO_LIST_ETIQUETAS:
                setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                break;
            default:
                llenarMaestros();
                break;
        }
    }


    /**
     * Rebuilds the home list from the counters. Each section adds a title row, then item rows
     * whose ID string tells the click listener in onCreate what to open. For example a report
     * validator with InformesPendientesAprobar 3 gets the approval title row plus a row with count
     * "3" and ID "3". A section is added only when one of its counts is nonzero.
     */
    private void llenarListHome(JSONObject Datos) throws JSONException {

        dataList.clear();

        // The total is shown with two decimals, followed by the base currency code set in
        // llenarAll.
        txtTotal.setText(rutinas.dec2.format(Datos.getDouble("TotalGastos")) + " " + rutinas.getConfig().getMoneda().getID());

        if (Datos.getInt("GastosIlegibles") != 0) {
            dataList.add(new Data(getString(R.string.gastos)));
            dataList.add(new Data(getString(R.string.fotoi), rutinas.dec0.format(Datos.getInt("GastosIlegibles")), "1", 202));
        }
        // Approval rows need the matching validator flag of the selected user; their IDs 2 to 4
        // open advances, reports and trips in approval mode.
        if (rutinas.getConfig().getUser().getValidadorInformes() || rutinas.getConfig().getUser().getValidadorViajes() || rutinas.getConfig().getUser().getValidadorAnticipos()) {
            if (Datos.getInt("AnticiposPendientesAprobar") != 0 || Datos.getInt("InformesPendientesAprobar") != 0 || Datos.getInt("ViajesPendientesAprobar") != 0) {
                dataList.add(new Data(getString(R.string.aprova)));
                if (rutinas.getConfig().getUser().getValidadorAnticipos() && Datos.getInt("AnticiposPendientesAprobar") != 0)
                    dataList.add(new Data(getString(R.string.acuenta), rutinas.dec0.format(Datos.getInt("AnticiposPendientesAprobar")), "2", 203));
                if (rutinas.getConfig().getUser().getValidadorInformes() && Datos.getInt("InformesPendientesAprobar") != 0)
                    dataList.add(new Data(getString(R.string.informe), rutinas.dec0.format(Datos.getInt("InformesPendientesAprobar")), "3", 206));
                if (rutinas.getConfig().getUser().getValidadorViajes() && Datos.getInt("ViajesPendientesAprobar") != 0)
                    dataList.add(new Data(getString(R.string.viaje), rutinas.dec0.format(Datos.getInt("ViajesPendientesAprobar")), "4", 209));
            }
        }
        if (rutinas.getConfig().getUser().getAccesoAnticipos() && Datos.getInt("AnticiposDenegados") != 0) {
            dataList.add(new Data(getString(R.string.acuentas)));
            dataList.add(new Data(getString(R.string.gestd), rutinas.dec0.format(Datos.getInt("AnticiposDenegados")), "5", 204));
        }
        if (Datos.getInt("InformesPendientesCerrar") != 0 || Datos.getInt("InformesDenegados") != 0) {
            dataList.add(new Data(getString(R.string.informes)));
            if (Datos.getInt("InformesPendientesCerrar") != 0)
                dataList.add(new Data(getString(R.string.legend_misinformes_4), rutinas.dec0.format(Datos.getInt("InformesPendientesCerrar")), "6", 205));
            if (Datos.getInt("InformesDenegados") != 0)
                dataList.add(new Data(getString(R.string.legend_misinformes_3), rutinas.dec0.format(Datos.getInt("InformesDenegados")), "6", 207));
        }
        if (rutinas.getConfig().getUser().getAccesoViajes() && (Datos.getInt("ViajesPendientesCerrar") != 0 || Datos.getInt("ViajesDenegados") != 0)) {
            dataList.add(new Data(getString(R.string.viajes)));
            if (Datos.getInt("ViajesPendientesCerrar") != 0)
                dataList.add(new Data(getString(R.string.legend_misviajes_4), rutinas.dec0.format(Datos.getInt("ViajesPendientesCerrar")), "7", 208));
            if (Datos.getInt("ViajesDenegados") != 0)
                dataList.add(new Data(getString(R.string.legend_misviajes_3), rutinas.dec0.format(Datos.getInt("ViajesDenegados")), "7", 210));
        }

        // The adapter is given the list again and reattached, so the RecyclerView redraws it.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);

        setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);

        // An empty list shows the background drawable instead of white.
        if (dataList.size() > 0) recyclerView.setBackgroundColor(Color.WHITE);
        else recyclerView.setBackground(getResources().getDrawable(R.drawable.vhome, null));
    }

    /**
     * Moves the download chain one link on from the current estado: startup, then colors, logo,
     * countries and currencies. Each case sets the next estado before calling getService, so the
     * reply is routed to that step, and each reply handler calls back here. States with no case,
     * such as the IsAll tables, do nothing.
     */
    private void llenarMaestros() {
        switch (rutinas.estado) {
            case ESTADO_INICIO:
                rutinas.estado = ESTADO_COLOR_TICKELIA;
                result = "GetColorFondo";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetColorFondo?server=" +
                        rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD();
                getService();
                break;
            case ESTADO_COLOR_TICKELIA:
                rutinas.estado = ESTADO_IMAGEN_LOGO;
                result = "GetImagen";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetImagen?server=" +
                        rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&tipo=L&so=Android";
                getService();
                break;
            case ESTADO_IMAGEN_LOGO:
                rutinas.estado = ESTADO_LIST_PAISES;
                result = "GetPaises";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetPaises?server=" +
                        rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD();
                getService();
                break;
            case ESTADO_LIST_PAISES:
                rutinas.estado = ESTADO_LIST_MONEDAS;
                result = "GetMonedas";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetMonedas?server=" +
                        rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD();
                getService();
                break;
            case ESTADO_LIST_MONEDAS:
                setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                // The chain ends here. With no stored user ID, login opens. Otherwise (the chain
                // ran after a schema upgrade) startup goes on to the user list.
                if (rutinas.getConfig().getUser().getID().isEmpty()) login();
                else leerUsuarios();
                break;
        }
    }

    /**
     * Fills the user picker and reselects the stored user; selecting runs selectUser, which goes
     * on to companies or to login. A stored ID that is not in the list leaves user non-empty, and
     * a dialog then sends the user to login. With no stored ID, nothing is selected and the picker
     * waits for a tap.
     */
    private void llenarUsers(List<User> datasAuxUser) {
        int x;
        ArrayAdapter<User> aa = new ArrayAdapter<>(this, R.layout.layout_simple_list, R.id.tv, datasAuxUser);
        String user = rutinas.getConfig().getUser().getID();
        lstUsers.setAdapter(aa);
        lstUsers.setOnItemClickListener((parent, view, position, id) -> {
            selectUser((User) parent.getItemAtPosition(position));
        });
        if (!user.isEmpty()) {
            for (x = 0; x < datasAuxUser.size(); x++) {
                // A match selects that user and blanks user, so the dialog below is skipped.
                if (datasAuxUser.get(x).getID().equals(user)) {
                    selectUser(datasAuxUser.get(x));
                    user = "";
                    break;
                }
            }
        }
        if (!user.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login))
                    .setCancelable(false)
                    .setMessage(getString(R.string.useri))
                    .setNeutralButton(R.string.close, (dialog, which) -> login()).create().show();
        }
    }

    /**
     * Clears the stored and in-memory session and resets menuId and estado, so the next onResume
     * runs startup again. LoginAPP 7 opens LoginADFSActivity, and any other value opens
     * LoginActivity.
     */
    private void login() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE).edit();
        editor.putString("User", "");
        editor.putString("Token", "");
        editor.putString("Empresa", "");
        editor.apply();
        rutinas.getConfig().setUser(new User("", ""));
        rutinas.getConfig().setEmpresa(new Empresa(""));
        rutinas.menuId = -1;
        rutinas.estado = ESTADO_INICIO;
        if (rutinas.getConfig().getLoginAPP() == 7) {
            Intent intent = new Intent(this, LoginADFSActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Asks the server to end the token, then clears the session through login whether the call
     * succeeds or fails.
     */
    private void logout() {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/Logout?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            login();
        }, error -> {
            login();
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Ends a failed step: unlocks the drawer, hides the spinner and picks a data-error or
     * no-connection message based on the current network state.
     */
    private void messageBox() {
        setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(this.getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * Modal message with a close button and no follow-up action.
     */
    private void messageBox(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setCancelable(false).setMessage(message).setNeutralButton(getString(R.string.close), null).create().show();
    }

    /**
     * Toggles the company list. The user list is closed first so that at most one list is open,
     * and the button is highlighted while its list shows.
     */
    private void selectEmpresa() {
        if (lstUsers.getVisibility() == View.VISIBLE) selectUser();
        if (lstEmpresas.getVisibility() == View.GONE) {
            lstEmpresas.setVisibility(View.VISIBLE);
            btnEmpresa.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelect));
        } else {
            lstEmpresas.setVisibility(View.GONE);
            btnEmpresa.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    /**
     * Takes a picked company: shows its name, collapses the list if it is open, then stores the
     * company and calls IsAll.
     */
    private void selectEmpresa(Empresa item) {
        rutinas.getConfig().setEmpresa(item);
        btnEmpresa.setText(rutinas.getConfig().getEmpresa().getNombre());
        if (lstEmpresas.getVisibility() == View.VISIBLE) selectEmpresa();
        grabarConfigEmpresa();
    }

    /**
     * Same toggle for the user list, closing the company list first.
     */
    private void selectUser() {
        if (lstEmpresas.getVisibility() == View.VISIBLE) selectEmpresa();
        if (lstUsers.getVisibility() == View.GONE) {
            lstUsers.setVisibility(View.VISIBLE);
            btnUser.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelect));
        } else {
            lstUsers.setVisibility(View.GONE);
            btnUser.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    /**
     * Takes a picked user. A user flagged ForzarLogin must log in again; any other user goes on to
     * their companies.
     */
    private void selectUser(User item) {
        rutinas.getConfig().setUser(item);
        btnUser.setText(rutinas.getConfig().getUser().getNombre());
        if (lstUsers.getVisibility() == View.VISIBLE) selectUser();
        if (rutinas.getConfig().getUser().getForzarLogin()) {
            login();
        } else {
            leerEmpresas();
        }
    }

    /**
     * Opens the screen for rutinas.menuId. Setting estado to ESTADO_PRAL stops onResume from
     * running startup again, and the saved flag in rutinas is cleared. Home refreshes in place and
     * add and exit run their own actions; an id with no case does nothing.
     */
    private void selectMenu() {
        leerColores();
        Intent intent = null;
        rutinas.estado = ESTADO_PRAL;
        rutinas.saved = false;
        switch (rutinas.menuId) {
            case R.id.nav_home:
                leer();
                break;
            case R.id.nav_gastos:
                intent = new Intent(this, GastosActivity.class);
                break;
            case R.id.nav_anticipos:
                intent = new Intent(this, AnticiposActivity.class);
                break;
            case R.id.nav_informes:
                intent = new Intent(this, InformesActivity.class);
                break;
            case R.id.nav_viajes:
                intent = new Intent(this, ViajesActivity.class);
                break;
            case R.id.nav_estadisticas:
                intent = new Intent(this, LiquidacionesActivity.class);
                break;
            case R.id.nav_add:
                addGasto();
                break;
            case R.id.nav_exit:
                logout();
                break;
        }
        // Only the activity screens receive the approval flag; home, add and exit leave intent
        // null.
        if (intent != null) {
            intent.putExtra("enAprobacion", enAprobacion);
            startActivity(intent);
        }
    }

    @Override
    public void setDrawnerEnabled(boolean enabled) {
        // While a download runs, the drawer is locked closed and its indicator hidden, and the
        // total bar follows the same state. ll is still null during the first call from onCreate,
        // so the bar and the colors are skipped then.
        drawer.setDrawerLockMode((enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED));
        toggle.setDrawerIndicatorEnabled(enabled);
        if (ll != null) {
            ll.setVisibility(enabled ? View.VISIBLE : View.GONE);
            leerColores();
        }
    }

    /**
     * Opens settings with menuId and estado reset, so the startup path runs again when this
     * activity resumes.
     */
    private void setting() {
        rutinas.menuId = -1;
        rutinas.estado = ESTADO_INICIO;
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Acts on the IsVersionActiva code. 0 refreshes the menu and 1 shows a notice; 2 and 3 show a
     * dialog whose close button finishes the activity and ends the process. Other codes do
     * nothing.
     */
    private void versionActiva(int VersionActiva) {
        switch (VersionActiva) {
            case 0:
                invalidateOptionsMenu();
                break;
            case 1:
                new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setCancelable(false).setMessage(getString(R.string.alert_app_1)).
                        setNeutralButton(getString(R.string.close), null).create().show();
                break;
            case 2:
                new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setCancelable(false).setMessage(getString(R.string.alert_app_2)).
                        setNegativeButton(R.string.close, (dialogInterface, i) -> {
                            finish();
                            System.exit(0);
                        }).create().show();
                break;
            case 3:
                new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setCancelable(false).setMessage(getString(R.string.alert_app_3)).
                        setNegativeButton(R.string.close, (dialogInterface, i) -> {
                            finish();
                            System.exit(0);
                        }).create().show();
                break;
        }
    }

    private void initSDK() {}
}
