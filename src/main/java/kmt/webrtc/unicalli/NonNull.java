package kmt.webrtc.unicalli;

@interface NonNull {}
