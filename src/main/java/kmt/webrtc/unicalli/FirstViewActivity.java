/*
 * Login screen that requests camera, microphone and storage permissions, starts OpenService as a
 * foreground service and loads a banner ad, then collects a nickname, a numeric ID and an optional
 * number. Saved values come from three SharedPreferences files into the input boxes and into
 * public static fields that other screens read. The login button checks lengths, saves nickname
 * and ID, sends an "IDin" line through OpenService and opens ConnectActivity. The second button
 * saves the optional number and opens ConnectActivity with alertCall set, but only when a login ID
 * is already known.
 */
package kmt.webrtc.unicalli;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FirstViewActivity extends Activity{

    private static final String TAG = "FirstView";

    /**
     * This activity as a Context, assigned in onCreate.
     */
    public Context cContext;

    /**
     * Set to true only when the screen is left through the optional-number button; nothing in this
     * class sets it back to false.
     */
    public static boolean alertCall;
    /**
     * Static copies of the saved nickname and ID, shared with other screens; filled from
     * preferences in onCreate and replaced on a successful login.
     */
    public static String nickName;
    public static String loginID;
    /**
     * Set from the optional-number box on every tap of ButtonAlert, even when its length check
     * then fails.
     */
    public static String optionalID;

    EditText NickName, LoginID, OptionNo;
    ImageButton ButtonAlert;
    Button ButtonLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_view);

        // 현재 사용자의 권한을 확인하기 위한 요청
        getPermission();

        // 구글 광고 적용
        MobileAds.initialize(this, initializationStatus -> {
        });
        // MobileAds is initialized with an empty completion callback, then the banner from the
        // layout loads a default request.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Pan instead of resizing when the keyboard opens, so the focused box stays visible
        // without the layout shrinking.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        cContext = this;

        // 포그라운드 서비스 실행
        startService();

        // 파이어베이스 자동 초기화 활성화
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // 저장된 닉네임 불러오기
        NickName = findViewById(R.id.name_input);
        SharedPreferences nicks = getSharedPreferences("nick_name", Context.MODE_PRIVATE);
        // File name and key are the same string; an empty result means nothing was saved, and the
        // box then keeps the layout's own text.
        nickName = nicks.getString("nick_name", "");
        if (!nickName.equals(""))
            NickName.setText(nickName);

        // 저장된 ID 불러오기
        LoginID = findViewById(R.id.phonenum_input);
        // 숫자만 입력하도록 필터를 등록
        LoginID.setFilters(new InputFilter[]{new NumberFilter()});
        SharedPreferences ids = getSharedPreferences("phone_number", Context.MODE_PRIVATE);
        loginID = ids.getString("phone_number", "");
        if (!loginID.equals(""))
            LoginID.setText(loginID);

        // 저장된 선택번호 불러오기
        OptionNo = findViewById(R.id.alert_input);
        // 숫자만 입력하도록 필터를 등록
        OptionNo.setFilters(new InputFilter[]{new NumberFilter()});
        SharedPreferences options = getSharedPreferences("option_number", Context.MODE_PRIVATE);
        // The optional number stays local here; optionalID is only set when its button is tapped.
        String optional = options.getString("option_number", "");
        if (!optional.equals(""))
            OptionNo.setText(optional);

        // 로그인 버튼
        ButtonLogin = findViewById(R.id.ButtonLogin);
        // 선택번호 접속 버튼
        ButtonAlert = findViewById(R.id.ButtonAlert);

        // 기본 로그인 클릭 시 다음 사용자 확인
        ButtonLogin.setOnClickListener(view -> {
            // 닉네임은 1~10자리만 허용
            String Name = NickName.getText().toString();
            // Accepts 1 to 10 characters: a 10-character name passes, while an empty box or 11
            // characters show check_length and stop the login.
            if(Name.length() <= 0 || Name.length() >= 11) {
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                return;
            }

            // ID 저장하기
            String ID = LoginID.getText().toString();

            // 국가 번호는 0을 입력하지 않음
            if(ID.startsWith("0")) {
                // A leading 0 is refused before the length check, so "0123456789" gets check_zero,
                // not check_length.
                Toast.makeText(getApplicationContext(), R.string.check_zero, Toast.LENGTH_LONG).show();
                return;
            }

            // ID는 10~14자리까지 입력 받을 수 있음
            if (ID.length() <= 9 || ID.length() >= 15) {
                // Valid IDs have 10 to 14 digits: "1234567890" (10) passes, while "123456789" (9)
                // or any 15-digit value is refused.
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                return;
            }

            // 로그인 정보를 저장
            SharedPreferences shared = getSharedPreferences("nick_name", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("nick_name", Name);
            // commit() writes synchronously, so both values are stored before this screen
            // finishes.
            editor.commit();
            SharedPreferences share = getSharedPreferences("phone_number", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            edit.putString("phone_number", ID);
            edit.commit();

            // 기본 정보를 전역 변수에 각각 대입
            nickName = Name;
            // The static fields change only after both checks pass and both values are saved; the
            // server line that follows uses the same values, e.g. ID 1234567890 and nickname abc
            // give "IDin|1234567890|abc|".
            loginID = ID;

            //로그인 하자마자 서버에 로그인 ID를 알려줌
            OpenService.sendMessage("IDin|" + ID + "|" + Name + "|");

            // 다음 화면으로 이동
            Intent intent = new Intent(FirstViewActivity.this, ConnectActivity.class);
            startActivity(intent);
            // finish() takes the login screen off the back stack, so going back from
            // ConnectActivity does not return here.
            finish();}
        );

        // 선택번호로 접속 이벤트 등록
        ButtonAlert.setOnClickListener(view -> {
            // 선택번호는 10~14자리까지 입력 받을 수 있음
            optionalID = OptionNo.getText().toString();
            // Same 10 to 14 length rule as the login ID, but a leading zero is allowed here
            // because only the length is checked.
            if (optionalID.length() <= 9 || optionalID.length() >= 15) {
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                return;
            }

            // OPTION 정보를 저장
            SharedPreferences options1 = getSharedPreferences("option_number", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = options1.edit();
            editor1.putString("option_number", optionalID);
            // Saved before the login check below, so the number is kept even when the screen does
            // not move on.
            editor1.commit();

            // ID를 입력하지 않았으면 로그인 할 수 없음
            if (loginID.equals(""))
                return;

            // 다음 화면으로 이동
            Intent intent = new Intent(FirstViewActivity.this, ConnectActivity.class);
            // Reached only when loginID is non-empty; with no saved ID and no login in this run
            // the tap ends silently above, after saving.
            startActivity(intent);

            // Marks that ConnectActivity was opened through the optional number rather than the
            // login button.
            alertCall = true;
            finish();
        });

        // 엔터(enter)가 없도록 한다.
        NickName.setOnKeyListener((view, keyCode, event) -> keyCode == KeyEvent.KEYCODE_ENTER);

        setTitle(R.string.ConnectActivity_title);
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
    }

    // 사용자 권한 요청
    public void getPermission() {
        // Both callbacks are empty, so the outcome of the request is ignored and the screen
        // carries on either way.
        PermissionListener permissionlistener = new PermissionListener(){
            @Override
            public void onPermissionGranted() {}

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {}
        };
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    // back 버튼을 누르면 종료
    @Override
    public void onBackPressed() {
        // Back closes this screen instead of returning to any earlier one.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.usage_menu, menu);
        // Returning true makes the inflated usage_menu visible.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only usage_help is handled here, by opening a help page through an ACTION_VIEW intent;
        // any other item goes to the default handling.
        if(id == R.id.usage_help) {
            // 콜 설정 방법 표시하기
            String url = "https://www.vendor.example/howto/tip.html";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Digits-only input filter set on the ID and optional-number boxes.
     */
    protected class NumberFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[0-9]+$");
            // Each chunk of input is judged as a whole: pasting "12a4" inserts nothing and shows
            // number_filter, while "1234" is kept exactly as given.
            if (!source.equals("") && !ps.matcher(source).matches()) {
                Toast.makeText(getApplicationContext(), R.string.number_filter, Toast.LENGTH_LONG).show();
                return "";
            }
            return source;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the home screen is brought forward with a new-task intent, and the key
        // is still passed on to the default handling below.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ContextCompat picks startForegroundService or startService depending on the platform level,
     * so the same call works on older and newer devices.
     */
    public void startService () {
        Intent serviceIntent = new Intent(this, OpenService.class);
        ContextCompat.startForegroundService(this, serviceIntent);
    }
}
