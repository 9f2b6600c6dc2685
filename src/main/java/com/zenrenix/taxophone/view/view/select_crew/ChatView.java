package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsTracker;
import app.chat.ChatAdapter;
import app.chat.ChatAnswerAdapter;
import app.dialog2.MessageDialog;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.orders.OrdersHistoryManager;
import app.log.AppLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import address.model.ButtonStyle;
import address.model.MapScreenContext;
import app.order.OrderController;
import io.reactivex.Completable;
import app.rx.schedulers.IoScheduler;
import app.crews.SettingsStore;
import app.util3.DateUtils2;
import app.util3.DisplayUtils;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.widget.ExtendedPunctuationFilter;
import app.widget.OverScrollContainer;

public class ChatView extends OverScrollContainer implements ChatAdapter.ChatActionListener
{

	public static final int HEIGHT_FULL = DisplayUtils.getScreenHeight();
	public static final int KEYBOARD_HEIGHT_THRESHOLD = DisplayUtils.dpToPxInt(200);

	private final CompositeDisposable subscriptions = new CompositeDisposable();

	private final List<String> standardMessages = getStandardMessagesList();
	private ImageView backgroundImage;
	private TextView noMsgText;
	private TopBarView topBar;
	private RecyclerView templatesRecycler;
	private RecyclerView messagesRecycler;
	private ImageButton locationButton;
	private ImageButton sendButton;
	private EditText messageInput;
	private View messagesButton;
	private TextView messagesCount;
	private ProgressBar progressBar;
	private ProgressBar sendProgress;

	private boolean readyToSend = true;
	private boolean internetAvailable = true;
	private boolean globalLayoutAttached;
	private boolean scrollToUnread;
	private boolean userScrolled = false;

	private long lastViewedMessageId;
	private long lastReadMessageId;
	private long oldestLoadedId;
	private int historyLoadCount;

	private ChatMessage pendingMessage;
	private CrewInfo crewInfo;
	private CreatedOrder createdOrder;
	private OrdersHistoryItem historyItem;
	private WorkMode workMode;
	private ChatAdapter adapter;
	private LinearLayoutManager messagesLayoutManager;

	private Disposable orderSubscription;
	private Disposable messagesSubscription;

	private ChatListener listener;
	private AccelerationView.DisplayState displayState;
	private Handler handler;
	private Runnable hideRunnable;

	// Scroll state
	private boolean templatesDecorationAdded;
	private ScrollStateListener scrollStateListener;
	private ScrollState scrollState;
	private ScrollState lastScrollState;

	public ChatView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public ChatView(Context context)
	{
		super(context);
		initViews();
	}

	private void initViews()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);
		findViews();
		setupInputFilters();
		setupIcons();
		setupTopBar();
		setupScrollStateListener();
		setupInputWatcher();
		setupMessagesRecycler();
		setupTemplatesRecycler();
		setupMessagesScrollListener();
		registerFirstLayoutListener();
		setupSendButton();
		setupLocationButton();
		loadSavedState();
		setupMessagesButton();
	}

	private int getFirstUnreadMessagePos()
	{
		List<ChatMessage> chatMessages = adapter.getItems(true);
		if (chatMessages != null && !chatMessages.isEmpty())
		{
			int size = chatMessages.size();
			for (int index = 0; index < size; index++)
			{
				if (index < chatMessages.size())
				{
					ChatMessage message = chatMessages.get(index);
					if (message != null)
					{
						if (message.getId() == lastReadMessageId)
						{
							return index;
						}
					}
				}
			}
		}
		return 0;
	}

	private long getIdForRequest()
	{
		if (createdOrder != null)
		{
			return createdOrder.getOrderId();
		}
		else if (historyItem != null)
		{
			return historyItem.getOrderId();
		}
		return -1L;
	}

	private List<String> getStandardMessagesList()
	{
		return Collections.unmodifiableList(new ArrayList<String>()
		{{
			add(getResources().getString(R.string.chat_answer_hello));
			add(getResources().getString(R.string.chat_answer_where_you));
			add(getResources().getString(R.string.chat_answer_go));
		}});
	}

	private void onLoadError(Throwable err)
	{
		AppLogger.getInstance().logException(err);
		progressBar.setVisibility(GONE);
		if (workMode == WorkMode.STATE)
		{
			sendButton.setEnabled(true);
			sendProgress.setAlpha(0f);
			sendButton.setAlpha(1f);
		}
	}

	private void onMessageSent(boolean res)
	{
		appendPendingMessage();
		loadMessages(isStateEmpty());
		messageInput.setText(null);
		sendButton.setEnabled(true);
		pendingMessage = null;
		sendProgress.setAlpha(0f);
		sendButton.setAlpha(1f);
		List<ChatMessage> messages = adapter.getItems(true);
		if (messages != null && !messages.isEmpty() && isEdgeMessageShown(true))
		{
			scrollToPosition(messages.size() - 1);
		}
		OrderController.getInstance().setCorrectedLocation(null);
	}

	private void setDriverImage(CrewInfo crewInfo)
	{
		if (SettingsStore.getInstance().isDriverPhotoEnabled())
		{
			if (crewInfo.getDriverPhoto() != null && !crewInfo.getDriverPhoto().equals("No photo"))
			{
				byte[] decodedString = Base64.decode(crewInfo.getDriverPhoto(), Base64.DEFAULT);
				Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				if (photo != null)
				{
					photo = BitmapUtils.cropSquare(photo);
					topBar.setDriverPhoto(new BitmapDrawable(getResources(), photo));
				}
			}
			else
			{
				topBar.setDriverPhoto(BitmapUtils.tintResourceDrawable(getContext(), R.drawable.ic_driver, R.color.secondary_text_color));
			}
		}
		else
		{
			topBar.setDriverPhoto(null);
		}
		topBar.onAttached();
	}

	private void registerLayoutListener()
	{
		getViewTreeObserver().addOnGlobalLayoutListener(this::updateScrollState);
	}

	private void sendChatCoordEvent()
	{
		AnalyticsTracker.getInstance().logEventWithBundle("on_chat_coord", new Bundle());
	}

	private void setupLocationButton()
	{
		locationButton.setOnClickListener(this::onLocationClick);
	}

	private void setupSendButton()
	{
		sendButton.setOnClickListener(this::onSendClick);
	}

	private void findViews()
	{

		topBar = findViewById(R.id.top_bar_view);
		noMsgText = findViewById(R.id.no_msg_text);
		backgroundImage = findViewById(R.id.msg_background);
		locationButton = findViewById(R.id.get_current_location);
		sendButton = findViewById(R.id.send_message);
		sendButton.setEnabled(false);
		messageInput = findViewById(R.id.message_txt);
		templatesRecycler = findViewById(R.id.answers_templates_recycler);
		messagesRecycler = findViewById(R.id.messages_recycler);
		messagesRecycler.setVisibility(INVISIBLE);
		messagesButton = findViewById(R.id.messages_button);
		messagesCount = findViewById(R.id.messages_count);
		progressBar = findViewById(R.id.progress);
		progressBar.setVisibility(GONE);
		sendProgress = findViewById(R.id.send_message_progress);
		sendProgress.setAlpha(0f);
	}

	private void setupMessagesScrollListener()
	{
		messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				if (recyclerView.getVisibility() == VISIBLE)
				{
					if (!userScrolled)
					{
						updateUnreadBadge();
					}
					if (dy < 0)
					{
						trackHistoryMessage(adapter.getTopVisibleItem());
					}
				}
			}
		});
	}

	private void updateUnreadBadge()
	{
		if (workMode == WorkMode.STATE)
		{
			int unreadCount = getUnreadCount();
			if (unreadCount > 0 && canScrollMessages())
			{
				messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
				return;
			}
		}
		messagesButton.setVisibility(GONE);
		messagesCount.setText(null);
	}

	private void scrollToPosition(int pos)
	{
		messagesRecycler.smoothScrollToPosition(pos);
	}

	// Marks the latest message as read once the list has been laid out with it
	private void registerFirstLayoutListener()
	{
		if (!globalLayoutAttached)
		{
			globalLayoutAttached = true;
			messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					ChatMessage latestMessage = adapter.findLatestItem();
					if (latestMessage != null)
					{
						// Success, remove listener
						messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						globalLayoutAttached = false;
						if (lastReadMessageId < latestMessage.getId())
						{
							// Mark latest message as read
							lastReadMessageId = latestMessage.getId();
							OrderController.getInstance().setLastReadMessageId(latestMessage.getId());
							OrderController.getInstance().setChatOpened(false);
						}
					}
				}
			});
		}
	}

	private void sendPendingMessage()
	{
		if (pendingMessage != null)
		{
			readyToSend = false;
			sendButton.setAlpha(0f);
			sendButton.setEnabled(false);
			sendProgress.setAlpha(1f);
			cancelMessagesRequest();
			if (!internetAvailable)
			{
				showSendErrorDialog();
				return;
			}
			Disposable disposable = Completable.timer(500L, TimeUnit.MILLISECONDS)
					.andThen(OrderController.getInstance().sendMessage(pendingMessage))
					.subscribeOn(IoScheduler.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> onMessageSent((Boolean) result), err -> onLoadFailed((Throwable) err));
			subscriptions.add(disposable);
		}
	}

	private void onLoadFailed(Throwable err)
	{
		showSendErrorDialog();
		onLoadError(err);
		loadMessages(false);
	}

	private void loadLastReadState()
	{
		if (lastReadMessageId > 0 && workMode == WorkMode.STATE)
		{
			OrderController orderController = OrderController.getInstance();
			Disposable disposable = orderController.requestLastMessageId(lastReadMessageId)
					.subscribeOn(IoScheduler.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> markReadState(orderController, (Long) result), AppLogger.getInstance()::logException);
			subscriptions.add(disposable);
		}
	}

	private boolean dispatchError(Throwable err)
	{
		if (listener != null)
		{
			return listener.handleError(err);
		}
		return false;
	}

	private void onHistoryLoaded(List<ChatMessage> response)
	{
		readyToSend = true;
		showMessages(response);
	}

	private boolean hasOrderContext()
	{
		return createdOrder != null || historyItem != null;
	}

	private void fillInputText()
	{
		if (pendingMessage != null)
		{
			messageInput.setText(pendingMessage.getText());
		}
		else
		{
			messageInput.setText(null);
		}
	}

	private void cancelHideCallback()
	{
		if (handler != null && hideRunnable != null)
		{
			handler.removeCallbacks(hideRunnable);
			handler = null;
			hideRunnable = null;
		}
	}

	private void scheduleHideAfterDelay()
	{
		handler = new Handler();
		hideRunnable = this::notifyHideTimeout;
		handler.postDelayed(hideRunnable, 1000L);
	}

	private void cancelOrderRequest()
	{
		if (orderSubscription != null && !orderSubscription.isDisposed())
		{
			orderSubscription.dispose();
		}
	}

	private void cancelMessagesRequest()
	{
		if (messagesSubscription != null && !messagesSubscription.isDisposed())
		{
			messagesSubscription.dispose();
		}
	}

	private void setupIcons()
	{
		locationButton.setImageDrawable(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_get_current_location, R.color.no_msg_text_color, R.color.attrs_divider_color));
		sendButton.setImageDrawable(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_send_message, R.color.accent, R.color.accent_darken));
	}

	private void updateDriverPhoto()
	{
		if (crewInfo != null)
		{
			if (crewInfo.getDriverPhoto() != null && !crewInfo.getDriverPhoto().isEmpty())
			{
				setDriverImage(crewInfo);
			}
			else
			{
				loadCrewPhoto();
			}
		}
		else
		{
			topBar.setDriverPhoto(SettingsStore.getInstance().isDriverPhotoEnabled() ?
					BitmapUtils.tintResourceDrawable(getContext(), R.drawable.ic_driver, R.color.secondary_text_color) :
					null);
			topBar.onAttached();
		}
	}

	private void setupTopBar()
	{
		topBar.setShouldShowTitle(true);
		topBar.setBackButtonState(true, false);
		topBar.setBackgroundType(ButtonStyle.WHITE);
		topBar.setBackBackgroundType(ButtonStyle.WHITE);
		topBar.setCloseByTouching(false);
		topBar.setClickListener(this::onTopBarClick);
		topBar.applyTitleStyle();
		topBar.onAttached();
	}

	private void updateTopBarTitle()
	{
		if (crewInfo != null)
		{
			topBar.setTitles(crewInfo.getDriverNameIfExists(), crewInfo.getMarkModelNumber());
		}
		else
		{
			topBar.setTitle(null);
		}
		topBar.onAttached();
	}

	private ChatMessage buildLocationMessage(Location location)
	{
		if (location != null)
		{
			String locationString = formatLocation(location);
			if (locationString != null)
			{
				String text;
				String[] coords = locationString.split(",");
				if (coords.length == 2)
				{
					text = String.format("###{\"coords\":[%1$s,%2$s]}###", coords[0], coords[1]);
				}
				else
				{
					text = locationString;
				}
				ChatMessage message = new ChatMessage(text);
				message.setStatus(ChatMessage.Status.SENDING);
				message.setId(-1L);
				message.setSenderType(ChatMessage.SenderType.CLIENT);
				message.setReceiverType(ChatMessage.SenderType.DRIVER);

				TaxophoneTimeZone zone = OrderController.getInstance().getDepartureTimezone();
				if (zone != null)
				{
					message.setTime(DateUtils2.formatIsoDateTime(new Date(), zone));
				}

				return message;
			}
		}
		return null;
	}

	private void showEmptyState()
	{
		noMsgText.setText(R.string.chat_no_msg);
		noMsgText.setVisibility(VISIBLE);
		backgroundImage.setVisibility(VISIBLE);
	}

	private void hideEmptyState()
	{
		noMsgText.setText(null);
		noMsgText.setVisibility(GONE);
		backgroundImage.setVisibility(GONE);
	}

	private ChatMessage buildTypedMessage()
	{
		if (messageInput.getText() != null && !messageInput.getText().toString().trim().isEmpty())
		{
			ChatMessage message = new ChatMessage(messageInput.getText().toString().trim());
			message.setStatus(ChatMessage.Status.SENDING);
			message.setId(NumberUtils.randomNegativeLong(0, Integer.MAX_VALUE - 1));
			message.setSenderType(ChatMessage.SenderType.CLIENT);
			message.setReceiverType(ChatMessage.SenderType.DRIVER);

			TaxophoneTimeZone zone = OrderController.getInstance().getDepartureTimezone();
			if (zone != null)
			{
				message.setTime(DateUtils2.formatIsoDateTime(new Date(), zone));
			}

			return message;
		}
		return null;
	}

	private void showSendErrorDialog()
	{
		new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
				.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
				.setMessage(R.string.chat_msg_send_error_dialog_msg)
				.setButton1(R.string.chat_msg_send_error_repeat, this::retrySend)
				.setButton4(R.string.app_cancel, this::resetSendButton)
				.setCancelable(false)
				.show(MessageDialog.DialogBuilder.generateUniqueTag());
	}

	private ChatMessage findMessageById(long id)
	{
		List<ChatMessage> list = adapter.getItems(false);
		if (list != null && !list.isEmpty())
		{
			for (ChatMessage message : list)
			{
				if (message != null)
				{
					if (message.getId() == id)
					{
						return message;
					}
				}
			}
		}
		return null;
	}

	private void loadOrderMessages()
	{
		OrderController orderController = OrderController.getInstance();
		orderSubscription = orderController.requestLastMessageId(getIdForRequest())
				.toFlowable()
				.subscribeOn(IoScheduler.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retry(err -> dispatchError((Throwable) err))
				.subscribe(o -> markReadStateOnChange(orderController, (Long) o), AppLogger.getInstance()::logException);
		subscriptions.add(orderSubscription);
	}

	private String formatLocation(Location location)
	{
		if (location != null)
		{
			String lat = String.valueOf(NumberUtils.roundTo(location.getLatitude(), 6));
			String lon = String.valueOf(NumberUtils.roundTo(location.getLongitude(), 6));
			// Pad the fractional part to six digits
			if (lat.contains("."))
			{
				String integerPart = lat.substring(0, lat.indexOf("."));
				String fractionPart = lat.substring(lat.indexOf(".") + 1);
				if (fractionPart.length() < 6)
				{
					fractionPart += StringUtils.repeat("0", 6 - fractionPart.length());
				}
				lat = integerPart + "." + fractionPart;
			}

			if (lon.contains("."))
			{
				String integerPart = lon.substring(0, lon.indexOf("."));
				String fractionPart = lon.substring(lon.indexOf(".") + 1);
				if (fractionPart.length() < 6)
				{
					fractionPart += StringUtils.repeat("0", 6 - fractionPart.length());
				}
				lon = integerPart + "." + fractionPart;
			}

			return lat + ", " + lon;
		}
		return null;
	}

	private void loadMessages(boolean showProgress)
	{
		if (hasOrderContext())
		{
			if (showProgress)
			{
				progressBar.setVisibility(VISIBLE);
			}
			messagesSubscription = OrderController.getInstance().loadChatMessages(getIdForRequest())
					.toFlowable()
					.subscribeOn(IoScheduler.io())
					.observeOn(AndroidSchedulers.mainThread())
					.retry(err -> dispatchError((Throwable) err))
					.subscribe(this::onHistoryLoaded, this::onLoadError);
			subscriptions.add(messagesSubscription);
		}
	}

	private void setupMessagesRecycler()
	{
		adapter = new ChatAdapter(getContext());
		adapter.setListener(this);

		messagesLayoutManager = new LinearLayoutManager(getContext());
		messagesRecycler.setLayoutManager(messagesLayoutManager);
		messagesRecycler.addItemDecoration(new StickyHeaderDecoration(adapter));
		messagesRecycler.setAdapter(adapter);
		int spacing = (int) getResources().getDimension(R.dimen.small_margin);
		ChatAdapter.SpacingDecoration decoration = new ChatAdapter.SpacingDecoration(spacing, 0);
		messagesRecycler.addItemDecoration(decoration);
	}

	private void setupTemplatesRecycler()
	{
		ChatAnswerAdapter templatesAdapter = new ChatAnswerAdapter();
		templatesAdapter.setAnswers(standardMessages);
		templatesAdapter.setItemClickListener(this::onTemplateClick);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		if (!templatesDecorationAdded)
		{
			templatesDecorationAdded = true;
			SpacingDecoration decoration = new SpacingDecoration(getContext(), R.dimen.normal_margin);
			templatesRecycler.addItemDecoration(decoration);
		}
		templatesRecycler.setAlpha(0f);
		templatesRecycler.setLayoutManager(layoutManager);
		templatesRecycler.setAdapter(templatesAdapter);
		templatesAdapter.notifyDataSetChanged();
	}

	private void updateHistoryList(List<ChatMessage> newList)
	{
		List<ChatMessage> oldList = adapter.getItems(true);
		if (oldList != null && !oldList.isEmpty())
		{
			adapter.setMessages(newList);
			List<ChatMessage> messageList = adapter.getItems(true);
			if (messageList != null && !messageList.isEmpty())
			{
				int size = messageList.size();
				for (int i = 0; i < size; i++)
				{
					if (i < messageList.size())
					{
						ChatMessage message = messageList.get(i);
						if (message != null)
						{
							if (!oldList.contains(message))
							{
								adapter.notifyItemInserted(i);
							}
							else
							{
								// Update message status
								ChatMessage oldMessage = findMessageById(message.getId());
								if (oldMessage != null && oldMessage.getStatus() != message.getStatus())
								{
									adapter.notifyItemChanged(i);
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// All is new
			adapter.setMessages(newList);
			adapter.notifyDataSetChanged();
		}
	}

	private void trackHistoryMessage(ChatMessage message)
	{
		if (message != null)
		{
			if (message.getId() > 0 && workMode == WorkMode.HISTORY)
			{
				if (oldestLoadedId == 0)
				{
					oldestLoadedId = message.getId();
					historyLoadCount = 1;
				}
				else
				{
					if (message.getId() < oldestLoadedId)
					{
						oldestLoadedId = message.getId();
						if (++historyLoadCount == OrderController.getInstance().getMaxMessageLength())
						{
							historyLoadCount = 0;
							if (listener != null)
							{
								listener.onHistoryPageNeeded();
							}
							loadHistory();
						}
					}
				}
			}
		}
	}

	private void loadSavedState()
	{
		displayState = AccelerationView.DisplayState.HIDDEN;
		scrollState = lastScrollState = ScrollState.STATE_CLOSED;
		lastReadMessageId = OrderController.getInstance().getCashSumForOrder();
		lastViewedMessageId = OrderController.getInstance().getLastMessageTime();
	}

	private void updateWorkModeViews()
	{
		findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
		topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
		if (adapter != null)
		{
			adapter.setChatState(workMode);
		}
	}

	private void setupScrollStateListener()
	{
		scrollStateListener = this::onScrollStateChanged;
	}

	private void setupInputWatcher()
	{
		messageInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (displayState == AccelerationView.DisplayState.VISIBLE)
				{
					sendButton.setEnabled(!s.toString().isEmpty());
					pendingMessage = buildTypedMessage();
					sendButton.setEnabled(pendingMessage != null);
				}
			}
		});
	}

	private void setupInputFilters()
	{
		ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
		filters.add(new ExtendedPunctuationFilter());
		InputFilter[] array = new InputFilter[filters.size()];
		filters.toArray(array);
		messageInput.setFilters(array);
	}

	private void setupMessagesButton()
	{
		messagesButton.setVisibility(GONE);
		messagesCount.setText(null);

		ImageView messagesBackground = findViewById(R.id.messages_img);
		messagesBackground.setImageDrawable(BitmapUtils.tintResourceDrawable(getContext(), R.drawable.ic_chat_bottom, R.color.white));
		findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
	}

	public void disposeSubscriptions()
	{
		if (!subscriptions.isDisposed())
		{
			subscriptions.dispose();
		}
	}

	private void appendPendingMessage()
	{
		List<ChatMessage> tmpList = adapter.getItems(false);
		if (tmpList == null)
		{
			tmpList = new ArrayList<>();
			tmpList.add(pendingMessage);
			adapter.setMessages(tmpList);
			adapter.notifyItemInserted(0);
			if (!tmpList.isEmpty())
			{
				showMessages(tmpList);
			}
		}
		else
		{
			tmpList.add(pendingMessage);
			adapter.setMessages(tmpList);
			adapter.notifyItemInserted(adapter.getItemCount() - 1);
		}
	}

	private boolean isEdgeMessageShown(boolean afterSending)
	{
		try
		{
			List<ChatMessage> messageList = adapter.getItems(true);
			if (messageList != null && !messageList.isEmpty())
			{
				ChatMessage prevLastMessage;
				if (afterSending)
				{
					prevLastMessage = messageList.get(messageList.size() - 1 - 1);
				}
				else
				{
					prevLastMessage = messageList.get(messageList.size() - 1);
				}
				ChatMessage lastMessage = adapter.findLatestItem();
				return (prevLastMessage != null && lastMessage != null && prevLastMessage.getId() == lastMessage.getId());
			}
		} catch (Exception e)
		{
			AppLogger.getInstance().logException(e);
		}
		return false;
	}

	private void updateScrollState()
	{
		scrollState = HEIGHT_FULL - getHeight() > KEYBOARD_HEIGHT_THRESHOLD ? ScrollState.STATE_OPENED : ScrollState.STATE_CLOSED;
		if (lastScrollState != scrollState && displayState == AccelerationView.DisplayState.VISIBLE)
		{
			scrollStateListener.onState(scrollState);
		}
		lastScrollState = scrollState;
	}

	private void onLocationClick(View v)
	{
		if (listener != null)
		{
			listener.onChatAction(MapScreenContext.CHAT);
			sendChatCoordEvent();
		}
	}

	private void onSendClick(View v)
	{
		if (pendingMessage != null)
		{
			sendPendingMessage();
		}
	}

	private void showUnreadCount(int count)
	{
		messagesButton.setVisibility(VISIBLE);
		messagesCount.setText(String.valueOf(count));
	}

	private void onTopBarClick(View v)
	{

		if (listener != null)
		{
			cancelHideCallback();
			listener.onRefreshRequested();
		}
	}

	private void notifyHideTimeout()
	{
		if (listener != null)
		{
			listener.onRefreshRequested();
		}
	}

	private void onTemplateClick(int pos)
	{
		List<ChatMessage> list = adapter.getItems(true);
		if ((list == null || list.isEmpty()) && pos >= 0 && pos < standardMessages.size())
		{
			messageInput.setText(standardMessages.get(pos));
		}
	}

	private void onScrollStateChanged(ScrollState state)
	{
		List<ChatMessage> list = adapter.getItems(true);
		if (state == ScrollState.STATE_OPENED)
		{
			templatesRecycler.setAlpha(0f);
			if (list != null && !list.isEmpty())
			{
				if (isEdgeMessageShown(false))
				{
					scrollToPosition(list.size() - 1);
				}
			}
		}
		else if (state == ScrollState.STATE_CLOSED)
		{
			if (list == null || list.isEmpty())
			{
				templatesRecycler.setAlpha(1f);
			}
		}
	}

	private void onMessagesButtonClick(View v)
	{
		if (workMode == WorkMode.STATE)
		{
			List<ChatMessage> messages = adapter.getItems(true);
			if (messages != null && !messages.isEmpty())
			{
				scrollToPosition(messages.size() - 1);
				userScrolled = true;

				messagesButton.setVisibility(GONE);
				messagesCount.setText(null);
			}
		}
	}

	private void onMessagesLoaded(List<ChatMessage> chatMessages)
	{
		if (workMode == WorkMode.STATE)
		{
			readyToSend = true;
		}
		showMessages(chatMessages);
		if (listener != null)
		{
			listener.onMessagesUpdated();
		}
	}

	private void markReadState(OrderController orderController, Long msg)
	{
		orderController.setChatOpened(msg == lastReadMessageId);
	}

	private void markReadStateOnChange(OrderController orderController, Long newMessageId)
	{
		orderController.setChatOpened(newMessageId == lastReadMessageId);
	}

	private void loadCrewPhoto()
	{
		Disposable disposable = SettingsStore.getInstance().requestDriverPhoto(crewInfo)
				.subscribeOn(IoScheduler.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::setDriverImage, AppLogger.getInstance()::logException);
		subscriptions.add(disposable);
	}

	private void loadHistory()
	{
		if (hasOrderContext())
		{
			progressBar.setVisibility(VISIBLE);
			Disposable disposable = OrderController.getInstance().observeChatHistory(getIdForRequest())
					.subscribeOn(IoScheduler.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onMessagesLoaded, this::onLoadError);
			subscriptions.add(disposable);
		}
	}

	private boolean isStateEmpty()
	{
		List<ChatMessage> list = adapter.getItems(true);
		return workMode == WorkMode.STATE && (list == null || list.isEmpty());
	}

	private void updateLastViewedId(long id)
	{
		List<ChatMessage> messageList = adapter.getItems(true);
		if (messageList != null && !messageList.isEmpty())
		{
			for (final ChatMessage message : messageList)
			{
				if (message != null)
				{
					if (message.getId() == id && message.getId() > lastViewedMessageId && readyToSend)
					{
						this.lastViewedMessageId = message.getId();
						OrderController.getInstance().setLastReceivedMessageId(lastViewedMessageId);
						return;
					}
				}
			}
		}
	}

	private void updateLastReadFromList()
	{
		List<ChatMessage> list = adapter.getItems(true);
		if (list != null && !list.isEmpty())
		{
			ChatMessage latestMessage = adapter.findLatestItem();
			if (latestMessage != null)
			{
				if (latestMessage.getId() > lastReadMessageId)
				{
					// Mark latest message as read
					lastReadMessageId = latestMessage.getId();
					OrderController.getInstance().setLastReadMessageId(lastReadMessageId);
					OrderController.getInstance().setChatOpened(false);
				}
			}
		}
	}

	private void showMessages(List<ChatMessage> chatMessages)
	{
		progressBar.setVisibility(GONE);
		if (chatMessages != null && !chatMessages.isEmpty())
		{
			if (workMode == WorkMode.HISTORY)
			{
				updateHistoryList(chatMessages);
			}
			else
			{
				adapter.setMessages(chatMessages);
				adapter.notifyDataSetChanged();
				registerFirstLayoutListener();
			}
			hideEmptyState();
			messagesRecycler.setVisibility(VISIBLE);
			templatesRecycler.setAlpha(0f);
			if (scrollToUnread)
			{
				scrollToUnread = false;
				if (workMode == WorkMode.STATE)
				{
					messagesLayoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
				}
				else
				{
					messagesLayoutManager.scrollToPositionWithOffset(chatMessages.size() - 1, 0);
				}
			}
			updateUnreadBadge();
		}
		else
		{
			showEmptyState();
			if (lastScrollState == ScrollState.STATE_CLOSED)
			{
				templatesRecycler.setAlpha(1f);
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		scrollToUnread = true;
		registerLayoutListener();
		if (listener != null)
		{
			listener.onChatAttached();
		}
		userScrolled = false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		cancelOrderRequest();
		loadLastReadState();
		hideKeyboard(messageInput);
		cancelMessagesRequest();
		userScrolled = false;
		if (listener != null)
		{
			listener.onChatDetached();
		}
		super.onDetachedFromWindow();
	}

	public void refreshState()
	{
		if (workMode == WorkMode.STATE)
		{
			cancelOrderRequest();
			loadOrderMessages();
			cancelMessagesRequest();
			loadMessages(false);
		}
	}

	public AccelerationView.DisplayState getDisplayState()
	{
		return displayState;
	}

	public int getUnreadCount()
	{
		List<ChatMessage> chatMessages = adapter.getItems(false);
		if (lastReadMessageId > 0 && chatMessages != null)
		{
			int size = chatMessages.size();
			// Stays past the end when the last read message is not in the list
			int pos = size + 1;
			for (int index = 0; index < size; index++)
			{
				if (index >= 0 && index < chatMessages.size())
				{
					ChatMessage message = chatMessages.get(index);
					if (message != null)
					{
						if (message.getId() == lastReadMessageId)
						{
							pos = index + 1;
							break;
						}
					}
				}
			}
			if (pos < chatMessages.size())
			{
				List<ChatMessage> unreadList = chatMessages.subList(pos, chatMessages.size());
				List<ChatMessage> result = new ArrayList<>();

				if (!unreadList.isEmpty())
				{
					for (ChatMessage message : unreadList)
					{
						if (message != null && message.getSenderType() != ChatMessage.SenderType.CLIENT)
						{
							result.add(message);
						}
					}
				}
				return result.size();
			}
		}
		return 0;
	}

	public void setListener(ChatListener listener)
	{
		this.listener = listener;
	}

	public void resetSendButton()
	{
		sendButton.setEnabled(true);
		sendProgress.setAlpha(0f);
		sendButton.setAlpha(1f);
	}

	public void retrySend()
	{
		sendPendingMessage();
	}

	public void setDisplayState(AccelerationView.DisplayState newState)
	{
		displayState = newState;
	}

	@Override
	public void onAttached()
	{
		OrderController orderController = OrderController.getInstance();
		if ((orderController.canUseChat() || workMode == WorkMode.HISTORY))
		{
			if (hasOrderContext())
			{
				orderController.setChatViewState(workMode);
				if (workMode == WorkMode.STATE)
				{
					loadMessages(isStateEmpty());
					loadOrderMessages();
				}
				else
				{
					loadHistory();
				}
				updateTopBarTitle();
				updateDriverPhoto();
				fillInputText();
			}
			else
			{
				showEmptyState();
				scheduleHideAfterDelay();
			}
		}
		else
		{
			showEmptyState();
			scheduleHideAfterDelay();
		}
	}

	public void setCreatedOrder(CreatedOrder order)
	{
		this.createdOrder = order;
		this.historyItem = null;
	}

	public void setHistoryItem(OrdersHistoryItem item)
	{
		this.historyItem = item;
		this.createdOrder = null;
	}

	public void setCrewInfo(CrewInfo info)
	{
		crewInfo = info;
	}

	public void setWorkMode(WorkMode workMode)
	{
		this.workMode = workMode;
		updateWorkModeViews();
	}

	public void setInternetAvailable(boolean available)
	{

		internetAvailable = available;
	}

	public boolean canScrollMessages()
	{
		return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth() || messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
	}

	@Override
	public void onCoordsClick(long id)
	{
		List<ChatMessage> messageList = adapter.getItems(false);
		if (messageList != null && !messageList.isEmpty())
		{
			for (final ChatMessage message : messageList)
			{
				if (message != null)
				{
					if (message.getId() == id)
					{
						if (listener != null)
						{
							String coordsStr = adapter.extractCoords(message);
							if (coordsStr != null && !coordsStr.isEmpty())
							{
								String[] coords = coordsStr.split(",\\s?");
								if (coords.length == 2)
								{
									double lat = NumberUtils.parseDoubleSafe(coords[0]);
									double lon = NumberUtils.parseDoubleSafe(coords[1]);
									if (lat != 0 && lon != 0)
									{
										Location location = new Location("");
										location.setLatitude(lat);
										location.setLongitude(lon);
										OrderController.getInstance().setSpecifiedLocation(location);
										OrdersHistoryManager.getInstance().setLastLocation(location);
										listener.onChatAction(MapScreenContext.DRIVER_LOCATION);
									}
								}
							}
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public void showMessage(int messageResId)
	{
	}

	@Override
	public void onChatItemVisible(long id)
	{
		updateLastViewedId(id);
		updateLastReadFromList();
	}

	public void setCurrentLocation(Location location)
	{
		if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0)
		{
			pendingMessage = buildLocationMessage(location);
			if (pendingMessage != null)
			{
				sendPendingMessage();
			}
		}
	}

	public static class SpacingDecoration extends RecyclerView.ItemDecoration
	{
		private final int spacing;

		public SpacingDecoration(Context context, int spaceResource)
		{
			spacing = (int) context.getResources().getDimension(spaceResource);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(0, 0, spacing, 0);
		}
	}

	public enum WorkMode
	{STATE, HISTORY}

	enum ScrollState
	{STATE_OPENED, STATE_CLOSED}

	public interface ChatListener
	{
		void onChatAction(MapScreenContext action);
		void onMessagesUpdated();
		void onHistoryPageNeeded();
		boolean handleError(Throwable err);
		void onChatAttached();
		void onChatDetached();
		void onRefreshRequested();
	}

	public interface ScrollStateListener
	{
		void onState(ScrollState newState);
	}
}
