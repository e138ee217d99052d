/*
 * Collects PIN, username and password, posts them with the device id and package name to the login
 * endpoint, and on acceptance stores the credentials and the returned activation code before
 * opening MainActivity. A non-empty stored activation code makes onCreate go straight to
 * MainActivity, so a successful login carries over to later launches. Alongside, it asks for
 * contacts, phone-state and call permissions and asks again through a dialog whenever any is
 * denied. sendActivation registers a handler that treats a DEVICE ON status as a successful
 * activation.
 */
package app.vvs.com.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.vvs.com.MainActivity;
import app.vvs.com.R;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.CustomRequest;
import app.vvs.com.util.MyLog;
import app.vvs.com.util.SendToServer;
import app.vvs.com.util.SharedPreference;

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
    EditText pin;
    EditText pass;
    EditText user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises Crashlytics through Fabric before any other setup.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);
        // A stored activation code means an earlier login succeeded; startMainActivity finishes
        // this activity, but onCreate still runs the rest of the setup below.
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

    /**
     * finish() only marks the activity to close, so calling it before startActivity still launches
     * MainActivity and drops the login screen from the back stack.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Returns the field's current contents; an untouched field gives an empty string.
     */
    public String getText(EditText editText) {
        return editText.getText().toString();
    }

    public void login() {
        final String android_id = CommonUtils.getDeviceId(this);
        final String pinText = getText(pin);
        final String userText = getText(user);
        final String passText = getText(pass);
        // Fields are checked in the order PIN, username, password, and only the first empty one is
        // reported; no request is sent until all three are filled.
        if (pinText.isEmpty()) {
            Toast.makeText(this, "Please enter the pin", Toast.LENGTH_LONG).show();
        } else if (userText.isEmpty()) {
            Toast.makeText(this, "Please enter the username", Toast.LENGTH_LONG).show();
        } else if (passText.isEmpty()) {
            Toast.makeText(this, "Please enter the password", Toast.LENGTH_LONG).show();
        } else {
            final HashMap<String, String> map = new HashMap<>();
            map.put("G_DEVICE", android_id);
            map.put("G_PIN", pinText);
            map.put("G_USERNAME", userText);
            map.put("G_PASS", passText);
            map.put("app_name", this.getPackageName());
            final String url = "https://login.example/api/login.php";
            // With no connection the request is skipped and the user is told to check it.
            if (!CommonUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show();
                return;
            }
            MyLog.addLog("\n********  LOGIN  ********");
            new CustomRequest().newStringRequest(this, true, url, map, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply carrying a LOGIN key counts as a rejection whatever its value;
                        // any other JSON object counts as success and must hold FOLDERNAME, or
                        // getString throws after the password is saved and MainActivity is not
                        // opened.
                        if (jsonObject.has("LOGIN")) {
                            Toast.makeText(LoginActivity.this, "Invalid pin, username or password", Toast.LENGTH_LONG).show();
                        } else {
                            // The fields are read again at reply time rather than taken from the
                            // values sent; FOLDERNAME becomes the activation code that onCreate
                            // checks and the message requests build their URL from.
                            SharedPreference.setPassword(LoginActivity.this, getText(pass));
                            SharedPreference.setActivationCode(LoginActivity.this, jsonObject.getString("FOLDERNAME"));
                            SharedPreference.setPin(LoginActivity.this, getText(pin));
                            SharedPreference.setUserName(LoginActivity.this, getText(user));
                            SharedPreference.setDeviceID(LoginActivity.this, android_id);
                            startMainActivity();
                        }
                    } catch (JSONException e) {
                        // A reply that is not a JSON object only prints a stack trace, leaving the
                        // user on this screen with no message.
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

    /**
     * Gathers whichever of READ_CONTACTS, READ_PHONE_STATE and CALL_PHONE are not yet granted and
     * requests them together. Returns true only when all three are already granted; false means a
     * request is now pending and its outcome arrives in onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        int permissionSendMessage1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionSendMessage1 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        int permissionSendMessage11 = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (permissionSendMessage11 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    /**
     * Request code that lets onRequestPermissionsResult recognise the batch asked for in
     * checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // One denial is enough to show the dialog, and the break keeps it to one dialog
                // per result; an empty result array, as when the request is interrupted, shows
                // nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermission();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the logout dialog layout with its No button hidden and Yes relabelled OK; pressing OK
     * dismisses it and requests the missing permissions again, so the cycle repeats until all are
     * granted. Dismissing it with back or an outside touch, allowed by setCancelable, ends the
     * cycle without a new request.
     */
    private void showPermission() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.no).setVisibility(View.GONE);
        TextView textView = dialog.findViewById(R.id.yes);
        textView.setText("OK");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkAndRequestPermissions();
            }
        });
        ((TextView) dialog.findViewById(R.id.message)).setText("Please accept all permissions!!!");
        dialog.show();
    }

    private void sendActivation() {
        MyLog.addLog("\n******** ACTIVATION  ********");
        SendToServer sendToServer = new SendToServer(this,
                "",
                0,
                "",
                true,
                true);
        sendToServer.setOnResponse(new SendToServer.OnResponse() {
            @Override
            public void onSucess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Activation counts as successful only when DEVICE_STATUS is present and
                    // exactly equals DEVICE ON; any other JSON reply shows the failure toast, and
                    // a non-JSON one only prints a stack trace.
                    if (jsonObject.has("DEVICE_STATUS") && jsonObject.getString("DEVICE_STATUS").equals("DEVICE ON")) {
                        Toast.makeText(LoginActivity.this, "Activation success...", Toast.LENGTH_LONG).show();
                        // Unlike login, only the PIN and username are saved here; no password or
                        // activation code is written.
                        SharedPreference.setPin(LoginActivity.this, getText(pin));
                        SharedPreference.setUserName(LoginActivity.this, getText(user));
                        String us = SharedPreference.getTempUserName(LoginActivity.this);
                        if (!us.isEmpty() && !us.equals(getText(user))) {
                        }
                        if (!SharedPreference.getGCMSend(LoginActivity.this) && !SharedPreference.getFCMID(LoginActivity.this).isEmpty()) {
                        }
                        startMainActivity();
                    } else {
                        Toast.makeText(LoginActivity.this, "Activation failed...", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
