/*
 * Lists groups under an ad banner and routes a tap on a group to one of three actions. The tapped
 * name is stored in the static groupName before any screen opens, because GroupMessageActivity
 * reads it in onCreate. Each action also sends the server a command with the name followed by "|".
 * The lecture flag comes first, then the edit flag set by the Edit button, and otherwise the group
 * chat opens. The class adds no rows itself; it exposes the static list and adapter that hold
 * them.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class GroupTalkActivity extends Activity {
    Button ButtonBack, ButtonEdit, ButtonCreate;
    public static String groupName;
    private ListView mListView;
    /**
     * Set by the Edit button and cleared by the next row tap, so only one tap opens the edit
     * screen.
     */
    private boolean makeState = false;
    public static Context cContext;

    static ReceiptAdapter mAdapter;
    /**
     * The constructor takes name, open, content, which is not the order the fields are declared
     * in.
     */
    static class ReceiptItem{
        public String name;
        public String content;
        public String open;

        public ReceiptItem(String name, String open, String content) {
            this.name = name;
            this.content = content;
            this.open = open;
        }
    }

    /**
     * Shared with mAdapter, so rows added here show after mAdapter.notifyDataSetChanged().
     */
    static ArrayList<ReceiptItem> mMessageList;

    /**
     * Fills each message_item row with the item's name, open and content texts, reusing recycled
     * rows through the ItemBox in their tag.
     */
    public class ReceiptAdapter extends ArrayAdapter<ReceiptItem> {
        final static int Layout = R.layout.message_item;

        Context context;
        List<ReceiptItem> list;

        public ReceiptAdapter(Context context, List<ReceiptItem> list) {
            super(context, Layout, list);
            this.context = context;
            this.list = list;
        }

        class ItemBox{
            LinearLayout background;
            TextView name;
            TextView open;
            TextView content;

            public ItemBox(View convertView){
                background = convertView.findViewById(R.id.item_background);
                name = convertView.findViewById(R.id.name);
                open = convertView.findViewById(R.id.open);
                content = convertView.findViewById(R.id.content);
            }
        }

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

            itemBox.name.setText(list.get(position).name);
            itemBox.open.setText(list.get(position).open);
            itemBox.content.setText(list.get(position).content);

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_talk);

        cContext = this;

        ButtonBack = findViewById(R.id.ButtonBack);
        ButtonEdit = findViewById(R.id.ButtonEdit);
        ButtonCreate = findViewById(R.id.ButtonCreate);

        ButtonBack.setOnClickListener(view -> finish());

        ButtonEdit.setOnClickListener(view -> makeState = true);

        ButtonCreate.setOnClickListener(view -> startActivity(new Intent(this, GroupCreateActivity.class)));

        // The banner declared in the layout is loaded with a default ad request.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


        setTitle(R.string.GroupTalkActivity_title);

        mListView = findViewById(R.id.lv_message);
        mMessageList = new ArrayList<>();

        mAdapter = new ReceiptAdapter(this,mMessageList);
        mListView.setAdapter(mAdapter);

        // A tap chooses one action: with ConnectActivity.lectureState it starts a caster call and
        // sends "group-lecture", with makeState it opens GroupEditActivity and sends
        // "group-member", and otherwise it opens the chat and sends "group-talk".
        AdapterView.OnItemClickListener itemListener = (parent, itemView, position, id) -> {
            groupName = mMessageList.get(position).name;

            if(ConnectActivity.lectureState) {
                ((ConnectActivity) ConnectActivity.cContext).casterCall();
                String gname = groupName + "|";
                ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("group-lecture", gname);

                // Lecture mode applies to one tap only, so the next tap goes back to the usual
                // actions.
                ConnectActivity.lectureState = false;
            }
            else if(makeState){
                Intent intent = new Intent(this, GroupEditActivity.class);
                startActivity(intent);
                String gname = groupName + "|";
                ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("group-member", gname);

                makeState = false;
            }else {
                // Clears any emoticon left from an earlier chat so the new screen starts without
                // one.
                GroupMessageActivity.EmoticonNo = "";

                Intent intent = new Intent(this, GroupMessageActivity.class);
                startActivity(intent);

                String gname = groupName + "|";
                ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("group-talk", gname);
            }
        };
        mListView.setOnItemClickListener(itemListener);
    }
}
