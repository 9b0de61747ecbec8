/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (no Flutter engine can run
 * here): the byte-message link between the Dart side and the platform side, keyed by channel name.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends a message to the handler set on the other side for this channel; reply gets its answer. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or with null, removes) the handler of messages that arrive on this channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means the handler did not know the message. */
        void reply(ByteBuffer reply);
    }
}
