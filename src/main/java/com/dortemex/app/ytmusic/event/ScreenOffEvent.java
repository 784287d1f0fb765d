package com.dortemex.app.ytmusic.event;

// Event without payload.
public class ScreenOffEvent {
}
