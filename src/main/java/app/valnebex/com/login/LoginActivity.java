/*
 * Collects the pin, username and password, checks them with the server, and on success stores the
 * returned folder name as the activation code, together with the credentials and the device id,
 * before opening MainActivity. A stored non-empty activation code sends later launches straight to
 * MainActivity. At start the screen also asks for the contacts, phone state and call permissions;
 * if any is denied, a dialog offers to ask again. sendActivation is a second path that posts
 * through SendToServer and treats a DEVICE_STATUS of "DEVICE ON" as success.
 */
package app.valnebex.com.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.valnebex.com.MainActivity;
import app.valnebex.com.R;
import app.valnebex.com.util.CommonUtils;
import app.valnebex.com.util.CustomRequest;
import app.valnebex.com.util.MyLog;
import app.valnebex.com.util.SendToServer;
import app.valnebex.com.util.SharedPreference;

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

    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to
     * checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);
        // The activation code is only saved after a successful login, so a non-empty one means the
        // user is already signed in. onCreate keeps running after this call, so it still sets up
        // the views and the permission request.
        if (!SharedPreference.getActivationCode(LoginActivity.this).isEmpty()) {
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
     * finish is called before startActivity, but both take effect: the login screen leaves the
     * back stack and MainActivity opens.
     */
    private void startMainActivity() {


        Intent intent = new Intent(LoginActivity.this, MainActivity.class);

        finish();
        startActivity(intent);
    }

    public String getText(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Checks the fields in the order pin, username, password and reports only the first empty one;
     * a request is sent only when all three are filled and a network is available.
     */
    public void login() {

        String android_id = CommonUtils.getDeviceId(LoginActivity.this);
        String pinText = getText(pin);
        String username = getText(user);
        String password = getText(pass);
        if (pinText.isEmpty()) {
            Toast.makeText(LoginActivity.this, "Please enter the pin", Toast.LENGTH_LONG).show();
        } else if (username.isEmpty()) {
            Toast.makeText(LoginActivity.this, "Please enter the username", Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(LoginActivity.this, "Please enter the password", Toast.LENGTH_LONG).show();
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("G_DEVICE", android_id);
            map.put("G_PIN", pinText);
            map.put("G_USERNAME", username);
            map.put("G_PASS", password);
            map.put("app_name", getPackageName());


            String url = "https://app-server.example/ROSMS/GMRO.php";

            // Without a connection, a toast is shown and nothing is sent.
            if (!CommonUtils.isNetworkAvailable(LoginActivity.this)) {
                Toast.makeText(LoginActivity.this, "Please check your internet connection", Toast.LENGTH_LONG).show();
            } else {

                MyLog.addLog("\n********  LOGIN  ********");
                CustomRequest customRequest = new CustomRequest();
                customRequest.newStringRequest(LoginActivity.this, true, url, map, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A "LOGIN" key in the reply marks rejected credentials; any other
                            // object must carry "FOLDERNAME", or getString throws and the catch
                            // leaves the user on this screen.
                            if (jsonObject.has("LOGIN")) {
                                Toast.makeText(LoginActivity.this, "Invalid pin, username or password", Toast.LENGTH_LONG).show();
                            } else {
                                // The fields are read again here, when the reply arrives, so what
                                // is stored is what they hold at that moment; android_id is the
                                // value captured before the request.
                                SharedPreference.setPassword(LoginActivity.this,getText(pass));
                                // This activation code later decides the skip in onCreate and
                                // builds the message URL through CommonUtils.getFWDMessageView.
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

    /**
     * Collects the three permissions not yet granted and requests them together; returns true only
     * when none is missing, otherwise false, with the answer delivered to
     * onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions() {
        int READ_CONTACTS_PERMISSION = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (READ_CONTACTS_PERMISSION != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        int STATE_PERMISSION = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (STATE_PERMISSION != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        int CALL_PERMISSION = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (CALL_PERMISSION != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {

            case REQUEST_ID_MULTIPLE_PERMISSIONS:

                // One denied entry is enough to show the explanation dialog; an empty result
                // array, as when the request is interrupted, shows nothing.
                for (int aGrantResult : grantResults) {
                    if (aGrantResult != PackageManager.PERMISSION_GRANTED) {
                        showPermission();
                        return;
                    }
                }
                break;
        }
    }


    /**
     * Reuses the logout dialog layout with its "no" button hidden and "yes" relabelled OK.
     * Pressing OK requests the missing permissions again, so a user who keeps denying sees the
     * dialog each time, while dismissing it ends the cycle.
     */
    private void showPermission() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_logout);
        dialog.getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.no).setVisibility(View.GONE);
        TextView yes = dialog.findViewById(R.id.yes);
        yes.setText("OK");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                checkAndRequestPermissions();
            }
        });
        TextView message = dialog.findViewById(R.id.message);
        message.setText("Please accept all permissions!!!");
        dialog.show();
    }

    private void sendActivation() {
        MyLog.addLog("\n******** ACTIVATION  ********");
        SendToServer sendToServer = new SendToServer(LoginActivity.this, "", 0, "", true, true);
        sendToServer.setOnResponse(new SendToServer.OnResponse() {
            @Override
            public void onSucess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success needs DEVICE_STATUS to be present and equal to "DEVICE ON"; a
                    // missing key or any other value shows the failure toast, and malformed JSON
                    // is only logged.
                    if (jsonObject.has("DEVICE_STATUS")) {
                        if (jsonObject.getString("DEVICE_STATUS").equals("DEVICE ON")) {

                            Toast.makeText(LoginActivity.this, "Activation success...", Toast.LENGTH_LONG).show();

                            // Only the pin and the username are stored on this path before
                            // MainActivity opens.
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
