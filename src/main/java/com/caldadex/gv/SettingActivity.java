/*
 * Settings screen where the user types a code into the Empresa field, ticks the checkbox and
 * presses Next, which sends a GetLoginAPP query built from that code. A code starting with "#"
 * selects the test settings and any other code the production ones; either way they are written
 * into the Rutinas config before the request is sent. On a valid reply, grabarConfig saves that
 * config, resets the stored login, empties the Defectos table and closes the screen. Failures only
 * show an alert.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class SettingActivity extends AppCompatActivity {
    /**
     * Gives access to the config and database used here. getLoginAPP changes the config before any
     * reply arrives, and grabarConfig persists it.
     */
    private final Rutinas rutinas = Rutinas.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
        getSupportActionBar().hide();

		//Eventos
        findViewById(R.id.buttonNext).setOnClickListener(v -> siguiente());

        TextView lblCentro=findViewById(R.id.textViewWelcome);
        // Only the part of the welcome text that matches welcome1 becomes a link.
        // LinkMovementMethod, set on the next line, is what makes the ClickableSpan respond to
        // taps.
        lblCentro.setText(link(getString(R.string.welcome),getString(R.string.welcome1), "https://www.vendor.example/"));
        lblCentro.setMovementMethod(LinkMovementMethod.getInstance());

        TextView lblPolitica=findViewById(R.id.txtViewAceptar);
        lblPolitica.setText(link(getString(R.string.welcomep),getString(R.string.welcomep1), "https://vendor.example/politica-de-privacidad"));
        lblPolitica.setMovementMethod(LinkMovementMethod.getInstance());

        // When a BDD is already configured, the field is pre-filled and the checkbox ticked, so
        // Next can be pressed directly.
        if (!rutinas.getConfig().getBDD().isEmpty()) {
            EditText txtEmpresa=findViewById(R.id.editTextEmpresa);
            // The "#" prefix is added back when Http is true, so pressing Next again parses the
            // text into the same test settings.
            if (rutinas.getConfig().getHttp()) {
                txtEmpresa.setText("#"+rutinas.getConfig().getBDD());
            } else {
                txtEmpresa.setText(rutinas.getConfig().getBDD());
            }
            txtEmpresa.requestFocus();
            ((CheckBox)findViewById(R.id.checkBox)).setChecked(true);
        }
	}

	@Override
    public void onBackPressed() {
	    // Back asks for confirmation. Yes calls finishAffinity, which closes this activity and
	    // those below it in the task; No leaves the screen open.
	    new AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setCancelable(false)
            .setMessage(getString(R.string.alert_close))
            .setNegativeButton(android.R.string.no,null)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> finishAffinity()).create().show();
	}

    /**
     * Saves the same preferences as grabarConfig, but opens LoginADFSActivity afterwards instead
     * of finishing this screen.
     */
    private void adfs() {
        SharedPreferences.Editor editor=getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).edit();
        editor.putString("IP", rutinas.getConfig().getIP());
        editor.putString("Server", rutinas.getConfig().getServer());
        editor.putString("BDD", rutinas.getConfig().getBDD());
        editor.putBoolean("Http", rutinas.getConfig().getHttp());
        editor.putInt("LoginAPP", rutinas.getConfig().getLoginAPP());
        editor.putString("User","");
        editor.putString("Token","");
        editor.putString("Empresa","");
        editor.apply();
        try {
            rutinas.db.delete("Defectos",null,null);
        }
        catch (Exception ignored) { }

        startActivity(new Intent(this, LoginADFSActivity.class));
    }

    private void grabarConfig() {
        SharedPreferences.Editor editor=getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).edit();
        editor.putString("IP", rutinas.getConfig().getIP());
        editor.putString("Server", rutinas.getConfig().getServer());
        editor.putString("BDD", rutinas.getConfig().getBDD());
        editor.putBoolean("Http", rutinas.getConfig().getHttp());
        editor.putInt("LoginAPP", rutinas.getConfig().getLoginAPP());
        // The saved User, Token and Empresa are reset to empty strings on every save.
        editor.putString("User","");
        editor.putString("Token","");
        editor.putString("Empresa","");
        editor.apply();
        try {
            // Deletes every row of Defectos, since a null where clause matches all rows. Any
            // exception is swallowed, so finish() still runs.
            rutinas.db.delete("Defectos",null,null);
        }
        catch (Exception ignored) { }
        finish();
    }

    private void getLoginAPP() {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The queue serves a single request: the listener stops it as soon as that request
        // finishes, whether it succeeded or failed.
        queue.addRequestFinishedListener(r -> queue.stop());

        String Empresa = ((EditText)findViewById(R.id.editTextEmpresa)).getText().toString().trim();
        // A leading "#" selects the Http=true test server and is stripped, so "#ABC" gives BDD
        // "ABC". Its address is the "TestIP" preference, by default the fixed test address. Any
        // other text uses the production settings, with the text itself as BDD.
        if (Empresa.startsWith("#")) {
            rutinas.getConfig().setIP(getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).getString("TestIP", "203.0.113.10"));
            rutinas.getConfig().setServer("POSTMAN");
            rutinas.getConfig().setBDD(Empresa.substring(1));
            rutinas.getConfig().setHttp(true);

        } else {
            rutinas.getConfig().setIP("cloud.vendor.example");
            rutinas.getConfig().setServer("LIBRA");
            rutinas.getConfig().setBDD(Empresa);
            rutinas.getConfig().setHttp(false);
        }

        // For code "ABC", the query becomes GetLoginAPP?server=LIBRA&bdd=ABC, prefixed by
        // getHttps(), the IP and rutinas.URI.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "GetLoginAPP?server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD();

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
            response-> {
                try {
                    JSONObject Respuesta = new JSONObject(response);
                    // getInt throws JSONException when the key is missing or not a number. That
                    // path ends in the same error alert as a result of -1.
                    int LoginAPP = Respuesta.getInt("GetLoginAPPResult");
                    if (LoginAPP!=-1) {
                        // Values 2 to 7 are stored as LoginAPP and saved, which closes this
                        // screen. Any value other than -1 that matches no case leaves the screen
                        // open with no message.
                        switch(LoginAPP) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                rutinas.getConfig().setLoginAPP(LoginAPP); grabarConfig();
                                break;
                            case 7:
                                rutinas.getConfig().setLoginAPP(LoginAPP); grabarConfig();
                                break;
                        }
                    } else messageBox();
                }
                catch (JSONException ignored) { messageBox(); }
            },
            error -> messageBox());

        // Sets a 10000 ms timeout and 0 retries, so a slow or failed call reaches the error
        // listener after a single attempt.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Añadir la peticion a la cola
        queue.add(getRequest);
    }

    /**
     * The link argument is compiled as a regular expression, so characters such as "." or "(" in
     * it act as regex syntax. Each match gets a blue colour span and a ClickableSpan that opens
     * enlace with ACTION_VIEW. If nothing matches, the text is returned unstyled.
     */
    private SpannableString link(String texto, String link, final String enlace) {
        SpannableString linkfy = new SpannableString(texto);

        Pattern pattern = Pattern.compile(link);
        Matcher matcher = pattern.matcher(linkfy);
        while (matcher.find()){
            linkfy.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), matcher.start(), matcher.end(),0);
            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(enlace));
                    startActivity(intent);
                }
            };
            linkfy.setSpan(clickableSpan, matcher.start(), matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linkfy;
    }

	/**
	 * Picks the error text for a failed lookup: alert_datos when the network is available,
	 * otherwise alert_no_connect.
	 */
	private void messageBox() {
        // Mostrar mensaje de error en pantalla
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        }
        else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String title, String message) {
        // Mostrar mensaje en pantalla
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setCancelable(false)
            .setMessage(message)
            .setNeutralButton(getString(R.string.close), null).create().show();
    }

	/**
	 * The lookup runs only when the checkbox is ticked. Otherwise the welcomea message is shown
	 * and the config is left unchanged.
	 */
	private void siguiente() {
        if (((CheckBox) findViewById(R.id.checkBox)).isChecked())
        {
            getLoginAPP();
        }
        else
        {
            messageBox(getString(R.string.app_name), getString(R.string.welcomea));
        }
    }
}
