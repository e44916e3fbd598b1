/*
 * Shows received messages as a checkable list and forwards the user's choices to a server through
 * the ConnectActivity instance stored in ConnectActivity.cContext. The favourites, delete and
 * row-tap handlers each build a pipe-delimited payload and pass it to sendMessageToServer under a
 * command name. The row tap also opens MessageTalkActivity. ReceiptAdapter draws each ReceiptItem
 * in mMessageList. Each row checkbox flips that item's check flag, which the delete handler reads.
 * mMessageList and mAdapter are static, so the list and its adapter are reached through the class
 * rather than through an instance.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * MessageBoxActivity
 *    表示するアクティビティ（MessageBox）
 ***************************************************************************/
public class MessageBoxActivity extends Activity {

    private static final String TAG = "MessageBox";

    //コンテキスト格納用
    public static Context cContext = null;
    /**
     * ID of the last tapped row; it is copied into MessageTalkActivity.receiveID.
     */
    private static String receiveID;
    private ListView mListView;
    /**
     * Recreated empty in every onCreate. The adapter shows this exact instance, so rows appear
     * only when items are added here and notifyDataSetChanged is called on mAdapter.
     */
    static ArrayList<ReceiptItem> mMessageList;
    static ReceiptAdapter mAdapter;
    public static Button ButtonFavorite;
    public static Button ButtonDelete;
    public static Button ButtonBack;

    /**************************************************************************
     * onCreate(Bundle savedInstanceState)
     *    アクティビティ呼び出し時処理
     *    このアクティビティが生成された時に呼び出されます。
     *
     * IN:  Bundle savedInstanceState
     *         以前アクティビティが中断されていれば、
     *         直近の状態データがsavedInstanceStateに含まれています。
     * OUT: なし
     **************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /** ベースの初期化処理 */
        super.onCreate(savedInstanceState);
        /** レイアウトXMLをセット*/
        setContentView(R.layout.activity_message_box);
        /** コンテキストの保存*/
        cContext = this;

        /** ボタンの取得*/
        ButtonFavorite = (Button)findViewById(R.id.ButtonFavorite);
        ButtonDelete = (Button)findViewById(R.id.ButtonDelete);
        ButtonBack = (Button)findViewById(R.id.ButtonBack);

        /** リスナーのセット
         *    Layout上のアイテム「ButtonFavorite」を選択した時、以下の処理が実行される
         */
        ButtonFavorite.setOnClickListener((v) -> {
            //　[Activity Flow] 遷移先アクティビティ呼び出し：ContactActivity
            //   ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
            // お気に入り一覧リクエスト送信
            Intent intent = new Intent(MessageBoxActivity.this, ContactActivity.class);
            // The favourites payload is the own ID plus a separator: defaultID "A" gives "A|". The
            // cast throws ClassCastException unless ConnectActivity.cContext holds a
            // ConnectActivity.
            startActivity(intent);
            String s = ConnectActivity.defaultID + "|";
            ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("favorite", s);

            // Assigned after the request is sent and before this activity finishes.
            ConnectActivity.contactState = "chat";

            //現在のアクティビティを終了
            finish();
        });

        /** リスナーのセット
         *    Layout上のアイテム「ButtonBack」を選択した時、以下の処理が実行される
         */
        ButtonBack.setOnClickListener((v) -> {

            //現在のアクティビティを終了
            finish();

        });

        /** リスナーのセット
         *    Layout上のアイテム「ButtonDelete」を選択した時、以下の処理が実行される
         */
        ButtonDelete.setOnClickListener((v) -> {

            /** 削除処理(チェックされたメッセージのIDを区切り文字付きで連結して送信)*/
            // 削除リクエスト送信
            String s = ConnectActivity.defaultID + "|";
            // Appends the ID of each checked row, in list order. With own ID "A" and checked rows
            // "7" and "9" the payload is "A|7|9|". If nothing is checked, "A|" is still sent.
            for(int i=0; i < mMessageList.size(); i++){
                if(mMessageList.get(i).check){
                    s = s + mMessageList.get(i).ID + "|";
                }
            }
            ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("messagebox-delete", s);
            // The toast is shown right after the request is handed off, without waiting for any
            // reply, and the screen then closes.
            Toast toast = Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG);
            toast.show();
            finish();
        });

        /** バナー広告*/
        // リソースIDを指定して AdView を取得し、広告を読み込む
        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        // Loads a banner into the AdView declared in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // AdViewのインスタンス作成
        AdView adView = new AdView(this);
        // 広告サイズを設定する。ここではバナー広告のサイズを設定する。
        adView.setAdSize(AdSize.SMART_BANNER);
        // 広告ユニットのIDを設定する。
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        mListView = (ListView) findViewById(R.id.lv_message);

        mMessageList = new ArrayList<ReceiptItem>();

        // The adapter keeps a reference to mMessageList rather than a copy of it, so edits to the
        // list are what the rows display.
        mAdapter = new ReceiptAdapter(this, mMessageList);
        mListView.setAdapter(mAdapter);

        /** リスナーセット: listViewのアイテムクリック時の処理*/
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            //　[Activity Flow] 遷移先アクティビティ呼び出し：MessageTalkActivity
            //   ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
            // メッセージトークリクエスト送信
            Intent intent = new Intent(MessageBoxActivity.this, MessageTalkActivity.class);
            // startActivity only queues the launch, so the static fields set later in this handler
            // are in place before MessageTalkActivity is created. The talk request carries just
            // the tapped message's ID plus "|".
            startActivity(intent);
            MessageTalkActivity.EmoticonNo = "";
            receiveID = mMessageList.get(position).ID;
            String s = receiveID + "|";
            ((ConnectActivity) ConnectActivity.cContext).sendMessageToServer("message-talk", s);
            MessageTalkActivity.receiveID = receiveID;
        });

        /** タイトルセット*/
        setTitle(R.string.MessageBoxActivity_title);


    }

    /**************************************************************************
     * onStart()
     *    アクティビティ開始時処理
     *    このアクティビティが表示状態になった時に呼び出されます。
     *
     * IN:  なし
     * OUT: なし
     **************************************************************************/
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**************************************************************************
     * onResume()
     *    アクティビティ再開時処理
     *    このアクティビティがフォアグラウンドに戻った時に呼び出されます。
     * IN:  なし
     * OUT: なし
     **************************************************************************/
    @Override
    public void onResume() {
        super.onResume();
    }

    /////////////////////////////////////////////////////////////////////////////
    //　受信メッセージ格納用一覧クラス定義
    /////////////////////////////////////////////////////////////////////////////
    static class ReceiptItem {
        /**
         * Set from the row checkbox and read by the delete handler; it is the only record of
         * selection, because recycled row views are rebound from it.
         */
        boolean check;
        public String name, ID, content;

        public ReceiptItem(boolean check, String name, String ID, String content) {
            this.check = check;
            this.name = name;
            this.ID = ID;
            this.content = content;
        }
    }

    public class ReceiptAdapter extends ArrayAdapter<ReceiptItem> {
        /**
         * Row layout used both for the superclass and for inflating rows in getView.
         */
        static final int Layout = R.layout.message_box;
        Context context;
        List<ReceiptItem> list;

        public ReceiptAdapter(Context c, List<ReceiptItem> l) {
            super(c, Layout, l);
            context = c;
            list = l;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ItemBox box;
            // リサイクルView
            if (view == null) {
                // Inflating a new row needs context to be an Activity. The ItemBox is stored in
                // the view's tag so later binds can skip the findViewById lookups.
                view = ((Activity) context).getLayoutInflater().inflate(Layout, null);
                box = new ItemBox(view);
                view.setTag(box);
            } else {
                // A recycled row reuses its cached ItemBox. Every widget is overwritten below, so
                // no state from the earlier position remains.
                box = (ItemBox) view.getTag();
            }

            // データのセット
            box.checkbox.setChecked(list.get(pos).check);
            box.name.setText(list.get(pos).name);
            box.ID.setText(list.get(pos).ID);
            box.content.setText(list.get(pos).content);

            //クリックイベント　チェックボックスリスナー
            box.checkbox.setOnClickListener((v) -> {
                // The listener is set again on every bind and captures pos, so a recycled checkbox
                // acts on its current item. Either branch flips the flag and redraws, keeping item
                // and checkbox in step.
                if (!list.get(pos).check){
                    list.get(pos).check = !list.get(pos).check;
                    mAdapter.notifyDataSetChanged();
                } else {
                    list.get(pos).check = !list.get(pos).check;
                    mAdapter.notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Holds one row's widget references, found once when the row is inflated.
         */
        class ItemBox {
            LinearLayout background, backfilm;
            CheckBox checkbox;
            TextView name, ID, content;


            /**--------------------------------
             * コンストラクタ
             * アイテムの登録
             ---------------------------------*/
            public ItemBox(View v) {
                background = (LinearLayout) v.findViewById(R.id.item_background);
                backfilm = (LinearLayout) v.findViewById(R.id.backfilm);
                checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                name = (TextView) v.findViewById(R.id.name);
                ID = (TextView) v.findViewById(R.id.ID);
                content= (TextView) v.findViewById(R.id.content);
            }
        }
    }
}
