/*
 * Drives the photo screens under Robolectric against the stub servers held in AppRun's stubs
 * field. It then checks the results from the server side through a Peer logged in as a second
 * user. The first test posts a photo and follows it into the world list, the uploaded file store
 * and the gallery filters. The second test shows that a post missing its image or its title is
 * refused on the device and never reaches the server.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppRun {
    /**
     * The login IDs. The server also returns these as a photo's "phone" and "unicall_id".
     */
    static final String AMY = "1234567890", BOB = "5550001111";

    @Test
    public void postedPhotoShowsInTheWorldPhotosAndTheGallery() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        click(main, R.id.ButtonPhoto);
        PhotoActivity photo = next(main, PhotoActivity.class);
        click(photo, R.id.ButtonFile);
        ChatTest.pickImage(photo, "ignored.png");
        type(photo, R.id.title_input, "My cat");
        click(photo, R.id.ButtonSend);
        assertEquals(photo.getString(R.string.show_done), ShadowToast.getTextOfLatestToast());
        assertTrue(photo.isFinishing());
        settle();

        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        bob.command("photo", "");
        // This test posts exactly one photo, so it is entry 0. Index 0 is also where the server
        // puts the newest post.
        JSONArray world = bob.next("photo").getJSONArray("photo_image");
        assertEquals(AMY + " My cat", world.getJSONObject(0).getString("phone") + " " + world.getJSONObject(0).getString("title"));
        String url = world.getJSONObject(0).getString("image_url");
        // The stored file name is the last path segment of image_url; for ".../abc.png" that is
        // "abc.png". The test waits until the upload itself has landed in the store, not only the
        // listing.
        until(() -> stubs.store.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));

        click(main, R.id.ButtonGallery);
        GalleryActivity gallery = next(main, GalleryActivity.class);
        // The gallery must use today's English weekday name, the same key the server files a new
        // photo under.
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date()), GalleryActivity.dayOfWeek);
        click(gallery, R.id.ButtonChoose);
        RecyclerView photos = gallery.findViewById(R.id.lv_message);
        until(() -> photos.getChildCount() == 1);
        assertEquals("Amy(" + AMY + ")", ((TextView) photos.getChildAt(0).findViewById(R.id.user_id)).getText().toString());
        click(gallery, R.id.ButtonSpecial);
        // Runs the pending main-thread work so that the row count checked next reflects the
        // Special click. The static backing list is then polled separately with until.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, photos.getChildCount());
        until(() -> GalleryActivity.mMessageList.isEmpty());

        // Makes Amy one of Bob's favorites. The server's "special" filter matches photos posted by
        // the asker's favorites, so without this step the next query would find nothing.
        bob.command("register", BOB + "|" + AMY + "|");
        bob.command("photo-find", BOB + "|special|");
        assertEquals(1, bob.next("photo-find").getJSONArray("photo_find").length());
        // Picks a weekday that is never today: Monday, or Tuesday when today is Monday. The photo
        // filed under today must then not match.
        bob.command("photo-find", BOB + "|" + (GalleryActivity.dayOfWeek.equals("Monday") ? "Tuesday" : "Monday") + "|");
        assertEquals(0, bob.next("photo-find").getJSONArray("photo_find").length());
    }

    @Test
    public void photoWithoutTitleOrImageIsRefused() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        // Opened directly rather than from main, so main starts no activity; that fact is checked
        // at the end.
        PhotoActivity photo = open(PhotoActivity.class, null);
        type(photo, R.id.title_input, "No image");
        click(photo, R.id.ButtonSend);
        assertEquals(photo.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        click(photo, R.id.ButtonFile);
        ChatTest.pickImage(photo, "ignored.png");
        type(photo, R.id.title_input, "");
        click(photo, R.id.ButtonSend);
        assertEquals(photo.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
        Peer bob = new Peer(stubs.admin.getPort(), BOB);
        bob.command("photo", "");
        // Neither refused attempt reached the server, so its world list is still empty.
        assertEquals(0, bob.next("photo").getJSONArray("photo_image").length());
        assertTrue(!photo.isFinishing() && shadowOf(main).getNextStartedActivity() == null);
    }
}
