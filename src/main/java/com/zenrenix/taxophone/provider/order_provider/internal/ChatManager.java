/*
 * Keeps a local copy of one order's chat and calls ApiClient's chat endpoints. fetchMessages
 * requests a page using the cursor of the current mode, sorts it by id, merges it into the held
 * list, sets read statuses from OrderController and then moves the cursors. sendMessage and
 * markMessageRead post single requests, and markMessageRead skips ids at or below the highest it
 * already sent. The first-visible, last-read and last-read-sent markers are kept in
 * PreferencesStore under keys built from the order id and crew id.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import api.ApiClient;

import retrofit2.Response;

import app.config2.CustomizationManager;

import app.log.AppLogger;

import app.order.OrderController;

import app.prefs.PreferencesStore;

import app.tls.WrongAuthTokenException;

public class ChatManager {
    public static final Long ZERO_ID = 0L;
    public static final Long POLL_INTERVAL_MS = 5_000L;
    List<ChatMessage> messages; // сохраняем историю загруженных сообщений

    private Long newerThanId;
    private Long olderThanId;
    /**
     * Set through setMode. It decides both how mergeMessages joins a page and which cursor
     * updateCursors keeps; while it is null, received messages are dropped once a list exists.
     */
    private ChatView.WorkMode mode;
    /**
     * Starts at 0 and holds the highest id for which setMessageRead returned a body.
     */
    private long lastReadId;

    /**
     * Keeps the held list ordered by id in both modes because fetchMessages sorts each page first,
     * and it drops duplicates through contains, that is ChatMessage.equals. With 10 and 11 held,
     * STATE receiving 11 and 12 gives 10, 11, 12, while HISTORY receiving 7, 8 and 10 gives 7, 8,
     * 10, 11. An empty page returns the held list, or a new unstored empty list if there is none.
     */
    private List<ChatMessage> mergeMessages(List<ChatMessage> receivedMessages) {
        // если пришедших сообщений нет - возвращаем текущий список
        if (receivedMessages == null || receivedMessages.isEmpty()) {
            return messages == null ? new ArrayList<>() : messages;
        }

        // если пришедшие сообщения есть, а текущих нет - вернем полученный список
        if (messages == null || messages.isEmpty()) {
            messages = receivedMessages;
            return messages;
        }

        if (mode == ChatView.WorkMode.STATE) {
            // в данном режиме - в конец списка приклеиваем новые сообщения
            for (ChatMessage message : receivedMessages) {
                if (message != null && !messages.contains(message))
                    messages.add(message);
            }
        } else if (mode == ChatView.WorkMode.HISTORY) { // новые сообщения ставим в начало списка
            List<ChatMessage> newMessages = new ArrayList<>();

            for (ChatMessage message : receivedMessages) {
                if (message != null && !messages.contains(message))
                    newMessages.add(message);
            }

            newMessages.addAll(messages);

            messages = newMessages;
        }

        return messages;
    }

    private Comparator<ChatMessage> getMessageComparator() {
        return (lhs, rhs) -> compareById(lhs, rhs);
    }

    private JsonObject buildMessageIdParams(long orderId, long messageId) {
        if (orderId <= 0 || messageId <= 0) {
            return null;
        }

        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("message_id", messageId);

        return data;
    }

    private JsonObject buildMessageBody(ChatMessage cm, long orderId) {
        if (cm == null || orderId <= 0)
            return null;

        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("text", cm.getText());

        return data;
    }

    /**
     * Returns an empty string when crewId is empty or orderId is not positive, and every caller
     * treats that as "do nothing". Otherwise the parts are joined with no separator:
     * last_read_chat_message, order 42 and crew abc give last_read_chat_message42abc.
     */
    private String buildPrefKey(long orderId, String crewId, String keyName) {
        String key = "";

        if (crewId != null && !crewId.isEmpty() && orderId > 0)
            key = keyName + orderId + crewId;
        return key;
    }

    private static int compareById(ChatMessage lhs, ChatMessage rhs) {
        return Long.compare(lhs.getId(), rhs.getId());
    }

    private boolean isStateListEmpty() {
        return mode == ChatView.WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * Marks each message READ if its id is at or below the driver's highest read id from
     * OrderController, otherwise DELIVERED. With a maximum of 12, messages 10 to 13 become READ,
     * READ, READ, DELIVERED. A maximum of 0 or less leaves every message DELIVERED. The whole
     * merged list is restamped on each fetch, so older messages change too.
     */
    private void applyReadStatuses(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        long maxReadId = OrderController.getInstance().getMaxDriverReadMessageId();

        for (ChatMessage msg : messages) {
            if (msg == null) {
                continue;
            }

            ChatMessage.Status status = (maxReadId > 0 && msg.getId() <= maxReadId)
                    ? ChatMessage.Status.READ
                    : ChatMessage.Status.DELIVERED;

            msg.setStatus(status);
        }
    }

    /**
     * STATE moves newerThanId to the last id and clears olderThanId; HISTORY moves olderThanId to
     * the first id and clears newerThanId. For held ids 7 to 13, STATE gives newerThanId 13 and
     * HISTORY gives olderThanId 7. An empty list or a null mode clears both.
     */
    private void updateCursors() {
        if (messages == null || messages.isEmpty() || mode == null) {
            newerThanId = null;
            olderThanId = null;
            return;
        }

        ChatMessage first = messages.get(0);
        ChatMessage last  = messages.get(messages.size() - 1);

        // без крайнего сообщения курсоры не меняются
        if (mode == ChatView.WorkMode.STATE) {
            if (last != null) {
                newerThanId = last.getId();
                olderThanId = null;
            }
        } else if (mode == ChatView.WorkMode.HISTORY) {
            if (first != null) {
                olderThanId = first.getId();
                newerThanId = null;
            }
        }
    }

    public boolean isClientDriverChatEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_client_driver_chat");
    }

    public List<ChatMessage> fetchMessages(String authToken, String crewId, long orderId) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }

        // The limit is null only for the first load in STATE mode with nothing held; every later
        // request asks for 100 and passes the cursors left by the previous updateCursors.
        Response<JsonObject> response = ApiClient.getInstance()
                .fetchChatMessages(authToken, crewId, orderId, isStateListEmpty() ? null : 100, newerThanId, olderThanId, true);

        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();

            if (code == 0) {
                try {
                    JsonArray jsonDataArray = json.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Type listType = new TypeToken<ArrayList<ChatMessage>>(){}.getType();
                    List<ChatMessage> receivedMessages = gson.fromJson(jsonDataArray, listType);
                    // updateCursors runs after mergeMessages so the cursors come from the merged
                    // list rather than from this page alone.
                    Collections.sort(receivedMessages, getMessageComparator());
                    List<ChatMessage> merged = mergeMessages(receivedMessages); // это итоговый возврат
                    applyReadStatuses(merged);
                    updateCursors();

                    return merged;
                } catch (JsonSyntaxException ex) {
                    AppLogger.getInstance().logException(ex);

                }
            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else {
                // Order-not-found and code 129 throw IOException; any other nonzero code, or a
                // missing body, returns the held list unchanged.
                if (code == CreatedOrder.ORDER_NOT_FOUND_ERROR_CODE) {
                    throw new IOException("order not found");

                } if (code == 129) {
                    throw new IOException("chat not allowed");

                }
            }
        }

        return mergeMessages(null);
    }

    public int getPageSize() {
        return 90;
    }

    /**
     * This getter and the other two preference getters return 0, or false, when no key can be
     * built; otherwise they return what PreferencesStore gives for the key.
     */
    public long getFirstVisibleMessageId(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "first_visible_chat_message");

        return !key.isEmpty() ? PreferencesStore.getLongOrMinusOne(key) : 0;
    }

    public long getLastReadMessageId(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message");

        return !key.isEmpty() ? PreferencesStore.getLongOrMinusOne(key) : 0;
    }

    public boolean isLastReadSent(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message_send");

        return !key.isEmpty() && PreferencesStore.getBooleanWithDefault(key, false);
    }

    public void clearFirstVisibleMessage(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "first_visible_chat_message");

        if (!key.isEmpty()) {
            PreferencesStore.removeKey(key);
        }
    }

    public void clearLastReadMessage(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message");

        if (!key.isEmpty()) {
            PreferencesStore.removeKey(key);
        }
    }

    public void clearLastReadSent(long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message_send");

        if (!key.isEmpty()) {
            PreferencesStore.removeKey(key);
        }
    }

    /**
     * Validates every argument before building the body of order_id and text. Order-not-found and
     * codes 106, 110 and 129 throw IOException with their own messages. Any other nonzero code or
     * a missing body returns false.
     */
    public boolean sendMessage(String authToken, String crewId, ChatMessage chatMessage, long orderId) throws IOException {
        if (orderId <= 0) {
            throw new IllegalStateException("order not found");

        } if (chatMessage == null) {
            throw new IllegalStateException("message empty error");

        } if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");

        } if (crewId == null || crewId.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }

        JsonObject body = buildMessageBody(chatMessage, orderId);

        if (body == null) {
            throw new IllegalStateException("message param empty error");
        }

        Response<JsonObject> response =
                ApiClient.getInstance().sendChatMessage(authToken, crewId, body);

        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();

            if (code == 0) {
                // message_id is read as an int and widened to long; only a positive id counts as
                // sent.
                long id = json.get("data").getAsJsonObject().get("message_id").getAsInt();
                return id > 0;

            } else {
                if (code == CreatedOrder.ORDER_NOT_FOUND_ERROR_CODE) {
                    throw new IOException("order not found");

                } if (code == 106) {
                    throw new IOException("crew not exists");

                } if (code == 110) {
                    throw new IOException("client not exists");

                } if (code == 129) {
                    throw new IOException("chat not allowed");
                }
            }
        }

        return false;
    }

    /**
     * Returns the marked id on code 0, or the held lastReadId when the id is not higher than it. A
     * wrong-token code throws, and other codes or a missing body return 0.
     */
    public long markMessageRead(String authToken, String crewId, long orderId, long messageId) throws WrongAuthTokenException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (crewId == null || crewId.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }

        if (orderId <= 0) {
            throw new IllegalStateException("order not found");

        } if (messageId <= 0) {
            throw new IllegalStateException("message not found");
        }

        JsonObject body = buildMessageIdParams(orderId, messageId);

        if (body == null) {
            throw new IllegalStateException("message param empty error");
        }

        // сообщение уже отмечено прочитанным
        if (messageId <= lastReadId)
            return lastReadId;

        // Only ids above lastReadId get here: with lastReadId at 15, a call for 12 already
        // returned 15 with no request, and a call for 20 is sent.
        Response<JsonObject> response =
                ApiClient.getInstance().setMessageRead(authToken, crewId, body);

        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            // lastReadId moves as soon as any body arrives, before the code is checked. After
            // that, calls for this id or lower return early whatever the server answered.
            lastReadId = messageId;

            if (code == 0) {
                return messageId;

            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            }
        }

        return 0;
    }

    /**
     * Like the other save and clear methods, does nothing when buildPrefKey yields an empty key.
     */
    public void saveFirstVisibleMessage(long messageId, long orderId, String crewId) {
        String key = buildPrefKey(orderId, crewId, "first_visible_chat_message");

        if (!key.isEmpty()) {
            PreferencesStore.putLong(key, messageId);
        }
    }

    public void saveLastReadMessage(long messageId, long orderId, String crewId)  {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message");

        if (!key.isEmpty()) {
            PreferencesStore.putLong(key, messageId);
        }
    }

    public void saveLastReadSent(long orderId, String crewId, boolean value) {
        String key = buildPrefKey(orderId, crewId, "last_read_chat_message_send");

        if (!key.isEmpty()) {
            PreferencesStore.putBoolean(key, value);
        }
    }

    /**
     * Takes effect on the next fetchMessages, which uses it for the request limit, the merge
     * direction and the cursor it keeps.
     */
    public void setMode(ChatView.WorkMode mode) {
        this.mode = mode;
    }
}
