/*
 * Drives the sign-in screen with Robolectric. Each test builds LoginActivity, fills its pin,
 * username and password fields, taps sign in, and checks the toast, the values saved in
 * SharedPreference and the activity started next. The tests that get a reply from the server poll
 * with waitFor, because the reply is handled after the click returns. The empty-field and
 * no-network checks read the toast straight after the click.
 */
package app.vvs.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import app.vvs.com.login.LoginActivity;
import app.vvs.com.util.CommonUtils;
import app.vvs.com.util.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Each call builds a new activity, so one test can submit the form several times. The activity
     * is returned so callers can see what it started.
     */
    LoginActivity fill(String pin, String user, String pass) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.pin)).setText(pin);
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.pass)).setText(pass);
        activity.findViewById(R.id.signin).performClick();
        return activity;
    }

    @Test
    public void startShowsSignInFormAndRefusesEachEmptyField() {
        // Only one field is empty in each call, so each toast names exactly that field.
        fill("", "demo", "demo");
        assertEquals("Please enter the pin", ShadowToast.getTextOfLatestToast());
        fill("1234", "", "demo");
        assertEquals("Please enter the username", ShadowToast.getTextOfLatestToast());
        fill("1234", "demo", "");
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedActivationCodeGoesStraightToMain() {
        // With an activation code already stored, creating the activity alone, with no click, is
        // expected to start MainActivity.
        signIn();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightCredentialsAreStoredAndOpenMain() throws Exception {
        final LoginActivity activity = fill("1234", "demo", "demo");
        // The values are saved only once the server's reply is handled, so the test polls until
        // the activation code is non-empty before checking the rest.
        waitFor(() -> !SharedPreference.getActivationCode(context).isEmpty());
        assertEquals("DEMO", SharedPreference.getActivationCode(context));
        assertEquals("1234", SharedPreference.getPin(context));
        assertEquals("demo", SharedPreference.getUserName(context));
        assertEquals("demo", SharedPreference.getPassword(context));
        // The device id saved at sign-in must match the one CommonUtils reads from the device.
        assertEquals(CommonUtils.getDeviceId(context), SharedPreference.getDeviceID(context));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        fill("1234", "demo", "wrong");
        waitFor(() -> "Invalid pin, username or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the activation code must stay empty, so a later start still shows the
        // form.
        assertEquals("", SharedPreference.getActivationCode(context));
    }

    @Test
    public void noNetworkIsRefused() {
        // With no active network the activity must refuse at once, so no wait is needed and no
        // activity may be started.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = fill("1234", "demo", "demo");
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionAsksAgain() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Calls the permission callback directly with one denied grant, as the system would after
        // a refusal. The activity is expected to show a dialog asking again.
        activity.onRequestPermissionsResult(LoginActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{"android.permission.READ_CONTACTS"}, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Please accept all permissions!!!", message.getText().toString());
    }
}
