/*
 * Fills a scrollable panel with the payment summary of a finished trip: a headline price, an icon
 * for the payment method, and a detail block with the total, the payment split rows, commission,
 * bonus, time and distance. Every value is read when it is bound, from getPaymentOptions(), which
 * prefers options given through setLastLoadedPaymentOptions over those held by PaymentManager, and
 * from the active order in OrderController. Binding runs bindMainCost and then bindPaymentDetails,
 * first from init through collapseDetails and again on each onAttached. The hideStats flag is
 * fixed at construction; it hides the statistics views and makes the row binders hide or skip
 * their rows. A one-shot layout listener records the detail height and the draggable container's
 * top for the public getters, and the info icon opens order history or tells the listener that no
 * history item is set.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import appstate.PaymentManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.client.ClientInfoRepository;
import androidx.appcompat.content.res.AppCompatResources;
import app.orders.OrdersHistoryManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.garlavex.GarlaVexManager;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.List;

/**
 * Вью со статистикой завершённого заказа.
 */
public class NewOrderStatisticsView extends OverScrollContainer {

    /** Слушатель событий нажатия на кнопку истории заказа. */
    public interface OnHistoryActionListener {
        /** Вызывается, если для текущего заказа отсутствует запись в истории. */
        void onNoHistoryItem();
    }

    /** Корневой контейнер статистики. */
    private View statisticsRootView;
    /** Заголовок статистики. */
    private TextView statisticsTitleTextView;
    /** Иконка информации о заказе (переход в историю). */
    private ImageView infoImageView;
    /** Основная иконка способа оплаты. */
    private ImageView mainImageView;
    /** Вторичная иконка способа оплаты (используется для Google Pay). */
    private ImageView secondaryImageView;
    /** Текст стоимости поездки (с учётом бонуса или без бонуса — выбирается в методе bindMainCost). */
    private TextView statisticsTripCostTextView;
    /** Стоимость поездки без учёта бонуса — отображается зачёркнутой, когда применён бонус. */
    private TextView statisticsWithoutBonusTripCostTextView;
    /** Контейнер деталей оплаты (сворачивается методом collapseDetails). */
    private ConstraintLayout statisticsTripCostRootLayout;
    /** Подпись строки «Итого». */
    private TextView statisticsTotalCostLable;
    /** Значение строки «Итого». */
    private TextView statisticsTotalCostValue;
    /** Подпись строки «Бонус». */
    private TextView statisticsBonusCostLable;
    /** Значение строки «Бонус». */
    private TextView statisticsBonusCostValue;
    /** Основная подпись способа оплаты. */
    private TextView statisticsPaymentTypeLable;
    /** Сумма основного способа оплаты. */
    private TextView statisticsPaymentTypeValue;
    /** Вторая строка способа оплаты (для комбинированной оплаты). По умолчанию скрыта. */
    private TextView statisticsPaymentType2LineLable;
    /**
     * Amount of the second payment line. Only bindSecondaryPaymentRow makes it VISIBLE, and
     * updateUi leaves it alone, so it stays hidden whenever that binder declines to show it.
     */
    private TextView statisticsPaymentType2LineValue;
    /** Подзаголовок способа оплаты. По умолчанию скрыт. */
    private TextView statisticsPaymentTypeNameLable;
    /** Подпись строки времени. */
    private TextView statisticsTimeLable;
    /** Значение строки времени. */
    private TextView statisticsTimeValue;
    /** Подпись строки «Расстояние». */
    private TextView statisticsDistLable;
    /** Значение строки «Расстояние». */
    private TextView statisticsDistValue;
    /** Перетаскиваемый контейнер. */
    private FrameLayout statisticsDraggableContainer;
    /** Подпись строки «Комиссия». */
    private TextView statisticsPaymentCommLable;
    /** Значение строки «Комиссия». */
    private TextView statisticsCommValue;

    /** Последние загруженные опции оплаты; если заданы, используются вместо текущих. */
    private PaymentOptions lastLoadedPaymentOptions;
    /** Слушатель кнопки истории заказа. */
    private OnHistoryActionListener listener;
    /** Текущая запись истории заказа; передаётся в OrdersHistoryManager при переходе в историю. */
    private OrdersHistoryItem ordersHistoryItem;
    /** Признак свёрнутого состояния деталей; управляется collapseDetails() и setCollapsed(). */
    private boolean collapsed;
    /** Флаг «скрыть блок статистики» — инверсия OrderController.isFlagSet(); контролирует видимость через updateUi(). */
    private final boolean hideStats = !OrderController.getInstance().isFlagSet();

    /**
     * Reports the flag as collapseDetails or setCollapsed last left it; within this class only
     * setCollapsed(false) turns it back to false.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * This is the two-argument constructor that layout inflation calls. All setup happens in init,
     * so options, listener and history item given through the setters later are not present during
     * the first binding.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before any caller can set lastLoadedPaymentOptions, so the first binding reads the
        // options currently held by PaymentManager.
        init();
    }

    /**
     * Раздувает разметку `layout_order_new_statistics`, находит view-элементы и настраивает
     * интерактивные элементы.
     */
    private void init() {
        // Inflates the layout into this container itself, so the findViewById calls below search
        // this view's own subtree.
        inflate(getContext(), R.layout.layout_order_new_statistics, this);

        statisticsRootView = findViewById(R.id.statistics_root);
        statisticsTitleTextView = findViewById(R.id.statistics_title);
        infoImageView = findViewById(R.id.statistics_info);
        mainImageView = findViewById(R.id.statistics_icon);
        secondaryImageView = findViewById(R.id.statistics_icon_2);
        statisticsTripCostTextView = findViewById(R.id.statistics_cost);
        statisticsWithoutBonusTripCostTextView = findViewById(R.id.statistics_full_cost);
        // ORs the strike-through bit into the existing paint flags, so the pre-bonus price is
        // drawn crossed out whenever bindMainCost shows it.
        statisticsWithoutBonusTripCostTextView.setPaintFlags(statisticsWithoutBonusTripCostTextView
                .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        statisticsTripCostRootLayout = findViewById(R.id.statistics_detail_container);
        statisticsTotalCostLable = findViewById(R.id.statistics_total_cost_lable);
        statisticsTotalCostValue = findViewById(R.id.statistics_total_cost_value);
        statisticsBonusCostLable = findViewById(R.id.statistics_bonus_cost_lable);
        statisticsBonusCostValue = findViewById(R.id.statistics_bonus_cost_value);
        statisticsPaymentTypeLable = findViewById(R.id.statistics_payment_type_lable);
        statisticsPaymentTypeValue = findViewById(R.id.statistics_payment_type_value);
        statisticsPaymentType2LineLable = findViewById(R.id.statistics_payment_type_2_line_lable);
        // Both second-line views start hidden and updateUi does not list them, so only
        // bindSecondaryPaymentRow can reveal them.
        statisticsPaymentType2LineLable.setVisibility(GONE);
        statisticsPaymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        statisticsPaymentType2LineValue.setVisibility(GONE);
        statisticsPaymentTypeNameLable = findViewById(R.id.statistics_payment_type_name_lable);
        // Hidden here, but updateUi below sets it back to VISIBLE when hideStats is false;
        // bindPaymentRow and bindPaymentRows then settle its final state.
        statisticsPaymentTypeNameLable.setVisibility(GONE);
        statisticsTimeLable = findViewById(R.id.statistics_time_lable);
        statisticsTimeValue = findViewById(R.id.statistics_time_value);
        statisticsDistLable = findViewById(R.id.statistics_dist_lable);
        statisticsDistValue = findViewById(R.id.statistics_dist_value);
        statisticsDraggableContainer = this.findViewById(R.id.statistics_draggable_container);
        statisticsPaymentCommLable = findViewById(R.id.statistics_payment_comm_lable);
        statisticsCommValue = findViewById(R.id.statistics_comm_value);
        // Must come after every lookup above, because it touches almost all of these fields.
        updateUi();
        // Registered before the first binding; the height and top it records are only known after
        // the first global layout pass.
        addLayoutListener();
        // Starts collapsed and binds all the values once, so the view is filled before any
        // onAttached() call.
        collapseDetails();
        // Click handling is wired last, after the views have been filled once.
        bindListeners();
    }

    /**
     * Настраивает обработчики нажатий для кнопки перехода к истории заказа.
     */
    private void bindListeners() {
        // A method reference, so the handler reads listener and ordersHistoryItem as they are at
        // click time, not as they were here.
        infoImageView.setOnClickListener(this::onHistoryClicked);
    }

    /**
     * Height of the detail container from ViewAnimationUtils.measureHeight, taken in the first
     * global layout pass; it stays zero until that pass runs.
     */
    private int maxSize;
    /**
     * Top of the draggable container relative to its parent, captured in the same one-shot pass;
     * zero before it.
     */
    private int draggableTop;

    /**
     * Форматирует денежную сумму для отображения.
     */
    private String formatMoney(double amount) {
        // Chooses the PaymentManager formatter from OrderController.isOrderEditAllowed(). The
        // check runs again on every call, so each sum follows the controller state at the moment
        // it is bound.
        return OrderController.getInstance().isOrderEditAllowed()
                ? PaymentManager.getInstance().formatPrice(amount)
                : PaymentManager.getInstance().formatPriceWithKey(amount);
    }

    /**
     * Показывает или скрывает элементы статистики в зависимости от флага hideStats.
     */
    private void updateUi() {
        // hideStats is final, so this visibility is the same on every call.
        int v = hideStats ? GONE : VISIBLE;

        // The title text and the info icon are not in this list, so the heading and the history
        // button stay visible even when the statistics are hidden.
        mainImageView.setVisibility(v);
        secondaryImageView.setVisibility(v);
        statisticsTripCostTextView.setVisibility(v);
        statisticsWithoutBonusTripCostTextView.setVisibility(v);
        statisticsTripCostRootLayout.setVisibility(v);
        statisticsTotalCostLable.setVisibility(v);
        statisticsTotalCostValue.setVisibility(v);
        statisticsBonusCostLable.setVisibility(v);
        statisticsBonusCostValue.setVisibility(v);
        statisticsPaymentTypeLable.setVisibility(v);
        statisticsPaymentTypeValue.setVisibility(v);
        statisticsPaymentTypeNameLable.setVisibility(v);
        statisticsTimeLable.setVisibility(v);
        statisticsTimeValue.setVisibility(v);
        statisticsDistLable.setVisibility(v);
        statisticsDistValue.setVisibility(v);
        // Hiding the draggable container too leaves nothing to drag while the statistics are
        // hidden.
        statisticsDraggableContainer.setVisibility(v);
        if (hideStats) {
            // The white background is applied only in the hidden case; otherwise the layout's own
            // background is kept.
            statisticsRootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Scans the repository's client list for the first client whose id equals the active order's
     * client id. With no active order, a null or empty list, or no match, it falls back to
     * findUsableFamilyAccount, and callers still check the result for null.
     */
    private ClientInfo getClientInfoFromOrder() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            int accountNumber = order.getClientId();
            List<ClientInfo> clientInfoList = ClientInfoRepository.getInstance().getClientList();
            if (clientInfoList != null && !clientInfoList.isEmpty()) {
                for (ClientInfo client : clientInfoList) {
                    // Null entries are skipped instead of ending the scan.
                    if (client != null && client.getId() == accountNumber) {
                        return client;
                    }
                }
            }
        }
        // Клиент по умолчанию
        return ClientInfoRepository.getInstance().findUsableFamilyAccount();
    }

    /**
     * Возвращает иконку выбранной опции оплаты.
     */
    private Drawable getPaymentOptionImageRes() {
        // Picks the icon in two branches. With a positive bonus sum the checks run as cashless
        // sum, card sum, isGooglePaymentSystem, QR, useCard, implicit cashless, and then cash as
        // the fallback. Without a bonus they run as cash, cashless, then card sum. The first case
        // that matches returns, so order matters: bonus 50 with cashless 200 and cash 0 for an
        // entity client returns the business icon and never reaches the card checks.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {

            // С бонусом
            if (paymentOptions.getBonusSum() > 0.0) {

                // Бонус + безналичный счёт
                if (paymentOptions.getCashlessSum() > 0.0) {
                    // A null client gets the individual icon. A client that matches none of the
                    // account types below drops out of this branch, and the method ends with null.
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        // Организация
                        if (client.isEntityClientType()) {
                            // Наличных нет
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_acc_business_large);
                            }
                            // Есть наличные
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                            }
                            // Физик или семейный счет
                        } else if (client.isPersonalAccount() || client.isFamilyAccountForSimpleUser()
                                || client.isFamilyAccountForSuperUser()) {
                            // Наличных нет
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual);
                            }
                            // Есть наличные
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                            }
                        }

                    } else {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual);
                    }
                    // Бонус + Карта
                } else if (paymentOptions.getCardSum() > 0.0) {
                    // Looks the card up first among PaymentManager's saved cards and then among
                    // the family cards of the order's client through findClientCard.
                    String cardId = getSelectedCardId();
                    CardForStorage selectedCard = findSavedCard(cardId);

                    if (selectedCard == null) {
                        selectedCard = findClientCard(cardId, getClientInfoFromOrder());
                    }

                    if (selectedCard != null) {
                        // The QR test comes before the brand tests, so a QR payment shows the QR
                        // icon whatever the card's brand.
                        if (!isQrPayment()) {
                            // VISA
                            if (selectedCard.isBrandVisa()) {
                                return loadDrawable(R.drawable.ic_visa);
                                // MasterCard
                            } else if (selectedCard.isBrandMasterCard()) {
                                return loadDrawable(R.drawable.ic_mastercard);
                                // Сбербанк Pay
                            } else if (isSberPayment()) {
                                return loadDrawable(R.drawable.ic_sberpay_logo_04);
                            }
                            // СБП
                            else if (isSbpPayment()) {
                                return loadDrawable(R.drawable.ic_sbp);
                            }
                            // Другие карты
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                            // QR код
                        } else {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                        }
                        // Карта не найдена среди сохранённых
                    } else {
                        // A card id with no stored card still tells QR payments apart from plain
                        // card payments.
                        if (isQrPayment()) {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                    }
                    // Бонус + Google Pay
                } else if (paymentOptions.isGooglePaymentSystem()) {
                    // Loaded as is through AppCompatResources, without the accent treatment
                    // BitmapUtils applies to the other icons. This branch asks the options'
                    // isGooglePaymentSystem, while the no-bonus branch asks isGooglePay.
                    return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    // Бонус + QR код
                } else if (isQrPayment()) {
                    return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                    // Бонус + оплата картой
                } else if (paymentOptions.useCard()) {
                    // Unlike the card-sum case above, only the saved cards are searched here, not
                    // the client's family cards.
                    String cardId = getSelectedCardId();
                    CardForStorage selectedCard = findSavedCard(cardId);

                    if (selectedCard != null) {
                        // VISA
                        if (selectedCard.isBrandVisa()) {
                            return loadDrawable(R.drawable.ic_visa);
                            // MasterCard
                        } else if (selectedCard.isBrandMasterCard()) {
                            return loadDrawable(R.drawable.ic_mastercard);
                            // Сбербанк Pay
                        } else if (isSberPayment()) {
                            return loadDrawable(R.drawable.ic_sberpay_logo_04);
                        }
                        // СБП
                        else if (isSbpPayment()) {
                            return loadDrawable(R.drawable.ic_sbp);
                        }
                        // Другие карты
                        else {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                        // Карта не найдена среди сохранённых
                    } else {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                    }
                    // Бонус + неявный безналичный расчёт
                } else if (paymentOptions.isCashlessImplicit()) {
                    // A null client drops out of this branch, and the method returns null.
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        // Организация
                        if (client.isEntityClientType()) {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_acc_business_large);
                            // Физик или семейный счет
                        } else {
                            return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual);
                        }
                    }
                    // Бонус + наличные
                } else {
                    // Bonus with no positive cashless or card part and none of the flags above
                    // ends on the cash icon.
                    return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                }

                // Без бонуса
            } else {
                // Наличные
                if (paymentOptions.getCashSum() > 0.0) {
                    // Reached when cash is positive. Because cash is tested first in this branch,
                    // cash 100 with a cashless part still shows cash, unless the QR test below
                    // matches.
                    if (isQrPayment()) {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                    } else {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                    }
                    // Безналичный счёт
                } else if (paymentOptions.getCashlessSum() > 0.0) {
                    // Cashless without a bonus uses the same client-type choice as the bonus
                    // branch, including the individual icon for a null client.
                    ClientInfo client = getClientInfoFromOrder();
                    if (client != null) {
                        // Организация
                        if (client.isEntityClientType()) {
                            // Наличных нет
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_acc_business_large);
                            }
                            // Есть наличные
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                            }
                            // Физик или семейный счет
                        } else if (client.isPersonalAccount() || client.isFamilyAccountForSimpleUser()
                                || client.isFamilyAccountForSuperUser()) {
                            // Наличных нет
                            if (paymentOptions.getCashSum() == 0.0) {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual);
                            }
                            // Есть наличные
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash);
                            }
                        }

                    } else {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual);
                    }
                    // Оплата картой
                } else if (paymentOptions.getCardSum() > 0.0) {
                    // Google Pay
                    if (isGooglePay()) {
                        // isGooglePay asks PaymentManager.isCardPaid for the active order, not the
                        // options, and it wins over the QR, SberPay and SBP tests.
                        return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    } else if (isQrPayment()) {
                        return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                    } else if (isSberPayment()) {
                        return loadDrawable(R.drawable.ic_sberpay_logo_04);
                    } else if (isSbpPayment()) {
                        return loadDrawable(R.drawable.ic_sbp);
                    } else {
                        // Same two-step lookup as in the bonus branch: saved cards first, then the
                        // family cards of the order's client.
                        String cardId = getSelectedCardId();
                        CardForStorage selectedCard = findSavedCard(cardId);
                        if (selectedCard == null) {
                            selectedCard = findClientCard(cardId, getClientInfoFromOrder());
                        }
                        if (selectedCard != null) {
                            // VISA
                            if (selectedCard.isBrandVisa()) {
                                return loadDrawable(R.drawable.ic_visa);
                                // MasterCard
                            } else if (selectedCard.isBrandMasterCard()) {
                                return loadDrawable(R.drawable.ic_mastercard);
                                // Сбербанк Pay
                            } else if (isSberPayment()) {
                                return loadDrawable(R.drawable.ic_sberpay_logo_04);
                            }
                            // СБП
                            else if (isSbpPayment()) {
                                return loadDrawable(R.drawable.ic_sbp);
                            }
                            // Другие карты
                            else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                            // Карта не найдена среди сохранённых
                        } else {
                            if (isQrPayment()) {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr);
                            } else {
                                return BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                        }
                    }
                }
            }
        }
        // Reached when options are null, when no sum is positive and there is no bonus, or when a
        // client-based case finds no fitting account. Callers pass the result to setImageDrawable,
        // where null clears the icon.
        return null;
    }

    /**
     * Возвращает кошелек клиента по Id
     *
     * @return кошелек.
     */
    private CardForStorage findSavedCard(@Nullable String cardId) {

        // A null or empty id returns null without reading the card list. Otherwise it returns the
        // first saved card whose id matches, ignoring case.
        if (cardId != null && !cardId.isEmpty()) {
            List<CardForStorage> cards = PaymentManager.getInstance().getCards();
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage item : cards) {
                    // Null entries are skipped, and the match ignores case, so "ab12" finds a card
                    // stored as "AB12".
                    if (item != null && item.getCardId().equalsIgnoreCase(cardId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Возвращает кошелек агента клиента по Id
     *
     * @return кошелек.
     */
    private CardForStorage findClientCard(@Nullable String cardId, @Nullable ClientInfo client) {
        // Needs both an id and a client; the family card list is fetched by the client's
        // getPaymentGateOwnerId(), and the first id match, ignoring case, wins.
        if (cardId != null && !cardId.isEmpty() && client != null) {
            List<CardForStorage> agentCards = PaymentManager.getInstance().getCardsForFamily(
                    client.getPaymentGateOwnerId());
            if (agentCards != null && !agentCards.isEmpty()) {
                for (CardForStorage item : agentCards) {
                    if (item != null && item.getCardId().equalsIgnoreCase(cardId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Zero is treated as "no resource" and returns null without a lookup.
     */
    private Drawable loadDrawable(@DrawableRes int id) {
        if (id != 0) {
            try {
                // Passes a null theme, so the drawable resolves without theme attributes. A
                // missing resource is logged and becomes null, so the icon slot is just cleared.
                return ResourcesCompat.getDrawable(getContext().getResources(), id, null);
            } catch (Resources.NotFoundException error) {
                AppLogger.getInstance().logException(error);
                return null;
            }
        }
        return null;
    }

    /**
     * Возвращает Id кошелька, который использовался для оплаты
     *
     * @return Id кошелька, который использовался для оплаты
     */
    private String getSelectedCardId() {
        // Needs both an active order and a non-empty key from GarlaVexManager.getSelectedVtmKey().
        // It first asks for the card id stored for the order under that key and falls back to
        // getOrderKey for the order id when that is null or empty.
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        if (order != null && vtmKey != null && !vtmKey.isEmpty()) {
            // The order id is turned into a string for this lookup, while getOrderKey below takes
            // the id as it is.
            String cardId = paymentManager.getCardIdForOrder(String.valueOf(order.getOrderId()), vtmKey);

            if (cardId != null && !cardId.isEmpty()) {
                return cardId;
            }

            return paymentManager.getOrderKey(order.getOrderId());
        }

        return null;
    }

    /**
     * Возвращает подзаголовок.
     * Подзаголовок дополняет основную информацию об оплате
     *
     * @return Подзаголовок.
     */
    private String getSubtitle() {
        // Returns null unless options, client and active order are all present. For every client
        // kind a card part that is not QR gives the generic card label first; otherwise a positive
        // cashless part gives a name. A QR card payment with no cashless part gets no subtitle.
        ClientInfo client = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (paymentOptions != null && client != null && order != null) {
            // Организация
            if (client.isEntityClientType()) {
                // A QR payment skips the card label and falls through to the cashless test.
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (paymentOptions.getCashlessSum() > 0.0) {
                    return client.getName();
                }
                // Владелец семейного счета
            } else if (client.isFamilyAccountForSuperUser()) {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (paymentOptions.getCashlessSum() > 0.0) {
                    // For a family owner, a normal or owner's order shows the account name. Any
                    // other order shows the order's client name and customer joined by one space,
                    // so "X" and "Y" give "X Y".
                    if (order.isNormalOrder() || order.isFamilyOwnerOrder()) {
                        return client.getName();
                    } else {
                        return String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    }
                }
                // Семейный
            } else if (client.isFamilyAccountForSimpleUser()) {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (paymentOptions.getCashlessSum() > 0.0) {
                    // The member case is the mirror image: member orders show the order's client
                    // and customer, and every other order shows the account name.
                    if (order.isFamilyMemberOrder()) {
                        return String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    } else {
                        return client.getName();
                    }
                }
                // Физик
            } else {
                if (paymentOptions.getCardSum() > 0.0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }
                if (paymentOptions.getCashlessSum() > 0.0) {
                    return client.getName();
                }
            }

        }
        // Also reached for cash-only payments, since no branch above returns anything for them.
        return null;
    }

    /**
     * Возвращает заголовок.
     * Активный способ оплаты для заказа.
     *
     * @return Заголовок.
     */
    private String getTitle() {
        // Has three outcomes: the cash label when neither cashless nor card is positive, the QR
        // label when one of them is positive and the system is QR, and otherwise a label by client
        // kind. Family owners and plain personal accounts share the individual label; only a
        // family member account gets the family label.
        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo client = getClientInfoFromOrder();
        if (paymentOptions != null && client != null) {
            // The bonus sum plays no part here, so a payment covered wholly by bonus, with zero
            // cashless and card parts, gets the cash label.
            if ((paymentOptions.getCashlessSum() > 0) || (paymentOptions.getCardSum() > 0)) {
                // Reads isQrPaymentSystem directly rather than isQrPayment, so the QR label
                // applies even when only the cashless part is positive.
                if (!paymentOptions.isQrPaymentSystem()) {
                    if (client.isEntityClientType()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_entity);
                    } else if (client.isFamilyAccountForSuperUser()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_individual);
                    } else {
                        if (client.isFamilyAccountForSimpleUser()) {
                            return getResources().getString(R.string.nav_item_favorites_family_msg);
                        } else {
                            return getResources().getString(R.string.activity_balance_item_client_type_individual);
                        }
                    }
                } else {
                    return getResources().getString(R.string.select_payment_options_qr);
                }
            } else {
                return getResources().getString(R.string.statistics_cash_text);
            }
        }
        return null;
    }

    /**
     * Возвращает итоговую сумму к оплате.
     *
     * @return Итоговая сумма к оплате.
     */
    private String getTotalOrderCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double totalSenderSum = paymentOptions.getTotalSum();
            double cardSum = paymentOptions.getCardSum();
            double cashSum = paymentOptions.getCashSum();
            double cashlessSum = paymentOptions.getCashlessSum();
            double cardCommission = paymentOptions.getCardCommission();

            // Если наличные сочетаются с безналичной оплатой или картой, итоговая сумма = наличным
            if (cashSum > 0 && (cashlessSum > 0 || cardSum > 0)) {
                // Cash 300 with cashless 200 and commission 10 gives 310; with no mixing, total
                // 500 and commission 10 give 510. The bonus never enters this sum.
                return formatMoney(cashSum + cardCommission);
            } else {
                return formatMoney(totalSenderSum + cardCommission);
            }
        }
        // Null options give an empty string; bindMainCost then shows an empty headline.
        return "";
    }

    /**
     * Стоимость поездки.
     *
     * @return Стоимость поездки.
     */
    private String getTripCost() {
        // Full price plus card commission: total 450 with commission 15 formats 465. bindMainCost
        // shows it as the crossed-out price when a bonus applies, and bindTotalCost shows it as
        // the total row.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double totalSenderSum = paymentOptions.getTotalSum();
            double cardCommission = paymentOptions.getCardCommission();
            return formatMoney(totalSenderSum + cardCommission);
        }
        return "";
    }

    /**
     * Стоимость поездки с учетом бонуса.
     *
     * @return Стоимость поездки с учетом бонуса.
     */
    private String getWithBonusCost() {
        // Only computed when a bonus is present. The first positive part among cash, cashless and
        // card, plus commission, is shown: bonus 100 with card 350 and commission 7 gives 357.
        // With cash 80 and card 200 only the cash part, 80 plus commission, is shown.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0) {
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double card = paymentOptions.getCardSum();
            double cardCommission = paymentOptions.getCardCommission();

            // Оплата наличными
            if (cash > 0) {
                return formatMoney(cash + cardCommission);
                // Безналичный расчет
            } else if (cashless > 0) {
                return formatMoney(cashless + cardCommission);

                // Оплата картой
            } else if (card > 0) {
                return formatMoney(card + cardCommission);
            }
        }
        // Without a bonus or a positive part this formats zero, unlike getTripCost, which returns
        // an empty string for null options.
        return formatMoney(0);
    }

    /**
     * Besides hiding the details it rebinds the headline and every detail row, so their texts are
     * current even while the container is hidden.
     */
    private void collapseDetails() {
        // Called on the detail container before the flag is set; the binding below does not depend
        // on the container's height.
        ViewAnimationUtils.hideHeight(statisticsTripCostRootLayout);
        collapsed = true;
        bindMainCost();
        bindPaymentDetails();
    }

    /**
     * The total row uses getTripCost, total plus commission, not getTotalOrderCost, so it keeps
     * showing the full amount even when cash is mixed with another part.
     */
    private void bindTotalCost() {
        statisticsTotalCostLable.setText(R.string.statistics_total_cost_text);
        statisticsTotalCostValue.setText(getTripCost());
    }

    private void bindDistance() {
        statisticsDistLable.setText(R.string.statistics_dist_text);
        // Shows OrderController's distance text as given, with no formatting here.
        statisticsDistValue.setText(OrderController.getInstance().getTripDistanceText());
    }

    /**
     * Настраивает строку комиссии за оплату картой, если это применимо.
     */
    private void bindCommisionPayment() {
        // The commission row is not listed in updateUi, so whether it shows depends only on the
        // commission, not on hideStats.
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        // A commission of zero or below clears the texts and hides both views, so a row from an
        // earlier binding does not linger.
        if (paymentOptions == null || paymentOptions.getCardCommission() <= 0) {
            statisticsPaymentCommLable.setText(null);
            statisticsCommValue.setText(null);
            statisticsPaymentCommLable.setVisibility(GONE);
            statisticsCommValue.setVisibility(GONE);
            return;
        }

        statisticsPaymentCommLable.setText(R.string.order_statistics_card_commission);
        // Formatted with PaymentManager.getFloatFormat(), not with formatMoney as the other
        // amounts are.
        statisticsCommValue.setText(String.format(paymentManager.getFloatFormat(), paymentOptions.getCardCommission()));
        statisticsPaymentCommLable.setVisibility(VISIBLE);
        statisticsCommValue.setVisibility(VISIBLE);
    }

    /**
     * Настраивает строку времени; отступ зависит от видимости подзаголовка способа оплаты.
     */
    private void bindTimeRouts() {
        // Sets the time row's top margin from the subtitle's visibility: octa_2_margin when the
        // subtitle is not VISIBLE, medium_margin when it is. It therefore has to run after
        // bindPaymentRows has settled the subtitle.
        ViewGroup.MarginLayoutParams timeLableParams = (ViewGroup.MarginLayoutParams) statisticsTimeLable.getLayoutParams();

        if (statisticsPaymentTypeNameLable.getVisibility() != View.VISIBLE) {
            // With no layout params yet, only the texts are set and the margin step is skipped.
            if (timeLableParams == null) {
                statisticsTimeLable.setText(R.string.requirements_views_pre_order_time);
                statisticsTimeValue.setText(OrderController.getInstance().getTripTimeText());
                return;
            }
            timeLableParams.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
        } else {
            if (timeLableParams == null) {
                statisticsTimeLable.setText(R.string.requirements_views_pre_order_time);
                statisticsTimeValue.setText(OrderController.getInstance().getTripTimeText());
                return;
            }
            timeLableParams.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        }

        // Setting the params again and requesting layout makes the new margin take effect; both
        // time views are asked to lay out again.
        statisticsTimeLable.setLayoutParams(timeLableParams);
        statisticsTimeLable.requestLayout();
        statisticsTimeValue.requestLayout();

        statisticsTimeLable.setText(R.string.requirements_views_pre_order_time);
        statisticsTimeValue.setText(OrderController.getInstance().getTripTimeText());
    }

    /**
     * Настраивает ряд бонусных выплат, если это применимо.
     */
    private void bindBonusRow() {
        // Uses PaymentManager.getCurrencyFormat() for the bonus amount, a different format from
        // both formatMoney and the commission row.
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        // A bonus of zero or below clears and hides the row, just as the commission row does.
        if (paymentOptions == null || paymentOptions.getBonusSum() <= 0) {
            statisticsBonusCostLable.setText(null);
            statisticsBonusCostValue.setText(null);
            statisticsBonusCostLable.setVisibility(GONE);
            statisticsBonusCostValue.setVisibility(GONE);
            return;
        }

        statisticsBonusCostLable.setText(R.string.select_payment_options_bonus);
        statisticsBonusCostValue.setText(String.format(paymentManager.getCurrencyFormat(), paymentOptions.getBonusSum()));
        statisticsBonusCostLable.setVisibility(VISIBLE);
        statisticsBonusCostValue.setVisibility(VISIBLE);
    }


    /**
     * Настраивает ряды способов оплаты, исходя из выбранной клиентом опции оплаты.
     */
    private void bindPaymentRows() {
        // Resets the second line first, so a secondary row from an earlier binding does not stay
        // when the new options need none. Under hideStats this call only hides it.
        bindSecondaryPaymentRow(null, 0.0);
        PaymentOptions paymentOptions = getPaymentOptions();
        // With null options the main row keeps whatever an earlier binding left in it.
        if (paymentOptions == null) {
            return;
        }
        double cashPart = paymentOptions.getCashSum();
        double cashlessPart = paymentOptions.getCashlessSum();
        double cardPart = paymentOptions.getCardSum();

        // 1. Безналичный счёт
        if (cashlessPart > 0.0) {

            // Priority runs cashless, then cash, then card. Cashless 200 with cash 50 puts the
            // title and subtitle with 200 on the main row and the cash label with 50 on the second
            // line.
            String title = getTitle();
            // 1.1 Основная строка
            bindPaymentRow(title, getSubtitle(), cashlessPart);

            // 1.2 Строка наличных при совместной оплате
            if (cashPart > 0.0) {
                bindSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cashPart);
            }
            return;
        }

        // 2. Наличные
        if (cashPart > 0.0) {

            // 2.1 Основная строка
            bindPaymentRow(getResources().getString(R.string.statistics_cash_text), null, cashPart);

            // 2.2 Вторая строка
            if (cashlessPart > 0.0) {
                bindSecondaryPaymentRow(getClientTypeTitle(getClientInfoFromOrder()), cashlessPart);
            } else if (cardPart > 0.0) {
                // Cash plus card, such as cash 100 and card 60, gives cash 100 on the main row and
                // getCardTitle() with 60 on the second line.
                bindSecondaryPaymentRow(getCardTitle(), cardPart);
            }
            return;
        }

        // 3. Строки банковской карты/Сбербанк Pay
        if (cardPart > 0.0) {
            // 3.1 Сбербанк pay
            if (isSberPayment()) {
                // For this payment system the main row is hidden and the amount appears only on
                // the second line, under a fixed label.
                statisticsPaymentTypeLable.setVisibility(GONE);
                statisticsPaymentTypeValue.setVisibility(GONE);
                bindSecondaryPaymentRow("SberPay", cardPart);
                // 3.2 СБП
            } else if (isSbpPayment()) {
                statisticsPaymentTypeLable.setVisibility(GONE);
                statisticsPaymentTypeValue.setVisibility(GONE);
                // The default fills the title template with an empty number. The trim when binding
                // removes any whitespace left around that empty part.
                String chosenCardName = String.format(getContext().getString(R.string.sbp_payment_option_title), "");
                // Only the saved cards are searched for the number, not the family cards.
                CardForStorage chosenCard = findSavedCard(getSelectedCardId());
                if (chosenCard != null) {
                    chosenCardName = String.format(getContext().getString(R.string.sbp_payment_option_title), chosenCard.getNumber());
                }
                bindSecondaryPaymentRow(chosenCardName.trim(), cardPart);
            } else {
                // A plain card payment uses the same title and subtitle logic as cashless.
                bindPaymentRow(getTitle(), getSubtitle(), cardPart);
                if (cashPart > 0.0) {
                    bindSecondaryPaymentRow(getResources().getString(R.string.statistics_cash_text), cashPart);
                }
            }
            return;
        }

        // 4. Нет сумм к оплате
        bindPaymentTypeRow(null, 0.0);
        // No positive part, for example a payment covered wholly by bonus:
        // bindPaymentTypeRow(null, 0.0) hides the main row, and the subtitle is hidden as well.
        statisticsPaymentTypeNameLable.setVisibility(GONE);
    }

    /**
     * Возвращает заголовок типа клиента
     *
     * @return заголовок типа клиента
     */
    private String getClientTypeTitle(ClientInfo client) {
        // Maps family owners to the individual label through the final else, the same result
        // getTitle gives them. A null client gives an empty string.
        if (client != null) {
            if (client.isEntityClientType()) {
                return getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (client.isFamilyAccountForSimpleUser()) {
                return getResources().getString(R.string.nav_item_favorites_family_msg);
            } else {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
        }
        return "";
    }

    /**
     * Возвращает заголовок типа счета
     *
     * @return заголовок типа счета
     */
    private String getCardTitle() {
        // The isGooglePay case is tested before QR and returns a fixed label; every other card
        // payment gets the plain card string.
        if (isGooglePay()) {
            return "Google Pay:";
        } else if (isQrPayment()) {
            return getResources().getString(R.string.select_payment_options_qr);
        } else {
            return getResources().getString(R.string.order_statistics_card);
        }
    }

    /**
     * Проверяет, используется ли Google Pay для текущего заказа.
     */
    private boolean isGooglePay() {
        // Asks PaymentManager.isCardPaid for the active order's id and ignores the payment
        // options; with no active order it is false.
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            return paymentManager.isCardPaid(activeOrder.getOrderId());
        }
        return false;
    }

    /**
     * Проверяет, используется ли QR-оплата для данного заказа.
     */
    private boolean isQrPayment() {
        // Needs both the QR system flag and a positive card part, so QR with card 0 counts as
        // false.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.isQrPaymentSystem()) {
            return paymentOptions.getCardSum() > 0;
        }
        return false;
    }

    /**
     * Проверяет, используется ли Сбербанк Pay для данного заказа.
     */
    private boolean isSberPayment() {
        // Same rule as isQrPayment: the flag counts only when the card part is above zero.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.isSberPaymentSystem()) {
            return paymentOptions.getCardSum() > 0;
        }
        return false;
    }

    /**
     * Проверяет, используется ли СБП для данного заказа.
     */
    private boolean isSbpPayment() {
        // Same rule again, for the SBP flag.
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.isSbpPaymentSystem()) {
            return paymentOptions.getCardSum() > 0;
        }
        return false;
    }

    /**
     * Rebinds the headline and details each time the base class calls this hook, without changing
     * the collapsed state, so options set after construction show up here.
     */
    @Override
    protected void onAttached() {
        bindMainCost();
        bindPaymentDetails();
    }

    /**
     * Order matters: bindTimeRouts reads the subtitle visibility that bindPaymentRows sets, so the
     * rows must be bound before the time line.
     */
    private void bindPaymentDetails() {
        bindTotalCost();
        bindPaymentRows();
        bindCommisionPayment();
        bindBonusRow();
        bindTimeRouts();
        bindDistance();
    }

    private void addLayoutListener() {
        // A one-shot listener: it removes itself on its first call, so later layouts do not
        // overwrite the recorded values.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The measured height becomes the value getMaxSize reports.
                maxSize = ViewAnimationUtils.measureHeight(statisticsTripCostRootLayout);
                // getTop is relative to the container's parent and is only meaningful after this
                // layout pass.
                draggableTop = statisticsDraggableContainer.getTop();
            }
        });
    }

    /**
     * Zero until the first global layout has run.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * A fixed lower bound, so callers get a range from zero to getMaxSize().
     */
    public int getMinSize() {
        return 0;
    }

    /**
     * Zero until the first global layout has run.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return statisticsDraggableContainer;
    }

    public View getDetailView() {
        return statisticsTripCostRootLayout;
    }

    /**
     * Обновляет всю сводную информацию по оплате.
     */
    private void bindMainCost() {
        // The icon and title are set before the hideStats check, so they are filled even when the
        // statistics are hidden.
        infoImageView.setImageResource(R.drawable.tariff_info_selector);
        statisticsTitleTextView.setText(R.string.statistics_title_text);
        if (hideStats) {
            return;
        }

        // Сумма заказа с учетом бонуса
        String priceWithBonus = getWithBonusCost();
        // Сумма заказа (без бонуса)
        String priceWithoutBonus = getTripCost();
        // Uses the same test as getWithBonusCost, a bonus sum above zero, so the two prices shown
        // always agree on whether a bonus applies.
        boolean bonusPresence = hasBonus();

        // Если есть бонус, то отображаются сразу две суммы (зачеркнутая полная и с учетом бонуса)
        if (bonusPresence) {
            // Total 500 with bonus 100, card 400 and no commission shows 400 as the headline and
            // 500 crossed out beside it.
            statisticsTripCostTextView.setText(priceWithBonus);
            statisticsWithoutBonusTripCostTextView.setText(priceWithoutBonus);
            statisticsWithoutBonusTripCostTextView.setVisibility(VISIBLE);
        } else {
            statisticsTripCostTextView.setText(priceWithoutBonus);
            statisticsWithoutBonusTripCostTextView.setText(null);
            // The later setText replaces the first one, so without a bonus the headline shows
            // getTotalOrderCost. Cash 300 with cashless 200 and no commission shows 300.
            statisticsTripCostTextView.setText(getTotalOrderCost());
            statisticsWithoutBonusTripCostTextView.setVisibility(GONE);
        }

        // Добавление выбранной опции оплаты
        if (this.isGooglePay()) {
            // Payments for which isGooglePay() is true use the secondary image view. The main view
            // is set INVISIBLE, so it keeps its space; otherwise the secondary view is GONE. A
            // null icon clears the image.
            secondaryImageView.setImageDrawable(getPaymentOptionImageRes());
            secondaryImageView.setVisibility(VISIBLE);
            mainImageView.setVisibility(INVISIBLE);
        } else {
            mainImageView.setImageDrawable(getPaymentOptionImageRes());
            mainImageView.setVisibility(VISIBLE);
            secondaryImageView.setVisibility(GONE);
        }
    }

    /**
     * Устанавливает заголовок, подзаголовок и сумму основной строки оплаты.
     */
    private void bindPaymentRow(@Nullable String title, @Nullable String subTitle, double sum) {
        // Under hideStats only the subtitle is cleared and hidden; the title and amount are left
        // as they were.
        if (hideStats) {
            statisticsPaymentTypeNameLable.setText(null);
            statisticsPaymentTypeNameLable.setVisibility(GONE);
            return;
        }
        // An empty title becomes INVISIBLE and keeps its slot, while an empty subtitle becomes
        // GONE below and collapses.
        if (!TextUtils.isEmpty(title)) {
            statisticsPaymentTypeLable.setText(title);
            statisticsPaymentTypeLable.setVisibility(VISIBLE);
        } else {
            statisticsPaymentTypeLable.setText(null);
            statisticsPaymentTypeLable.setVisibility(INVISIBLE);
        }

        if (!TextUtils.isEmpty(subTitle)) {
            statisticsPaymentTypeNameLable.setText(subTitle);
            statisticsPaymentTypeNameLable.setVisibility(VISIBLE);
        } else {
            statisticsPaymentTypeNameLable.setText(null);
            statisticsPaymentTypeNameLable.setVisibility(GONE);
        }
        // The amount is always shown, even when it is zero.
        statisticsPaymentTypeValue.setText(formatMoney(sum));
        statisticsPaymentTypeValue.setVisibility(VISIBLE);
    }

    /**
     * Показывает или скрывает ряд типов платежей, основанный на опции оплаты.
     *
     * @param paymentType Текстовое представление типа оплаты.
     * @param sum         Сумма для этого способа оплаты.
     */
    private void bindPaymentTypeRow(@Nullable String paymentType, double sum) {
        // The row shows when it has a label or a non-zero sum. A call with null and 0.0, or any
        // call under hideStats, hides it.
        if (!hideStats && (paymentType != null || sum != 0.0)) {
            statisticsPaymentTypeLable.setText(paymentType);
            statisticsPaymentTypeValue.setText(formatMoney(sum));
            statisticsPaymentTypeLable.setVisibility(VISIBLE);
            statisticsPaymentTypeValue.setVisibility(VISIBLE);
        } else {
            statisticsPaymentTypeLable.setVisibility(GONE);
            statisticsPaymentTypeValue.setVisibility(GONE);
        }
    }

    /**
     * Показывает или скрывает вторую строку способа оплаты.
     *
     * @param paymentType Текстовое представление типа оплаты.
     * @param sum         Сумма для этого способа оплаты.
     */
    private void bindSecondaryPaymentRow(@Nullable String paymentType, double sum) {
        // Same rule for the second line: null with 0.0 hides it, while a label with 0.0 shows a
        // zero amount.
        if (!hideStats && (paymentType != null || sum != 0.0)) {
            statisticsPaymentType2LineLable.setText(paymentType);
            statisticsPaymentType2LineValue.setText(formatMoney(sum));
            statisticsPaymentType2LineLable.setVisibility(VISIBLE);
            statisticsPaymentType2LineValue.setVisibility(VISIBLE);
        } else {
            statisticsPaymentType2LineLable.setVisibility(GONE);
            statisticsPaymentType2LineValue.setVisibility(GONE);
        }
    }

    /**
     * Проверяет, применён ли бонус.
     */
    private boolean hasBonus() {
        // Matches the bonus test in getWithBonusCost and bindBonusRow; null options count as no
        // bonus.
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.getBonusSum() > 0.0;
    }

    /**
     * Последние загруженные опции оплаты, иначе текущие.
     *
     * @return Опции оплаты.
     */
    private PaymentOptions getPaymentOptions() {
        // Options given through setLastLoadedPaymentOptions take precedence; passing null there
        // switches back to PaymentManager's current options.
        return lastLoadedPaymentOptions != null
                ? lastLoadedPaymentOptions
                : PaymentManager.getInstance().getPaymentOptions();
    }

    /**
     * Read only when the history icon is clicked, so it can be set at any time before that.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    /**
     * Takes effect only on the next onAttached() or collapseDetails(); nothing here rebinds by
     * itself.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        // Stored only; no binding runs here.
        this.lastLoadedPaymentOptions = paymentOptions;
    }

    public void setCollapsed(boolean collapsed) {
        // Sets only the flag; it neither changes the container's height nor rebinds anything.
        this.collapsed = collapsed;
    }

    public void setListener(OnHistoryActionListener listener) {
        // The history click path does its work only when this is non-null.
        this.listener = listener;
    }

    public void setHistoryButtonEnabled(Boolean enabled) {
        // Clickable, focusable and enabled are switched together, so while disabled the icon
        // neither reacts to taps nor takes focus.
        infoImageView.setClickable(enabled);
        infoImageView.setFocusable(enabled);
        infoImageView.setEnabled(enabled);
    }

    private void enableHistoryButton() {
        // Target of the delayed re-enable posted after opening history.
        setHistoryButtonEnabled(true);
    }

    private void onHistoryClicked(View v) {
        // Disabled before anything else, so repeated taps cannot start history more than once.
        setHistoryButtonEnabled(false);
        if (listener != null) {
            if (ordersHistoryItem != null) {
                // The item is stored in OrdersHistoryManager before OrdersHistoryActivity.start is
                // called.
                OrdersHistoryManager.getInstance().setSelectedItem(ordersHistoryItem);
                OrdersHistoryActivity.start(getContext(),
                        ordersHistoryItem != null, null);
                // The no-argument Handler posts to the current thread's looper and re-enables the
                // icon after 1000 milliseconds.
                new Handler().postDelayed(this::enableHistoryButton, 1000);
            } else {
                // Here the icon stays disabled; only setHistoryButtonEnabled(true) turns it back
                // on.
                listener.onNoHistoryItem();
            }
        }
    }
}
