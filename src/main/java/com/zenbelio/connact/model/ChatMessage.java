/*
 * Holds one chat message as a row stored through Sugar ORM and as a JSON object mapped by Jackson,
 * with the date passed through the project's own date serializer and deserializer. copyFields and
 * equalsWithoutId work on the five message fields and leave the inherited row id alone, so a
 * message read from JSON can be compared with a stored one and copied into it. The static finders
 * look rows up by message_id, and compareTo orders messages by date.
 */
package com.zenbelio.connact.model;

import com.zenbelio.connact.utils.JsonDateDeserializer;
import com.zenbelio.connact.utils.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

import nl.alradex.android.utils.ListUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Jackson skips the sqlName and tableFields properties and any JSON property that has no matching
 * field.
 */
@JsonIgnoreProperties(value = {"sqlName", "tableFields"}, ignoreUnknown = true)
public class ChatMessage extends SugarRecord<ChatMessage> implements Model, Comparable<ChatMessage> {
    @JsonSerialize
    public int messageId;
    @JsonSerialize
    public String text;
    @JsonSerialize(using = JsonDateSerializer.class)
    @JsonDeserialize(using = JsonDateDeserializer.class)
    public Date date;
    @JsonSerialize
    public int senderUserId;
    @JsonSerialize
    public int receiverUserId;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(int senderUserId) {
        this.senderUserId = senderUserId;
    }

    public int getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(int receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    // Copies the five message fields and leaves this record's own row id unchanged.
    public void copyFields(ChatMessage messageFrom) {
        setMessageId(messageFrom.getMessageId());
        setText(messageFrom.getText());
        setDate(messageFrom.getDate());
        setSenderUserId(messageFrom.getSenderUserId());
        setReceiverUserId(messageFrom.getReceiverUserId());
    }

    // Compares messageId, date, both user ids and text, each null-safe; o itself must not be null,
    // since its getters are called directly.
    public boolean equalsWithoutId(ChatMessage o) {
        return new EqualsBuilder()
                .append(getMessageId(), o.getMessageId())
                .append(getDate(), o.getDate())
                .append(getReceiverUserId(), o.getReceiverUserId())
                .append(getSenderUserId(), o.getSenderUserId())
                .append(getText(), o.getText())
                .isEquals();
    }

    // Returns the first row whose message_id matches, or null when none does.
    public static ChatMessage findByMessageId(int messageId) {
        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "message_id = ?", String.valueOf(messageId));
        return ListUtils.isEmpty(messages) ? null : messages.get(0);
    }

    // Sorts by message_id descending with a limit of 1, so stored ids 3, 7 and 5 give 7; an empty
    // table gives 0.
    public static int findMaxMessageId() {
        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, null, new String[]{}, null, "message_id DESC", "1");
        return ListUtils.isEmpty(messages) ? 0 : messages.get(0).getMessageId();
    }

    // Orders by date ascending; a null date on either message throws NullPointerException.
    @Override
    public int compareTo(ChatMessage another) {
        return getDate().compareTo(another.getDate());
    }
}
