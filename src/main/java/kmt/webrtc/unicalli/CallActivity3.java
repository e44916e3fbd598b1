package kmt.webrtc.unicalli;

/**
 * The call screen for a three-way call: as the caller it rings both checked favorites.
 */
public class CallActivity3 extends CallActivity {
  @Override
  String[] callees() {
    return new String[] {ContactActivity.callee, ContactActivity.callee2};
  }

  @Override
  String kind(String room) {
    return "3way";
  }
}
