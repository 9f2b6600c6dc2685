/*
 * Turns a list of chat messages into RecyclerView rows and binds them as client bubbles, driver
 * bubbles or date headers. setMessages rebuilds the private messages list of ChatItem objects,
 * inserting a header row before the first message of each later calendar day. Every adapter
 * callback, the sticky-header callbacks and the scroll listener index into that same list, so
 * positions match only when they all read it after setMessages. While the list scrolls, the
 * adapter records the top visible item and the highest-id item seen at the bottom, and reports the
 * top item's id to the ChatActionListener. Messages whose text matches the coordinates pattern are
 * shown as a location label with an icon instead of their raw text.
 */
package app.chat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import app.ui.recyclerdecor.BaseListAdapter;
import app.departure.DepartureTimeManager;
import app.language.LanguageManager;
import app.order.OrderController;
import app.util3.DateUtils2;
import app.util3.DisplayUtils;
import app.util3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements StickyHeaderDecoration.HeaderAdapter so the decoration can ask which positions are
 * headers and how to bind them.
 */
public class ChatAdapter extends BaseListAdapter implements StickyHeaderDecoration.HeaderAdapter {

    /**
     * Computed once when the class loads, so it uses the screen width at that moment; for example,
     * a 1080 px wide screen gives 810 px.
     */
    private static final int maxBubbleWidth =
            (int) (DisplayUtils.getScreenWidth() * 0.75);
    /**
     * Read from application resources at class load, so TaxophoneApplication.instance() must
     * already return a live application by then.
     */
    private static final int mediumMargin =
            (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.medium_margin);
    private static final int locationPaddingStart =
            (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.location_msg_start_padding);
    /**
     * Header dates use day.month.year in the system locale; message times, in timeFormat, use
     * 24-hour hours and minutes.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", LanguageManager.getInstance().getSystemLocale());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", LanguageManager.getInstance().getSystemLocale());
    private final Context context;
    /**
     * Holds ChatItem objects built by buildItems, headers included, not the raw ChatMessage list
     * passed to setMessages; stays null until setMessages is first called.
     */
    private List messages;
    private ChatActionListener listener;
    /**
     * Set by the scroll listener; it stays null until the list has scrolled at least once.
     */
    private ChatItem topVisibleItem;
    /**
     * The bottom visible item with the highest id seen while scrolling; findLatestItem prefers it
     * over the layout position.
     */
    private ChatItem latestItem;
    /**
     * Only read by bindStatusIcon; status icons change only when this equals
     * ChatView.WorkMode.STATE.
     */
    private ChatView.WorkMode chatState;
    /**
     * Stored in onAttachedToRecyclerView and read by findLatestItem to query the layout manager.
     */
    private RecyclerView recyclerView;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the cached item when none is cached yet, even with null, or when the new item has a
     * larger id; for example, ids 12 then 9 keep 12. Header ids are negated message ids, so they
     * never win over a real message.
     */
    private void updateLatestItem(ChatItem item) {
        if (latestItem == null || item != null && item.getId() > latestItem.getId()) {
            latestItem = item;
        }
    }

    /**
     * Returns a fresh list; null or empty input gives an empty list, and null entries are skipped.
     */
    private List buildItems(List messages) {
        List chatItems = new ArrayList();

        if (messages == null || messages.isEmpty()) {
            return chatItems;
        }

        // Holds the date of the last header added. A header is added only when a message's date is
        // later than it, so the input must be in time order. Dates on the same day or earlier add
        // no header.
        Calendar latestDate = null;

        for (Object obj : messages) {
            if (obj == null) {
                continue;
            }

            ChatMessage chatMessage = (ChatMessage) obj;

            // Only the date part is compared, so messages at 09:00 and 23:00 on one day share one
            // header. For dates day1 id 5, day1 id 6 and day2 id 7 the result is [H(-5), 5, 6,
            // H(-7), 7].
            Calendar calendar = DateUtils2.parseDateOnly(chatMessage.getTime());
            if (latestDate == null || calendar.compareTo(latestDate) > 0) {
                // date header item before the first message of a new day; its id is the negated message id
                ChatItem headerItem = new ChatItem(-chatMessage.getId(), chatMessage.getSenderType(),
                        chatMessage.getReceiverType(), chatMessage.getText(), chatMessage.getTime(), chatMessage.getStatus());
                ChatItem.setItemType(headerItem, ItemType.HEADER);
                ChatItem.setDate(headerItem, DateUtils2.parseIsoDateTime(chatMessage.getTime()));
                chatItems.add(headerItem);
                latestDate = calendar;
            }

            ChatItem chatItem = new ChatItem(chatMessage.getId(), chatMessage.getSenderType(), chatMessage.getReceiverType(),
                    chatMessage.getText(), chatMessage.getTime(), chatMessage.getStatus());
            // Anything not sent by CLIENT is drawn as a driver row.
            ChatItem.setItemType(chatItem,
                    chatMessage.getSenderType() == ChatMessage.SenderType.CLIENT ? ItemType.CLIENT : ItemType.DRIVER);
            ChatItem.setDate(chatItem, DateUtils2.parseIsoDateTime(chatMessage.getTime()));
            chatItems.add(chatItem);
        }

        return chatItems;
    }

    /**
     * Converts the item's stored date into the departure timezone of the order from
     * OrderController.getUncreatedOrder(), so that order must exist whenever a header is bound.
     */
    private Date getItemDate(ChatItem item) {
        TaxophoneTimeZone departureTimezone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();
        return DepartureTimeManager.getInstance()
                .toCalendar(ChatItem.getDate(item).getTime(), departureTimezone).getTime();
    }

    public ChatItem getTopVisibleItem() {
        return topVisibleItem;
    }

    /**
     * Falls back to the row at the last visible layout position when no item has been cached by
     * scrolling; this can be a header row. Returns null without an attached LinearLayoutManager or
     * without items.
     */
    public ChatItem findLatestItem() {
        if (latestItem != null) {
            return latestItem;
        }

        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int pos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (pos >= 0 && messages != null && !messages.isEmpty()) {
                    return (ChatItem) messages.get(pos);
                }
            }
        }
        return null;
    }

    // a location message has the form ###{"coords":[...]}###; returns the coordinates or an empty string
    public String extractCoords(ChatMessage chatMessage) {
        // The whole text must match, and the captured part may hold only digits, commas, dots,
        // whitespace and minus signs. For example, text ###{"coords":[55.75, 37.61]}### yields
        // "55.75, 37.61", while an empty bracket or a value with no comma yields an empty string.
        Pattern pattern = Pattern.compile("###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(chatMessage.getText());
        if (matcher.matches() && matcher.groupCount() == 1) {
            String coords = matcher.group(1);
            return coords != null && !coords.isEmpty() && coords.contains(",") ? coords : "";
        }
        return "";
    }

    /**
     * Returns a new list, so callers can change it without affecting the adapter; null means
     * setMessages was never called. Passing false drops the date header rows.
     */
    public List getItems(boolean withHeaders) {
        if (messages == null) {
            return null;
        }

        List items = new ArrayList();
        for (Object obj : messages) {
            ChatItem chatItem = (ChatItem) obj;
            if (chatItem != null) {
                if (!withHeaders) {
                    if (ChatItem.getItemType(chatItem) == ItemType.HEADER) {
                        continue;
                    }
                }
                items.add(chatItem);
            }
        }

        return items;
    }

    public void bindViewHolder(MessageViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * The view type is an ItemType ordinal produced by getItemViewType, so both sides stay
     * consistent as long as both use ordinal(). Any type other than CLIENT or DRIVER gets the
     * header layout.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ItemType.CLIENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_client, parent, false);
        } else if (viewType == ItemType.DRIVER.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_driver, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_header, parent, false);
        }

        return new MessageViewHolder(view, viewType);
    }

    /**
     * Routes straight to the base RecyclerView.Adapter behaviour; the override of
     * onViewDetachedFromWindow below forwards here.
     */
    public void detachHolder(MessageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    /**
     * The raw messages are converted right away, so later changes to the caller's list are not
     * seen. No change notification is sent here; the caller has to trigger one.
     */
    public void setMessages(List messages) {
        this.messages = buildItems(messages);
    }

    public void setChatState(ChatView.WorkMode state) {
        chatState = state;
    }

    /**
     * Requires messages to be set and position to be within range; otherwise list access throws.
     */
    @Override
    public boolean isHeaderPosition(int position) {
        Object item = messages.get(position);
        return ChatItem.getItemType((ChatItem) item) == ItemType.HEADER;
    }

    /**
     * Every position uses the same header layout, whichever header it belongs to.
     */
    @Override
    public int getHeaderLayoutResId(int position) {
        return R.layout.chat_list_item_header;
    }

    /**
     * Binds the floating sticky header with the same date text that MessageViewHolder.bindHeader
     * writes into inline header rows.
     */
    @Override
    public void bindHeader(View headerView, int position) {
        ChatItem chatItem = (ChatItem) messages.get(position);

        TextView headerTextView = headerView.findViewById(R.id.header);
        Date date = getItemDate(chatItem);
        headerTextView.setText(dateFormat.format(date));
        if (headerTextView.getVisibility() != View.VISIBLE) {
            headerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks back from position until it reaches a header row. For example, with [H, m, m, H, m]
     * position 2 returns 0 and position 4 returns 3. If no header is found before index 0, it
     * returns 0.
     */
    @Override
    public int getHeaderPosition(int position) {
        while (!isHeaderPosition(position)) {
            --position;
            if (position < 0) {
                position = 0;
                break;
            }
        }
        return position;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * Returns 0 for HEADER, 1 for CLIENT and 2 for DRIVER, the enum's declaration order.
     */
    @Override
    public int getItemViewType(int position) {
        return ChatItem.getItemType((ChatItem) messages.get(position)).ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // The scroll listener is added only for a LinearLayoutManager, because it needs first and
        // last visible positions. Each attach adds another listener.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastPos = linearLayoutManager.findLastVisibleItemPosition();
                    // A negative first position means nothing is laid out, so the listener does
                    // nothing.
                    if (firstPos >= 0 && messages != null && !messages.isEmpty()) {
                        final ChatItem chatItem = (ChatItem) messages.get(firstPos);
                        ItemType itemType = ChatItem.getItemType(chatItem);
                        // When the top visible row is a date header and not the first row, the
                        // message just above it is reported instead, which is the last message of
                        // the previous day.
                        final ChatItem headerItem = itemType == ItemType.HEADER && firstPos > 0 ? (ChatItem) messages.get(firstPos - 1) : chatItem;

                        if (headerItem != null && listener != null) {
                            listener.onChatItemVisible(headerItem.getId());
                        }

                        ChatItem lastChatItem = (ChatItem) messages.get(lastPos);

                        topVisibleItem = headerItem;
                        // When the bottom row is a header, the message before it is used for the
                        // latest item; this swap happens only when the first visible position is
                        // above 0.
                        if (ChatItem.getItemType(lastChatItem) == ItemType.HEADER && firstPos > 0) {
                            lastChatItem = (ChatItem) messages.get(lastPos - 1);
                        }
                        updateLatestItem(lastChatItem);
                    }

                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((MessageViewHolder) holder);
    }

    /**
     * The ordinal of each constant doubles as the RecyclerView view type, so reordering the
     * constants changes every view type number.
     */
    enum ItemType {
        HEADER, CLIENT, DRIVER
    }

    /**
     * A ChatMessage with the row kind and a parsed date attached; the static accessors let the
     * adapter read and set these package fields.
     */
    public static class ChatItem extends ChatMessage {

        private ItemType itemType;
        private Calendar date;

        public ChatItem(long id, ChatMessage.SenderType senderType, ChatMessage.SenderType receiverType, String text,
                        String time, ChatMessage.Status status) {
            super(id, senderType, receiverType, text, time, status);
            // Leaves date null when the time string is null or empty; buildItems then sets the
            // date again from the same string.
            parseDate();
        }

        static Calendar getDate(ChatItem item) {
            return item.date;
        }

        static ItemType getItemType(ChatItem item) {
            return item.itemType;
        }

        static void setDate(ChatItem item, Calendar date) {
            item.date = date;
        }

        static void setItemType(ChatItem item, ItemType itemType) {
            item.itemType = itemType;
        }

        private void parseDate() {
            String time = getTime();
            if (time != null && !time.isEmpty()) {
                date = DateUtils2.parseIsoDateTime(time);
            }
        }
    }

    /**
     * Holds only the views that exist in its layout, so every bind step checks its view for null
     * and then does nothing for rows that lack it.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        private final int viewType;

        private TextView headerView;
        private TextView timeView;
        private TextView messageView;
        private ImageView locationView;
        private ImageView statusView;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // Header rows have only the header text; client rows also have a status icon, which
            // driver rows lack.
            if (viewType == ItemType.HEADER.ordinal()) {
                headerView = itemView.findViewById(R.id.header);
            } else if (viewType == ItemType.CLIENT.ordinal()) {
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
                locationView = itemView.findViewById(R.id.location);
                statusView = itemView.findViewById(R.id.status);
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                locationView = itemView.findViewById(R.id.location);
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
            }
        }

        private void onCoordsClicked(ChatItem chatItem, View view) {
            if (listener != null) {
                listener.onCoordsClick(chatItem.getId());
            }
        }

        /**
         * Copies the text for client and driver rows and then asks the listener to show a
         * confirmation. Returning false leaves the long click unconsumed.
         */
        private boolean onMessageLongClick(ChatItem chatItem, View view) {
            if (viewType == ItemType.CLIENT.ordinal() || viewType == ItemType.DRIVER.ordinal()) {
                StringUtils.copyToClipboard(context, chatItem.getText());
                if (listener != null) {
                    listener.showMessage(R.string.chat_msg_copy_msg);
                }
            }
            return false;
        }

        private void bindHeader(ChatItem chatItem) {
            if (headerView != null) {
                Date date = getItemDate(chatItem);
                headerView.setText(dateFormat.format(date));
                if (headerView.getVisibility() != View.VISIBLE) {
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Replaces the raw coordinates text with a fixed label. Driver labels are underlined
         * link-coloured text that report the item id on click; client labels look like plain text
         * and have no click action.
         */
        private void bindCoordsLabel(ChatItem chatItem) {
            if (messageView != null) {
                messageView.setText(R.string.chat_msg_driver_coords_msg_lable);
                if (viewType == ItemType.CLIENT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                    // Clears the underline and click listener explicitly, because a recycled
                    // holder may still carry them from an earlier driver location row.
                    messageView.setPaintFlags(messageView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    messageView.setOnClickListener(null);
                } else if (viewType == ItemType.DRIVER.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.hyperlink_color));
                    messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    messageView.setOnClickListener(view -> onCoordsClicked(chatItem, view));
                }
            }
        }

        /**
         * Picks an icon for DELIVERED, READ, SENDING and ERROR, and hides the view for other
         * statuses. Outside STATE mode this method leaves the view as it was.
         */
        private void bindStatusIcon(ChatItem chatItem) {
            if (statusView != null && chatState != null && chatState == ChatView.WorkMode.STATE) {

                if (chatItem.getStatus() == ChatMessage.Status.DELIVERED) {
                    statusView.setImageDrawable(BitmapUtils.tintResourceDrawable(context,
                            R.drawable.ic_message_undelivered, R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                } else if (chatItem.getStatus() == ChatMessage.Status.READ) {
                    statusView.setImageDrawable(BitmapUtils.tintResourceDrawable(context,
                            R.drawable.ic_message_read, R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                } else if (chatItem.getStatus() == ChatMessage.Status.SENDING) {
                    statusView.setImageDrawable(BitmapUtils.tintResourceDrawable(context,
                            R.drawable.ic_message_sending, R.color.driver_msg_background_color));
                    statusView.setVisibility(View.VISIBLE);
                } else if (chatItem.getStatus() == ChatMessage.Status.ERROR) {
                    statusView.setImageDrawable(BitmapUtils.tintResourceDrawable(context,
                            R.drawable.ic_message_error, R.color.enabled_heart_color));
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setImageDrawable(null);
                    statusView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows the location icon and moves the text start to locationPaddingStart for location
         * messages. Otherwise it resets the start padding to mediumMargin, so recycled holders do
         * not keep the extra indent.
         */
        private void bindLocation(ChatItem chatItem) {
            if (locationView != null) {
                if (!extractCoords(chatItem).isEmpty()) {
                    locationView.setImageDrawable(BitmapUtils.tintResourceDrawable(context,
                            R.drawable.ic_get_current_location, R.color.no_msg_text_color));
                    locationView.setVisibility(View.VISIBLE);
                    if (messageView != null) {
                        messageView.setPadding(locationPaddingStart, messageView.getPaddingTop(),
                                messageView.getPaddingEnd(), messageView.getPaddingBottom());
                    }
                } else {
                    locationView.setImageDrawable(null);
                    locationView.setVisibility(View.GONE);
                    if (messageView != null) {
                        messageView.setPadding(+mediumMargin, messageView.getPaddingTop(),
                                messageView.getPaddingEnd(), messageView.getPaddingBottom());
                    }
                }
            }
        }

        /**
         * Parses the coordinates once and passes the result to the later steps, so the label,
         * enabled state and long-click setup all agree on whether this is a location row.
         */
        private void bindMessage(ChatItem chatItem) {
            if (messageView != null) {
                String coords = extractCoords(chatItem);
                if (!coords.isEmpty()) {
                    bindCoordsLabel(chatItem);
                } else {
                    bindPlainMessage(chatItem);
                }
                setMessageEnabled(coords);
                limitMessageWidth();
                setLongClickHandler(chatItem, coords);
            }
        }

        /**
         * Formats the item's own date without the departure timezone conversion that header dates
         * use; a null date, from an empty time string, would throw here.
         */
        private void bindTime(ChatItem chatItem) {
            if (timeView != null) {
                timeView.setText(timeFormat.format(ChatItem.getDate(chatItem).getTime()));
                if (timeView.getVisibility() != View.VISIBLE) {
                    timeView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Resets the click listener and underline that bindCoordsLabel may have set on this
         * recycled view.
         */
        private void bindPlainMessage(ChatItem chatItem) {
            if (messageView != null) {
                messageView.setOnClickListener(null);
                messageView.setText(chatItem.getText());
                messageView.setPaintFlags(messageView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

                if (viewType == ItemType.CLIENT.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                } else if (viewType == ItemType.DRIVER.ordinal()) {
                    messageView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                }
            }
        }

        /**
         * Only client location rows are disabled; plain messages and driver location rows stay
         * enabled.
         */
        private void setMessageEnabled(String coords) {
            if (messageView != null) {
                messageView.setEnabled(coords.isEmpty() || viewType == ItemType.DRIVER.ordinal());
            }
        }

        /**
         * Location rows get no long click, so their coordinates text can't be copied; plain rows
         * copy their own text.
         */
        private void setLongClickHandler(ChatItem chatItem, String coords) {
            if (messageView != null) {
                if (coords.isEmpty()) {
                    messageView.setOnLongClickListener(view -> onMessageLongClick(chatItem, view));
                } else {
                    messageView.setOnLongClickListener(null);
                }
            }
        }

        private void limitMessageWidth() {
            if (messageView != null) {
                messageView.setMaxWidth(maxBubbleWidth);
                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Calls every bind step for every row type; steps whose views are missing for this type
         * return at once. bindLocation runs before bindMessage, so the padding is set before the
         * text is rebound.
         */
        public void bind(int position) {
            ChatItem chatItem = (ChatItem) messages.get(position);
            if (chatItem != null) {
                bindHeader(chatItem);
                bindLocation(chatItem);
                bindMessage(chatItem);
                bindTime(chatItem);
                bindStatusIcon(chatItem);
            }
        }
    }

    /**
     * Callbacks receive item ids, not adapter positions; the ids reported by onChatItemVisible can
     * be negative when the top visible item is a header row.
     */
    public interface ChatActionListener {

        void onCoordsClick(long chatItemId);

        void showMessage(int messageResId);

        void onChatItemVisible(long chatItemId);
    }

    /**
     * Adds horizontalSpacing on both sides and verticalSpacing below each item, with nothing
     * above, so the first item gets no top gap.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpacing;
        private final int horizontalSpacing;

        public SpacingDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the super call put into outRect, so only these four values
            // apply.
            outRect.set(horizontalSpacing, 0, horizontalSpacing, verticalSpacing);
        }
    }
}
