/*
 * Shows seven emoticons in a window sized to 80 percent of the screen and records the one tapped
 * in a static field of the chat screen that opened it. The caller passes a "type" extra, compared
 * without regard to case: "talk" writes MessageTalkActivity.EmoticonNo and "group" writes
 * GroupMessageActivity.EmoticonNo. Each tap then returns RESULT_OK with an empty intent, so the
 * caller reads the choice from the static field, not from the result data.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageView;

public class EmoticonActivity extends Activity {

    Button ButtonBack;
    ImageView selected1, selected2, selected3, selected4, selected5, selected6, selected7;
    /**
     * Target chat kind from the "type" extra; set to empty first and then overwritten by the extra
     * in onCreate.
     */
    String SelectType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoticon);

        // 결과화면 크기 조절
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // Both sides are scaled to 80 percent and truncated, e.g. a 1080 by 2340 screen gives an
        // 864 by 1872 window; the sizes are written into the window's current attributes.
        int width = (int) (dm.widthPixels * 0.8);
        int height = (int) (dm.heightPixels * 0.8);
        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = height;

        // 객체 등록
        ButtonBack = findViewById(R.id.ButtonBack);
        selected1 =  findViewById(R.id.selected1);
        selected2 =  findViewById(R.id.selected2);
        selected3 =  findViewById(R.id.selected3);
        selected4 =  findViewById(R.id.selected4);
        selected5 =  findViewById(R.id.selected5);
        selected6 =  findViewById(R.id.selected6);
        selected7 =  findViewById(R.id.selected7);

        SelectType = "";

        // 이모티콘 적용 액티비티 선택
        Bundle extras = getIntent().getExtras();
        // Read once here; every tap handler below branches on this value, so it is set before any
        // image can be clicked.
        SelectType = extras.getString("type");

        // 이모티콘 사용 안함
        ButtonBack.setOnClickListener(view -> {
            // Closing this way sets no result code, and the emoticon fields keep whatever value
            // they held before.
            finish();
        });
        // 이모티콘 #1 사용
        selected1.setOnClickListener(view -> {
            // The number stored is the image's position as a string, "1" to "7"; for a type other
            // than talk or group nothing is stored, and the code still goes on to the same
            // setResult and finish calls below.
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "1";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "1";
            else
                finish();
            // The result intent carries no extras; only the result code tells the caller that a
            // choice was made.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #2 사용
        selected2.setOnClickListener(view -> {
            // Same steps as emoticon 1 but storing "2"; the handlers for images 3 to 7 differ only
            // in that digit.
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "2";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "2";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #3 사용
        selected3.setOnClickListener(view -> {
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "3";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "3";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #4 사용
        selected4.setOnClickListener(view -> {
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "4";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "4";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #5 사용
        selected5.setOnClickListener(view -> {
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "5";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "5";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #6 사용
        selected6.setOnClickListener(view -> {
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "6";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "6";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
        // 이모티콘 #7 사용
        selected7.setOnClickListener(view -> {
            if(SelectType.equalsIgnoreCase("talk"))
                MessageTalkActivity.EmoticonNo = "7";
            else if(SelectType.equalsIgnoreCase("group"))
                GroupMessageActivity.EmoticonNo = "7";
            else
                finish();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        });
    }
}
