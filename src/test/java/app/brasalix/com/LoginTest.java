package app.brasalix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import app.brasalix.com.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void startShowsSignInFormAndRefusesEmptyPin() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(activity.findViewById(R.id.signin));
        ((EditText) activity.findViewById(R.id.username)).setText("user");
        ((EditText) activity.findViewById(R.id.pass)).setText("secret");
        activity.findViewById(R.id.signin).performClick();
        assertEquals("Please enter the pin", ShadowToast.getTextOfLatestToast());
    }
}
