/*
 * Builds a Flutter method channel and an event channel on the same BinaryMessenger, both using
 * JSON encoding, and lets other code attach the handler that answers method calls and the handler
 * that feeds the event stream. Either handler can be registered at any time after construction.
 */
package com.drademex.app.utils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;

public class SMSHandler {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    /**
     * Both channels use JSONMethodCodec, so every argument, result and event sent through them
     * must be JSON-encodable.
     */
    public SMSHandler(BinaryMessenger messenger){

    // Method channel
        methodChannel = new MethodChannel(
                messenger,
                "drademex.sms.methodChannel",
                JSONMethodCodec.INSTANCE);

    // Event channel
        eventChannel = new EventChannel(
                messenger,
                "drademex.sms.eventChannel",
                JSONMethodCodec.INSTANCE);
    }
    /**
     * Setting a handler replaces whatever handler the channel held before.
     */
    public void registerMethodCallHandler(MethodChannel.MethodCallHandler methodCallHandler){
        methodChannel.setMethodCallHandler(methodCallHandler);
    }
    public void registerEventChannelHandler(EventChannel.StreamHandler streamHandler){
        eventChannel.setStreamHandler(streamHandler);
    }
}
