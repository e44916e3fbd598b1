/*
 * Covers the contact features: the favorites list and deleting from it, adding a contact with its
 * length and duplicate checks and the user's own favorite message, the friend list with its
 * chat-or-call dialog, and joining the friend list. Each test sets data up through Peer commands,
 * drives the screens, then asks the server again through a Peer to confirm the change. cell is
 * shared with the other tests to read one view inside a list row.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppRun {
    /**
     * BOB has eleven digits in this file; ContactAddActivity answers the ten-digit entry with
     * check_length and accepts BOB.
     */
    static final String AMY = "1234567890", BOB = "15550001111", CAT = "5550002222";

    static TextView cell(ListView list, int row, int id) {
        // populateItems builds the row views from the adapter first; without it the list has no
        // children and getChildAt returns null.
        shadowOf(list).populateItems();
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void favoritesListAndDelete() throws Exception {
        presenceUser("IDin|" + BOB + "|Bob|");
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        // BOB's favorite message is stored and its favorite reply read before AMY registers BOB
        // and CAT; both register replies are then read in turn.
        bob.command("favorite-message", BOB + "|Hi there|");
        bob.command("favorite", BOB + "|");
        bob.next("favorite");
        Peer amy = new Peer(stubs.admin.getPort(), AMY);
        amy.command("register", AMY + "|" + BOB + "|");
        amy.command("register", AMY + "|" + CAT + "|");
        amy.next("register");
        amy.next("register");
        // BOB's nickname must be in the store before login, since row 0 shows "Bob" as its name.
        until(() -> "Bob".equals(stubs.store.nicknames.get(BOB)));

        ConnectActivity main = login(AMY, "Amy");
        click(main, R.id.ButtonContact);
        ContactActivity contacts = next(main, ContactActivity.class);
        until(() -> ContactActivity.mMessageList.size() == 2);
        ListView list = contacts.findViewById(R.id.lv_message);
        assertEquals("Bob", cell(list, 0, R.id.name).getText().toString());
        assertEquals("Hi there", cell(list, 0, R.id.message).getText().toString());
        // No nickname is set for CAT, so its row is checked by ID.
        assertEquals(CAT, cell(list, 1, R.id.ID).getText().toString());
        // Ticking row 0 and deleting leaves only CAT, which the favorite query afterwards
        // confirms.
        cell(list, 0, R.id.checkbox).performClick();
        click(contacts, R.id.ButtonDelete);
        settle();

        amy.command("favorite", AMY + "|");
        JSONArray left = amy.next("favorite").getJSONArray("favorite_list");
        assertEquals(1, left.length());
        assertEquals(CAT, left.getJSONObject(0).getString("ID"));
    }

    @Test
    public void addContactAndFavoriteMessage() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        ContactAddActivity add = open(ContactAddActivity.class, null);
        type(add, R.id.LoginID_edittxt, "1234567890");
        click(add, R.id.ButtonAdd);
        // The ten-digit number is turned down with check_length.
        assertEquals(add.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        // BOB is added twice, each time on a fresh ContactAddActivity; the second attempt ends in
        // duplicate_login_id, which is waited for rather than asserted at once.
        for (int i = 0; i < 2; i++) {
            add = open(ContactAddActivity.class, null);
            type(add, R.id.LoginID_edittxt, BOB);
            click(add, R.id.ButtonAdd);
        }
        until(() -> main.getString(R.string.duplicate_login_id).equals(ShadowToast.getTextOfLatestToast()));

        add = open(ContactAddActivity.class, null);
        // A one-letter message gets check_length; "Hello all" is accepted and stored as AMY's
        // favorite message.
        type(add, R.id.Message_edittxt, "H");
        click(add, R.id.ButtonMessage);
        assertEquals(add.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        type(add, R.id.Message_edittxt, "Hello all");
        click(add, R.id.ButtonMessage);
        settle();

        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        // After BOB registers AMY, BOB's favorite list shows AMY's name and message; a second
        // register for the same pair answers "exists".
        bob.command("register", BOB + "|" + AMY + "|");
        bob.command("favorite", BOB + "|");
        JSONObject amy = bob.next("favorite").getJSONArray("favorite_list").getJSONObject(0);
        assertEquals("Hello all", amy.getString("message"));
        assertEquals("Amy", amy.getString("name"));
        bob.command("register", BOB + "|" + AMY + "|");
        assertEquals("exists", bob.next("register").getString("register_result"));
    }

    @Test
    public void friendsListOffersCallAndChat() throws Exception {
        presenceUser("IDin|" + BOB + "|Bob|");
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        // The date command gives BOB a friend entry with sex, age, language and country, in the
        // order the join test reads them back; the row shows name and country.
        bob.command("date", BOB + "|M|33|Korean|Korea|");
        ConnectActivity main = login(AMY, "Amy");
        click(main, R.id.ButtonFriend);
        FriendActivity friends = next(main, FriendActivity.class);
        until(() -> FriendActivity.mMessageList.size() == 1);
        ListView list = friends.findViewById(R.id.lv_message);
        assertEquals("Bob", cell(list, 0, R.id.Name).getText().toString());
        assertEquals("Korea", cell(list, 0, R.id.country).getText().toString());

        // A row click shows a dialog: the negative button starts a chat with receiveID set to BOB,
        // the positive one a call.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(friends, MessageTalkActivity.class);
        assertEquals(BOB, MessageTalkActivity.receiveID);

        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the main looper is idled, the CallActivity is taken as the next activity from
        // main, not from friends, and names BOB as the party.
        shadowOf(Looper.getMainLooper()).idle();
        CallActivity call = next(main, CallActivity.class);
        assertEquals(call.getString(R.string.call_party, BOB), ((TextView) call.findViewById(R.id.call_party)).getText().toString());

        // After the chat and call, BOB is first in AMY's favorite list, which the last query
        // checks.
        settle();
        Peer amy = new Peer(stubs.admin.getPort(), AMY);
        amy.command("favorite", AMY + "|");
        assertEquals(BOB, amy.next("favorite").getJSONArray("favorite_list").getJSONObject(0).getString("ID"));
    }

    @Test
    public void joiningFriendsAfterTheAd() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        FriendActivity friends = open(FriendActivity.class, null);
        click(friends, R.id.ButtonJoin);
        FriendJoinActivity join = next(friends, FriendJoinActivity.class);
        // An age with no country gets check_length, and so does age 1000 once the country is
        // filled; "Japan" with 29 goes through.
        type(join, R.id.age_edittext, "29");
        click(join, R.id.ButtonOK);
        assertEquals(join.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        type(join, R.id.country_edittext, "Japan");
        type(join, R.id.age_edittext, "1000");
        click(join, R.id.ButtonOK);
        assertEquals(join.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        type(join, R.id.age_edittext, "29");
        click(join, R.id.ButtonOK);
        settle();

        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        bob.command("friend", "");
        JSONObject amy = bob.next("friend").getJSONArray("friend_list").getJSONObject(0);
        // The stored record also holds sex "M" and language "English", which this test never
        // typed, alongside the typed age and country.
        assertEquals(AMY + "|Amy|M|29|English|Japan", amy.getString("ID") + "|" + amy.getString("name") + "|" + amy.getString("sex")
                + "|" + amy.getString("age") + "|" + amy.getString("language") + "|" + amy.getString("country"));
    }
}
