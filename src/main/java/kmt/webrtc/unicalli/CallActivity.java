package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * Call screen. It shows the room, the other party, video or voice and the capture settings that
 * ConnectActivity put in its intent. The WebRTC media can't run here: the screen carries none.
 * As the caller (the room is the user's own login ID, with or without '&') it asks the presence
 * server to ring the callees.
 */
public class CallActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call);
    Intent intent = getIntent();
    String room = intent.getStringExtra("kmt.webrtc.unicalli.ROOMID");
    boolean video = intent.getBooleanExtra("kmt.webrtc.unicalli.VIDEO_CALL", true);
    String own = ConnectActivity.defaultID;
    boolean caller = room.equals(own) || room.equals("&" + own);
    String[] callees = caller ? callees() : new String[] {room.replace("&", "")};

    if (caller) {
      for (String callee : callees) {
        OpenService.sendMessage("Call|" + callee + "|" + kind(room) + "|");
      }
    }
    ((TextView) findViewById(R.id.call_room)).setText(getString(R.string.call_room, room, intent.getData()));
    ((TextView) findViewById(R.id.call_party)).setText(getString(R.string.call_party, TextUtils.join(", ", callees)));
    ((TextView) findViewById(R.id.call_mode)).setText(video ? R.string.call_video : R.string.call_voice);
    ((TextView) findViewById(R.id.call_settings)).setText(getString(R.string.call_settings,
        intent.getIntExtra("kmt.webrtc.unicalli.VIDEO_WIDTH", 0), intent.getIntExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT", 0),
        intent.getIntExtra("kmt.webrtc.unicalli.VIDEO_FPS", 0),
        intent.getStringExtra("kmt.webrtc.unicalli.VIDEOCODEC"), intent.getStringExtra("kmt.webrtc.unicalli.AUDIOCODEC"),
        intent.getIntExtra("kmt.webrtc.unicalli.VIDEO_BITRATE", 0), intent.getIntExtra("kmt.webrtc.unicalli.AUDIO_BITRATE", 0)));
    ((Button) findViewById(R.id.ButtonHangup)).setOnClickListener(v -> hangUp());

    int runtime = intent.getIntExtra("kmt.webrtc.unicalli.RUNTIME", 0);
    if (intent.getBooleanExtra("kmt.webrtc.unicalli.CMDLINE", false) && runtime > 0) {
      handler.postDelayed(this::hangUp, runtime);
    }
  }

  // The users the presence server rings when this user places the call.
  String[] callees() {
    return new String[] {ConnectActivity.callee};
  }

  String kind(String room) {
    return room.charAt(0) == '&' ? "voice" : "video";
  }

  private void hangUp() {
    handler.removeCallbacksAndMessages(null);
    setResult(RESULT_OK);
    finish();
  }
}
