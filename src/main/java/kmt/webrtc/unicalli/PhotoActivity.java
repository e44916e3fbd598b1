/*
 * Lets the user pick an image and copies it into app storage under a name built from the login ID
 * and the time. On Send, it uploads that copy and announces it to the server. photoFile links the
 * two steps: it stays null until a copy completes, and Send refuses to go on without a copy or
 * without a title. The picker's answer returns through onActivityResult under request code 1.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Posts a photo of the user's own to the world photos and the gallery: the chosen image is
 * uploaded, and "photo-post" names the ID, the title and the file.
 */
public class PhotoActivity extends Activity {
    EditText titleEditText;
    TextView imageText;
    /**
     * Null until a copy has finished; after a failed copy it keeps the earlier file.
     */
    File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        titleEditText = findViewById(R.id.title_input);
        imageText = findViewById(R.id.image_name);
        Button ButtonFile = findViewById(R.id.ButtonFile);
        Button ButtonSend = findViewById(R.id.ButtonSend);
        Button ButtonBack = findViewById(R.id.ButtonBack);

        ButtonBack.setOnClickListener(view -> finish());

        ButtonFile.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1);
        });

        ButtonSend.setOnClickListener(view -> {
            String title = titleEditText.getText().toString();
            // Both a title and a copied file are needed; otherwise the screen stays open with a
            // toast.
            if (title.isEmpty() || photoFile == null) {
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                return;
            }
            // The file is uploaded first, then the message names it. For example, ID 1234567890
            // with title Beach gives "1234567890|Beach|1234567890<14 digits>.png|".
            MessageTalkActivity.FileUpload.send2Server(photoFile);
            String message = ConnectActivity.defaultID + "|" + title + "|" + photoFile.getName() + "|";
            ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("photo-post", message);
            Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
            finish();
        });

        setTitle(R.string.PhotoActivity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Fourteen digits down to the second, placed after the login ID in the name.
            String currentDateandTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The name always ends in .png, whatever format was picked; the bytes are copied
            // unchanged into the app's private files directory.
            File file = new File(getFilesDir(), ConnectActivity.defaultID + currentDateandTime + ".png");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Set only after the whole copy; an IOException only prints the trace, leaving
                // photoFile as it was.
                photoFile = file;
                imageText.setText(file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
