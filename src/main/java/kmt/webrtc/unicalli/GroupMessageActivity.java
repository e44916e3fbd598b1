/*
 * Runs a group chat screen. A static message list is drawn by an adapter that puts the user's own
 * messages on the right and others' on the left, shows emoticons, turns a bracketed token into an
 * inline image and loads remote photos in background tasks. Sending, leaving and the first send on
 * each screen pass a "|"-terminated text to ConnectActivity.sendMessageToServer under a command
 * name. A picked picture is saved as a JPEG, its file name kept in the static imageName and
 * uploaded. The chosen emoticon travels in the static EmoticonNo, and both statics go into the
 * next sent message and are then reset to empty.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class GroupMessageActivity extends Activity {
    File tempSelectFile;
    /**
     * File name of the last picked image, or empty for none. It becomes the third field of the
     * next group-send and is cleared after sending or when the upload fails.
     */
    public static String imageName = "";
    public static TextView messengerCount, messengerID, textName;
    Button ButtonBack, ButtonSend, ButtonFile, ButtonEmoticon;
    public static ListView nListView;
    /**
     * Emoticon code "1" to "7" selecting drawables emo_1 to emo_7, or empty for none. It is read
     * when the chooser returns and becomes the fourth field of the next group-send.
     */
    public static String EmoticonNo = "";
    /**
     * Set to the activity in onCreate; the adapter passes it to textToImage to read preferences
     * and resources.
     */
    public static Context cContext;
    EditText messageEditText;
    public static String groupName;

    private boolean group_fcm = true; //グループのFCMメッセージの送信有無

    /**
     * Static, so it refers to the adapter of the most recently created screen, which draws
     * nMessageList.
     */
    static TalkAdapter nAdapter;
    /**
     * One chat message. A photo of "NOT" in any letter case marks a text message; any other
     * non-empty photo is an image URL that ImageLoadTask downloads. The emoticon is a code "1" to
     * "7" or empty.
     */
    static class TalkItem{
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
        public String getId(){
            return this.id;
        }
        public String getContent(){
            return this.content;
        }
        public String getDate(){
            return this.date;
        }
        public String getPhoto(){
            return this.photo;
        }
        public String getEmoticon(){
            return this.emoticon;
        }
    }

    /**
     * Replaced by a new list in each onCreate and shared with nAdapter, so items added here appear
     * after nAdapter.notifyDataSetChanged().
     */
    static ArrayList<TalkItem> nMessageList;

    /**
     * Draws each TalkItem into a talk_list row, reusing recycled rows through the ItemBox stored
     * in the row's tag.
     */
    public class TalkAdapter extends ArrayAdapter<TalkItem> {
        final static int Layout = R.layout.talk_list;

        Context context;
        private ArrayList<TalkItem> list;

        public TalkAdapter(Context context, ArrayList<TalkItem> list) {
            super(context, Layout, list);
            this.context = context;
            this.list = list;
        }

        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups.
         */
        class ItemBox{
            LinearLayout background;
            TextView rContent;
            TextView sContent;
            TextView date;
            ImageView emoticon;
            ImageView imageSelected;

            public ItemBox(View convertView){
                background = convertView.findViewById(R.id.talk_list_back);
                rContent = convertView.findViewById(R.id.talk_receive);
                sContent = convertView.findViewById(R.id.talk_send);
                date = convertView.findViewById(R.id.talk_date);
                emoticon = (ImageView) convertView.findViewById(R.id.emoticon);
                imageSelected = convertView.findViewById(R.id.imageSelected);
            }
        }

        /**
         * Binds one message by setting the emoticon, side, text, date and photo of the row in that
         * order. Every field is reset, because a recycled row still carries the last message it
         * showed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemBox itemBox;
            if (convertView == null){
                convertView = ((Activity)context).getLayoutInflater().inflate(Layout,null);
                itemBox = new ItemBox(convertView);
                convertView.setTag(itemBox);
            } else {
                itemBox = (ItemBox)convertView.getTag();
            }

            if(!TextUtils.isEmpty(list.get(position).getEmoticon())) {
                itemBox.emoticon.setVisibility(View.VISIBLE);
                switch (list.get(position).getEmoticon()) {
                    case "1":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_1);
                        break;
                    case "2":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_2);
                        break;
                    case "3":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_3);
                        break;
                    case "4":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_4);
                        break;
                    case "5":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_5);
                        break;
                    case "6":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_6);
                        break;
                    case "7":
                        itemBox.emoticon.setBackgroundResource(R.drawable.emo_7);
                        break;
                }
            } else {
              // Resource 0 removes the background, so a recycled row does not keep an earlier
              // message's emoticon.
              itemBox.emoticon.setBackgroundResource(0);
            }

            // A message whose id equals ConnectActivity.defaultID is the user's own and goes right
            // in the send view. Any other id goes left in the receive view.
            if(list.get(position).getId().equals(ConnectActivity.defaultID)){
                itemBox.background.setGravity(Gravity.RIGHT);
                // Text messages go through textToImage so a "[...]" token can show as an image.
                // For photo messages the content is set as plain text next to the image.
                if(list.get(position).getPhoto().equalsIgnoreCase("NOT")) {
                    itemBox.sContent.setVisibility(View.VISIBLE);
                    itemBox.rContent.setVisibility(View.GONE);
                    itemBox.sContent.setText(textToImage(list.get(position).getContent(), cContext));
                } else {
                    itemBox.sContent.setVisibility(View.GONE);
                    itemBox.rContent.setVisibility(View.GONE);
                    itemBox.sContent.setVisibility(View.VISIBLE);
                    itemBox.sContent.setText(list.get(position).getContent());
                }
            }else{
                itemBox.background.setGravity(Gravity.LEFT);
                if(list.get(position).getPhoto().equalsIgnoreCase("NOT")) {
                    itemBox.sContent.setVisibility(View.GONE);
                    itemBox.rContent.setVisibility(View.VISIBLE);
                    itemBox.rContent.setText(textToImage(list.get(position).getContent(), cContext));
                }else{
                    itemBox.sContent.setVisibility(View.GONE);
                    itemBox.rContent.setVisibility(View.GONE);
                    itemBox.rContent.setVisibility(View.VISIBLE);
                    itemBox.rContent.setText(list.get(position).getContent());
                }
            }

            // The date string is shown exactly as stored in the item.
            itemBox.date.setText(list.get(position).getDate());

            // A row reused for another photo drops its old image, and only the download for its own
            // photo may fill it.
            if (!list.get(position).getPhoto().equals(itemBox.imageSelected.getTag())) itemBox.imageSelected.setImageBitmap(null);
            // The tag records which photo this row now shows; ImageLoadTask compares against it
            // before setting its bitmap.
            itemBox.imageSelected.setTag(list.get(position).getPhoto());
            // An empty photo or "NOT" starts no download, so the row keeps the cleared image.
            if(!TextUtils.isEmpty(list.get(position).getPhoto()) && !list.get(position).getPhoto().equalsIgnoreCase("NOT"))
                new ImageLoadTask(list.get(position).getPhoto(), itemBox.imageSelected).execute();

            return convertView;
        }

        /**
         * Downloads one photo URL off the main thread and hands the decoded bitmap to the
         * ImageView on the main thread.
         */
        public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
            private String url;
            private ImageView imageView;

            public ImageLoadTask(String url, ImageView imageView){
                this.url = url;
                this.imageView = imageView;
            }

            @Override
            protected Bitmap doInBackground(Void... params){
                try{
                    URL urlImage = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) urlImage.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Sample size 2 halves each side, so a 1200x800 photo decodes as 600x400, a
                    // quarter of the pixels.
                    opts.inSampleSize = 2;
                    Bitmap myBitmap = BitmapFactory.decodeStream(input, null, opts);
                    input.close();
                    connection.disconnect();
                    return myBitmap;
                } catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Bitmap result){
                super.onPostExecute(result);
                // If the row was rebound to another photo while downloading, its tag differs and
                // this stale bitmap is dropped.
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Wires the buttons and the list. groupName is copied from GroupTalkActivity.groupName, which
     * the group list sets before starting this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_message);

        cContext = this;

        ButtonBack = findViewById(R.id.ButtonBack);
        ButtonFile = findViewById(R.id.ButtonFile);
        ButtonSend = findViewById(R.id.ButtonSend);
        ButtonEmoticon = findViewById(R.id.ButtonEmoticon);
        textName = findViewById(R.id.textName);
        messengerCount = findViewById(R.id.messengerCount);

        groupName = GroupTalkActivity.groupName;

        messengerID = findViewById(R.id.messengerID);

        messageEditText = findViewById(R.id.message_input);

        // Leaving tells the server "group-end" with the group name followed by "|".
        ButtonBack.setOnClickListener(view -> {
            String gname = groupName + "|";
            ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("group-end", gname);

            finish();
        });

        // Opens an image picker with request code 1; the result is handled in onActivityResult.
        ButtonFile.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        });

        // Resets the button icon to the plain emoticon, then opens the chooser with request code 2
        // and type "group". The picked icon is shown when it returns.
        ButtonEmoticon.setOnClickListener(view -> {
            ButtonEmoticon.setBackgroundResource(R.drawable.emo);

            Intent intent = new Intent(GroupMessageActivity.this, EmoticonActivity.class);
            intent.putExtra("type", "group");
            startActivityForResult(intent, 2);
        });

        // An empty text sends nothing, even with a pending image or emoticon. Fields are joined as
        // group|text|image|emoticon|, so "hi" with emoticon 3 and no image in group "team" becomes
        // "team|hi||3|".
        ButtonSend.setOnClickListener(view -> {
            String message = messageEditText.getText().toString();
            if(!message.equals("")){
                String smessage = groupName + "|" + message + "|" + GroupMessageActivity.imageName + "|" + GroupMessageActivity.EmoticonNo + "|";
                ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("group-send", smessage);
                messageEditText.setText("");

                // Clears the attachments so the next message does not repeat them.
                GroupMessageActivity.imageName = "";
                GroupMessageActivity.EmoticonNo = "";
                ButtonEmoticon.setBackgroundResource(R.drawable.emo);

                // the group FCM request is sent only once per screen
                if (group_fcm) {
                    String gname = groupName + "|";
                    ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("group-fcm", gname);

                    group_fcm = false;
                }
            }
        });

        nListView = findViewById(R.id.message_coming);

        nMessageList = new ArrayList<>();

        nAdapter = new TalkAdapter(this,nMessageList);
        nListView.setAdapter(nAdapter);

        nMessageList.clear();
        nAdapter.notifyDataSetChanged();

        setTitle(R.string.GroupMemberActivity_title);
    }

    /**
     * Only the first "[" and the first "]" count. For "hi [smile]" start is 3 and end is 9, so the
     * key "[smile]" is looked up in the "emotion" preferences and the span covers characters 3 to
     * 9. An unknown key gives id 0, whose resource lookup throws and is caught, leaving the text
     * plain.
     */
    public SpannableString textToImage(String content, Context context){
        SpannableString builder = new SpannableString(content);
        if((content.indexOf("[",0)!=-1) && (content.indexOf("]",0))!=-1) {
            int start = content.indexOf("[", 0);
            int end = content.indexOf("]", 0);
            int id = context.getSharedPreferences("emotion", Context.MODE_PRIVATE).getInt(content.substring(start, end + 1), 0);
                try {
                    Drawable drawable = context.getResources().getDrawable(id);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        builder.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception e) {
                }
        }
        return builder;
    }

    /**
     * The system back key behaves like the Back button and sends "group-end" before closing.
     */
    @Override
    public void onBackPressed() {
        String gname = groupName + "|";
        ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("group-end", gname);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int checkEmoticon = -1;

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            InputStream in = null;

            // A pick made with multiple selection comes as clip data; its first image is taken.
            Uri uri = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();

            try {
                in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap img = BitmapFactory.decodeStream(in, null, options);
                in.close();

                // The file name is defaultID followed by fourteen digits from year to second and
                // ".jpg". That same name is stored in imageName for the next message.
                String savefile = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                tempSelectFile = new File(getFilesDir() + "//" + ConnectActivity.defaultID + savefile + ".jpg");
                imageName = ConnectActivity.defaultID + savefile + ".jpg";

                FileOutputStream fos = new FileOutputStream(tempSelectFile);

                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // The saved file is passed to MessageTalkActivity.FileUpload and also to
                // ImageUpload below.
                MessageTalkActivity.FileUpload.send2Server(tempSelectFile);
                ImageUpload.send2Server(tempSelectFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // EmoticonNo "N" maps to index N-1, which selects emo_N, so "4" shows emo_4 on the button.
        // Any other value leaves checkEmoticon at -1 and the icon unchanged.
        if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            try {
                switch (EmoticonNo) {
                    case "1":
                        checkEmoticon = 0;
                        break;
                    case "2":
                        checkEmoticon = 1;
                        break;
                    case "3":
                        checkEmoticon = 2;
                        break;
                    case "4":
                        checkEmoticon = 3;
                        break;
                    case "5":
                        checkEmoticon = 4;
                        break;
                    case "6":
                        checkEmoticon = 5;
                        break;
                    case "7":
                        checkEmoticon = 6;
                        break;
                }

                switch (checkEmoticon) {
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
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a file as multipart form field "files" with type image/jpeg. The call is queued with
     * OkHttp, so send2Server returns at once and the callbacks run on a background thread.
     */
    public static class ImageUpload{
        public static String result;

        public static void send2Server(File file){
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("files",file.getName(),RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.upload-host.example/unicallserver/user_upload/upload_group.php")
                    .post(requestBody)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // The next message then names no image that never reached the server.
                    imageName = "";
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Keeps the response body text in the static result, overwriting any earlier
                    // reply.
                    result = response.body().string();
                }
            });
        }
    }
}
