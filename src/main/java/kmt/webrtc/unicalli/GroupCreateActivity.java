/*
 * Collects a group name, a description and an open flag ("O" or "X"), and sends them to the server
 * as a "group-create" message through the ConnectActivity instance. The name field accepts only
 * ASCII letters, digits, '-' and '_', and the create button also requires a length of 5 to 10.
 * Only when the length check passes does the screen send, show a confirmation toast and close.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GroupCreateActivity extends Activity {
    private static final String TAG = "GroupCreateActivity";
    /**
     * Set to this activity in onCreate.
     */
    public static Context cContext;
    /**
     * These static fields keep the last values read on create and the last spinner choice.
     */
    public static String Content;
    public static String Name;
    public static String Open;
    Button ButtonCreate;
    Button ButtonGroup;
    EditText d_Name, d_Content;
    Spinner s_Open;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        cContext = this;

        ButtonCreate = (Button) findViewById(R.id.ButtonCreate);
        ButtonGroup = (Button) findViewById(R.id.ButtonGroup);

        // d_Name and d_Content are assigned further down in onCreate. This works because clicks
        // only arrive after onCreate has finished.
        ButtonCreate.setOnClickListener((View v) -> {
            Name = d_Name.getText().toString();
            Content = d_Content.getText().toString();
            // Accepts lengths 5 to 10: "abcd" (4) is rejected, and "abcde" (5) is sent.
            if (Name.length() > 4 && Name.length() < 11) {
                // Example payload: "team1|id7|O|hello|", in the order name, creator id, open flag,
                // content.
                String e = Name + "|" + ConnectActivity.defaultID + "|" + Open + "|" + Content + "|";
                ConnectActivity connectActivity = (ConnectActivity) ConnectActivity.cContext;
                connectActivity.sendMessageToServer("group-create", e);
                Toast.makeText(getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
                // Closes right after sending, without waiting for any reply from the server.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
            }
        });


        ButtonGroup.setOnClickListener((View v) -> {
            finish();
        });

        d_Name = findViewById(R.id.name_edit);
        d_Name.setFilters(new InputFilter[]{new EngAndNumberFilter()});
        // Passes a private IME option asking keyboards that read it to start in English input
        // mode.
        d_Name.setPrivateImeOptions("defaultInputmode=english;");
        d_Content = findViewById(R.id.content_edit);
        s_Open = findViewById(R.id.open_spinner);
        List<String> list_open = new ArrayList<>();
        // These two strings are the only possible Open values, and the selection listener copies
        // the chosen one into Open.
        list_open.add("O");
        list_open.add("X");
        ArrayAdapter<String> adapter_open = new ArrayAdapter<>(this, R.layout.spinner_item, list_open);
        adapter_open.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s_Open.setAdapter(adapter_open);
        s_Open.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Open = (String) s_Open.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        setTitle(R.string.GroupCreateActivity_title);
    }

    /**
     * Accepts or rejects each inserted chunk as a whole. If any character falls outside
     * [-_a-zA-Z0-9], it returns "" so nothing is inserted and shows a toast. Returning source
     * keeps the input unchanged. For example, pasting "ab!" inserts nothing.
     */
    protected class EngAndNumberFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[-_a-zA-Z0-9]+$");
            // An empty String source, as happens when deleting, skips the pattern and is returned
            // as is.
            if (!source.equals("") && !ps.matcher(source).matches()) {
                Toast.makeText(getApplicationContext(), R.string.english_number_filter, Toast.LENGTH_LONG).show();
                return "";
            }

            return source;
        }
    }

}
