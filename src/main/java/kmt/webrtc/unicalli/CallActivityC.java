package kmt.webrtc.unicalli;

/**
 * The call screen for a lecture: it rings nobody, as the group hears of it through "group-lecture".
 */
public class CallActivityC extends CallActivity {
  @Override
  String[] callees() {
    return new String[0];
  }
}
