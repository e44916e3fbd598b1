/*
 * Serves as the main screen after login. It keeps a WebSocket link to an admin server, sends list
 * requests when buttons are tapped, and routes each reply callback into the static lists and views
 * of the matching screen on the UI thread. It also starts call screens, building each launch
 * Intent from saved preferences or from the launching Intent. Interstitial ads gate three-way and
 * caster calls until a purchase is recorded. Many static fields (room, callee, ring flags, contact
 * state) are shared with other screens, so the order in which they are written before a screen
 * starts matters.
 */
package kmt.webrtc.unicalli;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * Handles the initial setup where the user selects which room to join.
 */
public class ConnectActivity extends Activity
    implements AppRTCClient2.SignalingEvents
{
  /**
   * Static handle to the most recently created instance, assigned in onCreate, so code outside the
   * activity can obtain a Context from it.
   */
  public static Context cContext;
  /**
   * Filled by getPurchase from the "isPurchased" preference file. When true, threeWayCall and
   * casterCall connect at once instead of needing an interstitial ad to be dismissed first.
   */
  public static boolean purchased;
  /**
   * Points at the latest instance from onCreate onward, which gives other classes a route to this
   * activity's public methods such as sendMessageToServer.
   */
  public static ConnectActivity connectActivity;
  /**
   * Shows FirstViewActivity.loginID. It is static, so it keeps pointing at the view of the last
   * created instance.
   */
  public static TextView loginID;    //login ID
  /**
   * Incoming-call flags read by the Answer button, which checks them in the order two-way,
   * three-way, VoIP.
   */
  public static boolean twoRinging,threeRinging,VoIPRinging;
  /**
   * Room name for the call being placed or answered: defaultID for the user's own calls, "&" plus
   * defaultID for VoIPCall, and callee or "&"+callee when answering. ChatTalk drops its first
   * character.
   */
  public static String roomId;
  /**
   * Login ID copied from FirstViewActivity in onCreate. It is the room name for the user's own
   * calls, the ID in AdminParameters, and the ID sent in the Login and Logout messages.
   */
  public static String defaultID;
  /**
   * Mode string written by the list buttons ("video", "talk", "3way", "chat", "group") just before
   * the target screen is created. The Contact button leaves the previous value in place.
   */
  public static String contactState;
  /**
   * True after Lecture is tapped, false after Group is tapped. Both open GroupTalkActivity, so
   * this flag is all that separates the two uses of that screen.
   */
  public static boolean lectureState;
  /**
   * ID of the other party. Answering uses it as the room name, and the alert-call path in onStart
   * fills it. casterCall clears it, because the ad-dismissal callback picks the caster path only
   * when it is null.
   */
  public static String callee;
  /**
   * Request code shared by all three call launches. onActivityResult ignores results that carry
   * any other code.
   */
  private static final int CONNECTION_REQUEST = 1;
  private static final String TAG = "ConnectActivity";

  /**
   * Static preferences and key names, assigned in onCreate. The connect methods and the
   * sharedPrefGet helpers read them, so calling those methods before onCreate would find them
   * null.
   */
  private static SharedPreferences sharedPref;
  private static String keyprefResolution;
  private static String keyprefFps;
  private static String keyprefVideoBitrateType;
  private static String keyprefVideoBitrateValue;
  private static String keyprefAudioBitrateType;
  private static String keyprefAudioBitrateValue;
  private static String keyprefRoomServerUrl;

  public static TextView nickName;    //nickName
  private static String keyprefRoom;
  /**
   * Admin server address used when the admin URL preference has never been set.
   */
  private static final String adminUrl="https://rtc.signal.example:6501";
  /**
   * Built in onCreate from the admin URL preference, or adminUrl, together with defaultID, then
   * passed to connectToServer.
   */
  private static AppRTCClient2.AdminParameters adminParameters;
  private static final String AD_UNIT_ID="YOUR_AD_UNIT_ID";
  /**
   * Gate read by threeWayCall and casterCall before they call mInterstitialAd.show.
   */
  private boolean loadAD=false;

  /**
   * Last successfully loaded interstitial. It is set to null once shown or after a failed load.
   */
  private InterstitialAd mInterstitialAd;
  /**
   * One-shot guard for reportError. Nothing in this class resets it, so only the first channel
   * error in an instance's life shows a dialog.
   */
  private boolean isError;
  /**
   * Signaling client to the admin server, created at the end of onCreate. The button handlers and
   * sendMessageToServer call it directly, and disconnect sets it to null, so any use after
   * disconnect has no client to reach.
   */
  private AppRTCClient2 appRtcClient2;

  /**
   * Pool and sound id made by initSound. playSound_dding uses them on incoming messages, and
   * onDestroy releases the pool.
   */
  private SoundPool sound_pool;
  private int sound_dding;
  private AppStorage storage;

  /**
   * Main-menu buttons, each bound in onCreate and given its click handler there.
   */
  Button ButtonVideo,ButtonTalk,ButtonContact,ButtonFriend,Button3Way,ButtonChat,ButtonGroup,ButtonLecture,ButtonPhoto,ButtonGallery,ButtonMore,ButtonAnswer,ButtonStop,ButtonExit;

  /**
   * Static, so it outlives an instance. connectToRoom, connectToRoom3 and connectToRoomC each set
   * it. onActivityResult clears it after relaying a result, and onCreate skips the ACTION_VIEW
   * auto-connect while it is still true.
   */
  private static boolean commandLineRun;

  private RecyclerView mRecyclerView = null;
  /**
   * The adapter and list are static, so a later instance and the callbacks share them. onPhoto
   * replaces the list contents wholesale.
   */
  static ReceiveAdapter mAdapter;
  static ArrayList<ReceiveItem> mMessageList = new ArrayList<>();

  /**
   * Order matters here: static handles and preference keys come first, then views, ads and
   * purchase state, then the optional ACTION_VIEW auto-connect and the click handlers. The
   * signaling client is created last, and the handlers only touch it when tapped, which happens
   * after onCreate returns.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_connect);
    connectActivity=this;
    cContext=this;

    if(appRtcClient2!= null)
    {
      appRtcClient2.disconnectFromAdmin();
      appRtcClient2=null;
    }
    // The SoundPool must exist before any message callback calls playSound_dding.
    initSound();
    storage=new AppStorage(this);
    // With readAgain false, defaults from the preferences XML are written only the first time, so
    // values the user has changed are kept. This runs before the first read of sharedPref.
    PreferenceManager.setDefaultValues(this,R.xml.preferences,false);
    sharedPref=PreferenceManager.getDefaultSharedPreferences(this);

    // Key strings are resolved once here. The connect methods read sharedPref through these static
    // names.
    keyprefResolution=getString(R.string.pref_resolution_key);
    keyprefFps=getString(R.string.pref_fps_key);
    keyprefVideoBitrateType=getString(R.string.pref_maxvideobitrate_key);
    keyprefVideoBitrateValue=getString(R.string.pref_maxvideobitratevalue_key);
    keyprefAudioBitrateType=getString(R.string.pref_startaudiobitrate_key);
    keyprefAudioBitrateValue=getString(R.string.pref_startaudiobitratevalue_key);
    keyprefRoomServerUrl=getString(R.string.pref_room_server_url_key);
    keyprefRoom=getString(R.string.pref_room_key);

    //Log the device dpi
    DisplayMetrics mm=new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mm);
    Log.d("device dpi","=>"+mm.densityDpi);

    nickName=(TextView) findViewById(R.id.nickName);
    nickName.setText(FirstViewActivity.nickName);
    loginID=(TextView) findViewById(R.id.loginID);
    loginID.setText(FirstViewActivity.loginID);
    // Every later call room, login and logout message uses this copy of the login ID.
    defaultID=FirstViewActivity.loginID;
    ButtonVideo=(Button) findViewById(R.id.ButtonVideo);
    ButtonTalk=(Button) findViewById(R.id.ButtonTalk);
    ButtonContact=(Button) findViewById(R.id.ButtonContact);
    ButtonFriend=(Button) findViewById(R.id.ButtonFriend);
    Button3Way=(Button) findViewById(R.id.Button3Way);
    ButtonLecture=(Button) findViewById(R.id.ButtonLecture);
    ButtonChat=(Button) findViewById(R.id.ButtonChat);
    ButtonGroup=(Button) findViewById(R.id.ButtonGroup);
    ButtonPhoto=(Button) findViewById(R.id.ButtonPhoto);
    ButtonGallery=(Button) findViewById(R.id.ButtonGallery);
    ButtonMore=(Button) findViewById(R.id.ButtonMore);
    ButtonAnswer=(Button) findViewById(R.id.ButtonAnswer);
    ButtonStop=(Button) findViewById(R.id.ButtonStop);
    ButtonExit=(Button) findViewById(R.id.ButtonExit);

    //purchase item
    storage.setPurchasedItem(storage.purchasedItem());
    loadAd();
    getPurchase();

    //Get Intent, check for auto-login if one should be done.
    final Intent intent = getIntent();
    // An external VIEW Intent starts a call at once with the saved room name and commandLineRun
    // set to true, so onActivityResult later passes the call's result back and finishes this
    // screen. While a previous command-line run is still pending, the static flag blocks a second
    // one.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && !commandLineRun)
    {
      final boolean loopback = intent.getBooleanExtra("kmt.webrtc.unicalli.LOOPBACK",false);
      final boolean useValuesFromIntent=intent.getBooleanExtra("kmt.webrtc.unicalli.USE_VALUES_FROM_INTENT",false);
      final int runTimeMs=intent.getIntExtra("kmt.webrtc.unicalli.RUNTIME",0);
      String room=sharedPref.getString(keyprefRoom,"");

      // Loopback swaps the saved room for a random one. useValuesFromIntent makes the call
      // settings come from this Intent's extras instead of preferences.
      connectToRoom(room,true,loopback, useValuesFromIntent,runTimeMs);
    }

    // startActivity only queues the new screen, so contactState set on the next line is already in
    // place when ContactActivity is created. The "favorite" request's reply arrives in onFavorite,
    // which appends to ContactActivity's list.
    ButtonVideo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,ContactActivity.class));
        contactState="video";
        appRtcClient2.sendTypeMessage("favorite");
      }
    });

    // Same route as Video, with the "talk" mode for ContactActivity.
    ButtonTalk.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,ContactActivity.class));
        contactState="talk";
        appRtcClient2.sendTypeMessage("favorite");
      }
    });

    // Opens the contact list without touching contactState, so ContactActivity sees whatever mode
    // the last button left.
    ButtonContact.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,ContactActivity.class));
        appRtcClient2.sendTypeMessage("favorite");
      }
    });

    // The "friend" reply arrives in onFriend, which appends to FriendActivity's static list.
    ButtonFriend.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,FriendActivity.class));
        appRtcClient2.sendTypeMessage("friend");
      }
    });

    // Same route as Video, with the "3way" mode.
    Button3Way.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,ContactActivity.class));
        contactState="3way";
        appRtcClient2.sendTypeMessage("favorite");
      }
    });

    // Sends the "group" command with a bare "|" parameter. The reply arrives in onGroupName.
    // contactState is left as it was, and only lectureState marks this as a lecture.
    ButtonLecture.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,GroupTalkActivity.class));
        lectureState=true;
        String commandString="|";
        sendMessageToServer("group",commandString);
      }
    });

    // The "message" reply arrives in onMessageBox, which appends to MessageBoxActivity's list.
    ButtonChat.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,MessageBoxActivity.class));
        contactState="chat";
        appRtcClient2.sendTypeMessage("message");
      }
    });

    // Same request as Lecture, but contactState is set to "group".
    ButtonGroup.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,GroupTalkActivity.class));
        contactState="group";
        // A Lecture list left without a pick must not turn this list's taps into lectures.
        lectureState=false;
        String commandString="|";
        sendMessageToServer("group",commandString);
      }
    });

    // The More, Photo and Gallery buttons only open their screens and send nothing to the server.
    ButtonMore.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,MoreActivity.class));
      }
    });

    ButtonPhoto.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,PhotoActivity.class));
      }
    });

    ButtonGallery.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(ConnectActivity.this,GalleryActivity.class));
      }
    });

    // For a ringing callee "abc", a two-way ring answers room "abc", while a VoIP ring answers
    // "&abc", which connectToRoom treats as voice-only. CallReceiveActivity.roomId is set after
    // startActivity but before that screen is created.
    ButtonAnswer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Checked in this order, so a two-way ring wins when several flags are set. twoRinging and
        // VoIPRinging are cleared on answer; threeRinging stays set until CallReceiveActivity's
        // Answer or Refuse clears it.
        if(twoRinging)
        {
          roomId=callee;
          twoRinging=false;
          startActivity(new Intent(ConnectActivity.this,CallReceiveActivity.class));
          CallReceiveActivity.roomId=callee;
        }
        else if(threeRinging)
        {
          roomId=callee;
          startActivity(new Intent(ConnectActivity.this,CallReceiveActivity.class));
          CallReceiveActivity.roomId=callee;
        }
        else if(VoIPRinging)
        {
          roomId="&"+callee;
          VoIPRinging=false;
          startActivity(new Intent(ConnectActivity.this,CallReceiveActivity.class));
          CallReceiveActivity.roomId="&"+callee;
        }
        else Toast.makeText(getApplicationContext(),R.string.show_no_ring,Toast.LENGTH_LONG).show();
      }
    });

    // Sends the user to the home screen. This activity is not finished, so the signaling link
    // stays open.
    ButtonStop.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        cStop();
      }
    });

    // The Logout message goes out through OpenService before disconnect stops that service.
    ButtonExit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        OpenService.sendMessage("Logout|"+defaultID+"|");
        disconnect();
      }
    });
    // Binds the photo list to the static mMessageList. onPhoto fills it once the server replies.
    mRecyclerView=(RecyclerView)findViewById(R.id.WorldPhoto);
    mAdapter = new ReceiveAdapter(mMessageList);
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));

    // Created after every handler is set up. A successful connection calls onConnectedToServer,
    // which requests the photo list.
    appRtcClient2=new WebSocketRTCClient2(this);
    adminParameters=new AppRTCClient2.AdminParameters(sharedPref.getString(getString(R.string.pref_admin_url_key),adminUrl),defaultID);
    appRtcClient2.connectToServer(adminParameters);

    getActionBar().hide();
  }

  /**
   * Called from onCreate and from each onStart. Every successful load replaces mInterstitialAd and
   * registers a callback on it. That callback's dismissal handler is the only place where an
   * unpurchased three-way or caster call actually starts.
   */
  public void loadAd()
  {
    // LOAD AN AD
    InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(),new InterstitialAdLoadCallback()
    {
      @Override
      public void onAdLoaded(InterstitialAd interstitialAd)
      {
        // The mInterstitialAd reference will be null until an ad is loaded.
        mInterstitialAd = interstitialAd;
        Log.d("TAG", "The ad was load");
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
        {
          @Override
          public void onAdDismissedFullScreenContent()
          {
            Log.d("TAG", "The ad was dismissed.");
            // The call type is chosen from callee at the moment of dismissal: null starts a caster
            // call with connectToRoomC, anything else a three-way call with connectToRoom3.
            // threeWayCall leaves callee unchanged, while casterCall clears it before showing the
            // ad.
            roomId=defaultID;
            if(callee==null)connectToRoomC(roomId,false,false,false, 0);
            else connectToRoom3(roomId,false,false,false,0);
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError)
          {
            // Called when ad fails to show.
            Log.d("TAG", "The ad failed to show.");
          }

          @Override
          public void onAdShowedFullScreenContent()
          {
            // Called when ad is shown.
            // Set the ad reference to null so you don't show the ad a second time, and the flag
            // with it, until the next load.
            mInterstitialAd = null;
            loadAD=false;
          }
        });
        // threeWayCall and casterCall read this flag to decide whether to show the ad. It becomes
        // true only after a successful load, and false again once that ad has shown.
        loadAD=true;
      }
      // Logs the load error and drops any ad that was held.
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError)
      {
        Log.i(TAG, loadAdError.getMessage());
        mInterstitialAd = null;
      }
    });
  }

  //Use shared preferences to obtain purchase state.
  public void getPurchase()
  {
    SharedPreferences isPurchased=this.getSharedPreferences("isPurchased", 0);
    String purchase=isPurchased.getString("isPurchased","FALSE");
    if("TRUE".equals(purchase)) purchased=true;
    else purchased=false;
  }


  //Activate and displayed when the container becomes visible to the user.
  @Override
  protected void onStart()
  {
    super.onStart();

    //Get the fcm token.
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>()
        {
          @Override
          public void onComplete(@NonNull Task<String> task)
          {
            if (!task.isSuccessful())
            {
              Log.w(TAG, "Fetching FCM registration token failed", task.getException());
              return;
            }

            // Get new FCM registration token
            String token = task.getResult();
            // Registers the token with this login, in the form "Login|<id>|<token>|". A failed
            // fetch returns early, so no Login message is sent.
            OpenService.sendMessage("Login|"+defaultID+"|"+token+"|");
          }
        });

    loadAd();

    //alertcall
    Log.d(TAG,"on start");
    // The flag is cleared before the call starts, so the alert is acted on only once. The room is
    // the user's own ID, and callee records the other party's ID.
    if(FirstViewActivity.alertCall)
    {
      FirstViewActivity.alertCall=false;
      callee=FirstViewActivity.optionalID;
      roomId=defaultID;
      connectToRoom(roomId,false,false,false, 0);
    }
  }

  /**
   * Same effect as the Home key: a new-task Intent to the launcher.
   */
  public void cStop()
  {
    Intent intent=new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * The talk partner is ContactActivity.callee when set; otherwise it is roomId without its first
   * character, so "&abc" gives "abc". The message screen's fields are set after startActivity but
   * before it is created. The "message-talk" reply arrives in onMessageTalk.
   */
  public void ChatTalk()
  {
    startActivity(new Intent(ConnectActivity.this,MessageTalkActivity.class));
    String ID;

    if (ContactActivity.callee!=null)ID= ContactActivity.callee;
    else
    {
      ID=roomId.substring(1);
    }
    MessageTalkActivity.EmoticonNo="";
    MessageTalkActivity.receiveID=ID;
    String commandString=ID+"|";
    sendMessageToServer("message-talk",commandString);
  }

  //disconnect
  private void disconnect()
  {
    stopService(new Intent(this, OpenService.class));
    if(appRtcClient2 != null)
    {
      appRtcClient2.disconnectFromAdmin();
      appRtcClient2=null;
    }
    Toast.makeText(getApplicationContext(),R.string.toast_exit,Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Clears the process-wide uncaught-exception handler, shuts down the link and service, then
   * frees the SoundPool before the superclass teardown.
   */
  @Override
  public void onDestroy()
  {
    Thread.setDefaultUncaughtExceptionHandler(null);
    disconnect();
    sound_pool.release();
    super.onDestroy();
  }

  /**
   * Back does not call the superclass. It logs out of the admin link and finishes instead.
   */
  @Override
  public void onBackPressed()
  {
    disconnect();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Acts only for a command-line run: it passes the call's result code up, clears the flag and
   * finishes. After a normal call this screen stays as it was.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,Intent data)
  {
    if (requestCode == CONNECTION_REQUEST)
    {
      if(commandLineRun)
      {
        Log.d(TAG,"Return: "+resultCode);
        setResult(resultCode);
        commandLineRun = false;
        finish();
      }
    }
  }

  /**
   * Asks for camera, microphone and storage permissions through TedPermission. Both listener
   * callbacks are empty, so neither outcome changes anything here.
   */
  public void  getPermission()
  {
    PermissionListener permissionMultipleRequest= new PermissionListener()
    {
      @Override
      public void onPermissionGranted()
      {
        ;}

      @Override
      public void onPermissionDenied(ArrayList<String> deniedPermissions)
      {;}
    };

    TedPermission.with(this)
        .setPermissionListener(permissionMultipleRequest)
        .setPermissions(Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .check();
  }

   /**
   * Get a value from the shared preference or from the intent, if it does not exist the default is used.
   */
  private String sharedPrefGetString(int attributeId,String intentName,int defaultId,boolean useFromIntents)
  {
    // With useFromIntents, preferences are not read at all, and a missing extra falls back to the
    // resource default rather than to the saved value.
    String defaultValue=getString(defaultId);
    if(useFromIntents)
    {
      String value=getIntent().getStringExtra(intentName);
      if (value != null)
      {
        return value;
      }
      return defaultValue;
    }
    else
    {
      String attributeName=getString(attributeId);
      return sharedPref.getString(attributeName, defaultValue);
    }
  }

  /**
   * Get a value from the shared preference or from the intent, if it does not exist the default is used.
   */
  private boolean sharedPrefGetBoolean(int attributeId,String intentName,int defaultId,boolean useFromIntents)
  {
    // Boolean.valueOf yields true only for "true", ignoring case, so any other default string
    // reads as false.
    boolean defaultValue=Boolean.valueOf(getString(defaultId));
    if(useFromIntents)
    {
      return getIntent().getBooleanExtra(intentName, defaultValue);
    }
    else
    {
      String attributeName=getString(attributeId);
      return sharedPref.getBoolean(attributeName,defaultValue);
    }
  }

  /**
   * Get a value from the shared preference or from the intent, if it does not exist the default is used.
   */

  private int sharedPrefGetInteger(int attributeId,String intentName,int defaultId,boolean useFromIntents)
  {
    // The default is parsed before either branch runs, so a non-numeric default resource throws
    // even when a valid value exists.
    String defaultString=getString(defaultId);
    int defaultValue=Integer.parseInt(defaultString);
    if(useFromIntents)
    {
      return getIntent().getIntExtra(intentName,defaultValue);
    }
    else
    {
      String attributeName=getString(attributeId);
      // Integer preferences are stored as strings. A value such as "12a" fails to parse, is
      // logged, and the default is used.
      String value=sharedPref.getString(attributeName,defaultString);
      try
      {
        return Integer.parseInt(value);
      }
      catch(NumberFormatException e)
      {
        Log.e(TAG,"Wrong setting for: "+attributeName+":"+value);
        return defaultValue;
      }
    }
  }

  /**
   * Collects every call setting, one at a time, from the launching Intent or from preferences, and
   * starts CallActivity with it. For width, height, fps and both bitrates, zero means "not given"
   * and triggers the preference fallback. Settings apply only to this launch; nothing is saved.
   */
  public void connectToRoom(String roomId, boolean commandLineRun, boolean loopback,boolean useValuesFromIntent,int runtimeMs)
  {
    // Written through the instance, this still sets the static flag that onActivityResult and
    // onCreate read.
    this.commandLineRun=commandLineRun;
    String room;

    //If loopback call; the call of yourself; the name of the room is generated randomly.
    if(loopback)
    {
      // Loopback rooms get a random decimal name from 0 to 99,999,999, so two loopback runs almost
      // never share a room.
      room=Integer.toString((new Random()).nextInt(100000000));
    }
    else
    {
      room=roomId;
    }
    // The server URL always comes from preferences, even when useValuesFromIntent is set.
    String roomUrl=sharedPref.getString(keyprefRoomServerUrl,getString(R.string.pref_room_server_url_default));

    boolean videoCallEnabled=sharedPrefGetBoolean(R.string.pref_videocall_key,"kmt.webrtc.unicalli.VIDEO_CALL",R.string.pref_videocall_default,useValuesFromIntent);
    boolean screencaptureEnabled=sharedPrefGetBoolean( R.string.pref_screencapture_key,"kmt.webrtc.unicalli.SCREENCAPTURE",R.string.pref_screencapture_default,useValuesFromIntent);

    // Check capture resolution, fps and bitrate.
    boolean useCamera2=sharedPrefGetBoolean(R.string.pref_camera2_key,"kmt.webrtc.unicalli.CAMERA2",R.string.pref_camera2_default,useValuesFromIntent);
    String videoCodec=sharedPrefGetString(R.string.pref_videocodec_key,"kmt.webrtc.unicalli.VIDEOCODEC",R.string.pref_videocodec_default,useValuesFromIntent);
    String audioCodec=sharedPrefGetString(R.string.pref_audiocodec_key,"kmt.webrtc.unicalli.AUDIOCODEC",R.string.pref_audiocodec_default,useValuesFromIntent);
    boolean hwCodec=sharedPrefGetBoolean(R.string.pref_hwcodec_key,"kmt.webrtc.unicalli.HWCODEC",R.string.pref_hwcodec_default,useValuesFromIntent);
    boolean captureToTexture=sharedPrefGetBoolean(R.string.pref_capturetotexture_key,"kmt.webrtc.unicalli.CAPTURETOTEXTURE",R.string.pref_capturetotexture_default,useValuesFromIntent);
    boolean flexfecEnabled=sharedPrefGetBoolean(R.string.pref_flexfec_key,"kmt.webrtc.unicalli.FLEXFEC",R.string.pref_flexfec_default,useValuesFromIntent);
    boolean noAudioProcessing=sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,"kmt.webrtc.unicalli.NOAUDIOPROCESSING",R.string.pref_noaudioprocessing_default,useValuesFromIntent);
    boolean aecDump=sharedPrefGetBoolean(R.string.pref_aecdump_key,"kmt.webrtc.unicalli.AECDUMP",R.string.pref_aecdump_default,useValuesFromIntent);
    boolean useOpenSLES=sharedPrefGetBoolean(R.string.pref_opensles_key,"kmt.webrtc.unicalli.OPENSLES",R.string.pref_opensles_default,useValuesFromIntent);
    boolean disableBuiltInAEC=sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,"kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",R.string.pref_disable_built_in_aec_default,useValuesFromIntent);
    boolean disableBuiltInAGC=sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,"kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",R.string.pref_disable_built_in_agc_default,useValuesFromIntent);
    boolean disableBuiltInNS=sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,"kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",R.string.pref_disable_built_in_ns_default,useValuesFromIntent);
    boolean enableLevelControl=sharedPrefGetBoolean(R.string.pref_enable_level_control_key,"kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL",R.string.pref_enable_level_control_key,useValuesFromIntent);
    boolean disableWebRtcAGCAndHPF=sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key,"kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",R.string.pref_disable_webrtc_agc_and_hpf_key,useValuesFromIntent);

     int videoWidth=0;
    int videoHeight=0;
    if(useValuesFromIntent)
    {
      videoWidth=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",0);
      videoHeight=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",0);
    }
    // The fallback runs only when both sizes are zero. If the Intent gives a width of 640 and no
    // height, the result is 640 by 0. A saved "1280 x 720" splits into 1280 and 720, while a value
    // that does not split into exactly two parts leaves 0 by 0.
    if(videoWidth==0&&videoHeight==0)
    {
      String resolution=sharedPref.getString(keyprefResolution,getString(R.string.pref_resolution_default));
      String[] dimensions=resolution.split("[ x]+");
      if(dimensions.length==2)
      {
        try
        {
          videoWidth=Integer.parseInt(dimensions[0]);
          videoHeight=Integer.parseInt(dimensions[1]);
        }
        catch(NumberFormatException e)
        {
          videoWidth=0;
          videoHeight=0;
          Log.e(TAG,"Wrong video resolution setting: "+resolution);
        }
      }
    }

    // Set camera fps.
    int cameraFps=0;
    if (useValuesFromIntent)
    {
      cameraFps=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_FPS",0);
    }
    // The same split is reused for fps. A value such as "30 fps" splits into "30" and "fps",
    // giving 30. A value with no space or 'x' yields one part and leaves 0.
    if(cameraFps==0)
    {
      String fps=sharedPref.getString(keyprefFps,getString(R.string.pref_fps_default));
      String[] fpsValues=fps.split("[ x]+");
      if(fpsValues.length==2)
      {
        try
        {
          cameraFps=Integer.parseInt(fpsValues[0]);
        }
        catch(NumberFormatException e)
        {
          cameraFps=0;
          Log.e(TAG,"Wrong camera fps setting: "+fps);
        }
      }
    }

    // Check capture quality slider flag.
    boolean captureQualitySlider=sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,"kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",R.string.pref_capturequalityslider_default,useValuesFromIntent);

    // Get video and audio start bitrate.
    int videoStartBitrate=0;
    if (useValuesFromIntent)
    {
      videoStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",0);
    }
    // The stored bitrate value counts only when the saved type differs from the default type. With
    // the default type selected, the start bitrate stays 0.
    if(videoStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_maxvideobitrate_default);
      String bitrateType=sharedPref.getString(keyprefVideoBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefVideoBitrateValue,getString(R.string.pref_maxvideobitratevalue_default));
        videoStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    int audioStartBitrate=0;
    if(useValuesFromIntent)
    {
      audioStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",0);
    }
    // Audio follows the same rule as video, with its own type and value keys.
    if(audioStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_startaudiobitrate_default);
      String bitrateType=sharedPref.getString(keyprefAudioBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefAudioBitrateValue,getString(R.string.pref_startaudiobitratevalue_default));
        audioStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    // Check statistics display option.
    boolean displayHud=sharedPrefGetBoolean(R.string.pref_displayhud_key,"kmt.webrtc.unicalli.DISPLAY_HUD",R.string.pref_displayhud_default,useValuesFromIntent);

    boolean tracing=sharedPrefGetBoolean(R.string.pref_tracing_key,"kmt.webrtc.unicalli.TRACING",R.string.pref_tracing_default,useValuesFromIntent);

    // Check Datachannel options.
    boolean dataChannelEnabled=sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,"kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",R.string.pref_enable_datachannel_default,useValuesFromIntent);
    boolean ordered=sharedPrefGetBoolean(R.string.pref_ordered_key,"kmt.webrtc.unicalli.ORDERED",R.string.pref_ordered_default,useValuesFromIntent);
    boolean negotiated=sharedPrefGetBoolean(R.string.pref_negotiated_key,"kmt.webrtc.unicalli.NEGOTIATED",R.string.pref_negotiated_default,useValuesFromIntent);
    int maxRetrMs=sharedPrefGetInteger( R.string.pref_max_retransmit_time_ms_key,"kmt.webrtc.unicalli.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default, useValuesFromIntent);
    int maxRetr=sharedPrefGetInteger(R.string.pref_max_retransmits_key,"kmt.webrtc.unicalli.MAX_RETRANSMITS",R.string.pref_max_retransmits_default,useValuesFromIntent);
    int id=sharedPrefGetInteger(R.string.pref_data_id_key,"kmt.webrtc.unicalli.ID",R.string.pref_data_id_default,useValuesFromIntent);
    String protocol=sharedPrefGetString(R.string.pref_data_protocol_key,"kmt.webrtc.unicalli.PROTOCOL",R.string.pref_data_protocol_default,useValuesFromIntent);

    //connect to the room
    Log.d(TAG,"Connecting to room "+room+" at URL "+roomUrl);
    // For a URL that is not http or https, validateUrl shows a dialog and no call screen starts.
    if(validateUrl(roomUrl))
    {
      Uri uri=Uri.parse(roomUrl);
      Intent intent=new Intent(this,CallActivity.class);
      intent.setData(uri);
      intent.putExtra("kmt.webrtc.unicalli.ROOMID",room);
      intent.putExtra("kmt.webrtc.unicalli.LOOPBACK",loopback);
      // Rooms starting with '&' are voice-only calls.
      if(room.startsWith("&"))videoCallEnabled=false;
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CALL",videoCallEnabled);
      intent.putExtra("kmt.webrtc.unicalli.SCREENCAPTURE",screencaptureEnabled);
      intent.putExtra("kmt.webrtc.unicalli.CAMERA2",useCamera2);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",videoWidth);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",videoHeight);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_FPS",cameraFps);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",captureQualitySlider);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",videoStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.VIDEOCODEC",videoCodec);
      intent.putExtra("kmt.webrtc.unicalli.HWCODEC",hwCodec);
      intent.putExtra("kmt.webrtc.unicalli.CAPTURETOTEXTURE",captureToTexture);
      intent.putExtra("kmt.webrtc.unicalli.FLEXFEC",flexfecEnabled);
      intent.putExtra("kmt.webrtc.unicalli.NOAUDIOPROCESSING",noAudioProcessing);
      intent.putExtra("kmt.webrtc.unicalli.AECDUMP",aecDump);
      intent.putExtra("kmt.webrtc.unicalli.OPENSLES",useOpenSLES);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",disableBuiltInAEC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",disableBuiltInAGC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",disableBuiltInNS);
      intent.putExtra("kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL",enableLevelControl);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",disableWebRtcAGCAndHPF);
      intent.putExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",audioStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.AUDIOCODEC",audioCodec);
      intent.putExtra("kmt.webrtc.unicalli.DISPLAY_HUD",displayHud);
      intent.putExtra("kmt.webrtc.unicalli.TRACING",tracing);
      // Tells the call screen whether this is a command-line run and how long it may last. A
      // runtime of 0 is passed through unchanged.
      intent.putExtra("kmt.webrtc.unicalli.CMDLINE",commandLineRun);
      intent.putExtra("kmt.webrtc.unicalli.RUNTIME",runtimeMs);
      intent.putExtra("kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",dataChannelEnabled);

      if(dataChannelEnabled)
      {
        intent.putExtra("kmt.webrtc.unicalli.ORDERED",ordered);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS_MS",maxRetrMs);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS",maxRetr);
        intent.putExtra("kmt.webrtc.unicalli.PROTOCOL",protocol);
        intent.putExtra("kmt.webrtc.unicalli.NEGOTIATED",negotiated);
        intent.putExtra("kmt.webrtc.unicalli.ID",id);
      }

      // Test-file options are copied only from the launching Intent. Preferences have no
      // counterpart for them.
      if(useValuesFromIntent)
      {
        if(getIntent().hasExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA"))
        {
          String videoFileAsCamera=getIntent().getStringExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA");
          intent.putExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA",videoFileAsCamera);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE"))
        {
          String saveRemoteVideoToFile=getIntent().getStringExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE");
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE",saveRemoteVideoToFile);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH"))
        {
          int videoOutWidth=getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT"))
        {
          int videoOutHeight=getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
        }
      }
      // The result returns to onActivityResult under CONNECTION_REQUEST.
      startActivityForResult(intent,CONNECTION_REQUEST);
    }
  }

  /**
   * Same collection steps as connectToRoom, but it targets CallActivity3 with a fixed server URL
   * and does not force '&' rooms to voice-only.
   */
  public void connectToRoom3(String roomId, boolean commandLineRun, boolean loopback,boolean useValuesFromIntent,int runtimeMs)
  {
    this.commandLineRun=commandLineRun;
    String room;

    //For each loopback call; generate the name of the room.
    if(loopback)
    {
      room=Integer.toString((new Random()).nextInt(100000000));
    }
    else
    {
      room=roomId;
    }
    // Fixed address: the room server URL preference is not consulted for three-way calls.
    String roomUrl="https://rtc.signal.example:6504";

    // Video call enabled flag.
    boolean videoCallEnabled=sharedPrefGetBoolean(R.string.pref_videocall_key,"kmt.webrtc.unicalli.VIDEO_CALL",R.string.pref_videocall_default,useValuesFromIntent);

    // Get-Set values, changed by UI.
    boolean screencaptureEnabled=sharedPrefGetBoolean(R.string.pref_screencapture_key,"kmt.webrtc.unicalli.SCREENCAPTURE",R.string.pref_screencapture_default,useValuesFromIntent);

    // Check capture resolution, fps and bitrate.
    boolean useCamera2=sharedPrefGetBoolean(R.string.pref_camera2_key,"kmt.webrtc.unicalli.CAMERA2",R.string.pref_camera2_default,useValuesFromIntent);
    String videoCodec=sharedPrefGetString(R.string.pref_videocodec_key,"kmt.webrtc.unicalli.VIDEOCODEC",R.string.pref_videocodec_default,useValuesFromIntent);
    String audioCodec=sharedPrefGetString(R.string.pref_audiocodec_key,"kmt.webrtc.unicalli.AUDIOCODEC",R.string.pref_audiocodec_default,useValuesFromIntent);
    boolean hwCodec=sharedPrefGetBoolean(R.string.pref_hwcodec_key,"kmt.webrtc.unicalli.HWCODEC",R.string.pref_hwcodec_default,useValuesFromIntent);
    boolean captureToTexture=sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
        "kmt.webrtc.unicalli.CAPTURETOTEXTURE",R.string.pref_capturetotexture_default,useValuesFromIntent);
    boolean flexfecEnabled=sharedPrefGetBoolean(R.string.pref_flexfec_key,
        "kmt.webrtc.unicalli.FLEXFEC",R.string.pref_flexfec_default,useValuesFromIntent);
    boolean noAudioProcessing=sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
        "kmt.webrtc.unicalli.NOAUDIOPROCESSING",R.string.pref_noaudioprocessing_default,useValuesFromIntent);
    boolean aecDump=sharedPrefGetBoolean(R.string.pref_aecdump_key,
        "kmt.webrtc.unicalli.AECDUMP",R.string.pref_aecdump_default,useValuesFromIntent);
    boolean useOpenSLES=sharedPrefGetBoolean(R.string.pref_opensles_key,
        "kmt.webrtc.unicalli.OPENSLES",R.string.pref_opensles_default,useValuesFromIntent);
    boolean disableBuiltInAEC=sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",
        R.string.pref_disable_built_in_aec_default,useValuesFromIntent);
    boolean disableBuiltInAGC=sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",
        R.string.pref_disable_built_in_agc_default,useValuesFromIntent);
    boolean disableBuiltInNS=sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",
        R.string.pref_disable_built_in_ns_default,useValuesFromIntent);
    boolean enableLevelControl=sharedPrefGetBoolean(R.string.pref_enable_level_control_key,
        "kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL", R.string.pref_enable_level_control_key,useValuesFromIntent);
    boolean disableWebRtcAGCAndHPF=sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key,
        "kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",
        R.string.pref_disable_webrtc_agc_and_hpf_key,useValuesFromIntent);

    int videoWidth=0;
    int videoHeight=0;
    if(useValuesFromIntent)
    {
      videoWidth=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",0);
      videoHeight=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",0);
    }
    if(videoWidth==0&&videoHeight==0)
    {
      String resolution=sharedPref.getString(keyprefResolution,getString(R.string.pref_resolution_default));
      String[] dimensions=resolution.split("[ x]+");
      if(dimensions.length==2)
      {
        try
        {
          videoWidth=Integer.parseInt(dimensions[0]);
          videoHeight=Integer.parseInt(dimensions[1]);
        }
        catch(NumberFormatException e)
        {
          videoWidth=0;
          videoHeight=0;
          Log.e(TAG,"Wrong video resolution setting: "+resolution);
        }
      }
    }

    // Set camera fps.
    int cameraFps=0;
    if (useValuesFromIntent)
    {
      cameraFps=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_FPS",0);
    }
    if(cameraFps==0)
    {
      String fps=sharedPref.getString(keyprefFps,getString(R.string.pref_fps_default));
      String[] fpsValues=fps.split("[ x]+");
      if(fpsValues.length==2)
      {
        try
        {
          cameraFps=Integer.parseInt(fpsValues[0]);
        }
        catch(NumberFormatException e)
        {
          cameraFps=0;
          Log.e(TAG,"Wrong camera fps setting: "+fps);
        }
      }
    }

    // Check capture quality slider flag.
    boolean captureQualitySlider=sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
        "kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",R.string.pref_capturequalityslider_default,useValuesFromIntent);

    // Get video and audio start bitrate.
    int videoStartBitrate=0;
    if (useValuesFromIntent)
    {
      videoStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",0);
    }
    if(videoStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_maxvideobitrate_default);
      String bitrateType=sharedPref.getString(keyprefVideoBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefVideoBitrateValue,
            getString(R.string.pref_maxvideobitratevalue_default));
        videoStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    int audioStartBitrate=0;
    if(useValuesFromIntent)
    {
      audioStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",0);
    }
    if(audioStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_startaudiobitrate_default);
      String bitrateType=sharedPref.getString(keyprefAudioBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefAudioBitrateValue,
            getString(R.string.pref_startaudiobitratevalue_default));
        audioStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    boolean displayHud=sharedPrefGetBoolean(R.string.pref_displayhud_key,
        "kmt.webrtc.unicalli.DISPLAY_HUD",
        R.string.pref_displayhud_default,useValuesFromIntent);

    boolean tracing=sharedPrefGetBoolean(R.string.pref_tracing_key,"kmt.webrtc.unicalli.TRACING",
        R.string.pref_tracing_default,useValuesFromIntent);

    // Get datachannel options
    boolean dataChannelEnabled=sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
        "kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",
        R.string.pref_enable_datachannel_default,useValuesFromIntent);
    boolean ordered=sharedPrefGetBoolean(R.string.pref_ordered_key,
        "kmt.webrtc.unicalli.ORDERED",R.string.pref_ordered_default,useValuesFromIntent);
    boolean negotiated=sharedPrefGetBoolean(R.string.pref_negotiated_key,
        "kmt.webrtc.unicalli.NEGOTIATED",R.string.pref_negotiated_default,useValuesFromIntent);
    int maxRetrMs=sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
        "kmt.webrtc.unicalli.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,useValuesFromIntent);
    int maxRetr=sharedPrefGetInteger( R.string.pref_max_retransmits_key,
        "kmt.webrtc.unicalli.MAX_RETRANSMITS",R.string.pref_max_retransmits_default,useValuesFromIntent);
    int id=sharedPrefGetInteger( R.string.pref_data_id_key,
        "kmt.webrtc.unicalli.ID", R.string.pref_data_id_default,useValuesFromIntent);
    String protocol=sharedPrefGetString(R.string.pref_data_protocol_key,
        "kmt.webrtc.unicalli.PROTOCOL",R.string.pref_data_protocol_default,useValuesFromIntent);

    Log.d(TAG,"Connecting to room "+room+" at URL https://rtc.signal.example:6504");
    if(validateUrl(roomUrl))
    {
      Uri uri=Uri.parse(roomUrl);
      // Three-way calls open CallActivity3. The result still comes back under CONNECTION_REQUEST.
      Intent intent=new Intent(this,CallActivity3.class);
      intent.setData(uri);
      intent.putExtra("kmt.webrtc.unicalli.ROOMID",room);
      intent.putExtra("kmt.webrtc.unicalli.LOOPBACK",loopback);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CALL",videoCallEnabled);
      intent.putExtra("kmt.webrtc.unicalli.SCREENCAPTURE",screencaptureEnabled);
      intent.putExtra("kmt.webrtc.unicalli.CAMERA2",useCamera2);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",videoWidth);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",videoHeight);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_FPS",cameraFps);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",captureQualitySlider);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",videoStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.VIDEOCODEC",videoCodec);
      intent.putExtra("kmt.webrtc.unicalli.HWCODEC",hwCodec);
      intent.putExtra("kmt.webrtc.unicalli.CAPTURETOTEXTURE",captureToTexture);
      intent.putExtra("kmt.webrtc.unicalli.FLEXFEC",flexfecEnabled);
      intent.putExtra("kmt.webrtc.unicalli.NOAUDIOPROCESSING",noAudioProcessing);
      intent.putExtra("kmt.webrtc.unicalli.AECDUMP",aecDump);
      intent.putExtra("kmt.webrtc.unicalli.OPENSLES",useOpenSLES);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",disableBuiltInAEC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",disableBuiltInAGC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",disableBuiltInNS);
      intent.putExtra("kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL",enableLevelControl);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",disableWebRtcAGCAndHPF);
      intent.putExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",audioStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.AUDIOCODEC",audioCodec);
      intent.putExtra("kmt.webrtc.unicalli.DISPLAY_HUD",displayHud);
      intent.putExtra("kmt.webrtc.unicalli.TRACING",tracing);
      intent.putExtra("kmt.webrtc.unicalli.CMDLINE",commandLineRun);
      intent.putExtra("kmt.webrtc.unicalli.RUNTIME",runtimeMs);
      intent.putExtra("kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",dataChannelEnabled);

      if(dataChannelEnabled)
      {
        intent.putExtra("kmt.webrtc.unicalli.ORDERED",ordered);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS_MS",maxRetrMs);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS",maxRetr);
        intent.putExtra("kmt.webrtc.unicalli.PROTOCOL",protocol);
        intent.putExtra("kmt.webrtc.unicalli.NEGOTIATED",negotiated);
        intent.putExtra("kmt.webrtc.unicalli.ID",id);
      }

      if(useValuesFromIntent)
      {
        if(getIntent().hasExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA"))
        {
          String videoFileAsCamera=
              getIntent().getStringExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA");
          intent.putExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA",videoFileAsCamera);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE"))
        {
          String saveRemoteVideoToFile=
              getIntent().getStringExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE");
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE",saveRemoteVideoToFile);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH"))
        {
          int videoOutWidth=
              getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT"))
        {
          int videoOutHeight=
              getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
        }
      }
      startActivityForResult(intent,CONNECTION_REQUEST);
    }
  }

  /**
   * Same steps as connectToRoom, reading the server URL preference, but it starts CallActivityC
   * and does not force '&' rooms to voice-only.
   */
  public void connectToRoomC(String roomId, boolean commandLineRun, boolean loopback,boolean useValuesFromIntent,int runtimeMs)
  {
    this.commandLineRun=commandLineRun;
    String room;

    //If loopback call; the call of yourself; the name of the room is generated randomly.
    if(loopback)
    {
      room=Integer.toString((new Random()).nextInt(100000000));
    }
    else
    {
      room=roomId;
    }
    String roomUrl=sharedPref.getString(keyprefRoomServerUrl,getString(R.string.pref_room_server_url_default));

    // Video call enabled flag.
    boolean videoCallEnabled=sharedPrefGetBoolean(R.string.pref_videocall_key,
        "kmt.webrtc.unicalli.VIDEO_CALL", R.string.pref_videocall_default,useValuesFromIntent);

    // Get-Set values, changed by UI.
    boolean screencaptureEnabled=sharedPrefGetBoolean(R.string.pref_screencapture_key,
        "kmt.webrtc.unicalli.SCREENCAPTURE",R.string.pref_screencapture_default,useValuesFromIntent);

    // Check capture resolution, fps and bitrate.
    boolean useCamera2=sharedPrefGetBoolean(R.string.pref_camera2_key,"kmt.webrtc.unicalli.CAMERA2",R.string.pref_camera2_default,useValuesFromIntent);
    String videoCodec=sharedPrefGetString(R.string.pref_videocodec_key,"kmt.webrtc.unicalli.VIDEOCODEC",R.string.pref_videocodec_default,useValuesFromIntent);
    String audioCodec=sharedPrefGetString(R.string.pref_audiocodec_key,"kmt.webrtc.unicalli.AUDIOCODEC",R.string.pref_audiocodec_default,useValuesFromIntent);
    boolean hwCodec=sharedPrefGetBoolean(R.string.pref_hwcodec_key,"kmt.webrtc.unicalli.HWCODEC",R.string.pref_hwcodec_default,useValuesFromIntent);
    boolean captureToTexture=sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
        "kmt.webrtc.unicalli.CAPTURETOTEXTURE",R.string.pref_capturetotexture_default,useValuesFromIntent);
    boolean flexfecEnabled=sharedPrefGetBoolean(R.string.pref_flexfec_key,
        "kmt.webrtc.unicalli.FLEXFEC",R.string.pref_flexfec_default,useValuesFromIntent);
    boolean noAudioProcessing=sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
        "kmt.webrtc.unicalli.NOAUDIOPROCESSING",R.string.pref_noaudioprocessing_default,useValuesFromIntent);
    boolean aecDump=sharedPrefGetBoolean(R.string.pref_aecdump_key,
        "kmt.webrtc.unicalli.AECDUMP",R.string.pref_aecdump_default,useValuesFromIntent);
    boolean useOpenSLES=sharedPrefGetBoolean(R.string.pref_opensles_key,
        "kmt.webrtc.unicalli.OPENSLES",R.string.pref_opensles_default,useValuesFromIntent);
    boolean disableBuiltInAEC=sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",
        R.string.pref_disable_built_in_aec_default,useValuesFromIntent);
    boolean disableBuiltInAGC=sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",
        R.string.pref_disable_built_in_agc_default,useValuesFromIntent);
    boolean disableBuiltInNS=sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,
        "kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",
        R.string.pref_disable_built_in_ns_default,useValuesFromIntent);
    boolean enableLevelControl=sharedPrefGetBoolean(R.string.pref_enable_level_control_key,
        "kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL", R.string.pref_enable_level_control_key,useValuesFromIntent);
    boolean disableWebRtcAGCAndHPF=sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key,
        "kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",
        R.string.pref_disable_webrtc_agc_and_hpf_key,useValuesFromIntent);

    int videoWidth=0;
    int videoHeight=0;
    if(useValuesFromIntent)
    {
      videoWidth=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",0);
      videoHeight=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",0);
    }
    if(videoWidth==0&&videoHeight==0)
    {
      String resolution=sharedPref.getString(keyprefResolution,getString(R.string.pref_resolution_default));
      String[] dimensions=resolution.split("[ x]+");
      if(dimensions.length==2)
      {
        try
        {
          videoWidth=Integer.parseInt(dimensions[0]);
          videoHeight=Integer.parseInt(dimensions[1]);
        }
        catch(NumberFormatException e)
        {
          videoWidth=0;
          videoHeight=0;
          Log.e(TAG,"Wrong video resolution setting: "+resolution);
        }
      }
    }

    // Set camera fps.
    int cameraFps=0;
    if (useValuesFromIntent)
    {
      cameraFps=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_FPS",0);
    }
    if(cameraFps==0)
    {
      String fps=sharedPref.getString(keyprefFps,getString(R.string.pref_fps_default));
      String[] fpsValues=fps.split("[ x]+");
      if(fpsValues.length==2)
      {
        try
        {
          cameraFps=Integer.parseInt(fpsValues[0]);
        }
        catch(NumberFormatException e)
        {
          cameraFps=0;
          Log.e(TAG,"Wrong camera fps setting: "+fps);
        }
      }
    }

    // Check capture quality slider flag.
    boolean captureQualitySlider=sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
        "kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",R.string.pref_capturequalityslider_default,useValuesFromIntent);

    // Get video and audio start bitrate.
    int videoStartBitrate=0;
    if (useValuesFromIntent)
    {
      videoStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",0);
    }
    if(videoStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_maxvideobitrate_default);
      String bitrateType=sharedPref.getString(keyprefVideoBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefVideoBitrateValue,
            getString(R.string.pref_maxvideobitratevalue_default));
        videoStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    int audioStartBitrate=0;
    if(useValuesFromIntent)
    {
      audioStartBitrate=getIntent().getIntExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",0);
    }
    if(audioStartBitrate==0)
    {
      String bitrateTypeDefault=getString(R.string.pref_startaudiobitrate_default);
      String bitrateType=sharedPref.getString(keyprefAudioBitrateType,bitrateTypeDefault);
      if(!bitrateType.equals(bitrateTypeDefault))
      {
        String bitrateValue=sharedPref.getString(keyprefAudioBitrateValue,
            getString(R.string.pref_startaudiobitratevalue_default));
        audioStartBitrate=Integer.parseInt(bitrateValue);
      }
    }

    boolean displayHud=sharedPrefGetBoolean(R.string.pref_displayhud_key,
        "kmt.webrtc.unicalli.DISPLAY_HUD",
        R.string.pref_displayhud_default,useValuesFromIntent);

    boolean tracing=sharedPrefGetBoolean(R.string.pref_tracing_key,"kmt.webrtc.unicalli.TRACING",
        R.string.pref_tracing_default,useValuesFromIntent);

    // Get datachannel options
    boolean dataChannelEnabled=sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
        "kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",
        R.string.pref_enable_datachannel_default,useValuesFromIntent);
    boolean ordered=sharedPrefGetBoolean(R.string.pref_ordered_key,
        "kmt.webrtc.unicalli.ORDERED",R.string.pref_ordered_default,useValuesFromIntent);
    boolean negotiated=sharedPrefGetBoolean(R.string.pref_negotiated_key,
        "kmt.webrtc.unicalli.NEGOTIATED",R.string.pref_negotiated_default,useValuesFromIntent);
    int maxRetrMs=sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
        "kmt.webrtc.unicalli.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,useValuesFromIntent);
    int maxRetr=sharedPrefGetInteger( R.string.pref_max_retransmits_key,
        "kmt.webrtc.unicalli.MAX_RETRANSMITS",R.string.pref_max_retransmits_default,useValuesFromIntent);
    int id=sharedPrefGetInteger( R.string.pref_data_id_key,
        "kmt.webrtc.unicalli.ID", R.string.pref_data_id_default,useValuesFromIntent);
    String protocol=sharedPrefGetString(R.string.pref_data_protocol_key,
        "kmt.webrtc.unicalli.PROTOCOL",R.string.pref_data_protocol_default,useValuesFromIntent);

    //connect to the room
    Log.d(TAG,"Connecting to room "+room+" at URL "+roomUrl);
    if(validateUrl(roomUrl))
    {
      Uri uri=Uri.parse(roomUrl);
      // Caster calls open CallActivityC.
      Intent intent=new Intent(this,CallActivityC.class);
      intent.setData(uri);
      intent.putExtra("kmt.webrtc.unicalli.ROOMID",room);
      intent.putExtra("kmt.webrtc.unicalli.LOOPBACK",loopback);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CALL",videoCallEnabled);
      intent.putExtra("kmt.webrtc.unicalli.SCREENCAPTURE",screencaptureEnabled);
      intent.putExtra("kmt.webrtc.unicalli.CAMERA2",useCamera2);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_WIDTH",videoWidth);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT",videoHeight);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_FPS",cameraFps);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_CAPTUREQUALITYSLIDER",captureQualitySlider);
      intent.putExtra("kmt.webrtc.unicalli.VIDEO_BITRATE",videoStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.VIDEOCODEC",videoCodec);
      intent.putExtra("kmt.webrtc.unicalli.HWCODEC",hwCodec);
      intent.putExtra("kmt.webrtc.unicalli.CAPTURETOTEXTURE",captureToTexture);
      intent.putExtra("kmt.webrtc.unicalli.FLEXFEC",flexfecEnabled);
      intent.putExtra("kmt.webrtc.unicalli.NOAUDIOPROCESSING",noAudioProcessing);
      intent.putExtra("kmt.webrtc.unicalli.AECDUMP",aecDump);
      intent.putExtra("kmt.webrtc.unicalli.OPENSLES",useOpenSLES);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AEC",disableBuiltInAEC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_AGC",disableBuiltInAGC);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_BUILT_IN_NS",disableBuiltInNS);
      intent.putExtra("kmt.webrtc.unicalli.ENABLE_LEVEL_CONTROL",enableLevelControl);
      intent.putExtra("kmt.webrtc.unicalli.DISABLE_WEBRTC_GAIN_CONTROL",disableWebRtcAGCAndHPF);
      intent.putExtra("kmt.webrtc.unicalli.AUDIO_BITRATE",audioStartBitrate);
      intent.putExtra("kmt.webrtc.unicalli.AUDIOCODEC",audioCodec);
      intent.putExtra("kmt.webrtc.unicalli.DISPLAY_HUD",displayHud);
      intent.putExtra("kmt.webrtc.unicalli.TRACING",tracing);
      intent.putExtra("kmt.webrtc.unicalli.CMDLINE",commandLineRun);
      intent.putExtra("kmt.webrtc.unicalli.RUNTIME",runtimeMs);
      intent.putExtra("kmt.webrtc.unicalli.DATA_CHANNEL_ENABLED",dataChannelEnabled);

      if(dataChannelEnabled)
      {
        intent.putExtra("kmt.webrtc.unicalli.ORDERED",ordered);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS_MS",maxRetrMs);
        intent.putExtra("kmt.webrtc.unicalli.MAX_RETRANSMITS",maxRetr);
        intent.putExtra("kmt.webrtc.unicalli.PROTOCOL",protocol);
        intent.putExtra("kmt.webrtc.unicalli.NEGOTIATED",negotiated);
        intent.putExtra("kmt.webrtc.unicalli.ID",id);
      }

      if(useValuesFromIntent)
      {
        if(getIntent().hasExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA"))
        {
          String videoFileAsCamera=getIntent().getStringExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA");
          intent.putExtra("kmt.webrtc.unicalli.VIDEO_FILE_AS_CAMERA",videoFileAsCamera);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE"))
        {
          String saveRemoteVideoToFile=getIntent().getStringExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE");
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE",saveRemoteVideoToFile);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH"))
        {
          int videoOutWidth=getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
        }
        if(getIntent().hasExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT"))
        {
          int videoOutHeight=getIntent().getIntExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT",0);
          intent.putExtra("kmt.webrtc.unicalli.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
        }
      }
      startActivityForResult(intent,CONNECTION_REQUEST);
    }
  }

  /**
   * Accepts only http and https URLs as URLUtil judges them. Anything else gets a dialog that can
   * be closed only with its OK button, and the method returns false.
   */
  private boolean validateUrl(String url)
  {
    if(URLUtil.isHttpsUrl(url)||URLUtil.isHttpUrl(url))
    {
      return true;
    }
    new AlertDialog.Builder(this).setTitle(getText(R.string.invalid_url_title)).setMessage(
        getString(R.string.invalid_url_text,url)).setCancelable(false).setNeutralButton(R.string.ok,new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,int id)
      {
        dialog.cancel();
      }
    }).create().show();
    return false;
  }

  /**
   * Safe to call from any thread, since the check and the dialog both run on the UI thread. Only
   * the first error in this instance's life shows a dialog; later ones are dropped.
   */
  private void reportError(final String description)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(!isError)
        {
          isError=true;
          disconnectWithErrorMessage(description);
        }
      }
    });
  }

  //disconnect with error messages.
  private void disconnectWithErrorMessage(final String errorMessage)
  {
    new AlertDialog.Builder(this).setTitle(getText(R.string.channel_error_title)).setMessage(errorMessage).setCancelable(false).setNeutralButton(R.string.ok,new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog,int id)
      {
        dialog.cancel();
        disconnect();
      }
    }).create().show();
  }

  /**
   * Passes the command and its "|"-terminated parameter to the signaling client. It needs
   * appRtcClient2 to exist, which holds from the end of onCreate until disconnect.
   */
  public void sendMessageToServer(String commandString,String parameter)
  {
    appRtcClient2.sendContentMessage(commandString,parameter);
  }

  /**
   * Requests the photo list as soon as the link is up. The reply comes back through onPhoto.
   */
  @Override
  public void onConnectedToServer(final AppRTCClient2.SignalingParameters params)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      //photo
                      appRtcClient2.sendTypeMessage("photo");
                    }
                  }
    );
  }

  //Receive photo data from socket server.
  public void onPhoto(ReceiveItem[] photo)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      mMessageList.clear();
                      mAdapter.notifyDataSetChanged();
                      for(int i=0;i<photo.length;i++)
                      {
                        mMessageList.add(photo[i]);
                      }
                      mAdapter.notifyDataSetChanged();
                    }
                  }
    );
  }

  //Receive findPhoto data from socket server.
  public void onFindPhoto(GalleryActivity.ReceiveItem[] photo)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      GalleryActivity.mMessageList.clear();
                      GalleryActivity.mAdapter.notifyDataSetChanged();
                      for(int i=0;i<photo.length;i++)
                      {
                        GalleryActivity.mMessageList.add(photo[i]);
                      }
                      GalleryActivity.mAdapter.notifyDataSetChanged();
                    }
                  }
    );
  }

  //Receive favorite data.
  public void onFavorite(ContactActivity.ReceiptItem[] contact)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      for(int i=0;i<contact.length;i++)
                      {
                        ContactActivity.mMessageList.add(contact[i]);
                        ContactActivity.mAdapter.notifyDataSetChanged();
                      }
                    }
                  }
    );
  }

  //Receive friend data.
  public void onFriend(FriendActivity.ReceiptItem[] contact)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      for(int i=0;i<contact.length;i++)
                      {
                        FriendActivity.mMessageList.add(contact[i]);
                        FriendActivity.mAdapter.notifyDataSetChanged();
                      }
                    }
                  }
    );
  }

  //Recive text data.
  public void onMessageBox(MessageBoxActivity.ReceiptItem[] contact)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      for(int i=0;i<contact.length;i++)
                      {
                        MessageBoxActivity.mMessageList.add(contact[i]);
                        MessageBoxActivity.mAdapter.notifyDataSetChanged();
                      }
                    }
                  }
    );
  }

  //Receive group data.
  public void onGroupName(GroupTalkActivity.ReceiptItem[] group)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      for(int i=0;i<group.length;i++)
                      {
                        GroupTalkActivity.mMessageList.add(group[i]);
                        GroupTalkActivity.mAdapter.notifyDataSetChanged();
                      }
                    }
                  }
    );
  }

  //Receive member data.
  public void onGroupMember(GroupEditActivity.ReceiveItem[] member)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      int sz=GroupEditActivity.mMessageList.size();

                      for(int i=0;i<member.length;i++)
                      {
                        int exist=0;

                        for(int j=0;j<sz;j++)
                        {
                          if (GroupEditActivity.mMessageList.get(j).ID.equals(member[i].ID))
                          {
                            exist++;
                          }
                        }
                        if(exist==0)
                        {
                          GroupEditActivity.mMessageList.add(member[i]);
                          GroupEditActivity.mAdapter.notifyDataSetChanged();
                        }
                      }
                    }
                  }
    );
  }

  //Recive ID exists.
  public void onRegister(String exist)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(exist.equals("exists"))
                        Toast.makeText(getApplicationContext(),R.string.duplicate_login_id,Toast.LENGTH_LONG).show();
                    }
                  }
    );
  }

  //Receive MessageTalk data.
  public void onMessageTalk(MessageTalkActivity.TalkItem[] talk)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(MessageTalkActivity.messengerID!=null)
                      {
                        for(int i=0;i<talk.length;i++)
                        {
                          MessageTalkActivity.nMessageList.add(talk[i]);
                          MessageTalkActivity.nAdapter.notifyDataSetChanged();
                          // Scrolls to the message just added, the list's last.
                          MessageTalkActivity.nListView.smoothScrollToPosition(MessageTalkActivity.nMessageList.size()-1);
                        }
                        MessageTalkActivity.nAdapter.notifyDataSetChanged();
                      }
                      playSound_dding();
                    }
                  }
    );
  }

  //Receive MessageSend.
  public void onMessageSend(String contactID,String line0,String line1,String line2,String line3,String line4)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(MessageTalkActivity.messengerID!=null)
                      {
                        MessageTalkActivity.nMessageList.add(new MessageTalkActivity.TalkItem(line1,line0,line2,line3,line4));
                        MessageTalkActivity.nAdapter.notifyDataSetChanged();
                      }
                      playSound_dding();
                    }
                  }
    );
  }

  //Receive MessageCount.
  public void onMessageCount(String count)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(!TextUtils.isEmpty(count))
                      {
                        MessageTalkActivity.messengerID.setText(MessageTalkActivity.receiveID);
                        MessageTalkActivity.messengerCount.setText(count);
                      }
                    }
                  }
    );
  }

  //Receive GroupTalk data.
  public void onGroupTalk(GroupMessageActivity.TalkItem[] talk)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(GroupMessageActivity.messengerID!=null)
                      {
                        for(int i=0;i<talk.length;i++)
                        {
                          GroupMessageActivity.nMessageList.add(talk[i]);
                          GroupMessageActivity.nAdapter.notifyDataSetChanged();
                          GroupMessageActivity.nListView.smoothScrollToPosition(GroupMessageActivity.nMessageList.size()-1);
                        }
                        GroupMessageActivity.nAdapter.notifyDataSetChanged();
                      }
                      playSound_dding();
                    }
                  }
    );
  }

  //Receive GroupSend.
  public void onGroupSend(String contactID,String line0,String line1,String line2,String line3,String line4)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if(GroupMessageActivity.messengerID!=null)
                      {
                        GroupMessageActivity.nMessageList.add(new GroupMessageActivity.TalkItem(line1,line0,line2,line3,line4));
                        GroupMessageActivity.nAdapter.notifyDataSetChanged();
                      }
                      playSound_dding();
                    }
                  }
    );
  }

  //Receive GroupCount.
  public void onGroupCount(String count)
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      int cnt=Integer.parseInt(count);
                      if(cnt>=0)
                      {
                        GroupMessageActivity.messengerID.setText(GroupTalkActivity.groupName+" ("+count+") ");
                      }
                    }
                  }
    );
  }

  /**
   * A closed server link ends this screen through disconnect on the UI thread.
   */
  @Override
  public void onChannelClose() // On websocket server is disconnected.
  {
    runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      disconnect();
                    }
                  }
      );
  }

  /**
   * Errors go through reportError, so only the first one shows a dialog.
   */
  @Override
  public void onChannelError(final String description)// On any error with websocket server.
  {
    reportError(description);
  }


  /**
   * The pool allows up to 50 sounds at once on the music stream. load runs asynchronously, so a
   * play request before loading ends produces no sound.
   */
  public void initSound()
  {
    //Initialize sound
    sound_pool=new SoundPool(50,AudioManager.STREAM_MUSIC,0);
    sound_dding=sound_pool.load(getApplicationContext(),R.raw.dding,1);
  }

  /**
   * Full left and right volume, priority 0, no loop, normal rate.
   */
  public void playSound_dding()
  {
    sound_pool.play(sound_dding, 1, 1, 0, 0, 1);
  }

  /**
   * A two-way call uses the caller's own ID as the room name.
   */
  public void twoWayCall()
  {
    roomId=defaultID;
    connectToRoom(roomId, false, false,false, 0);
  }

  /**
   * The "&" prefix makes connectToRoom switch video off, for example "&abc" for the ID "abc".
   */
  public void VoIPCall()
  {
    roomId="&"+defaultID;
    connectToRoom(roomId, false, false,false, 0);
  }

  /**
   * Unpurchased: with an ad loaded, the ad is shown and the call starts only when it is dismissed;
   * with none loaded, a toast appears and no call starts. Purchased: the three-way call starts
   * directly in the user's own room.
   */
  public void threeWayCall()
  {
    if(purchased==false)
    {
      if(loadAD==true)  mInterstitialAd.show(this);
      else  Toast.makeText(getApplicationContext(),R.string.ad_failed,Toast.LENGTH_LONG).show();
    }
    else
    {
      roomId=defaultID;
      connectToRoom3(roomId, false, false,false, 0);
    }
  }

  /**
   * Same gating as threeWayCall, ending in connectToRoomC.
   */
  public void casterCall()
  {
    // A null callee sends the ad's dismissal to the caster call path.
    callee=null;
    if(purchased==false)
    {
      if(loadAD==true)  mInterstitialAd.show(this);
      else  Toast.makeText(getApplicationContext(),R.string.ad_failed,Toast.LENGTH_LONG).show();
    }
    else
    {
      roomId=defaultID;
      connectToRoomC(roomId,false,false,false,0);
    }
  }

  /**
   * One photo-list entry. Its phone value doubles as the talk partner's ID when the image is
   * tapped.
   */
  public static class ReceiveItem
  {
    public String imageurl,phone,title;

    public ReceiveItem(String imageurl,String phone, String title)
    {
      this.imageurl=imageurl;
      this.phone=phone;
      this.title=title;
    }

    public String getimageurl()
    {
      return imageurl;
    }
  }

  /**
   * An inner class, so its holders can start activities and call sendMessageToServer on this
   * activity. It shows the list given to its constructor, which onCreate sets to the static
   * mMessageList.
   */
  public class ReceiveAdapter extends RecyclerView.Adapter<ReceiveAdapter.ViewHolder>
  {
    static final int Layout=R.layout.find_item;
    Context mContext=null;
    LayoutInflater mLayoutInflater=null;
    private ArrayList<ReceiveItem> listData=null;

    public ReceiveAdapter(ArrayList<ReceiveItem> listData)
    {
      this.listData=listData;
    }

    /**
     * Downloads one image on a background thread and sets it on the UI thread only if the view's
     * tag still holds this task's URL.
     */
    public class ImageLoadTask extends AsyncTask<Void,Void,Bitmap>
    {
      private String url;
      private ImageView imageView;

      public ImageLoadTask(String url,ImageView imageView)
      {
        this.url=url;
        this.imageView=imageView;
      }

      @Override
      protected Bitmap doInBackground(Void...params)
      {
        try
        {
          URL urlConnection=new URL(url);
          HttpURLConnection connection=(HttpURLConnection) urlConnection.openConnection();
          connection.setDoInput(true);
          connection.connect();
          InputStream input=connection.getInputStream();

          // inSampleSize 1 decodes at full size. A value of 2 would halve both width and height,
          // keeping a quarter of the pixels.
          int size = 1;                             //1/n bitmap photo
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = size;
          Bitmap jpgImage = BitmapFactory.decodeStream(input, null, options);
          input.close();
          connection.disconnect();

          // decodeStream returns null for data it cannot decode, and any exception also returns
          // null. Both cases clear the image in onPostExecute.
          return jpgImage;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          return null;
        }
      }

      @Override
      protected void onPostExecute(Bitmap result)
      {
        super.onPostExecute(result);
        // A failed download yields null, which clears the image. A holder rebound to another item
        // since then is left to that item's download.
        if(url.equals(imageView.getTag())) imageView.setImageBitmap(result);
      }

    }

    /**
     * Inflates find_item without attaching it, as RecyclerView requires, and wraps it in a
     * ViewHolder.
     */
    @Override
  /**
   * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
   * an item.
   */
    public ReceiveAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      Context context=parent.getContext();
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.find_item,parent,false);
      ViewHolder vh=new ViewHolder(view);
      return vh;
    }

    @Override
    /**
     * Called by RecyclerView to display the data at the specified position.
     */
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
      ReceiveItem item=listData.get(position);
      // Each bind starts a new download, so scrolling an item back into view fetches its image
      // again. A holder rebound to another item drops the image it showed before.
      if(!item.imageurl.equals(holder.oimageurl.getTag())) holder.oimageurl.setImageBitmap(null);
      // The tag is set before the download starts, so onPostExecute can compare against it.
      holder.oimageurl.setTag(item.imageurl);
      new ImageLoadTask(item.imageurl,holder.oimageurl).execute();
      holder.phone.setText(item.phone);
      holder.title.setText(item.title);
    }

    /**
     * Ids are positions, so an item's id changes when entries before it are added or removed.
     */
    @Override
    /**
     * Uses the position as the item id.
     */
     public long getItemId(int i)
    {
      return i;
    }

    @Override
    // getItemCount() - Called by the RecyclerView to determine how many records to display.
    public int getItemCount()
    {
      return listData.size();
    }

    /**
     * Caches the image, phone and title views of one row.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {//class ViewHolder
      ImageView oimageurl;//caption
      TextView phone;
      TextView title;

      ViewHolder(View itemView) {
        super(itemView);
        // Define click listener for the ViewHolder's View
        oimageurl = (ImageView) itemView.findViewById(R.id.image_url);
        phone = (TextView) itemView.findViewById(R.id.phone);
        title = (TextView) itemView.findViewById(R.id.title);

        // getAdapterPosition returns NO_POSITION while the row is being removed or rebound, and
        // such taps are ignored. Otherwise it opens the chat with the tapped entry's phone as the
        // partner ID, in the same way as ChatTalk.
        oimageurl.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
              //MessageTalkActivity
              String ID = listData.get(position).phone;
              Intent intent = new Intent(ConnectActivity.this, MessageTalkActivity.class);
              startActivity(intent);
              MessageTalkActivity.EmoticonNo = "";
              MessageTalkActivity.receiveID = ID;
              String commandString = ID + "|";
              sendMessageToServer("message-talk", commandString);
            }
          }
        });
      }//ViewHolder

    }//class ViewHolder
  }
}
