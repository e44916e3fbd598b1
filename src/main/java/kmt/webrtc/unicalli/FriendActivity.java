/*
 * Lists other users with name, ID, sex, age, language and country, and lets the user call or chat
 * with one, or join the listing. The list and its adapter are static and the list starts empty in
 * onCreate; nothing in this class adds rows, and both fields are reachable from other classes in
 * the package. Tapping a row sends a "register" message through ConnectActivity, then offers a
 * call, which sets ConnectActivity.callee and runs twoWayCall, or a chat, which opens
 * MessageTalkActivity for that ID. The join button opens FriendJoinActivity at once for purchased
 * users; otherwise an interstitial ad is shown first and its dismissal opens the join screen.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends Activity {

    private static final String TAG = "FriendActivity";

    Button ButtonCafe, ButtonJoin;
    private ListView mListView;

    // 서버에서 받은 데이터를 저장할 변수의 선언
    public static Context cContext;
    /**
     * Shared list backing mAdapter; recreated empty in every onCreate, so rows held before are
     * dropped.
     */
    static ArrayList <ReceiptItem> mMessageList;
    static ReceiptAdapter mAdapter;

    private static final String AD_UNIT_ID =
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private InterstitialAd mInterstitialAd;
    /**
     * Becomes true once an interstitial has loaded; it stays false after a load failure, which
     * makes the join button show ad_failed instead of an ad.
     */
    private boolean loadAD = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend);

        cContext = this;

        // 광고 처리하기 시작
        loadAd();

        // 객체 등록
        ButtonCafe =  findViewById(R.id.ButtonCafe);
        ButtonJoin =  findViewById(R.id.ButtonJoin);

        // 취소 버튼에 클릭 이벤트 등록
        ButtonCafe.setOnClickListener(view -> {
            finish();
        });

        // 가입 버튼에 클릭 이벤트 등록
        ButtonJoin.setOnClickListener(view -> {
            // 정품이 아닐 경우
            if(!ConnectActivity.purchased) {
                // Users who have not purchased see the ad; the join screen then opens from
                // onAdDismissedFullScreenContent, not from here.
                if(loadAD) {
                    mInterstitialAd.show(this);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.ad_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                // 다음 액티비티로 이동
                Intent joinIntent = new Intent(FriendActivity.this, FriendJoinActivity.class);
                startActivity(joinIntent);
                finish();
            }
        });

        // 리스트 만들기
        mListView = findViewById(R.id.lv_message);
        mMessageList = new ArrayList<>();
        mAdapter = new ReceiptAdapter(this, mMessageList);
        mListView.setAdapter(mAdapter);

        // 이벤트 뷰 만들기
        AlertDialog.Builder builder = new AlertDialog.Builder(FriendActivity.this);
        AdapterView.OnItemClickListener mItemClickListener = (parent, view, position, id) -> {
            String callee = mMessageList.get(position).ID;
            // Sent before the dialog appears, e.g. own ID 1111111111 and row ID 2222222222 give
            // "1111111111|2222222222|" under "register"; the cast needs ConnectActivity.cContext
            // to hold a ConnectActivity.
            String message = ConnectActivity.defaultID + "|" + callee + "|";
            ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("register", message);
            builder.setTitle(R.string.text_builder0);

            builder.setPositiveButton(R.string.text_call, (dialog, which) -> {
                // The chosen ID is stored in the static callee field before twoWayCall is invoked.
                ConnectActivity.callee = callee;
                ((ConnectActivity)ConnectActivity.cContext).twoWayCall();
            });

            builder.setNegativeButton(R.string.text_chat, (dialog, which) -> {
                // Clears any earlier emoticon choice before the chat opens, then passes the
                // partner through the static receiveID and sends a "message-talk" line such as
                // "2222222222|".
                MessageTalkActivity.EmoticonNo = "";
                Intent intent = new Intent(FriendActivity.this, MessageTalkActivity.class);
                startActivity(intent);
                MessageTalkActivity.receiveID = callee;
                ((ConnectActivity)ConnectActivity.cContext)
                        .sendMessageToServer("message-talk", callee + "|");
            });

            builder.show();
        };
        mListView.setOnItemClickListener(mItemClickListener);

        // 액션 바 이름 적용
        setTitle(R.string.FriendActivity_title);
    }

    // 애드모브 전면 광고 불러오기
    public void loadAd() {
        // Loading runs asynchronously: if the join button is tapped before onAdLoaded runs, loadAD
        // is still false and only a toast appears.
        InterstitialAd.load(this,AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // 광고가 닫히면 가입 화면으로 이동
                                Intent joinIntent = new Intent(FriendActivity.this, FriendJoinActivity.class);
                                startActivity(joinIntent);
                                // Dismissing the ad is the only way from the ad to the join
                                // screen, and this screen closes afterwards.
                                finish();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when ad fails to show: the user is told, as when no ad loaded.
                                Log.d("TAG", "The ad failed to show.");
                                // Same toast as when no ad loaded; the user stays on this screen.
                                Toast.makeText(getApplicationContext(), R.string.ad_failed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                // Set the ad reference to null so you don't show the ad a second time.
                                mInterstitialAd = null;
                            }

                        });
                        loadAD = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Handle the error
                        Log.i(TAG, "ad load failed = " + adError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    // 리스트 View 아이템 출력을 위한 어뎁터
    public class ReceiptAdapter extends ArrayAdapter <ReceiptItem> {
        /**
         * Each row is inflated from friend_item.
         */
        static final int Layout = R.layout.friend_item;
        Context context;
        List<ReceiptItem> list;

        public ReceiptAdapter (Context context, List<ReceiptItem> items) {
            super(context, Layout, items);
            this.context = context;
            list = items;
        }

        class ItemBox {
            LinearLayout background, backfilm;
            TextView Name, ID, sex, age, language, country;
            public ItemBox (View view) {
                background = view.findViewById(R.id.item_background);
                backfilm = view.findViewById(R.id.backfilm);
                Name = view.findViewById(R.id.Name);
                ID = view.findViewById(R.id.ID);
                sex = view.findViewById(R.id.sex);
                age = view.findViewById(R.id.age);
                language = view.findViewById(R.id.language);
                country = view.findViewById(R.id.country);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view gets an ItemBox of its child views stored as its tag,
            // and a reused view takes that ItemBox back, so the child lookups run once per
            // inflated row.
            View view = convertView;
            ItemBox box;
            if (view == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                view = inflater.inflate(Layout, null);
                box = new ItemBox(view);
                view.setTag(box);
            }
            else {
                box = (ItemBox) view.getTag();
            }

            // All six texts are set every time, overwriting what a recycled row showed before.
            box.Name.setText(list.get(position).Name);
            box.ID.setText(list.get(position).ID);
            box.sex.setText(list.get(position).sex);
            box.age.setText(list.get(position).age);
            box.language.setText(list.get(position).language);
            box.country.setText(list.get(position).country);
            return view;
        }
    }

    // 리스트 데이터 활용
    static class ReceiptItem {
        public String Name;
        public String ID;
        public String sex;
        public String age;
        public String language;
        public String country;

        /**
         * Holder for one listed user; every value is a string, age included, and is shown as
         * given.
         */
        public ReceiptItem (String Name, String ID, String Sex, String Age, String Language, String Country) {
            this.Name = Name;
            this.ID = ID;
            this.sex = Sex;
            this.age = Age;
            this.language = Language;
            this.country = Country;
        }
    }
}
