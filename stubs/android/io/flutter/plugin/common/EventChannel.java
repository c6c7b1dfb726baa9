// Stand-in for Flutter's embedding (not served by any registry): a named stream of events that
// the Dart side starts with a "listen" call and stops with "cancel".
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A "listen" call from Dart hands the handler a new sink and "cancel" drops it; only the current
 * sink can still send.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                EventSink previous = active.getAndSet(null);
                if (previous != null) handler.onCancel(null);
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        if (active.get() == this) messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (active.get() == this) {
                            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                        }
                    }

                    @Override
                    public void endOfStream() {
                        // endOfStream clears the active sink here, so a later "cancel" gets the
                        // "No active stream" error without onCancel; Flutter's EventChannel only
                        // marks the sink ended and still cancels.
                        if (active.compareAndSet(this, null)) messenger.send(name, null);
                    }
                };
                active.set(sink);
                handler.onListen(call.arguments, sink);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else if ("cancel".equals(call.method)) {
                if (active.getAndSet(null) != null) {
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                }
            } else {
                reply.reply(null);
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
