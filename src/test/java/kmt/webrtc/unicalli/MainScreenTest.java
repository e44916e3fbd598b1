/*
 * Checks the main screen's world-photo list: an image uploaded and posted by another user appears
 * as a row with number, title and a loaded bitmap, and tapping the image opens the chat with that
 * user. png writes a small image file that ChatTest and GroupTest also use.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {
    /**
     * Writes a 4x4 ARGB_8888 bitmap as PNG at quality 100 into the temp directory under name,
     * overwriting any file already there, and returns it.
     */
    static File png(String name) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void mainScreenShowsTheWorldPhotosAndOpensTheirChat() throws Exception {
        Peer bob = new Peer(stubs.admin.getPort(), "5550001111");
        // The file is uploaded through FileUpload.send2Server before the photo-post names it, and
        // the store must hold it before login so the row's image can load.
        MessageTalkActivity.FileUpload.send2Server(png("sunset.png"));
        bob.command("photo-post", "5550001111|Sunset|sunset.png|");
        bob.command("message-send", "1234567890|hello Amy|||");
        bob.next("message-send");
        until(() -> stubs.store.files.containsKey("sunset.png"));

        ConnectActivity main = login("1234567890", "Amy");
        RecyclerView photos = main.findViewById(R.id.WorldPhoto);
        until(() -> photos.getChildCount() == 1);
        View row = photos.getChildAt(0);
        assertEquals("5550001111", ((TextView) row.findViewById(R.id.phone)).getText().toString());
        assertEquals("Sunset", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The image is checked after the row appears: the wait holds until a BitmapDrawable with a
        // bitmap is set.
        until(() -> ((ImageView) row.findViewById(R.id.image_url)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image_url)).getDrawable()).getBitmap() != null);
        // The token for the logged-in number reaches the presence stub some time after login.
        until(() -> stubs.presence.tokens.containsKey("1234567890"));
        assertEquals("Amy", stubs.store.nicknames.get("1234567890"));

        // Clicking the image opens the talk with the poster, holding BOB's earlier message.
        row.findViewById(R.id.image_url).performClick();
        MessageTalkActivity talk = next(main, MessageTalkActivity.class);
        until(() -> MessageTalkActivity.nMessageList.size() == 1);
        assertEquals("hello Amy", MessageTalkActivity.nMessageList.get(0).content);
        assertNotNull(talk);
    }
}
