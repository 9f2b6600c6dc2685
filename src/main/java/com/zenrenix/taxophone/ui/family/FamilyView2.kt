/*
 * Builds the family screen inside an over-scroll container: it inflates a layout, binds its
 * widgets, and lets a controller fill in payment options, family members, two push switches and an
 * invite form. Selection state lives in selectedItems, a list of ItemId values. Each option click
 * handler updates that list and then reports the clicked id through a listener, and the update*
 * methods restyle rows from the list, so they must run after it changes. The show* methods switch
 * between three layouts (payments and members, invite form, invite result) only by changing
 * visibility. setInteractionLocked flips isInteractive, which the click and switch handlers check
 * before calling out.
 */
package com.zenrenix.taxophone.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.CashlessPaymentOptionView
import com.zenrenix.taxophone.view.view.PaymentOptionItemView
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.ui.employee.EmployeeItemView as EmployeeView
import app.model.FamilyMember
import app.model.ItemId
import address.model.ButtonStyle
import androidx.appcompat.content.res.AppCompatResources

// Экран семьи: способы оплаты, члены семьи, настройки уведомлений и форма приглашения
class FamilyView2 (context: Context) : OverScrollContainer(context), FamilyScreen {
	/**
	 * Only stored and returned for the controller through getDisplayMode and setDisplayMode;
	 * nothing in this class reads it to choose a layout.
	 */
	private var displayMode: FamilyScreen.FamilyMode = FamilyScreen.FamilyMode.MAIN
	/**
	 * Draft name and phone for the invite form: syncInputsToMember overwrites both on every text
	 * change, and showInviteForm(true) writes them back into the fields.
	 */
	private var familyMember = FamilyMember()

	/**
	 * Last snackbar created, kept so showSnackbar can dismiss a visible one before showing the
	 * next and dismissSnackbar can close it.
	 */
	private var snackbar: Snackbar? = null

	/**
	 * Option rows created by setPaymentOptions; each stays null until its option is first added,
	 * and the update and enable methods skip a null row.
	 */
	private var cashPaymentView: CashlessPaymentOptionView? = null
	private var bonusPaymentView: PaymentOptionItemView? = null
	private var addCardView: PaymentOptionItemView? = null
	private var sberPayView: PaymentOptionItemView? = null
	/**
	 * Card rows in the order they were added; addCardOptions clears this list, while the rows
	 * themselves leave the screen through removeAllViews in setPaymentOptions.
	 */
	private val cardViews = ArrayList<PaymentOptionItemView>()
	/**
	 * Placeholder row from showUpdatingCards; it is not put in cardViews and leaves the container
	 * on the next setPaymentOptions call, which clears every row.
	 */
	private var updatingCardsView: PaymentOptionItemView? = null

	/**
	 * False while setInteractionLocked(true) is in effect; option clicks, add-funds clicks, switch
	 * changes and invite-button clicks are dropped, not queued, while it is false.
	 */
	private var isInteractive: Boolean = true
	/**
	 * Ids of chosen options: "cash_less", "bonus" or a card id. selectItem keeps it free of
	 * duplicates, getSelectedItems hands out this same list, and setSelectedItems replaces it with
	 * a copy.
	 */
	private var selectedItems: ArrayList<ItemId> = ArrayList()
	/**
	 * Set only by setPhoneMaskAndWatcher; it stays null when setInputValidator gets an empty
	 * template, and then clearPhoneInput and resetPhoneMask do nothing.
	 */
	private var phoneMaskWatcher: ru.tinkoff.decoro.watchers.FormatWatcher? = null

	/**
	 * Enabled states of the two invite buttons saved on lock and restored on unlock; null before
	 * the first lock, which unlock turns into disabled.
	 */
	private var inviteButtonWasEnabled: Boolean? = null
	private var inviteSendButtonWasEnabled: Boolean? = null

	// регистрация виджетов из макета
	lateinit var topBarView: TopBarView
	/**
	 * Passed to applyOverScrollMode in initView, so bindViews must assign it before that call.
	 */
	lateinit var scrollView: NestedScrollView
	lateinit var rootLayout: ConstraintLayout
	/**
	 * Shown and hidden only by setCommonLoadProgress.
	 */
	lateinit var actionInProgress: ProgressBar
	private lateinit var familyInviteResultImage: ImageView

	private lateinit var familyPaymentsTitleTextView: TextView
	private lateinit var familyPaymentsTitleDividerView: View
	private lateinit var familyPaymentsSubtitleTextView: TextView
	private lateinit var familyPaymentsSubtitleDividerView: View
	private lateinit var paymentsContainerLayout: LinearLayout

	private lateinit var familyMembersTitleTextView: TextView
	private lateinit var familyMembersSubtitleTextView: TextView
	private lateinit var familyMembersLayout: LinearLayout
	private lateinit var inviteFamilyMemberButton: Button
	/**
	 * Overlay made visible while interaction is locked; showInviteResult and showInviteForm hide
	 * it, and showPaymentsAndForm leaves it as it is.
	 */
	private lateinit var whiteFlap: View
	private lateinit var paymentsDelimiterView: View

	private lateinit var pushDelimiterView: View
	private lateinit var familyPushTitleTextView: TextView
	private lateinit var familyPushTitleDividerView: View
	private lateinit var familyPushSubtitleTextView: TextView
	private lateinit var familyOrderCreatePush: TaxophoneCheckbox
	private lateinit var familyOrderFinishPush: TaxophoneCheckbox

	private lateinit var nameTextInput: TextInputEditText
	private lateinit var phoneTextInput: TextInputEditText
	private lateinit var inviteFamilyMemberSendButton: Button
	private lateinit var familyInviteResultComment: TextView

	/**
	 * Inflating and binding in the constructor means every lateinit widget except topBarView is
	 * ready before any FamilyScreen method runs; topBarView exists only after setTopBar.
	 */
	init {
		initView()
	}

	// повторная установка маски на поле ввода телефона
	private fun clearPhoneInput() {
		// Reinstalls the same watcher object; showInviteForm calls resetPhoneMask first, clears
		// the text, then calls this so the mask is back on an empty field.
		phoneMaskWatcher?.let {
			it.installOn(phoneTextInput)
		}
	}

	/**
	 * This row is never selected: a click sends ItemId("add_card") when canAddCard is true and
	 * shows the limit snackbar otherwise. The flag is captured when the row is built, so
	 * setAddCardEnabled changes the look and clickability but not this choice.
	 */
	private fun addAddCardOption(
		listener: (ItemId) -> Unit,
		canAddCard: Boolean
	) {
		addCardView = PaymentOptionItemView(context).apply {
			setClickListener {
				if (isInteractive) {
					if (canAddCard) {
						listener.invoke(ItemId("add_card"))
					} else {
						showCardLimitMessage()
					}
				}
			}
			setRemoveCardImageVisibility(false)
			setRippleBackground()
			// Only the right padding is replaced with smallest_margin and the other sides are
			// kept; the add_sber row does not get this change.
			setPadding(paddingLeft, paddingTop, context.resources.getDimension(R.dimen.smallest_margin).toInt(), paddingBottom)
			paymentsContainerLayout.addView(this)
		}
		// Styling is applied after the row is already in the container.
		updateAddCardOption()
	}

	/**
	 * Works like addAddCardOption but sends ItemId("add_sber"), and it is bound by the same
	 * canAddCard limit.
	 */
	private fun addSberPayOption(
		listener: (ItemId) -> Unit,
		canAddCard: Boolean
	) {
		sberPayView = PaymentOptionItemView(context).apply {
			setClickListener {
				if (isInteractive) {
					if (canAddCard) {
						listener.invoke(ItemId("add_sber"))
					} else {
						showCardLimitMessage()
					}
				}
			}
			setRemoveCardImageVisibility(false)
			setRippleBackground()
			paymentsContainerLayout.addView(this)
		}
		updateSberPayOption()
	}

	/**
	 * A click toggles "bonus" only while something is already selected. Example: with an empty
	 * list the click is ignored, and with ["cash_less"] it becomes ["cash_less", "bonus"] and the
	 * listener gets "bonus". This handler does not restyle the row; its look changes only when
	 * updateBonusOption runs.
	 */
	private fun addBonusOption(listener: (ItemId) -> Unit, amount: String) {
		bonusPaymentView = PaymentOptionItemView(context).apply {
			val item = ItemId("bonus")
			setTitle(R.string.select_payment_options_bonus)
			setAmount(amount)
			setRemoveCardImageVisibility(false)
			setClickListener {
				if (isInteractive && selectedItems.isNotEmpty()) {
					if (!isSelected(item)) {
						selectItem(item)
					} else {
						deselectItem(item)
					}
					listener.invoke(item)
				}
			}
			paymentsContainerLayout.addView(this)
		}
		updateBonusOption()
	}

	private fun showCardLimitMessage() {
		val text = context.getString(R.string.activity_add_card_limit)
		showSnackbar(text)
	}

	/**
	 * cardViews is cleared before rows are added; a null or empty list adds no rows.
	 */
	private fun addCardOptions(
		listener: (ItemId) -> Unit,
		cards: List<CardForStorage>?,
		commission: String?
	) {
		cardViews.clear()
		if (!cards.isNullOrEmpty()) {
			cards.forEach { card ->
				addCardOption(listener, card, commission)
			}
		}
	}

	/**
	 * Receives companyName as subtitle, lastAction as comment and sum as amount from
	 * setPaymentOptions. The add-funds handler fires only while "cash_less" is selected.
	 */
	private fun addCashlessOption(
		listener: (ItemId) -> Unit,
		addFundsClickHandler: () -> Unit,
		subtitle: String?,
		comment: String?,
		amount: String?
	) {
		cashPaymentView = CashlessPaymentOptionView(context).apply {
			setTitle(R.string.activity_balance_item_client_type_individual)
			setSubTitle(subtitle)
			setComment(comment)
			setAmount(amount)
			val item = ItemId("cash_less")
			setClickListener {
				if (isInteractive) {
					if (!isSelected(item)) {
						selectItem(item)
					} else {
						deselectItem(item)
					}

					// Если ничего больше не выбрано (только бонусы), очищаем выбор
					if (!hasNonBonusSelection()) {
						// Example: ["cash_less", "bonus"], then a cashless click leaves ["bonus"],
						// hasNonBonusSelection is false, the list becomes empty and the bonus row
						// is dimmed.
						selectedItems.clear()
						updateBonusOption()
					}

					listener.invoke(item)
				}
			}

			setAddFundsClickListener {
				if (isInteractive && isSelected(item)) {
					addFundsClickHandler.invoke()
				}
			}
			paymentsContainerLayout.addView(this)
		}
		updateCashlessOption()
	}

	/**
	 * Fixed active look that depends neither on selection nor on canAddCard; setAddCardEnabled
	 * repeats the same steps for its enabled case.
	 */
	private fun updateAddCardOption() {
		addCardView?.let {
			it.setTitle(R.string.select_payment_options_add_card)
			it.setPaymentIcon(BitmapUtils.createAccentDrawable(context, R.drawable.ic_add_card), false, false)
			it.setActiveTitle(true)
			it.setCheckIcon(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card))
			it.setClickable(true)
		}
	}

	private fun updateSberPayOption() {
		sberPayView?.let {
			it.setTitle(R.string.add_sber_pay)
			it.setPaymentIcon(AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04), true, true)
			it.setActiveTitle(true)
			it.setCheckIcon(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card))
			it.setClickable(true)
		}
	}

	/**
	 * Selected gives an accent icon, an active check and full opacity; not selected gives grey
	 * tinted icons, an empty radio and alpha 0.5.
	 */
	private fun updateBonusOption() {
		val isBonusSelected = isSelected(ItemId("bonus"))
		bonusPaymentView?.let {
			it.setActiveTitle(isBonusSelected)
			it.setActiveAmount(isBonusSelected)
			it.setCheckIcon(
				if (isBonusSelected) {
					BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_checkbox_active)
				} else {
					ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
				}
			)
			it.setPaymentIcon(
				if (isBonusSelected) {
					BitmapUtils.createAccentDrawable(context, R.drawable.ic_bonus)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_bonus, R.color.icon_disabled_color)
				},
				false, false
			)
			it.setCheckIcon(
				if (isBonusSelected) {
					BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_checkbox_active)
				} else {
					ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
				}
			)
			it.alpha = if (isBonusSelected) 1.0F else 0.5F
		}
	}

	/**
	 * The icon is chosen by the first matching flag: isSbp, then isBrandVisa, then
	 * isBrandMasterCard, then a generic card. A selected row shows the untinted brand icon, or an
	 * accent icon for the generic card, and an unselected row shows a grey tinted one.
	 */
	private fun updateCardOption(cardView: PaymentOptionItemView, cardForStorage: CardForStorage) {
		// addCardOption puts the row into cardViews before calling here, so this check passes for
		// rows built there.
		if (cardViews.isNotEmpty()) {
			val isCardSelected = isSelected(ItemId(cardForStorage.cardId))
			val drawable: Drawable? = if (cardForStorage.isSbp) {
				if (isCardSelected) {
					ContextCompat.getDrawable(context, R.drawable.ic_sbp)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_sbp, R.color.icon_disabled_color)
				}
			} else if (cardForStorage.isBrandVisa) {
				if (isCardSelected) {
					ContextCompat.getDrawable(context, R.drawable.ic_visa)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_visa, R.color.icon_disabled_color)
				}
			} else if (cardForStorage.isBrandMasterCard) {
				if (isCardSelected) {
					ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_mastercard, R.color.icon_disabled_color)
				}
			} else {
				if (isCardSelected) {
					BitmapUtils.createAccentDrawable(context, R.drawable.ic_bank_card)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
				}
			}

			cardView.let {
				it.setPaymentIcon(drawable, false, false)
				it.setActiveTitle(isCardSelected)
				it.setCheckIcon(
					if (isCardSelected) {
						BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_checkbox_active)
					} else {
						ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
					}
				)
				it.alpha = if (isCardSelected) 1.0F else 0.5F
			}
		}
	}

	/**
	 * Same styling rule as the bonus row, applied to the cashless row with the individual icon.
	 */
	private fun updateCashlessOption() {
		val isCashlessSelected = isSelected(ItemId("cash_less"))
		cashPaymentView?.let {
			it.setActiveTitle(isCashlessSelected)
			it.setIcon(
				if (isCashlessSelected) {
					BitmapUtils.createAccentDrawable(context, R.drawable.ic_individual)
				} else {
					BitmapUtils.getTintedDrawable(context, R.drawable.ic_individual, R.color.icon_disabled_color)
				}
			)
			it.setCheckIcon(
				if (isCashlessSelected) {
					BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_checkbox_active)
				} else {
					ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
				}
			)
			it.alpha = if (isCashlessSelected) 1.0F else 0.5F
		}
	}

	// синхронизация текущих значений полей ввода в модель
	private fun syncInputsToMember() {
		// Both values are trimmed, so "  abc " is stored as "abc".
		familyMember.name = nameTextInput.text.toString().trim()
		familyMember.phone = phoneTextInput.text.toString().trim()
	}

	// добавление идентификатора в список выбранных без повторов
	private fun selectItem(item: ItemId) {
		// Keeps the list free of duplicates, so one deselectItem call removes an id completely.
		if (!selectedItems.contains(item)) {
			selectedItems.add(item)
		}
	}

	/**
	 * Each row toggles its card id and then applies the same bonus-only clearing rule as the
	 * cashless row.
	 */
	private fun addCardOption(
		listener: (ItemId) -> Unit,
		card: CardForStorage,
		commission: String?
	) {
		val cardView = PaymentOptionItemView(context).apply {
			setClickListener {
				if (isInteractive) {
					val item = ItemId(card.cardId)
					if (!isSelected(item)) {
						selectItem(item)
					} else {
						deselectItem(item)
					}

					// Если ничего больше не выбрано (только бонусы), очищаем выбор
					if (!hasNonBonusSelection()) {
						selectedItems.clear()
						updateBonusOption()
					}

					listener.invoke(item)
				}
			}

			// For SBP rows the title is the sbp_payment_option_title format string filled with the
			// stored number; other cards show the number as it is.
			var cardNumber = card.number
			if (card.isSbp) {
				val bankName = context.getString(R.string.sbp_payment_option_title)
				cardNumber = bankName.format(cardNumber)
			}
			setTitle(cardNumber)
			// A commission comment is shown only for a value that is not null, not "0" and not
			// empty; for example "1.5" adds the comment and "0" adds none.
			if (commission != null && (commission != "0") && (commission != "")) {
				setComment(context.getString(R.string.select_payment_options_card_commission, commission))
			}
			setRemoveCardImageVisibility(false)
		}
		// Added to cardViews before updateCardOption so that method's non-empty check passes.
		cardViews.add(cardView)
		paymentsContainerLayout.addView(cardView)
		updateCardOption(cardView, card)
	}

	// подключение наблюдателя изменений для полей ввода
	private fun addInputWatcher(text: TextInputEditText, listener: (FamilyMember) -> Unit) {
		// Every edit of either field copies both fields into familyMember and passes that same
		// object to the listener. Programmatic setText calls, such as those in showInviteForm,
		// fire this as well.
		text.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

			override fun afterTextChanged(s: Editable) {
				syncInputsToMember()
				listener.invoke(familyMember)
			}
		})
	}

	// Проверка выбраны ли платежные опции (кроме бонуса)
	private fun hasNonBonusSelection(): Boolean {
		if (selectedItems.size > 1) return true // Больше 1 опции всегда считается валидным выбором
		// Examples: [] gives false, ["bonus"] gives false, ["card1"] gives true, and ["bonus",
		// "card1"] gives true.
		if (selectedItems.isEmpty()) return false
		return selectedItems[0].itemId != "bonus"
	}

	// развертывание макета layout_family_view из ресурсов
	private fun initView() {
		// With attachToRoot set to true, the layout's views become children of this container,
		// which is what lets findViewById on this class find them.
		LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
		bindViews()
		applyOverScrollMode(scrollView)
	}

	// связывание полей класса с виджетами макета
	private fun bindViews() {
		scrollView = findViewById(R.id.family_root_view)
		rootLayout = findViewById(R.id.root_view)
		actionInProgress = findViewById(R.id.load_progress)
		familyPaymentsTitleTextView = findViewById(R.id.family_payments_title)
		familyPaymentsTitleDividerView = findViewById(R.id.family_payments_title_divider_0)
		familyPaymentsSubtitleTextView = findViewById(R.id.family_payments_subtitle)
		familyPaymentsSubtitleDividerView = findViewById(R.id.family_members_divider)
		paymentsContainerLayout = findViewById(R.id.family_payments_items)
		familyMembersTitleTextView = findViewById(R.id.family_members_title)
		familyMembersSubtitleTextView = findViewById(R.id.family_members_subtitle)
		familyMembersLayout = findViewById(R.id.family_members)
		inviteFamilyMemberButton = findViewById(R.id.invite_family_members)
		whiteFlap = findViewById(R.id.white_flap)
		paymentsDelimiterView = findViewById(R.id.family_payments_delimiter)
		pushDelimiterView = findViewById(R.id.family_push_delimiter)
		familyPushTitleTextView = findViewById(R.id.family_push_title)
		familyPushTitleDividerView = findViewById(R.id.family_push_title_divider)
		familyPushSubtitleTextView = findViewById(R.id.family_push_subtitle)
		familyOrderCreatePush = findViewById(R.id.layout_settings_push_info_family_order_create)
		familyOrderFinishPush = findViewById(R.id.layout_settings_push_info_family_order_finish)

		nameTextInput = findViewById(R.id.family_payments_name_value)
		phoneTextInput = findViewById(R.id.family_payments_phone_value)
		inviteFamilyMemberSendButton = findViewById(R.id.family_payments_invite_send)
		familyInviteResultComment = findViewById(R.id.family_invite_result_header)
		familyInviteResultImage = findViewById(R.id.family_invite_result_img)
	}

	// проверка наличия идентификатора в списке выбранных
	private fun isSelected(item: ItemId): Boolean {
		return selectedItems.contains(item)
	}

	// удаление идентификатора из списка выбранных
	private fun deselectItem(item: ItemId) {
		selectedItems.remove(item)
	}

	// снятие маски телефона с поля ввода
	private fun resetPhoneMask() {
		phoneMaskWatcher?.let {
			it.removeFromTextView()
		}
	}

	/**
	 * Only the model is replaced; the text in the input fields is left as it is until the next
	 * edit syncs it.
	 */
	override fun resetFamilyMember() {
		familyMember = FamilyMember()
	}

	override fun setLabels() {
		familyPaymentsTitleTextView.setText(R.string.family_payments_title)
		familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
		familyMembersTitleTextView.setText(R.string.family_members_title)

		familyPushTitleTextView.setText(R.string.push_request)
		familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
		// Titles are set to regular weight and descriptions are removed on both switches.
		familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
		familyOrderCreatePush.setTitleStyleBold(false)
		familyOrderCreatePush.setDescText(null)
		familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
		familyOrderFinishPush.setTitleStyleBold(false)
		familyOrderFinishPush.setDescText(null)

		(nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.family_members_phone_hint)
		(phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
	}

	/**
	 * Rebuilds the list from scratch, so a null list leaves it empty. Each row calls editListener
	 * with the employee id 150 ms after a click, posted on the main looper, and passes
	 * removeListener to the row as it is.
	 */
	override fun setFamilyMembers(
		members: List<ClientInfo.Employee>?,
		editListener: (Int) -> Unit,
		removeListener: (Int) -> Unit
	) {
		familyMembersLayout.removeAllViews()
		members?.let { employees ->
			employees.forEach { employee ->
				val employeeView = EmployeeView(context).apply {
					this.employee = employee
					setRemoveVisible(true)

					// Вызов обработчика редактирования по клику с задержкой 150 мс
					setOnClickListener {
						Handler(Looper.getMainLooper()).postDelayed({
							editListener.invoke(employee.id)
						}, 150)
					}
					setOnRemoveEmployeeListener(removeListener)
				}

				familyMembersLayout.addView(employeeView)
			}
		}
	}

	/**
	 * Appends a grey placeholder row with a progress indicator after whatever rows are already in
	 * the container.
	 */
	override fun showUpdatingCards() {
		updatingCardsView = PaymentOptionItemView(context).apply {
			setPaymentIcon(
				BitmapUtils.getTintedDrawable(
					context,
					R.drawable.ic_bank_card,
					R.color.icon_disabled_color
				),
				false,
				false
			)
			setTitle(R.string.select_payment_options_updating_cards)
			setActiveTitle(false)
			setCardProgress(true)
			setRemoveCardImageVisibility(false)
			paymentsContainerLayout.addView(this)
		}
	}

	// перевод экрана в режим отображения платежных опций
	override fun showPaymentsAndForm() {
		// Hides the form and result views. The members subtitle is shown only when it has text,
		// which setPaymentSubtitle keeps in step with its visibility.
		nameTextInput.parent.parent.let { (it as TextInputLayout).visibility = GONE }
		phoneTextInput.parent.parent.let { (it as TextInputLayout).visibility = GONE }
		inviteFamilyMemberSendButton.visibility = GONE
		familyInviteResultComment.visibility = GONE
		familyInviteResultImage.visibility = GONE

		familyPaymentsTitleTextView.visibility = VISIBLE
		familyPaymentsSubtitleTextView.visibility = VISIBLE
		paymentsContainerLayout.visibility = VISIBLE

		familyMembersTitleTextView.visibility = VISIBLE
		if (familyMembersSubtitleTextView.text.isNotEmpty()) {
			familyMembersSubtitleTextView.visibility = VISIBLE
		} else {
			familyMembersSubtitleTextView.visibility = GONE
		}
		familyMembersLayout.visibility = VISIBLE
		inviteFamilyMemberButton.visibility = VISIBLE
		paymentsDelimiterView.visibility = VISIBLE
		familyPaymentsTitleDividerView.visibility = VISIBLE
		familyPaymentsSubtitleDividerView.visibility = VISIBLE
		pushDelimiterView.visibility = VISIBLE
		familyPushTitleTextView.visibility = VISIBLE
		familyPushTitleDividerView.visibility = VISIBLE
		familyPushSubtitleTextView.visibility = VISIBLE
		familyOrderCreatePush.visibility = VISIBLE
		familyOrderFinishPush.visibility = VISIBLE
	}

	/**
	 * Clears the container and rebuilds it in a fixed order: cashless, bonus, add_sber, saved
	 * cards, then the add-card row. Example: cashless available, bonus not, canAddSberPay set,
	 * cards enabled with two cards gives cashless, add_sber, card, card, add card. selectedItems
	 * is kept, so rebuilt rows take their look from the earlier selection.
	 */
	override fun setPaymentOptions(
		listener: (ItemId) -> Unit,
		addFundsClickHandler: () -> Unit,
		isCashlessAvailable: Boolean,
		companyName: String?,
		lastAction: String?,
		sum: String?,
		areBankCardsEnabled: Boolean,
		canAddSberPay: Boolean,
		canAddCard: Boolean,
		cards: List<CardForStorage>?,
		isBonusAvailable: Boolean,
		bonusBalance: String,
		commission: String?
	) {

		// Option fields whose rows are not added this time keep pointing at their previous views.
		paymentsContainerLayout.removeAllViews()
		if (isCashlessAvailable) {
			addCashlessOption(listener, addFundsClickHandler, companyName, lastAction, sum)
		}
		if (isBonusAvailable) {
			addBonusOption(listener, bonusBalance)
		}
		if (canAddSberPay) {
			// SberPay is added whenever canAddSberPay is set; areBankCardsEnabled is not consulted
			// here.
			addSberPayOption(listener, canAddCard)
		}
		// Saved cards and the add-card row are shown whenever bank cards are enabled; with the
		// limit reached the add-card row shows the limit message instead of adding a card.
		if (areBankCardsEnabled) {
			addCardOptions(listener, cards, commission)
			addAddCardOption(listener, canAddCard)
		}
	}

	/**
	 * The checked state is set before the new listener is attached, so onChangeState is not called
	 * for this initial value, and later changes reach it only while isInteractive is true.
	 */
	override fun setOrderCreatePushChecked(onChangeState: (Boolean) -> Unit, enabled: Boolean) {
		familyOrderCreatePush.setChecked(enabled)
		familyOrderCreatePush.setSwitchListener { isChecked: Boolean ->
			if (isInteractive) {
				onChangeState.invoke(isChecked)
			}
		}
	}

	override fun applyTheme() {}

	// включение/выключение кнопки добавления карты
	override fun setAddCardEnabled(enabled: Boolean) {
		addCardView?.let {
			if (enabled) {
				it.setTitle(R.string.select_payment_options_add_card)
				it.setPaymentIcon(BitmapUtils.createAccentDrawable(context, R.drawable.ic_add_card), false, false)
				it.setActiveTitle(true)
				it.setCheckIcon(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card))
				it.setClickable(true)
			} else {
				it.setPaymentIcon(BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_card, R.color.icon_disabled_color), false, false)
				it.setActiveTitle(false)
				it.setCheckIcon(
					BitmapUtils.getTintedDrawable(
						context,
						R.drawable.ic_add_bank_card,
						R.color.footer_button_view_disabled_color
					)
				)
				it.setClickable(false)
			}
		}
	}

	// Показ сообщения в снекбаре
	override fun showSnackbar(text: String) {
		// A shown snackbar is dismissed first, so no more than one of them is visible at a time.
		snackbar?.let {
			if (it.isShown) {
				it.dismiss()
			}
		}

		val newSnack = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
		snackbar = newSnack
		// The action dismisses whatever snackbar the field holds at click time; because a new
		// snackbar dismisses the previous one, that is the one on screen.
		newSnack.setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
		newSnack.show()
	}

	// прием подписчика изменений полей ввода и маски номера телефона
	override fun setInputValidator(validator: (FamilyMember) -> Unit, maskTemplate: String) {
		// назначение маски номера телефона
		if (maskTemplate.isNotEmpty()) {
			setPhoneMaskAndWatcher(maskTemplate)
		}

		addInputWatcher(nameTextInput, validator)
		addInputWatcher(phoneTextInput, validator)
	}

	override fun dismissSnackbar() {
		snackbar?.dismiss()
	}

	// активация/деактивация кнопки добавления члена семьи с привязкой обработчика нажатия
	override fun setInviteMemberButton(title: String?, enable: Boolean, clickHandler: () -> Unit) {
		// The enabled state is applied before the title and click listener; the listener still
		// ignores clicks while interaction is locked.
		setInviteMemberButtonState(enable)

		inviteFamilyMemberButton.text = title
		inviteFamilyMemberButton.setOnClickListener {
			if (isInteractive) {
				clickHandler.invoke()
			}
		}
	}

	override fun isOrderCreatePushChecked(): Boolean {
		return familyOrderCreatePush.isChecked()
	}

	// перевод экрана в режим отображения результата приглашения
	override fun showInviteResult(inviteSuccessResult: Boolean) {
		familyPaymentsTitleTextView.visibility = GONE
		familyPaymentsSubtitleTextView.visibility = GONE
		paymentsContainerLayout.visibility = GONE

		familyMembersTitleTextView.visibility = GONE
		familyMembersSubtitleTextView.visibility = GONE
		familyMembersLayout.visibility = GONE
		inviteFamilyMemberButton.visibility = GONE
		whiteFlap.visibility = GONE
		paymentsDelimiterView.visibility = GONE
		familyPaymentsTitleDividerView.visibility = GONE
		familyPaymentsSubtitleDividerView.visibility = GONE
		pushDelimiterView.visibility = GONE
		familyPushTitleTextView.visibility = GONE
		familyPushTitleDividerView.visibility = GONE
		familyPushSubtitleTextView.visibility = GONE
		familyOrderCreatePush.visibility = GONE
		familyOrderFinishPush.visibility = GONE

		(nameTextInput.parent.parent as TextInputLayout).visibility = GONE
		(phoneTextInput.parent.parent as TextInputLayout).visibility = GONE
		inviteFamilyMemberSendButton.visibility = GONE
		familyInviteResultComment.visibility = VISIBLE
		familyInviteResultImage.visibility = VISIBLE

		if (inviteSuccessResult) {
			familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
			familyInviteResultImage.setImageResource(R.drawable.animated_check)

			val drawable = familyInviteResultImage.drawable
			if (drawable is Animatable) {
				val animatable = drawable as Animatable
				animatable.start()
			}
		} else {
			familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
			familyInviteResultImage.setImageResource(R.drawable.error_mark)
		}
	}

	// перевод экрана в режим формы приглашения
	override fun showInviteForm(restorePrevious: Boolean) {
		familyPaymentsTitleTextView.visibility = GONE
		familyPaymentsSubtitleTextView.visibility = GONE
		paymentsContainerLayout.visibility = GONE

		familyMembersTitleTextView.visibility = GONE
		familyMembersSubtitleTextView.visibility = GONE
		familyMembersLayout.visibility = GONE
		inviteFamilyMemberButton.visibility = GONE
		whiteFlap.visibility = GONE
		paymentsDelimiterView.visibility = GONE
		familyPaymentsTitleDividerView.visibility = GONE
		familyPaymentsSubtitleDividerView.visibility = GONE
		pushDelimiterView.visibility = GONE
		familyPushTitleTextView.visibility = GONE
		familyPushTitleDividerView.visibility = GONE
		familyPushSubtitleTextView.visibility = GONE
		familyOrderCreatePush.visibility = GONE
		familyOrderFinishPush.visibility = GONE
		familyInviteResultComment.visibility = GONE
		familyInviteResultImage.visibility = GONE

		// Restoring writes the saved values back; the setText calls fire the input watchers, which
		// sync the same values into familyMember again.
		if (restorePrevious) {
			val name = familyMember.name
			val phone = familyMember.phone

			nameTextInput.setText(name)
			phoneTextInput.setText(phone)
		} else {
			// Новый ввод - очищаем поля
			nameTextInput.setText("")
			// The phone field is emptied while no mask watcher is attached, and the mask is
			// reinstalled afterwards; each setText also runs the validator with the now empty
			// values.
			resetPhoneMask()
			phoneTextInput.setText("")
			clearPhoneInput()
		}

		(nameTextInput.parent.parent as TextInputLayout).visibility = VISIBLE
		(phoneTextInput.parent.parent as TextInputLayout).visibility = VISIBLE
		inviteFamilyMemberSendButton.visibility = VISIBLE
	}

	/**
	 * This click is not gated by isInteractive; setInteractionLocked disables the button instead.
	 */
	override fun setInviteMemberSendHandler(clickHandler: () -> Unit) {
		inviteFamilyMemberSendButton.setOnClickListener {
			clickHandler.invoke()
		}
	}

	override fun setOrderFinishPushChecked(onChangeState: (Boolean) -> Unit, enabled: Boolean) {
		familyOrderFinishPush.setChecked(enabled)
		familyOrderFinishPush.setSwitchListener { isChecked: Boolean ->
			if (isInteractive) {
				onChangeState.invoke(isChecked)
			}
		}
	}

	override fun isOrderFinishPushChecked(): Boolean {
		return familyOrderFinishPush.isChecked()
	}

	// скрытие экранной клавиатуры
	override fun hideKeyboard() {
		// The keyboard is hidden from the focused input, or from this container when neither input
		// has focus.
		if (nameTextInput.hasFocus()) {
			hideKeyboard(nameTextInput)
		} else if (phoneTextInput.hasFocus()) {
			hideKeyboard(phoneTextInput)
		} else {
			hideKeyboard(this)
		}
	}

	// включение/выключение блокировки интерактива экрана
	override fun setInteractionLocked(locked: Boolean) {
		if (locked) {
			isInteractive = false
			whiteFlap.visibility = VISIBLE
			inviteFamilyMemberButton.alpha = 0.15F
			familyOrderCreatePush.isEnabled = false
			familyOrderFinishPush.isEnabled = false
			inviteButtonWasEnabled = inviteFamilyMemberButton.isEnabled
			inviteFamilyMemberButton.isEnabled = false
			inviteSendButtonWasEnabled = inviteFamilyMemberSendButton.isEnabled
			inviteFamilyMemberSendButton.isEnabled = false
		} else {
			whiteFlap.visibility = GONE
			inviteFamilyMemberButton.alpha = 1F
			familyOrderCreatePush.isEnabled = true
			familyOrderFinishPush.isEnabled = true
			inviteFamilyMemberButton.isEnabled = inviteButtonWasEnabled ?: false
			inviteFamilyMemberSendButton.isEnabled = inviteSendButtonWasEnabled ?: false
			// isInteractive is restored only after the widgets are re-enabled.
			isInteractive = true
		}
	}

	// назначение маски ввода телефона и связанного наблюдателя
	private fun setPhoneMaskAndWatcher(mask: String?) {
		// Each HASH character of the template is replaced by UNDERSCORE before parsing, and every
		// underscore then becomes a digit slot; a null or empty template falls back to the
		// predefined Russian phone slots.
		val rules = if (mask.isNullOrEmpty()) {
			ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
		} else {
			ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(
				mask.replace(PhoneNumberFormatter.HASH.toString(), PhoneNumberFormatter.UNDERSCORE.toString())
			)
		}

		// A terminated mask accepts no input beyond its slots. The new watcher replaces the stored
		// reference, but a watcher installed earlier is not removed here.
		val watcher: ru.tinkoff.decoro.watchers.FormatWatcher = ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(rules))
		phoneMaskWatcher = watcher
		watcher.installOn(phoneTextInput)
	}

	override fun getSelectedItems(): java.util.ArrayList<ItemId> {
		// The live list is returned, so the caller sees later clicks and can change the selection
		// through it.
		return selectedItems
	}

	/**
	 * A copy is stored, so later changes to the caller's list do not affect this screen. Rows are
	 * not restyled here; their look follows only when setPaymentOptions rebuilds them.
	 */
	override fun setSelectedItems(items: List<ItemId>) {
		selectedItems = arrayListOf<ItemId>().apply {
			addAll(items)
		}
	}

	override fun getFamilyMemberName(): String {
		// Reads the field directly instead of familyMember, with the same trimming as
		// syncInputsToMember.
		return nameTextInput.text.toString().trim()
	}

	override fun getFamilyMemberPhone(): String {
		return phoneTextInput.text.toString().trim()
	}

	// включение/выключение прогресса основных действий
	override fun setCommonLoadProgress(visible: Boolean) {
		actionInProgress.visibility = if (visible) VISIBLE else GONE
	}

	// активация/деактивация кнопки приглашения
	override fun setInviteMemberButtonState(enabled: Boolean) {
		inviteFamilyMemberButton.isEnabled = enabled
		inviteFamilyMemberButton.isClickable = enabled
		inviteFamilyMemberButton.isFocusable = enabled
	}

	// активация/деактивация кнопки отправки приглашения
	override fun setInviteMemberSendState(enabled: Boolean) {
		inviteFamilyMemberSendButton.isEnabled = enabled
		inviteFamilyMemberSendButton.isClickable = enabled
		inviteFamilyMemberSendButton.isFocusable = enabled
	}

	// вывод/скрытие подзаголовка списка членов семьи
	override fun setPaymentSubtitle(text: String?) {
		// Null or empty clears the text and hides the view; showPaymentsAndForm later decides
		// visibility from that same text.
		if (!text.isNullOrEmpty()) {
			familyMembersSubtitleTextView.text = text
			familyMembersSubtitleTextView.visibility = VISIBLE
		} else {
			familyMembersSubtitleTextView.text = null
			familyMembersSubtitleTextView.visibility = GONE
		}
	}

	// установка текста на кнопке отправки приглашения
	override fun setSendInviteButtonText(text: String) {
		inviteFamilyMemberSendButton.text = text
	}

	// назначение топбара
	override fun setTopBar(topBarView: TopBarView, backClickHandler: Callback?) {
		// Must be called before setTopBarTitle, which uses the lateinit topBarView. onAttached
		// runs after all settings are applied.
		this.topBarView = topBarView
		topBarView.apply {
			setShouldShowTitle(true)
			setBackButtonState(true, false)
			applyTitleStyle()
			setBackgroundType(ButtonStyle.WHITE)
			setBackBackgroundType(ButtonStyle.WHITE)
			setClickListener {
				// A null handler makes the back click do nothing.
				backClickHandler?.call()
			}
			setTitle(context.getString(R.string.nav_item_favorites_family_msg))
			onAttached()
		}
	}

	override fun setTopBarTitle(title: String?) {
		topBarView.apply {
			setTitle(title)
			onAttached()
		}
	}

	override fun getDisplayMode(): FamilyScreen.FamilyMode = displayMode

	override fun setDisplayMode(mode: FamilyScreen.FamilyMode) {
		displayMode = mode
	}

	/**
	 * Returns the same instance that the input watchers keep overwriting.
	 */
	override fun getFamilyMember(): FamilyMember = familyMember

	override fun setFamilyMember(member: FamilyMember) {
		familyMember = member
	}

	companion object
}
