package app.vvs.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import app.vvs.com.database.Database;
import app.vvs.com.util.SharedPreference;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ServerTest;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest extends ServerTest {
    protected Application context;
    protected Database db;

    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Database keeps the helper of its first caller; each test's application gets its own.
        Field database = Database.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(null, null);
        db = Database.getDatabase(context);
        shadowOf(context).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE");
        // The device's Android id, which a phone has and Robolectric leaves unset.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    protected void signIn() {
        SharedPreference.setPin(context, "1234");
        SharedPreference.setUserName(context, "demo");
        SharedPreference.setPassword(context, "demo");
        SharedPreference.setActivationCode(context, "DEMO");
    }

    /** The pager page (a fragment's view) that shows this subject. */
    protected static View page(FragmentActivity activity, String subject) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null && subject.equals(((TextView) view.findViewById(R.id.subject)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no page " + subject);
    }

    /** An inbox message as a push stores it: unread, forwardable, body empty unless given. */
    protected void storeMessage(String id, String body) {
        db.insert("C" + id, id, "Office", body, "Subject " + id, daysAgo(2), "10:00:00", 1, 0);
    }
}
