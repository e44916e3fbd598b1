/*
 * Drives the one-to-one chat screens against stubs and Peer connections: a Peer seeds messages or
 * reads what the app sends, the app is logged in, and each test walks the screens and checks both
 * the lists and what the other side sees. The first test covers the message box, opening a
 * conversation and deleting it. The second covers sending text, an emoticon and images, and
 * receiving a reply. The two pick helpers answer the file chooser the screen starts, one with a
 * data URI and one with clip data; GroupTest reuses pickImages.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppRun {
    /**
     * AMY is the user who logs in and BOB the other party, whose side is played through a Peer.
     */
    static final String AMY = "1234567890", BOB = "5550001111";

    /** Picks an image for the screen's request 1, as a user does in the chooser. */
    static void pickImage(Activity screen, String name) throws Exception {
        // The chooser must be the next started activity, so this has to run right after the click
        // that opens it and before anything else starts.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // A single pick comes back as the intent's data; the PNG is written fresh by
        // MainScreenTest.png into the temp directory.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(MainScreenTest.png(name))));
    }

    /** Picks two images at once, as the chooser's multiple selection hands them: as clip data. */
    static void pickImages(Activity screen) throws Exception {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // This checks that the screen asked for several images before two are handed back.
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // newRawUri holds the first file and addItem adds the second; no data URI is set, so the
        // screen can only find them through the clip data.
        ClipData picks = ClipData.newRawUri("images", Uri.fromFile(MainScreenTest.png("first.png")));
        picks.addItem(new ClipData.Item(Uri.fromFile(MainScreenTest.png("second.png"))));
        Intent result = new Intent();
        result.setClipData(picks);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    @Test
    public void messageBoxListsOpensAndDeletesConversations() throws Exception {
        // BOB leaves a message for AMY and registers AMY, and the register reply is read before
        // login so both are stored when the box opens.
        presenceUser("IDin|" + BOB + "|Bob|");
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        bob.command("message-send", AMY + "|see you|||");
        bob.command("register", BOB + "|" + AMY + "|");
        bob.next("register");
        ConnectActivity main = login(AMY, "Amy");
        click(main, R.id.ButtonChat);
        MessageBoxActivity box = next(main, MessageBoxActivity.class);
        // mMessageList is static, so it is read on the class rather than on box.
        until(() -> MessageBoxActivity.mMessageList.size() == 1);
        ListView list = box.findViewById(R.id.lv_message);
        assertEquals("Bob", ContactsTest.cell(list, 0, R.id.name).getText().toString());
        assertEquals("see you", ContactsTest.cell(list, 0, R.id.content).getText().toString());

        shadowOf(list).performItemClick(0);
        next(box, MessageTalkActivity.class);
        until(() -> MessageTalkActivity.nMessageList.size() == 1);
        assertEquals("see you", MessageTalkActivity.nMessageList.get(0).content);

        // Ticking the row's checkbox marks it for ButtonDelete; settle comes before a fresh Peer
        // for AMY asks for her message box and expects it empty.
        ContactsTest.cell(list, 0, R.id.checkbox).performClick();
        click(box, R.id.ButtonDelete);
        settle();
        Peer amy = new Peer(stubs.admin.getPort(), AMY);
        amy.command("message", AMY + "|");
        assertEquals(0, amy.next("message").getJSONArray("message_box").length());

        amy.command("register", AMY + "|" + BOB + "|");
        amy.next("register");
        box = open(MessageBoxActivity.class, null);
        // On a new box, ButtonFavorite sets contactState to "chat" before ContactActivity opens,
        // and that list shows the one registered contact.
        click(box, R.id.ButtonFavorite);
        assertEquals("chat", ConnectActivity.contactState);
        next(box, ContactActivity.class);
        until(() -> ContactActivity.mMessageList.size() == 1);
    }

    @Test
    public void chatSendsReceivesEmoticonsAndImages() throws Exception {
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        ConnectActivity main = login(AMY, "Amy");
        // contactState "chat" and callee BOB are set directly so ChatTalk opens the talk with BOB
        // without going through the lists.
        ConnectActivity.contactState = "chat";
        ContactActivity.callee = BOB;
        main.ChatTalk();
        MessageTalkActivity talk = next(main, MessageTalkActivity.class);
        // messengerCount reads "0" for the fresh conversation and "1" after the first send.
        until(() -> "0".equals(MessageTalkActivity.messengerCount.getText().toString()));
        assertEquals(BOB, MessageTalkActivity.messengerID.getText().toString());

        click(talk, R.id.ButtonEmoticon);
        Intent emoticons = shadowOf(talk).getNextStartedActivity();
        assertEquals("talk", emoticons.getStringExtra("type"));
        EmoticonActivity picker = open(EmoticonActivity.class, emoticons);
        click(picker, R.id.selected3);
        // The picker's result code goes back to the talk screen with no data; selected3 is what
        // shows up as emoticon "3" in the sent item.
        shadowOf(talk).receiveResult(emoticons, shadowOf(picker).getResultCode(), null);
        type(talk, R.id.message_input, "hi Bob");
        click(talk, R.id.ButtonSend);
        JSONObject sent = bob.next("message-send");
        assertEquals(AMY, sent.getString("sender_id"));
        JSONObject item = sent.getJSONArray("message_send").getJSONObject(0);
        // Joined with "|", a text message with emoticon 3 and no image gives "hi Bob|NOT|3", photo
        // holding NOT.
        assertEquals("hi Bob|NOT|3", item.getString("content") + "|" + item.getString("photo") + "|" + item.getString("emoticon"));
        until(() -> MessageTalkActivity.nMessageList.size() == 1 && "1".equals(MessageTalkActivity.messengerCount.getText().toString()));

        click(talk, R.id.ButtonFile);
        pickImages(talk);
        // imageName is read after the pick, and the upload must reach the store under that name;
        // the sent photo field then ends in /files/ plus that name.
        String image = MessageTalkActivity.imageName;
        until(() -> stubs.store.files.containsKey(image));
        type(talk, R.id.message_input, "look");
        click(talk, R.id.ButtonSend);
        String photo = bob.next("message-send").getJSONArray("message_send").getJSONObject(0).getString("photo");
        assertTrue(photo, photo.endsWith("/files/" + image));
        // At this point the store holds a single push entry, naming AMY then BOB.
        assertEquals("[message-fcm|" + AMY + "|" + BOB + "|]", stubs.store.pushes.toString());

        // A message from BOB arrives while the talk is open and becomes entry 2, after the two
        // sent ones, shown in the talk_receive view.
        bob.command("message-send", AMY + "|hello Amy|||");
        until(() -> MessageTalkActivity.nMessageList.size() == 3);
        assertEquals(BOB + ":hello Amy", MessageTalkActivity.nMessageList.get(2).id + ":" + MessageTalkActivity.nMessageList.get(2).content);
        ListView lines = talk.findViewById(R.id.message_coming);
        assertEquals("hello Amy", ContactsTest.cell(lines, 2, R.id.talk_receive).getText().toString());
    }
}
