/*
 * Shows a list of photo entries, each with a nickname, an id and an image downloaded from a URL.
 * The two search buttons clear the shared static list and send a "photo-find" request through the
 * ConnectActivity instance held in ConnectActivity.cContext. One button asks for "special"
 * entries; the other asks for the weekday chosen in the spinner, which starts on today's day.
 * ReceiveAdapter reads the same list object the buttons clear, so a notify after each change keeps
 * the RecyclerView in step. Each bind starts a background download, and the ImageView tag makes
 * sure only the latest URL's bitmap is shown.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GalleryActivity extends Activity {
    private static final String TAG = "GalleryActivity";

    /**
     * Set to this activity in onCreate.
     */
    public Context cContext;
    Button ButtonSpecial;
    Button ButtonChoose;
    Button ButtonBack;
    Spinner d_Week;

    /**
     * Spinner position for today: 0 is Sunday through 6 for Saturday, in the same order as
     * list_week.
     */
    public static Integer weekCode = 0;
    /**
     * English day name sent in weekday requests; it stays null until the spinner reports a
     * selection.
     */
    public static String dayOfWeek;

    /**
     * The adapter is built on this exact list object, so clearing or filling it changes what the
     * RecyclerView shows once it is notified. Being static, it outlives a single activity
     * instance.
     */
    static ArrayList<ReceiveItem> mMessageList = new ArrayList<>();
    RecyclerView mRecyclerView = null;
    /**
     * Reassigned on every onCreate, so it always refers to the adapter of the newest activity
     * instance.
     */
    static ReceiveAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        cContext = this;

        ButtonBack = findViewById(R.id.ButtonBack);
        ButtonSpecial = findViewById(R.id.ButtonSpecial);
        ButtonChoose = findViewById(R.id.ButtonChoose);

        //buttons

        ButtonBack.setOnClickListener(v -> finish());

        // The payload is "<defaultID>|special|", e.g. "id7|special|".
        ButtonSpecial.setOnClickListener(v -> {
            //recyclerview clear
            mMessageList.clear();
            // Without this notify, the RecyclerView would keep the old item count after the list
            // is emptied and could bind positions that no longer exist.
            mAdapter.notifyDataSetChanged();

            String e = ConnectActivity.defaultID + "|"+ "special" +"|";
            // Relies on ConnectActivity.cContext holding a live ConnectActivity; a null value or
            // another Context type makes this line throw.
            ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
            connectActivity.sendMessageToServer("photo-find", e);
        });

        ButtonChoose.setOnClickListener(v -> {
            //recyclerview clear
            mMessageList.clear();
            mAdapter.notifyDataSetChanged();

            // The payload uses the spinner's day, e.g. "id7|Wednesday|".
            String e = ConnectActivity.defaultID + "|" + dayOfWeek +"|";
            ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
            connectActivity.sendMessageToServer("photo-find", e);
        });

        //recyclerview
        mRecyclerView = (RecyclerView) findViewById(R.id.lv_message);
        // The click listeners above use mAdapter, which is only assigned here. Clicks are
        // delivered after onCreate returns, so the adapter exists by the time they run.
        mAdapter = new ReceiveAdapter(mMessageList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //spinner
        d_Week = findViewById(R.id.week_spinner);
        // Labels come from string resources and are added Sunday to Saturday, so each position
        // matches a weekCode value.
        List<String> list_week = new ArrayList<>();
        final String Sunday = getString(R.string.Week_Sunday);
        final String Monday = getString(R.string.Week_Monday);
        final String Tuesday = getString(R.string.Week_Tuesday);
        final String Wednesday = getString(R.string.Week_Wednesday);
        final String Thursday = getString(R.string.Week_Thursday);
        final String Friday = getString(R.string.Week_Friday);
        final String Saturday = getString(R.string.Week_Saturday);
        list_week.add(Sunday);
        list_week.add(Monday);
        list_week.add(Tuesday);
        list_week.add(Wednesday);
        list_week.add(Thursday);
        list_week.add(Friday);
        list_week.add(Saturday);
        ArrayAdapter<String> adapter_week = new ArrayAdapter<>(this, R.layout.spinner_item, list_week);
        adapter_week.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        d_Week.setAdapter(adapter_week);
        d_Week.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The == test compares references. It matches because getItemAtPosition returns
                // the same String objects that were added to list_week. Each localized label is
                // mapped to a fixed English day name for the request.
                if(d_Week.getItemAtPosition(i) == Sunday) {
                    dayOfWeek  = "Sunday";
                } else if(d_Week.getItemAtPosition(i) == Monday) {
                    dayOfWeek  = "Monday";
                } else if(d_Week.getItemAtPosition(i) == Tuesday) {
                    dayOfWeek  = "Tuesday";
                } else if(d_Week.getItemAtPosition(i) == Wednesday) {
                    dayOfWeek  = "Wednesday";
                } else if(d_Week.getItemAtPosition(i) == Thursday) {
                    dayOfWeek  = "Thursday";
                } else if(d_Week.getItemAtPosition(i) == Friday) {
                    dayOfWeek  = "Friday";
                } else if(d_Week.getItemAtPosition(i) == Saturday) {
                    dayOfWeek  = "Saturday";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and the switch shifts it down to 0–6.
        // For example, Wednesday gives 4, then weekCode 3, then spinner position 3, which is the
        // Wednesday label.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (today) {
            case Calendar.SUNDAY:
                weekCode = 0;
                break;
            case Calendar.MONDAY:
                weekCode = 1;
                break;
            case Calendar.TUESDAY:
                weekCode = 2;
                break;
            case Calendar.WEDNESDAY:
                weekCode = 3;
                break;
            case Calendar.THURSDAY:
                weekCode = 4;
                break;
            case Calendar.FRIDAY:
                weekCode = 5;
                break;
            case Calendar.SATURDAY:
                weekCode = 6;
                break;

        }
        // Preselects today so that the weekday button searches the current day unless the user
        // picks another.
        d_Week.setSelection(weekCode);

        setTitle(R.string.title_activity_gallery);
    }

    /**
     * One result row: the image is loaded from limageurl, and the text is shown as "nickname(id)".
     */
    public static class ReceiveItem {
        public String limageurl;
        public String lunicall_id;
        public String lunicall_nickname;

        public ReceiveItem(String limageurl, String lunicall_id, String lunicall_nickname) {
            this.limageurl = limageurl;
            this.lunicall_id = lunicall_id;
            this.lunicall_nickname = lunicall_nickname;
        }

        public String getimageurl() {
            return limageurl;
        }
    }

    public class ReceiveAdapter extends RecyclerView.Adapter<ReceiveAdapter.ViewHolder> {

        Context mContext = null;
        LayoutInflater mLayoutInflater = null;
        private ArrayList<ReceiveItem> m_oData = null;
        static final int Layout = R.layout.find_photo_list;

        /**
         * Downloads one image on a background thread; onPostExecute then runs on the UI thread to
         * put it into the row.
         */
        public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

            private String url;
            private String unicall_id, unicall_nickname;
            private ImageView imageView;

            public ImageLoadTask(String url, ImageView imageView) {
                this.url = url;
                this.imageView = imageView;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Opens the connection, decodes the response stream straight into a Bitmap,
                    // then closes the stream and disconnects.
                    URL urlConnection = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection)urlConnection.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A sample size of 1 decodes the image at full resolution, with no
                    // downscaling.
                    opts.inSampleSize = 1;
                    Bitmap myBitmap = BitmapFactory.decodeStream(input, null, opts);
                    input.close();
                    connection.disconnect();
                    return myBitmap;

                } catch (Exception e) {
                    // Any failure (a bad URL, network or stream errors) is printed, and the task
                    // returns null.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A null result clears the image, so a failed load leaves the row without a
                // picture. A row rebound to another item since then is left to that item's load.
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(result);
            }
        }

        // 커스텀 뷰홀더(item layout 메모리 힙에)
        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Its tag holds the URL of the item currently bound to this holder; onPostExecute
             * checks the tag before setting a bitmap.
             */
            ImageView oimageurl;
            TextView name;

            ViewHolder(View itemView) {
                super(itemView);
                oimageurl = itemView.findViewById(R.id.image_url);
                name = itemView.findViewById(R.id.user_id);
            }
        }

        //생성자에서 데이터 리스트 객체를 전달 받음
        public ReceiveAdapter(ArrayList<ReceiveItem> list) {
            m_oData = list;
        }

        // 아이템 뷰를 위한 뷰홀더 객체 생성하여 리턴
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false because the RecyclerView attaches the row view
            // itself.
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.find_photo_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            ReceiveItem item = m_oData.get(position);

            // A new download starts on every bind, including when a recycled holder is rebound,
            // which first drops the photo of the item it showed before.
            if (!item.limageurl.equals(holder.oimageurl.getTag())) holder.oimageurl.setImageBitmap(null);
            // The tag must be set before the task starts. Example: a holder bound to URL A and
            // then rebound to URL B has tag B, so when A's download finishes, its bitmap is
            // ignored.
            holder.oimageurl.setTag(item.limageurl);
            new ImageLoadTask(item.limageurl, holder.oimageurl).execute();
            // E.g. nickname "nick" and id "id7" show as "nick(id7)".
            holder.name.setText(item.lunicall_nickname+"("+item.lunicall_id+")");
        }

        @Override
        public int getItemCount() {
            // Read live from the shared list, so the count reflects the last clear or fill once
            // notified.
            return m_oData.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids change whenever rows shift.
            return position;
        }

    }

}
