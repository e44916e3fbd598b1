/*
 * Sends one of two requests through ConnectActivity: registering another user's login ID as a
 * favorite, or setting a favorite message. Each button copies its field into a static, checks the
 * length, and only if that passes sends "ownID|value|" with the command "register" or
 * "favorite-message", shows a toast and closes. The login field takes only digits, through
 * NumberFilter.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class ContactAddActivity extends Activity{
    private static final String TAG = "ContactAdd";
    /**
     * Set to true on each press and cleared when the length check fails, so a failed check never
     * carries over to the next press.
     */
    private boolean sending_Enable = false;

    EditText d_LoginID, d_Message;
    Button ButtonAdd, ButtonMessage, ButtonBack;
    public static String LoginID,Message;
    public static Context cContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_add);
        cContext = this;

        ButtonAdd = (Button)findViewById(R.id.ButtonAdd);
        ButtonMessage = (Button)findViewById(R.id.ButtonMessage);
        ButtonBack = (Button)findViewById(R.id.ButtonBack);

        d_LoginID = (EditText) findViewById(R.id.LoginID_edittxt);
        d_LoginID.setFilters(new InputFilter[]{new NumberFilter()});
        d_LoginID.setPrivateImeOptions("defaultInputmode=english;");
        d_Message = (EditText) findViewById(R.id.Message_edittxt);

        ButtonBack.setOnClickListener(view -> finish());

        ButtonAdd.setOnClickListener(view -> {
            LoginID = d_LoginID.getText().toString();
            sending_Enable = true;
            // A login ID must be at least 11 characters: 10 digits are rejected and 11 are
            // accepted.
            if (LoginID.length() <= 10) {
                Toast.makeText(ContactAddActivity.this.getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                sending_Enable = false;
            }
            if (sending_Enable) {
                // For example, own ID X and login 01234567890 give "X|01234567890|".
                String add_message = ConnectActivity.defaultID + "|" + LoginID + "|";
                ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("register",add_message);
                Toast.makeText(ContactAddActivity.this.getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        ButtonMessage.setOnClickListener(view -> {
            Message = d_Message.getText().toString();
            sending_Enable = true;
            // Only messages of 2 to 20 characters pass: 1 or 21 characters are rejected.
            if (Message.length() <= 1 || Message.length() >= 21) {
                Toast.makeText(ContactAddActivity.this.getApplicationContext(), R.string.check_length, Toast.LENGTH_LONG).show();
                sending_Enable = false;
            }
            if (sending_Enable) {
                String add_message = ConnectActivity.defaultID + "|" + Message + "|";
                ((ConnectActivity)ConnectActivity.cContext).sendMessageToServer("favorite-message",add_message);
                Toast.makeText(ContactAddActivity.this.getApplicationContext(), R.string.show_done, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        this.setTitle(R.string.FavoriteAddActivity_title);
    }

    protected class NumberFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern p = Pattern.compile("^[0-9]+$");
            // Deleting text calls the filter with an empty source, which passes through. Any
            // insertion that has a non-digit is dropped as a whole: pasting "12a" inserts nothing
            // and shows a toast.
            if(!source.equals("")){
                if(!p.matcher(source).matches()){
                    Toast.makeText(ContactAddActivity.this.getApplicationContext(), R.string.number_filter, Toast.LENGTH_LONG).show();
                    return "";
                }
            }
            // Returning the source unchanged accepts the inserted text as typed.
            return source;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }
}
