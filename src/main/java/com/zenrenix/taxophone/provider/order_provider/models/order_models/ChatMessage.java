/*
 * Models one chat message between client and driver, mapped from the JSON fields id, sender_type,
 * receiver_type, text and time. The status field has no JSON annotations and is set through the
 * constructor or setStatus; isUnread reads it. Messages compare equal by ID alone, so any two
 * messages holding NO_ID match each other.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChatMessage {

    /**
     * Regex for a location message: text wrapped in ### holding an object whose coords array is
     * captured as group 1, allowing digits, commas, dots, whitespace and minus signs.
     */
    public static final String LOCATION_MSG_DETECT = "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";
    public static final long NO_ID = 0;

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("sender_type")
    private SenderType senderType;

    @Expose
    @SerializedName("receiver_type")
    private SenderType receiverType;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("time")
    private String time;

    private Status status;

    public ChatMessage(long id, SenderType senderType, SenderType receiverType, String text, String time, Status status) {
        this.id = id;
        this.senderType = senderType;
        this.receiverType = receiverType;
        this.text = text;
        this.time = time;
        this.status = status;
    }

    /**
     * Builds a message that holds only text, with NO_ID; sender, receiver, time and status stay
     * null until set.
     */
    public ChatMessage(String text) {
        this.id = NO_ID;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns the text with leading and trailing whitespace removed, while the stored field keeps
     * it.
     */
    public String getText() {
        return text.trim();
    }

    public String getTime() {
        return time;
    }

    /**
     * A null status does not count as unread, while SENDING, DELIVERED and ERROR all do.
     */
    public boolean isUnread() {
        return status != null && status != Status.READ;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ChatMessage message = (ChatMessage) obj;
        return getId() == message.getId();
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", senderType=" + senderType +
                ", receiverType=" + receiverType +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", status=" + status +
                '}';
    }

    @Keep
    public enum Status {
        DELIVERED, READ, SENDING, ERROR
    }

    @Keep
    public enum SenderType {
        /**
         * Gson maps the JSON strings client and driver to these constants.
         */
        @SerializedName("client") CLIENT, @SerializedName("driver") DRIVER
    }
}
