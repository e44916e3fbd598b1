/*
 * Shows a checkbox list of contacts and turns the checked entries into a delete request, a call or
 * a chat, depending on the mode held in ConnectActivity.contactState. ReceiptAdapter binds each
 * ReceiptItem to a row and flips the item's check flag on each click, so the buttons read the
 * selection from mMessageList, not from the views. The Doing button takes the first checked entry
 * as callee, dispatches on the mode, then clears the mode and finishes. Every request goes through
 * the ConnectActivity held in ConnectActivity.cContext, which the casts require to be a
 * ConnectActivity.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends Activity{
    private static final String TAG = "ContactActivity";
    /**
     * Set by the Doing button: callee and receiveID get the first checked ID, and callee2 gets the
     * second one in 3way mode.
     */
    public static String callee;
    public static String callee2;
    public static String receiveID;
    /**
     * In this file, talk and chat are only ever set to false, by VoIP and by the chat branch.
     */
    public static boolean talk = false;
    public static boolean chat = false;

    Button ButtonDoing,ButtonDelete,ButtonAdd;
    /**
     * Points at the most recently created instance, since each onCreate overwrites it.
     */
    public static Context cContext;
    /**
     * Both are static but are replaced by a new adapter and an empty list in every onCreate, and
     * nothing in this file adds items.
     */
    static ReceiptAdapter mAdapter;
    static ArrayList<ReceiptItem> mMessageList;
    private ListView mListView;
    /**
     * Index of the first checked row, so threeWay starts its scan right after it.
     */
    private Integer calleeCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        cContext = this;

        ButtonDoing = (Button)findViewById(R.id.ButtonDoing);
        ButtonDelete = (Button)findViewById(R.id.ButtonDelete);
        ButtonAdd = (Button)findViewById(R.id.ButtonAdd);

        ButtonDelete.setOnClickListener(view -> {
            // The payload is the own ID, then each checked ID, each ending in "|". With own ID A
            // and rows B and D checked it is "A|B|D|". With nothing checked it is still sent as
            // "A|".
            String delete_array = ConnectActivity.defaultID + "|";
            for(int i = 0; i < mMessageList.size(); i++){
                if(mMessageList.get(i).check){
                    delete_array += mMessageList.get(i).ID + "|";
                }
            }
            ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("favorite-delete",delete_array);
            Toast.makeText(ContactActivity.this.getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
            finish();
        });

        ButtonAdd.setOnClickListener(view -> {
           Intent intent = new Intent(ContactActivity.this, ContactAddActivity.class);
           startActivity(intent);
           finish();
        });

        ButtonDoing.setOnClickListener(view -> {
            // A null mode means no menu action was chosen, so nothing is sent and the activity
            // stays open.
            if (ConnectActivity.contactState != null) {
                // Each press starts with no callee of its own. The first checked entry in list order
                // becomes callee and receiveID. calleeCount keeps its index so threeWay looks only
                // past it.
                callee = null;
                callee2 = null;
                for(int i = 0; i < mMessageList.size(); i++){
                    if(mMessageList.get(i).check){
                        receiveID = mMessageList.get(i).ID;
                        callee = mMessageList.get(i).ID;
                        calleeCount = i;
                        break;
                    }
                }
                // This returns before contactState is cleared and before finish, so the user can
                // check an entry and press again.
                if(callee == null) {
                    Toast.makeText(ContactActivity.this.getApplicationContext(), R.string.check_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // A mode that matches none of these branches sends nothing but still clears the
                // mode and closes the screen.
                if(ConnectActivity.contactState.equals("talk")) {
                    VoIP();
                }else if(ConnectActivity.contactState.equals("video")){
                    twoWay();
                }else if(ConnectActivity.contactState.equals("3way")) {
                    // threeWay sets callee2 only when a second entry is checked.
                    threeWay();
                    // The early return keeps the mode and the screen. For example, with rows 2 and
                    // 5 checked, callee is row 2, calleeCount is 2, and threeWay finds row 5 as
                    // callee2.
                    if(callee2 == null){
                        Toast.makeText(ContactActivity.this.getApplicationContext(), R.string.check_items, Toast.LENGTH_LONG).show();
                        return;
                    }
                }else if(ConnectActivity.contactState.equals("chat")){
                    // startActivity only queues the launch, and the new activity is created after
                    // this handler returns. So the static fields set below are already in place
                    // when it starts.
                    Intent chatIntent = new Intent(ContactActivity.this, MessageTalkActivity.class);
                    startActivity(chatIntent);
                    MessageTalkActivity.EmoticonNo = "";
                    MessageTalkActivity.receiveID = receiveID;
                    // The chat request carries only the partner ID, for example "B|".
                    String chatMessage = receiveID + "|";
                    ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("message-talk", chatMessage);
                    chat = false;
                }
                // Clearing the mode makes the next visit start with no action chosen.
                ConnectActivity.contactState = null;
                finish();
            } else {
                Toast.makeText(ContactActivity.this.getApplicationContext(), R.string.select_menu, Toast.LENGTH_LONG).show();
            }
        });

        mListView = (ListView) findViewById(R.id.lv_message);
        mMessageList   = new ArrayList<>();
        mAdapter = new ReceiptAdapter(this,mMessageList);
        mListView.setAdapter(mAdapter);
        this.setTitle(R.string.FavoriteActivity_title);
    }


    public void onStop(){
        super.onStop();
    }
    public void onBackPressed() {
        // Back also clears the mode, which cancels the pending action instead of keeping it for
        // the next visit.
        ConnectActivity.contactState = null;
        finish();
    }

    public void VoIP() {
        // receiveID and callee hold the same ID after the Doing loop, so either one names the
        // first checked entry.
        ConnectActivity.callee = receiveID;
        ((ConnectActivity)ConnectActivity.cContext).VoIPCall();
        talk = false;
    }
    public void twoWay() {
        ConnectActivity.callee = receiveID;
        ((ConnectActivity)ConnectActivity.cContext).twoWayCall();
    }
    // Calls only when a second checked entry follows the first one
    private void threeWay(){
        // The scan starts past calleeCount so the first callee cannot be picked again. If no later
        // row is checked, no call is made and callee2 stays null.
        for(int i = calleeCount + 1; i < mMessageList.size(); i++){
            if(mMessageList.get(i).check){
                callee2 = mMessageList.get(i).ID;
                ConnectActivity.callee = receiveID;
                ((ConnectActivity)ConnectActivity.cContext).threeWayCall();
                return;
            }
        }
    }

    /**
     * Each row shows one ReceiptItem. The list passed in is kept and read by index, and it is the
     * same list that the buttons scan.
     */
    public class ReceiptAdapter extends ArrayAdapter<ReceiptItem> {
        static final int Layout = R.layout.favorite_item;

        Context context;
        List<ReceiptItem> list;

        public ReceiptAdapter(Context context, List<ReceiptItem> list) {
            super(context, Layout,list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated only when convertView is null, and its
            // ItemBox is kept in the tag so later binds skip the findViewById lookups.
            View view = convertView;
            ItemBox box;

            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(R.layout.favorite_item, null);
                box = new ItemBox(view);
                view.setTag(box);
            } else {
                box = (ItemBox) view.getTag();
            }
            box.message.setText(list.get(position).message);
            box.name.setText(list.get(position).name);
            box.ID.setText(list.get(position).ID);
            // Both the checked state and the listener are set again on every bind, so a recycled
            // row shows and toggles the item at its current position.
            box.checkbox.setChecked(list.get(position).check);

            box.checkbox.setOnClickListener(view1 -> {
                // The CheckBox toggles its own display, and this keeps the item's flag in step
                // with it.
                if(!list.get(position).check) {
                    list.get(position).check = true;
                }else{
                    list.get(position).check = false;
                }
            });
            return view;
        }

        /**
         * Caches the view lookups of one inflated row.
         */
        class ItemBox {
            LinearLayout background,backfilm;
            TextView message;
            TextView name;
            TextView ID;
            CheckBox checkbox;

            public ItemBox(View v) {
                background = (LinearLayout)v.findViewById(R.id.item_background);
                backfilm = (LinearLayout)v.findViewById(R.id.backfilm);
                message = (TextView)v.findViewById(R.id.message);
                name = (TextView)v.findViewById(R.id.name);
                ID = (TextView)v.findViewById(R.id.ID);
                checkbox = (CheckBox)v.findViewById(R.id.checkbox);
            }
        }
    }
    static class ReceiptItem {
        boolean check;
        public String message;
        public String name;
        public String ID;
        /**
         * The check argument is a Boolean that is unboxed into the field, so passing null throws
         * NullPointerException.
         */
        public ReceiptItem(Boolean check, String message, String name,String ID) {
            this.check = check;
            this.message = message;
            this.name = name;
            this.ID = ID;
        }
    }
}
