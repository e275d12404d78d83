/*
 * Carries one routed event. A Builder collects type, channel, args, page id and payload, and the
 * constructor copies them into public fields. It also packs them into an android.os.Message: type
 * becomes what, payload becomes obj, the args are copied, and pageId goes into a Bundle.
 * MessageDispatcher routes on type and channel and hands the Message to its handlers.
 */
package hq.message;

import android.os.Bundle;
import android.os.Message;

public class MessageEvent {
    public int pageId;
    public int type;
    public int channel;
    public Object payload;
    public Message message;
    public int arg1;
    public int arg2;

    /**
     * The Message is built once here, so later changes to the public fields are not reflected in
     * it. The channel is never copied into the Message.
     */
    public MessageEvent(Builder b) {
        this.channel = b.channel;
        this.type = b.type;
        this.arg2 = b.arg2;
        this.arg1 = b.arg1;
        this.payload = b.payload;
        this.pageId = b.pageId;
        message = new Message();
        message.obj = payload;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.what = type;
        Bundle bundle = new Bundle();
        // Handlers read the page id back from the Message data under the key "pageId".
        bundle.putInt("pageId", pageId);
        message.setData(bundle);
    }

    /**
     * Any field left unset stays 0 or null. For example, an event built without setType has type
     * 0, which matches none of the 108-110 cases.
     */
    public static class Builder {
        public int type;
        public int channel;
        public int arg1;
        public int arg2;
        public int pageId;
        public Object payload;

        public MessageEvent.Builder setType(int type) {
            this.type = type;
            return this;
        }

        public MessageEvent.Builder setPageId(int pageId) {
            this.pageId = pageId;
            return this;
        }

        public MessageEvent.Builder setPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        public MessageEvent.Builder setChannel(int channel) {
            this.channel = channel;
            return this;
        }

        public MessageEvent.Builder setArg1(int arg1) {
            this.arg1 = arg1;
            return this;
        }

        public MessageEvent.Builder setArg2(int arg2) {
            this.arg2 = arg2;
            return this;
        }

        public MessageEvent build() {
            return new MessageEvent(this);
        }
    }
}
