/*
 * Form for joining the friend listing: the user picks a sex and a language from spinners and types
 * an age and a country. Spinner choices are copied into static fields as they are reported; on OK
 * the typed values are length-checked and one pipe-separated "date" message is sent through
 * ConnectActivity, after which the screen closes.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FriendJoinActivity extends Activity {

    private static final String TAG = "FriendJoinActivity";

    Button ButtonCafe, ButtonOK;
    Spinner d_Sex, d_Language;
    EditText d_Age, d_Country;

    // 사용자가 입력한 값들을 저장하기 위한 전역 변수
    public static Context cContext;
    /**
     * Static, so the last entered values stay readable after the screen closes; Sex and Language
     * hold whatever their spinners last reported and stay null if no selection has been reported.
     */
    public static String message, Sex, Age, Language, Country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friendjoin);

        cContext = this;

        // 버튼 객체 등록
        ButtonCafe =  findViewById(R.id.ButtonCafe);
        ButtonOK = findViewById(R.id.ButtonOK);

        // 취소 버튼에 클릭 이벤트 등록
        ButtonCafe.setOnClickListener(view -> {
            finish();
        });

        // 객체 등록
        d_Country =  findViewById(R.id.country_edittext);
        d_Sex =  findViewById(R.id.sex_spinner);
        d_Age =  findViewById(R.id.age_edittext);
        d_Language =  findViewById(R.id.language_spinner);

        // 성별 선택을 적용
        List<String> sex = new ArrayList<>();
        // These strings are sent unchanged as the sex field.
        sex.add("M");
        sex.add("F");
        ArrayAdapter<String> SexAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, sex);
        SexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        d_Sex.setAdapter(SexAdapter);
        d_Sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition returns the String given to SexAdapter at that index.
                Sex = (String) d_Sex.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // 사용가능 언어 선택을 적용
        List<String> language = new ArrayList<>();
        // The entry text is sent unchanged as the language field.
        language.add("English");
        language.add("Korean");
        language.add("Japanese");
        language.add("Turks");
        language.add("Portuguese");
        language.add("Spanish");
        language.add("French");
        language.add("Hindi");
        language.add("Arabic");
        language.add("German");
        language.add("Others");
        ArrayAdapter<String> LangAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, language);
        LangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        d_Language.setAdapter(LangAdapter);
        d_Language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Language = (String) d_Language.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // 확인 버튼에 클릭 이벤트 등록
        ButtonOK.setOnClickListener(view -> {
            // Country is checked first; only when it has 1 to 10 characters is age checked for 1
            // to 3 characters, and each failure shows check_length and keeps the form open.
            Age = d_Age.getText().toString();
            Country = d_Country.getText().toString();
            // 국가는 1~10자리만 허용
            if(Country.length() <= 0 || Country.length() >= 11)
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
            else {
                // 나이는 1~3자리만 허용
                if(Age.length() == 0 || Age.length() >= 4)
                    Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                else {
                    // 서버에 가입 정보를 전송
                    String message = ConnectActivity.defaultID + "|"
                            + Sex + "|" + Age + "|" + Language + "|" + Country + "|";
                    ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("date", message);

                    // 완료 표시 후 종료
                    Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
                    // Before closing, the form sends e.g. own ID 1111111111 with M, 25, Korean and
                    // Canada as "1111111111|M|25|Korean|Canada|" under "date"; the local message
                    // hides the static field of the same name, which stays unchanged.
                    finish();
                }
            }
        });

        // 액션 바 이름 적용
        setTitle(R.string.FriendJoinActivity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
