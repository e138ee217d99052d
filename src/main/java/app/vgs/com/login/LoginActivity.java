/*
 * Signs the user in. onCreate goes straight to MainActivity when an activation code is already
 * stored; it also wires the sign-in button to login and asks for contacts, phone-state and call
 * permissions. login checks the three fields and posts pin, username, password, device id and
 * package name to the server. A reply without a LOGIN key saves the credentials and the FOLDERNAME
 * value as the activation code, then opens MainActivity. Denied permissions bring up a dialog
 * whose OK button asks again, so the prompt repeats as long as a permission is refused.
 */
package app.vgs.com.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.vgs.com.MainActivity;
import app.vgs.com.R;
import app.vgs.com.util.CommonUtils;
import app.vgs.com.util.CustomRequest;
import app.vgs.com.util.MyLog;
import app.vgs.com.util.SendToServer;
import app.vgs.com.util.SharedPreference;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText pin, pass, user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is registered before the layout loads, so crashes during the rest of
        // onCreate are also captured.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);
        // A non-empty activation code is written only after a successful login. It serves as the
        // signed-in flag here and as part of the message endpoint URL elsewhere.
        if (!SharedPreference.getActivationCode(this).isEmpty()) {
            startMainActivity();
        }

        pin = findViewById(R.id.pin);
        pass = findViewById(R.id.pass);
        user = findViewById(R.id.username);

        checkAndRequestPermissions();


        findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });


    }


    private void startMainActivity() {
        // Finishing this activity removes the login screen from the back stack, so pressing back
        // in MainActivity does not return here.
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    public String getText(EditText editText) {
        return editText.getText().toString();
    }

    public void login() {
        // The device id is sent with the credentials and, after a successful login, stored as the
        // device ID.
        String android_id = CommonUtils.getDeviceId(this);


        String pinText = getText(pin);
        String userText = getText(user);
        String passText = getText(pass);
        // The fields are checked in the order pin, username, password, and only the first empty
        // one is reported.
        if (pinText.isEmpty()) {
            Toast.makeText(this, "Please enter the pin", Toast.LENGTH_LONG).show();
        } else if (userText.isEmpty()) {
            Toast.makeText(this, "Please enter the username", Toast.LENGTH_LONG).show();
        } else if (passText.isEmpty()) {
            Toast.makeText(this, "Please enter the password", Toast.LENGTH_LONG).show();
        } else {

            HashMap<String, String> map = new HashMap<>();
            map.put("G_DEVICE", android_id);
            map.put("G_PIN", pinText);
            map.put("G_USERNAME", userText);
            map.put("G_PASS", passText);
            map.put("app_name", getPackageName());
            String url = "https://app-server.example/ROSMS/GMRO.php";

            // Without a network connection no request is made and only a toast is shown.
            if (!CommonUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            } else {
                MyLog.addLog("\n********  LOGIN  ********");
                CustomRequest customRequest = new CustomRequest();
                customRequest.newStringRequest(this, true, url, map, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply carrying a LOGIN key is treated as rejected credentials. Any
                            // other reply must carry FOLDERNAME, or getString throws and the JSON
                            // catch just logs it.
                            if (jsonObject.has("LOGIN")) {
                                Toast.makeText(LoginActivity.this, "Invalid pin, username or password", Toast.LENGTH_LONG).show();
                            } else {
                                SharedPreference.setPassword(LoginActivity.this, getText(pass));
                                // FOLDERNAME becomes the activation code that onCreate checks on
                                // later launches to skip this screen.
                                SharedPreference.setActivationCode(LoginActivity.this, jsonObject.getString("FOLDERNAME"));
                                SharedPreference.setPin(LoginActivity.this, getText(pin));
                                SharedPreference.setUserName(LoginActivity.this, getText(user));
                                SharedPreference.setDeviceID(LoginActivity.this, android_id);
                                startMainActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }


        }

    }


    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Collects contacts, phone-state and call permissions not yet granted and requests them
     * together under one request code. It returns true only when none are missing.
     */
    public boolean checkAndRequestPermissions() {
        int callLog = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (callLog != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        int phoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (phoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        int call = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (call != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Any single denied entry shows the dialog once; the break stops further checks. An
            // empty result array, for example from a cancelled request, shows nothing.
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        showPermission();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the logout dialog layout with its "no" button hidden. OK dismisses the dialog and
     * calls checkAndRequestPermissions again, which asks for whatever is still missing.
     */
    private void showPermission() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.no).setVisibility(View.GONE);
        TextView yes = dialog.findViewById(R.id.yes);
        yes.setText("OK");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkAndRequestPermissions();
            }
        });
        TextView message = dialog.findViewById(R.id.message);
        message.setText("Please accept all permissions!!!");
        dialog.show();
    }


    /**
     * Sets a response handler on a SendToServer instance. Activation counts as successful only
     * when the reply has DEVICE_STATUS equal to "DEVICE ON".
     */
    private void sendActivation() {
        MyLog.addLog("\n******** ACTIVATION  ********");
        SendToServer sendToServer = new SendToServer(this, "", 0, "", true, true);
        sendToServer.setOnResponse(new SendToServer.OnResponse() {
            @Override
            public void onSucess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("DEVICE_STATUS") && jsonObject.getString("DEVICE_STATUS").equals("DEVICE ON")) {
                        Toast.makeText(LoginActivity.this, "Activation success...", Toast.LENGTH_LONG).show();
                        // On success the pin and username currently in the fields are stored
                        // before MainActivity is opened.
                        SharedPreference.setPin(LoginActivity.this, getText(pin));
                        SharedPreference.setUserName(LoginActivity.this, getText(user));
                        String us = SharedPreference.getTempUserName(LoginActivity.this);
                        if (us.isEmpty() || us.equals(getText(user))) {

                        } else {

                        }
                        if (!SharedPreference.getGCMSend(LoginActivity.this) && !SharedPreference.getFCMID(LoginActivity.this).isEmpty()) {

                        }
                        startMainActivity();
                    } else {
                        // Any other device status, including a missing DEVICE_STATUS key, is
                        // reported as an activation failure and the user stays on this screen.
                        Toast.makeText(LoginActivity.this, "Activation failed...", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
