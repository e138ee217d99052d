/*
 * Checks forwarding and the forwarded list. The forward button on an inbox page opens
 * ForwardActivity with the subject filled in. A valid address makes the server record a forward
 * call and saves a forwarded entry locally; an empty or malformed address is refused with a toast
 * and no call. The forwarded list in MainActivity opens ForwardMessageViewActivity on the tapped
 * row, and that page fetches and saves the body it lacks.
 */
package app.vvs.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.vvs.com.forward.ForwardActivity;
import app.vvs.com.forward.ForwardMessageViewActivity;
import app.vvs.com.message.MessageViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForwardTest extends AppTest {

    /**
     * Stores M1 with its body and an empty attachment list, opens its MessageViewActivity page
     * directly and taps forward. It returns the ForwardActivity built from the Intent that tap
     * started.
     */
    ForwardActivity forwardFromInboxPage() {
        storeMessage("M1", "Hello");
        db.updateMsgDetail("M1", "Hello", "[]");
        Intent open = new Intent(context, MessageViewActivity.class).putExtra("Message", "M1");
        MessageViewActivity page = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
        page.findViewById(R.id.fwd).performClick();
        return Robolectric.buildActivity(ForwardActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    void send(ForwardActivity activity, String to) {
        ((EditText) activity.findViewById(R.id.to)).setText(to);
        shadowOf(activity).clickMenuItem(R.id.action_send);
    }

    @Test
    public void forwardTellsTheServerAndIsListedAsForwarded() throws Exception {
        signIn();
        ForwardActivity activity = forwardFromInboxPage();
        // The subject field starts as the message's subject behind a 'Fwd :' prefix.
        assertEquals("Fwd :Subject M1", ((TextView) activity.findViewById(R.id.subject)).getText().toString());
        send(activity, "boss@example.com");
        waitFor(() -> "Message forwarded".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the call name, activation code, message id and address for each
        // forward.
        assertEquals("Fwd DEMO M1 boss@example.com", server.forwards.get(0));
        // The forward is also saved locally, with the address as its name.
        assertEquals("boss@example.com", db.getAllFwdMessage().get(0).getFwdName());
    }

    @Test
    public void emptyAndInvalidAddressesAreRefused() {
        signIn();
        ForwardActivity activity = forwardFromInboxPage();
        send(activity, "");
        assertEquals("Email id should not be empty...", ShadowToast.getTextOfLatestToast());
        send(activity, "boss.example.com");
        assertEquals("Please enter valid email id...", ShadowToast.getTextOfLatestToast());
        // Neither refused address may reach the server.
        assertEquals(0, server.forwards.size());
    }

    @Test
    public void forwardedListOpensItsPagerNewestFirstWhichFetchesTheBody() throws Exception {
        signIn();
        // M0 is dated 31 days back and M1 two days back. Newest first puts M1 in row 0, so the
        // pager must open on item 0.
        db.insertFwdMsg("CM0", "M0", "Office", "", "Subject M0", daysAgo(31), "10:00:00", "boss@example.com");
        db.insertFwdMsg("CM1", "M1", "Office", "", "Subject M1", daysAgo(2), "10:00:00", "boss@example.com");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(MainActivity.FORWARDED);
        ListView list = (ListView) main.findViewById(R.id.listView);
        TextView to = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.from);
        assertEquals("boss@example.com", to.getText().toString());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        ForwardMessageViewActivity pager = Robolectric.buildActivity(ForwardMessageViewActivity.class, open).setup().get();
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());
        // The forwarded copy was stored without a body, so the page fetches it; the saved HTML is
        // shown rendered, leaving plain Hello.
        waitFor(() -> "<b>Hello</b>".equals(db.getFwdMessage("M1").getMsg()));
        // A forwarded page shows the subject as 'Fwd: ' plus the original, spaced differently from
        // ForwardActivity's field.
        assertEquals("Hello", ((TextView) page(pager, "Fwd: Subject M1").findViewById(R.id.message)).getText().toString());
    }
}
