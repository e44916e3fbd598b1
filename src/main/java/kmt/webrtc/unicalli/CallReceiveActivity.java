/*
 * Shows an incoming-call screen that loops the default ringtone on the ring stream and displays
 * the caller's roomId. Answering sends a "connected|<defaultID>|" message through OpenService and
 * clears ContactActivity.callee. It then asks the ConnectActivity held in ConnectActivity.cContext
 * to join either a three-party room or a normal room. For normal calls whose roomId starts with
 * "&", ChatTalk also runs after a 3 second delay. Refusing sends the same message and clears the
 * three-party flag, and leaving the screen stops the ringtone and closes it.
 */
package kmt.webrtc.unicalli;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 電話着信を受信するクラス
 */
public class CallReceiveActivity extends Activity {

  private static final String TAG = "CallReceive";
  public static TextView callerID;     // 発信相手を表示する
  public static Button ButtonCall;       // 着信ボタンの表示と動作
  public static Button ButtonRefuse;       // 拒否ボタンの表示と動作
  public static Timer cTimer;                   // チャットにメッセージを送る用のタイマー
  public static TimerTask cTask;                // チャットにメッセージを送る用のタイマータスク
  public static Context cContext;

  private ListView mListView;
  static ArrayAdapter<String> mAdapter;
  static ArrayList<String> mMessageList;
  /**
   * Must be set before this activity starts, because onCreate displays it and both connect paths
   * use it.
   */
  public static String roomId;      // 発信相手のID

  MediaPlayer mPlayer = new MediaPlayer();
  private boolean prepared;     // false while the ringtone could not be prepared
  Uri mAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call_receive);
    cContext = this;

    // SetSound prepares the player synchronously, so PlaySound can start it right away. If
    // preparation fails, prepared stays false and both play and stop do nothing.
    SetSound();
    PlaySound();

    callerID = (TextView) findViewById(R.id.callerID);
    callerID.setText(roomId); // 発信相手を表示する
    ButtonCall = (Button) findViewById(R.id.ButtonCall);
    ButtonRefuse = (Button) findViewById(R.id.ButtonRefuse);
    ButtonCall.setOnClickListener(v -> {
      // 着信した電話に応答する
      StopSound();
      // オリジナル着信応答を相手に送る
      OpenService.sendMessage("connected|" + ConnectActivity.defaultID + "|");
      // An earlier outgoing call's callee would otherwise take the voice caller's place in ChatTalk.
      ContactActivity.callee = null;
      // A pending three-party ring takes the three-party path. The flag is reset so the next call
      // is treated as a normal one.
      if (ConnectActivity.threeRinging) {
        // ３者着信のアクテビティを開始する
        ((ConnectActivity) ConnectActivity.cContext).connectToRoom3(roomId, false, false, false, 0);
        ConnectActivity.threeRinging = false;
      } else {
        // 通常着信のアクテビティを開始する
        ((ConnectActivity) ConnectActivity.cContext).connectToRoom(roomId, false, false, false, 0);

        // グロバール着信の場合はチャットにメッセージを送る
        if (roomId.startsWith("&")) {
          cTask = new TimerTask() {
            @Override
            public void run() {
              ((ConnectActivity) ConnectActivity.cContext).ChatTalk();
              // The timer has no other task: its thread ends with this one.
              cTimer.cancel();
            }
          };
          cTimer = new Timer();
          // ChatTalk runs 3000 ms after connectToRoom, on the Timer's own thread rather than the
          // UI thread.
          cTimer.schedule(cTask, 3000);
        }
      }
      finish();
    });

    ButtonRefuse.setOnClickListener(v -> {
      // 着信した電話を拒絶する
      StopSound();
      // オリジナル着信拒絶を相手に送る
      OpenService.sendMessage("connected|" + ConnectActivity.defaultID + "|");
      // Refusing only clears the three-party flag. No room is joined.
      ConnectActivity.threeRinging = false;
      finish();
    });

    setTitle(R.string.CallReceiveActivity_title);

    // ListViewとそのAdapterを生成
    mListView = (ListView) findViewById(R.id.lv_message);
    // The list and adapter are static, so each new instance of this screen replaces the previous
    // ones.
    mMessageList = new ArrayList<>();
    mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.tv_item, mMessageList);
    mListView.setAdapter(mAdapter);

    // gif画像を表示する
    ImageView imageView = (ImageView) findViewById(R.id.gif_image);
    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
    Glide.with(this).load(R.drawable.calling).into(imageViewTarget);
  }

  @Override
  protected void onStop() {
    // Leaving the screen stops the ringtone and closes it without sending any reply to the caller.
    StopSound();
    finish();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Releases the player's resources, so mPlayer cannot be used after this point.
    mPlayer.release();
    super.onDestroy();
  }

  // チャイムを止める
  public void StopRing() {
    // Lets other code silence the ring and close this screen in one call.
    StopSound();
    finish();
  }

  public void SetSound() {
    try {
      mPlayer.setDataSource(this, mAlert);
      mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
      mPlayer.setLooping(true);
      mPlayer.prepare();
      prepared = true;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  public void PlaySound() {
    // With no ringtone prepared the call comes in silently.
    if (prepared) mPlayer.start();
  }
  public void StopSound() {
    if (prepared) mPlayer.stop();
  }


}
