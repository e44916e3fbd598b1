/*
 * Runs a one-to-one chat screen. The typed text, a picked photo name and a chosen emoticon number
 * are joined into one pipe-separated message and handed to ConnectActivity's sendMessageToServer.
 * Picked photos are saved as JPEG files and uploaded separately with OkHttp. The static imageName
 * and EmoticonNo fields carry the pending attachment from onActivityResult to the send button, and
 * both are cleared once a message goes out. Messages are TalkItem rows in the static nMessageList,
 * which TalkAdapter draws as right- or left-aligned bubbles, turning a bracketed emoticon code
 * into an inline image and fetching row photos with ImageLoadTask.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MessageTalkActivity extends Activity {

    private AppStorage storage;
    public static Context cContext;

    EditText messageEditText;
    File tempSelectFile;

    /**
     * ID of the chat partner. It is the first field of every outgoing message and the only payload
     * of the one-time "message-fcm" request.
     */
    public static String receiveID;
    public static TextView messengerCount;
    public static TextView messengerID;
    public static TextView textPartner;
    public static Button ButtonBack;
    public static Button ButtonFile;
    public static Button ButtonSend;
    public static Button ButtonEmoticon;
    /**
     * The adapter wraps this same list, so an item added to nMessageList appears once
     * nAdapter.notifyDataSetChanged() is called. Both references are static and are replaced on
     * every onCreate.
     */
    static TalkAdapter nAdapter;
    static ArrayList<TalkItem> nMessageList;
    /**
     * Cleared after the first sent message, so each instance of this screen sends "message-fcm" at
     * most once.
     */
    private boolean send_fcm = true;
    public static ListView nListView;
    /**
     * File name of the last picked photo, waiting to go into the next message. Empty means no
     * photo, and a failed upload resets it to empty.
     */
    public static String imageName="";
    /**
     * Number of the emoticon picked for the next message, read as "1" to "7" by onActivityResult
     * and TalkAdapter; empty means none.
     */
    public static String EmoticonNo="";

    private boolean AdSelect=false;

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_talk);

        storage = new AppStorage(MessageTalkActivity.this);
        storage.setPurchasedItem(storage.purchasedItem());

        //AdMob test
        AdRequest adRequest = new AdRequest.Builder().build();
            // Loading is asynchronous and onCreate does not wait for it. A loaded ad is kept in
            // mInterstitialAd, and a failed load resets that field to null.
            InterstitialAd.load(this, "ca-app-pub-3940256099942544/1033173712", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    Log.i("ContentValues", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.i("ContentValues", loadAdError.getMessage());
                    mInterstitialAd = null;
                }
            });


        // TalkAdapter passes this static context to textToImage to read the emoticon preferences.
        cContext = this;
        ButtonBack = (Button) findViewById(R.id.ButtonBack);
        ButtonFile = (Button) findViewById(R.id.ButtonFile);
        ButtonSend = (Button) findViewById(R.id.ButtonSend);
        ButtonEmoticon = (Button) findViewById(R.id.ButtonEmoticon);
        messengerCount = (TextView) findViewById(R.id.messengerCount);
        messengerID = (TextView) findViewById(R.id.chatID);
        textPartner = (TextView) findViewById(R.id.textPartner);
        messageEditText = (EditText) findViewById(R.id.message_input);

        ButtonBack.setOnClickListener(view -> finish());

        // The button falls back to the plain emo image while the picker is open. On return,
        // onActivityResult with request code 2 sets the picked emoticon's image.
        ButtonEmoticon.setOnClickListener(view -> {
            ButtonEmoticon.setBackgroundResource(R.drawable.emo);

            final Intent intent = new Intent(this, EmoticonActivity.class);
            intent.putExtra("type", "talk");
            startActivityForResult(intent, 2);
        });

        // Request code 1 routes the picked image to onActivityResult, which saves and uploads it.
        ButtonFile.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        });

        // Empty text sends nothing, even when a photo or emoticon is pending. The message has four
        // fields, each ended by "|": receiveID, text, imageName, EmoticonNo. For partner "u7",
        // text "hi", no photo and emoticon "3" it is "u7|hi||3|".
        ButtonSend.setOnClickListener(view -> {

            String strEditText = messageEditText.getText().toString();
            if (!strEditText.equals("")) {
                String messageID = receiveID + "|";
                String messageContent = strEditText+"|";
                String messagePhoto = imageName+"|";
                String messageEmoticon = EmoticonNo+"|";
                String message = messageID + messageContent + messagePhoto+messageEmoticon;
                ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("message-send", message);
                // Clearing the pending photo and emoticon here keeps them from being attached to
                // the following message as well.
                messageEditText.setText("");
                imageName="";
                EmoticonNo="";
                ButtonEmoticon.setBackgroundResource(R.drawable.emo);
                if (send_fcm) {
                    messageID = receiveID + "|";
                    ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("message-fcm", messageID);
                    send_fcm = false;
                }
            }
        });

        nListView = (ListView) findViewById(R.id.message_coming);
        nMessageList = new ArrayList<TalkItem>();
        nAdapter = new TalkAdapter(this, nMessageList);
        nListView.setAdapter(nAdapter);

        nMessageList.clear();
        nAdapter.notifyDataSetChanged();

        setTitle(R.string.ChatActivity_title);
    }

    /**
     * Turns the first "[...]" code in text into an inline image. The code, brackets included, is
     * looked up as a key in the "emotion" SharedPreferences to get a drawable resource id, and an
     * ImageSpan covers exactly those characters. For "hi [smile]" the key is "[smile]" and the
     * span covers indices 3 to 10. A missing key gives id 0, getDrawable throws, and the catch
     * leaves the text unchanged. Because the loop ends with a break, only the first code is
     * replaced.
     */
    public SpannableString textToImage(String text, Context cContext) {

        SharedPreferences prefs;
        String textMessage = text;
        SpannableString textImagetoText = new SpannableString(text);

        while (textMessage.indexOf("[", 0) != -1 && textMessage.indexOf("]", 0) != -1) {
            int startEmoticon = 0;
            int endEmoticon = 0;

            startEmoticon = textMessage.indexOf("[", 0);
            endEmoticon = textMessage.indexOf("]", 0);

            prefs = cContext.getSharedPreferences("emotion", Context.MODE_PRIVATE);
            int resEmoticon = prefs.getInt(textMessage.substring(startEmoticon, endEmoticon + 1), 0);

            try {
                Drawable drawable = cContext.getResources().getDrawable(resEmoticon);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    textImagetoText.setSpan(span, startEmoticon, (endEmoticon + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }
            break;
        }
        return textImagetoText;
    }

    @Override
    public void onBackPressed() {
        MessageTalkActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // A pick made with multiple selection comes as clip data; its first image is taken.
            Uri uri = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();

                // The file name is the user's own ID, then the time as yyyyMMddHHmmss, then
                // ".jpg". Two picks within the same second therefore get the same name, and the
                // second overwrites the first file.
                String currentDateandTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                tempSelectFile = new File(getFilesDir() + "//" + ConnectActivity.defaultID + currentDateandTime+".jpg");
                // imageName keeps only the bare name. That name is what the next sent message
                // carries, and it equals the file name the upload sends.
                imageName= ConnectActivity.defaultID + currentDateandTime+".jpg";


                FileOutputStream fos = new FileOutputStream(tempSelectFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // The upload is queued and this call returns at once, so a message naming the
                // photo can be sent before the server has the file.
                FileUpload.send2Server(tempSelectFile);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                int EmoticonCase=-1;
                // EmoticonNo values "1" to "7" map to cases 0 to 6; for example, "4" gives 3 and
                // the emo_4 image. Any other value keeps -1, so neither switch changes the button.
                switch(EmoticonNo) {
                    case "1":
                        EmoticonCase=0; break;
                    case "2":
                        EmoticonCase=1; break;
                    case "3":
                        EmoticonCase=2; break;
                    case "4":
                        EmoticonCase=3; break;
                    case "5":
                        EmoticonCase=4; break;
                    case "6":
                        EmoticonCase=5; break;
                    case "7":
                        EmoticonCase=6; break;
                }

                switch(EmoticonCase) {
                    case 0:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_1);
                        break;
                    case 1:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_2);
                        break;
                    case 2:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_3);
                        break;
                    case 3:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_4);
                        break;
                    case 4:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_5);
                        break;
                    case 5:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_6);
                        break;
                    case 6:
                        ButtonEmoticon.setBackgroundResource(R.drawable.emo_7);
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one file as multipart form data under the field "files" with type image/jpeg,
     * asynchronously on OkHttp's own threads. The response body text ends up in the static result
     * field.
     */
    public static class FileUpload {
        public static String result;

        public static void send2Server(File tempFile) { //Server로 파일 전송.

            OkHttpClient client;
            MultipartBody body;
            client = new OkHttpClient();
            body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("files", tempFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), tempFile))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.chatserver.example/unicallserver/user_upload/upload_message.php")
                    .post(body)
                    .build();

            // Both callbacks run on an OkHttp worker thread, not the UI thread, and they only
            // write static string fields.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // The next message then names no image that never reached the server.
                    imageName = "";
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                        result = response.body().string();
                }
            });
        }
    }

    /**
     * Draws each TalkItem as one talk_list row. Being an inner class lets it call the activity's
     * textToImage.
     */
    public class TalkAdapter extends ArrayAdapter<TalkItem> {

        static final int Layout = R.layout.talk_list;
        Context context;
        private ArrayList<TalkItem> list;

        /**
         * Holds a row's child views once they are found. It is stored as the row's tag, so a
         * recycled row skips findViewById.
         */
        class ItemBox {

            LinearLayout background;
            TextView rContent;
            TextView sContent;
            TextView date;
            ImageView emoticon;
            ImageView imageSelected;

            public ItemBox(View target) {
                background =(LinearLayout) target.findViewById(R.id.talk_list_back);
                rContent = (TextView) target.findViewById(R.id.talk_receive);
                sContent = (TextView) target.findViewById(R.id.talk_send);
                date = (TextView) target.findViewById(R.id.talk_date);
                emoticon = (ImageView) target.findViewById(R.id.emoticon);
                imageSelected = (ImageView) target.findViewById(R.id.imageSelected);
            }
        }

        public TalkAdapter(Context context, ArrayList<TalkItem> list) {
            super(context, Layout, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemBox box;
            View view = convertView;
            if(convertView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                view = inflater.inflate(Layout,null);
                box = new ItemBox(view);
                view.setTag(box);
            } else {
                box = (ItemBox) view.getTag();
            }

            // The emoticon number picks one of seven images. An empty value clears the background,
            // so a recycled row loses its old image. A value outside "1" to "7" leaves whatever
            // the row showed before.
            if(!TextUtils.isEmpty(list.get(position).getEmoticon())) {
                box.emoticon.setVisibility(View.VISIBLE);
                switch (list.get(position).getEmoticon()) {
                    case "1":
                        box.emoticon.setBackgroundResource(R.drawable.emo_1);
                        break;

                    case "2":
                        box.emoticon.setBackgroundResource(R.drawable.emo_2);
                        break;

                    case "3":
                        box.emoticon.setBackgroundResource(R.drawable.emo_3);
                        break;

                    case "4":
                        box.emoticon.setBackgroundResource(R.drawable.emo_4);
                        break;

                    case "5":
                        box.emoticon.setBackgroundResource(R.drawable.emo_5);
                        break;

                    case "6":
                        box.emoticon.setBackgroundResource(R.drawable.emo_6);
                        break;

                    case "7":
                        box.emoticon.setBackgroundResource(R.drawable.emo_7);
                        break;
                }
            } else {
                box.emoticon.setBackgroundResource(0);
            }

            if (list.get(position).getId().equals(ConnectActivity.defaultID)) {
                box.background.setGravity(Gravity.RIGHT);
                if(list.get(position).getPhoto().equalsIgnoreCase("NOT")) {
                    box.sContent.setVisibility(View.VISIBLE);
                    box.rContent.setVisibility(View.GONE);
                    box.sContent.setText(textToImage(list.get(position).getContent(),cContext));
                } else {
                    // The net effect is sContent shown and rContent hidden, because the first GONE
                    // is overridden by the VISIBLE that follows.
                    box.sContent.setVisibility(View.GONE);
                    box.rContent.setVisibility(View.GONE);
                    box.sContent.setVisibility(View.VISIBLE);
                    box.sContent.setText(list.get(position).getContent());
                }

            } else {
                box.background.setGravity(Gravity.LEFT);
                if(list.get(position).getPhoto().equalsIgnoreCase("NOT")) {
                    box.sContent.setVisibility(View.GONE);
                    box.rContent.setVisibility(View.VISIBLE);
                    box.rContent.setText(textToImage(list.get(position).getContent(),cContext));
                } else {
                    box.sContent.setVisibility(View.GONE);
                    box.rContent.setVisibility(View.GONE);
                    box.rContent.setVisibility(View.VISIBLE);
                    box.rContent.setText(list.get(position).getContent());
                }
            }
            box.date.setText(list.get(position).getDate());

            // A row reused for another photo drops its old image, and only the download for its own
            // photo may fill it.
            if (!list.get(position).getPhoto().equals(box.imageSelected.getTag())) box.imageSelected.setImageBitmap(null);
            box.imageSelected.setTag(list.get(position).getPhoto());
            // The photo value is used directly as the download URL. Empty and "NOT" start no
            // download, while every bind of a photo row starts a new one.
            if(!TextUtils.isEmpty(list.get(position).getPhoto()) && !list.get(position).getPhoto().equalsIgnoreCase("NOT")) {
                new ImageLoadTask(list.get(position).getPhoto(), box.imageSelected).execute();
            }

            return view;
        }

        /**
         * Fetches one image from url on a background thread and decodes it at full size. Any
         * exception is printed and yields null.
         */
        public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
            private String url;
            private ImageView imageView;
            public ImageLoadTask(String url, ImageView imageView) {
                this.url = url;
                this.imageView = imageView;
            }
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    URL urlConnect = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)urlConnect.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap bm = BitmapFactory.decodeStream(is,null, options);
                    is.close();
                    conn.disconnect();
                    return bm;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null result from a failed download clears the view, but only while the tag
                // still matches this URL.
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Holds one chat row: sender id, text, display date, photo URL (or "NOT" for a text message)
     * and emoticon number. id and photo must not be null, because getView calls methods on them.
     */
    static class TalkItem {
        public String id;
        public String content;
        public String date;
        public String photo;
        public String emoticon;

        public TalkItem(String id, String content, String date, String photo, String emoticon) {
            this.id = id;
            this.content = content;
            this.date = date;
            this.photo = photo;
            this.emoticon = emoticon;
        }

        public String getId() { return id; }
        public String getContent() { return content; }
        public String getDate() { return date; }
        public String getPhoto() { return photo; }
        public String getEmoticon() { return emoticon; }

    }
}
