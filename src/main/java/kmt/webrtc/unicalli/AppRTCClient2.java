package kmt.webrtc.unicalli;

/**
 * AppRTC client interface.
 */
  public interface AppRTCClient2 {

/**
 * Callback interface for messages delivered on signaling channel.
 */
public interface SignalingEvents {
  /**
   * Callback fired once the admin's SignalingParameters are extracted.
   */
  void onConnectedToServer(final SignalingParameters params);

  // 接続用の情報を受信
  void onPhoto(ConnectActivity.ReceiveItem[] receiveItems);

  // 写真を１枚表示
  void onFindPhoto(GalleryActivity.ReceiveItem[] receiveItems);

  // メッセージBOX情報を受信
  void onMessageBox(MessageBoxActivity.ReceiptItem[] receiptItems);

  // メッセージ会話を受信
  void onMessageTalk(MessageTalkActivity.TalkItem[] talkItems);

  // お気に入りを受信
  void onFavorite(ContactActivity.ReceiptItem[] receiptItems);

  // 友達を受信
  void onFriend(FriendActivity.ReceiptItem[] receiptItems);

  // グループ名を受信
  void onGroupName(GroupTalkActivity.ReceiptItem[] receiptItems);

  // グループ会話を受信
  void onGroupTalk(GroupMessageActivity.TalkItem[] talkItems);

  // グループ登録人数の受信
  void onGroupCount(String groupCount);

  // グループメンバーの受信
  void onGroupMember(GroupEditActivity.ReceiveItem[] receiveItems);

  // 登録人数の受信
  void onRegister(String result);

  // ＰＵＳＨ通知の受信
  void onMessageCount(String messageCount);
  /**
   * All six arguments are plain Strings, so callers must keep this exact order. onGroupSend uses
   * the same order.
   */
  void onMessageSend(String URLHead,String MessageID,String sendID, String sendNumber, String sendName, String sendTime);

  // グループＰＵＳＨ通知の受信
  void onGroupSend(String URLHead,String MessageID,String sendID, String sendNumber, String sendName, String sendTime);

  // シグナリングのエラーを受信
  void onChannelError(final String description);

  // シグナリングの切断を受信
  void onChannelClose();
}

  /**
   * Struct holding the signaling admin parameters of an AppRTC room.
   */
class SignalingParameters {
  /**
   * These are set once in the constructor and never change. No null check is made, so they hold
   * whatever the caller passed.
   */
  public final String clientId;
  public final String wssUrl;
  public final String wssPostUrl;

  /**
   * Declared inside an interface, so this class is implicitly public and static. It can be created
   * without an AppRTCClient2 instance.
   */
  public SignalingParameters(
    String clientId,
    String wssUrl,
    String wssPostUrl) {
    this.clientId = clientId;
    this.wssUrl = wssUrl;
    this.wssPostUrl = wssPostUrl;
  }
}

  /**
   * Struct holding the admin parameters of an AppRTC room.
   */
class AdminParameters {
  public final String roomUrl;
  public final String roomId;

  /**
   * The values are stored as given, with no validation of the URL or the ID.
   */
  public AdminParameters(
    String roomUrl,
    String roomId) {
    this.roomUrl = roomUrl;
    this.roomId = roomId;
  }
}

  // Connects to the admin server using the supplied connection parameters.
  void connectToServer(final AdminParameters connectionParameters);

  // 送信タイプを送信
  void sendTypeMessage(final String type);

  // 送信データを送信
  void sendContentMessage(final String type, final String message);

  // サーバーとの接続を解除
  void disconnectFromAdmin();
}
