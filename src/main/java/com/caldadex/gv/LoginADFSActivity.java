/*
 * Runs a web-based sign-in. On creation it clears cookies, shows a progress bar and asks the
 * backend's ADFSServer endpoint for a sign-in address, which adfs loads into a JavaScript-enabled
 * WebView and keeps in urlServer. Each finished page whose URL starts with that address has its
 * HTML read back, and the text from the first "{" to the first "}" goes to adfsGestion as JSON. A
 * non-empty Token, with DNI, becomes the user in the shared Rutinas config and in the
 * "Gestion_Viajes" preferences, and the activity then finishes. The company link instead blanks
 * the stored connection settings and finishes.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginADFSActivity extends AppCompatActivity {

    private ProgressBar wait;
    private WebView wv;
    /**
     * Prefix set by adfs from the backend reply; onPageFinished inspects only pages whose URL
     * starts with it.
     */
    private String urlServer;

    public LoginADFSActivity() {

    }

    private final Rutinas rutinas = Rutinas.getInstance();

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginadfs);
        getSupportActionBar().hide();
        wait = findViewById(R.id.progressBar);
        wv = findViewById(R.id.web);
        final WebSettings webSettings = wv.getSettings();
        // Needed for the sign-in pages and for the evaluateJavascript call below, which reads the
        // page HTML through JavaScript.
        webSettings.setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.startsWith(urlServer))  {
                    // The callback receives the expression's value JSON-encoded, so the HTML
                    // arrives as one quoted string with its inner quotes escaped by backslashes.
                    wv.evaluateJavascript("javascript:document.documentElement.outerHTML",
                            (s) -> {
                                // Cuts from the first '{' to the first '}' inclusive; for example
                                // a page body holding {\"Token\":\"t1\",\"DNI\":\"d1\"} yields
                                // exactly that span. The encoded string starts with a quote, so a
                                // '{' cannot sit at index 0, and i > 0 just means a brace was
                                // found (indexOf gives -1 otherwise).
                                int i = s.indexOf("{");
                                int j = s.indexOf("}");
                                if (i > 0) {
                                    adfsGestion(s.substring(i, j + 1));
                                }
                            });
                }
            }
        });

        TextView txtViewEmpresa = findViewById(R.id.textViewEmpresa);
        txtViewEmpresa.setText(link(getString(R.string.empresac), getString(R.string.empresac)));
        txtViewEmpresa.setMovementMethod(LinkMovementMethod.getInstance());

        // Starts the lookup of the sign-in address; the WebView shows nothing until getService
        // gets a reply.
        leer();
    }

    private void adfs(String uri) {
        // Set before loadUrl so the first page that finishes is already checked against this
        // prefix.
        urlServer = uri;
        wv.loadUrl(uri);
    }

    /**
     * Hides the WebView while the captured text is checked and shows it again when no usable token
     * is found, so the user can go on with the sign-in page. A missing Token or DNI key, or text
     * that is not JSON, ends in the JSONException branch.
     */
    private void adfsGestion(String s) {
        wv.setVisibility(View.INVISIBLE);
        try {
            // Undoes the escaping added by evaluateJavascript, turning {\"Token\":\"t1\"} into
            // {"Token":"t1"} before parsing.
            s = s.replace("\\", "");
            JSONObject jsonObject = new JSONObject(s);
            String sToken = jsonObject.getString("Token");
            if (sToken.isEmpty()) {
                wv.setVisibility(View.VISIBLE);
            } else {
                rutinas.getConfig().setUser(new User(jsonObject.getString("DNI"), jsonObject.getString("Token")));
                grabarConfig();
            }
        } catch (JSONException e) {
            wv.setVisibility(View.VISIBLE);
        }
    }

    private void clearCache() {
        // Passing null means no callback is wanted when removal completes. Called before the first
        // load and again after a successful sign-in.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Blanks the stored IP, server, user, token and company and keeps the current BDD and Http
     * values. Sets LoginAPP and the shared menuId to -1, then closes this screen.
     */
    private void empresa() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).edit();
        editor.putString("IP", "");
        editor.putString("Server", "");
        editor.putString("BDD", rutinas.getConfig().getBDD());
        editor.putBoolean("Http", rutinas.getConfig().getHttp());
        editor.putInt("LoginAPP", -1);
        editor.putString("User", "");
        editor.putString("Token", "");
        editor.putString("Empresa", "");
        editor.apply();

        rutinas.menuId = -1;

        finish();
    }

    private void getService() {
        // A fresh queue is built for each call and stopped once its single request finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

        // With parts "A", "B" and "C" from getHttps(), getIP() and URI, server "s" and BDD "d",
        // the address is ABCADFSServer?server=s&bdd=d.
        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() +
                rutinas.URI +
                "ADFSServer" +
                "?server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                (response) -> {
                    // The progress bar is hidden on every outcome. An empty ADFSServerResult means
                    // there is no sign-in address, so a message is shown instead of loading a
                    // page.
                    wait.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String s = jsonObject.getString("ADFSServerResult");
                        if (s.isEmpty()) {
                            messageBox("Login", getString(R.string.alert_login_adfs));
                        } else {
                            adfs(s);
                        }
                    }
                    catch (Exception e) {
                        messageBox();
                    }
                },
                (error) -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

        // Uses a 10 000 ms timeout and zero retries, so one failed attempt goes straight to the
        // error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Saves the signed-in user's ID and token, blanks the company both in preferences and in
     * memory, and drops the WebView cookies before closing.
     */
    private void grabarConfig() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).edit();
        editor.putString("User", rutinas.getConfig().getUser().getID());
        editor.putString("Token", rutinas.getConfig().getUser().getToken());
        editor.putString("Empresa", "");
        editor.apply();

        rutinas.getConfig().setEmpresa(null);

        clearCache();

        finish();
    }

    private void leer() {

        clearCache();

        wait.setVisibility(View.VISIBLE);

        getService();
    }

    /**
     * Because callers pass the same string as text and regex, the whole text normally matches once
     * and becomes a blue link that calls empresa.
     */
    private SpannableString link(String text, String regex){
        SpannableString spannableString = new SpannableString(text);
        Matcher matcher = Pattern.compile(regex).matcher(spannableString);

        while (matcher.find()) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), matcher.start(), matcher.end(), 0);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    empresa();
                }
            };
            spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Picks the message by connectivity: a data error when the network is reported available, and
     * a no-connection notice otherwise.
     */
    private void messageBox() {
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * This dialog is non-cancelable and closes only through its neutral button, which has no
     * handler of its own.
     */
    private void messageBox(String sTitle, String sMensaje) {
        new AlertDialog.Builder(this)
                .setTitle(sTitle)
                .setCancelable(false)
                .setMessage(sMensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

}
