/*
 * Covers groups: creating one through its name filter and length check, adding and removing
 * members, group chat with an emoticon and images, and the lecture list, whose row opens a call
 * and records a lecture entry. The groups helper opens GroupTalkActivity from a main-screen button
 * and waits for its static list to reach an exact count, so each call gets a fresh screen and must
 * know how many groups exist. Setup and the server checks go through Peer commands whose fields
 * are "|"-separated.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends AppRun {
    static final String AMY = "1234567890", BOB = "5550001111";

    /**
     * button is ButtonGroup or ButtonLecture; count is the exact size the static list must reach
     * before the screen is returned.
     */
    GroupTalkActivity groups(ConnectActivity main, int button, int count) throws Exception {
        click(main, button);
        GroupTalkActivity groups = next(main, GroupTalkActivity.class);
        until(() -> GroupTalkActivity.mMessageList.size() == count);
        return groups;
    }

    @Test
    public void groupsAreCreatedEditedAndDeleted() throws Exception {
        presenceUser("IDin|" + BOB + "|Bob|");
        Peer amy = new Peer(stubs.admin.getPort(), AMY);
        amy.command("register", AMY + "|" + BOB + "|");
        amy.next("register");
        ConnectActivity main = login(AMY, "Amy");
        GroupTalkActivity groups = groups(main, R.id.ButtonGroup, 0);
        click(groups, R.id.ButtonCreate);
        GroupCreateActivity create = next(groups, GroupCreateActivity.class);
        EditText name = create.findViewById(R.id.name_edit);
        // setText rather than type: "Team 1" has a space, and the field answers it with
        // english_number_filter right away, before any button.
        name.setText("Team 1");
        assertEquals(create.getString(R.string.english_number_filter), ShadowToast.getTextOfLatestToast());
        // Three characters are too short; "Team-1", with a hyphen, passes both checks and the
        // screen finishes.
        type(create, R.id.name_edit, "Tea");
        click(create, R.id.ButtonCreate);
        assertEquals(create.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        type(create, R.id.name_edit, "Team-1");
        type(create, R.id.content_edit, "our team");
        click(create, R.id.ButtonCreate);
        assertTrue(create.isFinishing());

        groups = groups(main, R.id.ButtonGroup, 1);
        ListView list = groups.findViewById(R.id.lv_message);
        // The row shows name, open flag "O" and content, joined here by spaces.
        assertEquals("Team-1 O our team", ContactsTest.cell(list, 0, R.id.name).getText() + " "
                + ContactsTest.cell(list, 0, R.id.open).getText() + " " + ContactsTest.cell(list, 0, R.id.content).getText());
        // With ButtonEdit pressed, a row click opens GroupEditActivity for that group, which first
        // lists one member.
        click(groups, R.id.ButtonEdit);
        shadowOf(list).performItemClick(0);
        GroupEditActivity edit = next(groups, GroupEditActivity.class);
        until(() -> GroupEditActivity.mMessageList.size() == 1);
        // ButtonFavorite swaps the list for AMY's favorites, where BOB is the only entry; clicking
        // him then ButtonEdit adds him, so the members are AMY then BOB.
        click(edit, R.id.ButtonFavorite);
        ((ListView) edit.findViewById(R.id.lv_message)).onTouchModeChanged(true);
        until(() -> GroupEditActivity.mMessageList.size() == 1 && GroupEditActivity.mMessageList.get(0).ID.equals(BOB));
        shadowOf((ListView) edit.findViewById(R.id.lv_message)).performItemClick(0);
        click(edit, R.id.ButtonEdit);
        settle();
        amy.command("group-member", "Team-1|");
        JSONArray members = amy.next("group-member").getJSONArray("group_member");
        assertEquals("Amy Bob", members.getJSONObject(0).getString("name") + " " + members.getJSONObject(1).getString("name"));

        edit = open(GroupEditActivity.class, null);
        // sendMessageToServer is called directly so the freshly opened edit screen gets the two
        // members.
        main.sendMessageToServer("group-member", "Team-1|");
        until(() -> GroupEditActivity.mMessageList.size() == 2);
        ListView rows = edit.findViewById(R.id.lv_message);
        // With only row 1 clicked, delete shows no dialog; after row 0 is clicked too, delete asks
        // for confirmation, and confirming leaves the group query empty.
        shadowOf(rows).performItemClick(1);
        click(edit, R.id.ButtonDelete);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(rows).performItemClick(0);
        click(edit, R.id.ButtonDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        amy.command("group", "|");
        assertEquals(0, amy.next("group").getJSONArray("group_name").length());
    }

    @Test
    public void groupChatTalksToItsViewers() throws Exception {
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        // BOB creates the open group Team-1, adds AMY by name and number and posts "welcome"; the
        // group-send reply is read so the message is stored before login.
        bob.command("group-create", "Team-1|" + BOB + "|O|open team|");
        bob.command("group-edit", "Team-1|Amy|" + AMY + "|");
        bob.command("group-send", "Team-1|welcome|||");
        bob.next("group-send");
        ConnectActivity main = login(AMY, "Amy");
        // The lecture list and an edit-mode group list are opened first; only the third, plain
        // group list is used, and its row click opens GroupMessageActivity.
        groups(main, R.id.ButtonLecture, 1);
        click(groups(main, R.id.ButtonGroup, 1), R.id.ButtonEdit);
        GroupTalkActivity groups = groups(main, R.id.ButtonGroup, 1);
        shadowOf((ListView) groups.findViewById(R.id.lv_message)).performItemClick(0);
        GroupMessageActivity chat = next(groups, GroupMessageActivity.class);
        until(() -> GroupMessageActivity.nMessageList.size() == 1 && GroupMessageActivity.messengerID.getText().length() > 0);
        assertEquals("welcome", GroupMessageActivity.nMessageList.get(0).content);
        // The title is the group name, its member count in brackets and a trailing space: two
        // members here.
        assertEquals("Team-1 (2) ", GroupMessageActivity.messengerID.getText().toString());

        click(chat, R.id.ButtonEmoticon);
        Intent emoticons = shadowOf(chat).getNextStartedActivity();
        EmoticonActivity picker = open(EmoticonActivity.class, emoticons);
        // The type extra is "group" here against "talk" in ChatTest; selected7 shows up as
        // emoticon 7.
        assertEquals("group", emoticons.getStringExtra("type"));
        click(picker, R.id.selected7);
        click(chat, R.id.ButtonFile);
        ChatTest.pickImages(chat);
        String image = GroupMessageActivity.imageName;
        type(chat, R.id.message_input, "hi team");
        click(chat, R.id.ButtonSend);
        // The first send carries AMY's number, the text, emoticon 7 and a photo ending in /files/
        // plus imageName; the upload and the second list entry are waited for only afterwards.
        JSONObject item = bob.next("group-send").getJSONArray("group_send").getJSONObject(0);
        assertEquals(AMY + "|hi team|7", item.getString("id") + "|" + item.getString("content") + "|" + item.getString("emoticon"));
        assertTrue(item.getString("photo").endsWith("/files/" + image));
        until(() -> stubs.store.files.containsKey(image) && GroupMessageActivity.nMessageList.size() == 2);
        // After a second send with no new pick, the store still holds a single push entry naming
        // AMY and Team-1.
        type(chat, R.id.message_input, "again");
        click(chat, R.id.ButtonSend);
        bob.next("group-send");
        assertEquals("[group-fcm|" + AMY + "|Team-1|]", stubs.store.pushes.toString());

        // After leaving the chat, a later message from BOB still lands in the static nMessageList;
        // the sleep and looper idle give it time, making three entries.
        click(chat, R.id.ButtonBack);
        settle();
        bob.command("group-send", "Team-1|after|||");
        bob.next("group-send");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, GroupMessageActivity.nMessageList.size());
    }

    @Test
    public void lectureCallsTheGroupAfterTheAd() throws Exception {
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        // Class-1 is created and the group reply read so it exists before AMY logs in and the
        // lecture list holds one row.
        bob.command("group-create", "Class-1|" + BOB + "|O|lessons|");
        bob.command("group", "|");
        bob.next("group");
        ConnectActivity main = login(AMY, "Amy");
        // callee is BOB before the row click; the call opened is CallActivityC with AMY's number
        // as its room.
        ConnectActivity.callee = BOB;
        GroupTalkActivity groups = groups(main, R.id.ButtonLecture, 1);
        shadowOf((ListView) groups.findViewById(R.id.lv_message)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        CallActivityC call = next(main, CallActivityC.class);
        assertEquals(AMY, call.getIntent().getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        // The lecture entry joins group name and AMY's number with "|" and is waited for, not
        // asserted at once.
        until(() -> stubs.store.lectures.contains("Class-1|" + AMY + "|"));
    }
}
