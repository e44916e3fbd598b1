/*
 * Lists group members with check marks and acts on the group named in GroupTalkActivity.groupName
 * through the ConnectActivity instance. Tapping a row flips its check flag and redraws it. The
 * edit button sends the checked members as "group-edit" and closes. The delete button only opens a
 * confirm dialog when a checked row carries the user's own id, and it sends "group-delete" only
 * after the user confirms. The favorite button sends "group-favorite" and empties the list.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GroupEditActivity extends Activity {

    private static final String TAG = "GroupEditActivity";

    /**
     * Created anew in each onCreate and wrapped by mAdapter, so row views always reflect these
     * objects.
     */
    static ArrayList<ReceiveItem> mMessageList;
    static ReceiveAdapter mAdapter;
    Button ButtonFavorite;
    Button ButtonEdit;
    Button ButtonDelete;
    /**
     * Becomes true only when a checked row has ConnectActivity.defaultID; it controls whether the
     * delete dialog appears.
     */
    private boolean deleteState = false;
    public static Context cContext;
    public static String receiveID;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        cContext = this;

        ButtonFavorite = (Button)findViewById(R.id.ButtonFavorite);
        ButtonEdit = (Button)findViewById(R.id.ButtonEdit);
        ButtonDelete = (Button)findViewById(R.id.ButtonDelete);
        receiveID = ConnectActivity.defaultID;

        //즐겨찾기
        ButtonFavorite.setOnClickListener((View v) -> {
            // Payload "<userID>|<groupName>|", e.g. "id7|g1|".
            String e = receiveID + "|" + GroupTalkActivity.groupName + "|";
            ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
            connectActivity.sendMessageToServer("group-favorite", e);
            mMessageList.clear();
            mAdapter.notifyDataSetChanged();
        });


        //그룹원 초대
        ButtonEdit.setOnClickListener((View v) -> {
            // Appends "name|ID|" for each checked row in list order. With rows ("n1","a1") and
            // ("n2","a2") checked in group "g1", the result is "g1|n1|a1|n2|a2|". If no rows are
            // checked, only "g1|" is sent.
            String e = GroupTalkActivity.groupName + "|";
            for (int g = 0; g < mMessageList.size(); g++) {
                if(mMessageList.get(g).check) {
                    e =  e + mMessageList.get(g).name + "|" + mMessageList.get(g).ID + "|";
                }
            }
            ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
            connectActivity.sendMessageToServer("group-edit", e);
            Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
            finish();
        });

        //그룹 삭제
        ButtonDelete.setOnClickListener((View v) -> {
            // Reset before scanning; if the user's own row is not checked, the click returns
            // without any dialog.
            deleteState = false;
            for (int g = 0; g < mMessageList.size(); g++) {
                if(mMessageList.get(g).check && mMessageList.get(g).ID.equals(ConnectActivity.defaultID)) {
                    deleteState = true;
                    break;
                }
            }
            if (!deleteState) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(GroupEditActivity.this);
            builder.setTitle(R.string.text_builder1);
            // The "no" button does nothing except let the dialog dismiss.
            builder.setNegativeButton(R.string.text_no, (dialog, id) -> {
            });
            builder.setPositiveButton(R.string.text_yes, (dialog, id) -> {
                // Payload "<groupName>|<userID>|", e.g. "g1|id7|".
                String e = GroupTalkActivity.groupName + "|" + ConnectActivity.defaultID + "|";
                ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
                connectActivity.sendMessageToServer("group-delete", e);
                Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
                deleteState = false;
                finish();
            });
            builder.show();
        });

        setTitle(R.string.GroupEditActivity_title);

        mListView = (ListView) findViewById(R.id.lv_message);
        // The list starts empty here, and replacing the static list and adapter drops rows from
        // any earlier instance.
        mMessageList = new ArrayList<>();
        mAdapter = new ReceiveAdapter(this, mMessageList);

        mListView.setAdapter(mAdapter);

        //listview 터치시 체크 전환
        AdapterView.OnItemClickListener chk_On = (parent, view, position, id) -> {
            // getView reads check from the item each time, so the notify redraws this row's
            // checkbox in its new state.
            mMessageList.get(position).check = !mMessageList.get(position).check;
            mAdapter.notifyDataSetChanged();
        };
        mListView.setOnItemClickListener(chk_On);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without sending anything.
        finish();
    }

    static class ReceiveItem {
        public String name;
        public String ID;
        public Boolean check;

        public ReceiveItem(String name, String ID, Boolean check) {
            this.name = name;
            this.ID = ID;
            this.check = check;
        }
    }

    /**
     * ListView adapter whose rows show a member's name and ID and a checkbox mirroring the item's
     * check flag.
     */
    public class ReceiveAdapter extends ArrayAdapter<ReceiveItem> {

        Context context;
        List<ReceiveItem> list;
        static final int Layout = R.layout.member_item;

        public ReceiveAdapter(Context context, List<ReceiveItem> list) {
            super(context, R.layout.member_item, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemBox box;

            // A new row is inflated only when there is no view to recycle. Its ItemBox is stored
            // in the tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.member_item, null);
                box = new ItemBox(convertView);
                convertView.setTag(box);
            } else {
                box = (ItemBox) convertView.getTag();
            }
            box.name.setText(list.get(position).name);
            box.ID.setText(list.get(position).ID);
            // The checkbox is set from the model on every call, so a recycled row never keeps the
            // previous item's check state.
            box.check.setChecked(list.get(position).check);

            return convertView;
        }

        /**
         * Holds the views of one row, looked up once when the row is inflated.
         */
        class ItemBox {
            LinearLayout background;
            LinearLayout backfilm;
            TextView name;
            TextView ID;
            CheckBox check;

            public ItemBox(View itemView) {
                background = (LinearLayout) itemView.findViewById(R.id.item_background);
                backfilm = (LinearLayout) itemView.findViewById(R.id.backfilm);
                name = (TextView) itemView.findViewById(R.id.name);
                ID = (TextView) itemView.findViewById(R.id.ID);
                check = (CheckBox) itemView.findViewById(R.id.checkbox);
            }

        }

    }

}
