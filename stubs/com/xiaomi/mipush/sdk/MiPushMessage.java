// Stand-in for the MiPushMessage of Xiaomi's push SDK (MiPush), which no registry here serves: the message that
// PushMessageReceiver hands on, with the two members MIPushReceiver reads.
package com.xiaomi.mipush.sdk;

/**
 * Keeps only two members; MiPush's message also has title, description and extras.
 */
public class MiPushMessage {
    private final String messageId;
    private final String content;

    public MiPushMessage(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }
}
