/*
 * Handles username and password sign-in against the backend. siguiente sends GetLogin and acts on
 * the returned Login code: 0 stores the user in the Rutinas config and preferences and closes the
 * screen, 1 opens reiniciar's dialog to set a new password, and other known codes show messages.
 * The reset link, shown only while LoginAPP is below 5, asks for confirmation in reset and then
 * calls ResetLoginMensaje. The company link blanks the stored connection settings. All these flows
 * share the user and password fields, and inProcess stops a second GetLogin from starting while
 * one is pending.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Shared by siguiente, reset, sendReset and reiniciar; reiniciar also writes an accepted new
     * password back into txtPwd.
     */
    private EditText txtUser, txtPwd;

    public LoginActivity() {
    }

    private final Rutinas rutinas = Rutinas.getInstance();

    private final Context context = this;

    /**
     * Set when a GetLogin request is sent and cleared first in both the response and the error
     * listener, so extra taps on Next while waiting are ignored.
     */
    private boolean inProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inProcess = false;

        getSupportActionBar().hide();

        txtUser = findViewById(R.id.editTextUser);
        txtPwd = findViewById(R.id.editTextPassword);

        Button btnNext = findViewById(R.id.buttonNext);
        btnNext.setOnClickListener((v) -> {
            siguiente();
        });

        TextView txtViewReset = findViewById(R.id.textViewReset);

        // When LoginAPP is below 5 the text becomes a reset link. Otherwise it is made INVISIBLE,
        // which hides it but keeps its layout space.
        if (rutinas.getConfig().getLoginAPP() < 5) {
            txtViewReset.setText(link(getString(R.string.passwordo), getString(R.string.passwordo), 1));
            txtViewReset.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            txtViewReset.setVisibility(View.INVISIBLE);
        }

        TextView txtViewEmpresa = findViewById(R.id.textViewEmpresa);
        txtViewEmpresa.setText(link(getString(R.string.empresac), getString(R.string.empresac), 2));
        txtViewEmpresa.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Back asks first. On confirmation, finishAffinity closes this activity and the ones below
        // it in the task that share its affinity.
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setMessage(getString(R.string.alert_close))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (arg0, arg1) -> {
                    finishAffinity();
                }).create().show();

    }

    /**
     * Blanks the stored IP, server, user, token and company and keeps BDD and Http from the
     * current config. Sets LoginAPP and the shared menuId to -1, then closes.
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

    /**
     * Relies on siguiente's case 0 having set getUser() first. Saves that user's ID and token and
     * clears the company both in preferences and in memory before closing.
     */
    private void grabarConfig() {
        SharedPreferences.Editor editor = getSharedPreferences("Gestion_Viajes", MODE_PRIVATE).edit();
        editor.putString("User", rutinas.getConfig().getUser().getID());
        editor.putString("Token", rutinas.getConfig().getUser().getToken());
        editor.putString("Empresa", "");
        editor.apply();

        rutinas.getConfig().setEmpresa(null);

        finish();
    }

    /**
     * Any tipo other than 1 or 2 gives a link whose click does nothing. Callers pass the same
     * string as text and regex, so the whole text normally forms one link.
     */
    private SpannableString link(String text, String regex, final int tipo){
        SpannableString spannableString = new SpannableString(text);
        // Create a matcher with the regular expression and apply it to the spannable string
        Matcher matcher = Pattern.compile(regex).matcher(spannableString);

        while (matcher.find()) {
            spannableString.setSpan(new ForegroundColorSpan(
                            Color.parseColor("#0000FF")), matcher.start(), matcher.end(), 0);

            // Clickable span: 1 resets the password, 2 changes the company
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    switch (tipo) {
                        case 1:
                            reset();
                            break;
                        case 2:
                            empresa();
                            break;
                    }
                }
            };
            spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Used for JSON and network failures: the text depends on whether the network is reported
     * available.
     */
    private void messageBox() {
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String sTitle, String sMensaje) {
        new AlertDialog.Builder(this)
                .setTitle(sTitle)
                .setCancelable(false)
                .setMessage(sMensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Shows an untitled, non-cancelable dialog where the new password is typed twice. It closes
     * only when CrearPassword returns -1 or 0, so any other code and any network error leave it
     * open for another try.
     */
    private void reiniciar() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset_password);

        Button buttonOK = dialog.findViewById(R.id.buttonOK);
        EditText txtPwd1 = dialog.findViewById(R.id.editTextPassword1);
        EditText txtPwd2 = dialog.findViewById(R.id.editTextPassword2);
        TextView txtError = dialog.findViewById(R.id.textViewError);

        txtPwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Once the first field has text, the error line switches to the password5 hint and
                // replaces any earlier error.
                if (!txtPwd1.getText().toString().isEmpty()) {
                    txtError.setText(getString(R.string.password5));
                }
            }
        });

        buttonOK.setOnClickListener((v) ->{
            // Only matching entries are sent. A mismatch shows alert_login_1 and makes no request.
            if (txtPwd1.getText().toString().equals(txtPwd2.getText().toString())) {
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

                // The user name comes from the main screen's field, so the dialog depends on what
                // was typed there before Next.
                String user = txtUser.getText().toString();
                String password = txtPwd1.getText().toString();

                String url = rutinas.getHttps() +
                        rutinas.getConfig().getIP() +
                        rutinas.URI +
                        "CrearPassword" +
                        "?server=" + rutinas.getConfig().getServer() +
                        "&bdd=" + rutinas.getConfig().getBDD() +
                        "&user=" + rutinas.encode(user) +
                        "&password=" + rutinas.encode(password);

                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        (String response) -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int ret = jsonObject.getInt("CrearPasswordResult");
                                // Codes 5, 6 and 7 show their message, empty both fields and
                                // refocus the first one for another attempt. -1 and 1 to 4 do
                                // nothing inside this switch.
                                switch (ret) {
                                    case -1:
                                        break;
                                    case 0:
                                        txtPwd.setText(txtPwd1.getText());
                                        break;
                                    case 1:
                                        break;
                                    case 2:
                                        break;
                                    case 3:
                                        break;
                                    case 4:
                                        break;
                                    case 5:
                                        txtError.setText(getString(R.string.alert_login_5));
                                        txtPwd1.setText("");
                                        txtPwd2.setText("");
                                        txtPwd1.requestFocus();
                                        break;
                                    case 6:
                                        txtError.setText(getString(R.string.alert_login_6));
                                        txtPwd1.setText("");
                                        txtPwd2.setText("");
                                        txtPwd1.requestFocus();
                                        break;
                                    case 7:
                                        txtError.setText(getString(R.string.alert_login_7));
                                        txtPwd1.setText("");
                                        txtPwd2.setText("");
                                        txtPwd1.requestFocus();
                                        break;
                                }
                                // Only -1 and 0 close the dialog: -1 empties the main password,
                                // and 0 copies the new one into it. For example, a reply
                                // {"CrearPasswordResult":0} fills txtPwd and dismisses the dialog.
                                if (ret == -1) {
                                    txtPwd.setText("");
                                    dialog.dismiss();
                                } else if (ret == 0) {
                                    txtPwd.setText(txtPwd1.getText());
                                    dialog.dismiss();
                                }
                            }
                            catch (JSONException e) {
                                // A reply that is not JSON, like a request failure below, shows
                                // the generic message but keeps the dialog open.
                                messageBox();
                            }
                        },
                        (VolleyError error) -> {
                            messageBox();
                        });

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(stringRequest);
            } else {
                txtError.setText(getString(R.string.alert_login_1));
            }
        });

        // Sets the window animation style before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
    }

    /**
     * A user name is required first; an empty field only shows the inputuser prompt. Otherwise a
     * confirmation dialog decides whether sendReset runs, and Cancel does nothing.
     */
    private void reset() {
        if (txtUser.getText().toString().isEmpty()) {
            messageBox(getString(R.string.app_name), getString(R.string.inputuser));
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.passwordr) + " ?")
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.aceptar), (arg0, arg1) -> {
                        sendReset();
                    }).create().show();
        }
    }

    private void sendReset() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

        // Trimmed so surrounding spaces are not sent as part of the name.
        String user = txtUser.getText().toString().trim();

        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() +
                rutinas.URI +
                "ResetLoginMensaje" +
                "?server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(user);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                (response) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        final int ret = jsonObject.getInt("ResetLoginMensajeResult");
                        // Codes 0 to 4 each map to their own message, and any other code reuses
                        // the message for 1.
                        switch (ret) {
                            case 0:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_ok));
                                break;
                            case 1:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_nok));
                                break;
                            case 2:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_usuko));
                                break;
                            case 3:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_emaildup));
                                break;
                            case 4:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_emailko));
                                break;
                            default:
                                messageBox(getString(R.string.passwordr), getString(R.string.alert_reset_nok));

                        }
                    }
                    catch (JSONException e) {
                        messageBox();
                    }
                },
                (error) -> {
                    messageBox();
                });

        // Uses a 10 000 ms timeout with no retries, as the other requests in this class do.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);

    }

    private void siguiente() {
        // Ignored while an earlier GetLogin is still outstanding.
        if (!inProcess) {

            inProcess = true;

            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

            String user = txtUser.getText().toString().trim();
            String password = txtPwd.getText().toString();

            // For example, server "s" and BDD "d" give a URL ending in
            // GetLogin?server=s&bdd=d&login= followed by the encoded trimmed user and &password=
            // with the encoded password.
            String url = rutinas.getHttps() +
                    rutinas.getConfig().getIP() +
                    rutinas.URI +
                    "GetLogin" +
                    "?server=" + rutinas.getConfig().getServer() +
                    "&bdd=" + rutinas.getConfig().getBDD() +
                    "&login=" + rutinas.encode(user) +
                    "&password=" + rutinas.encode(password);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    (response) -> {
                        try {
                            // Cleared before parsing, so a reply that ends in the JSONException
                            // branch still unlocks Next.
                            inProcess = false;
                            // The result is nested:
                            // {"GetLoginResult":{"Login":0,"DNI":"d","Token":"t"}} takes case 0,
                            // and only that case reads DNI and Token.
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("GetLoginResult");
                            // Codes 2, 3, 4, 10 and 22 show a message and clear the password, and
                            // 4 and 22 share one message. 21 keeps both fields and 23 clears the
                            // user. 8, 9 and any unlisted code leave the screen as it is.
                            switch (jsonObject.getInt("Login")) {
                                case 0:
                                    rutinas.getConfig().setUser(new User(jsonObject.getString("DNI"), jsonObject.getString("Token")));
                                    grabarConfig();
                                    break;
                                case 1:
                                    reiniciar();
                                    break;
                                case 2:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_2));
                                    txtPwd.setText("");
                                    break;
                                case 3:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_3));
                                    txtPwd.setText("");
                                    break;
                                case 4:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_22));
                                    txtPwd.setText("");
                                    break;
                                case 8:
                                    break;
                                case 9:
                                    break;
                                case 10:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_4));
                                    txtPwd.setText("");
                                    break;
                                case 21:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_21));
                                    break;
                                case 22:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_22));
                                    txtPwd.setText("");
                                    break;
                                case 23:
                                    messageBox(getString(R.string.login), getString(R.string.alert_login_23));
                                    txtUser.setText("");
                                    break;
                            }
                        }
                        catch (JSONException e) {
                            messageBox();
                        }
                    },
                    (error) -> {
                        // A network failure also unlocks Next before the message is shown.
                        inProcess = false;
                        messageBox();
                    });

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(stringRequest);
        }
    }

}
