/*
 * A post-trip feedback screen built as one custom container view. The user rates the trip, picks
 * choice chips, writes a comment, attaches photos, optionally pays a tip, and then submits
 * everything through OrderController. A DisplayMode field decides which panel is visible: the
 * summary, the comment editor or the tips panel. onSubmitClick branches on that mode. Submission
 * runs on RxJava: a rating request is followed by a photo upload stream, and the results come back
 * on the main thread. The photo lists are saved as JSON in OrderController after each step, so
 * restoreFeedback can rebuild a half-finished state when the view is created again.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.DraggableTouchHelper;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import app.chat.FileListAdapter;

import io.reactivex.Flowable;

import app.client.ClientInfoRepository;

import app.dialog.CardAgreementDialog;

import app.photos.SelectedPhotosHolder;

import app.log.AppLogger;

import app.crews.SettingsStore;

import requirements.RequirementsRepository;

import app.order.OrderController;

import app.util3.DisplayUtils;

import app.util3.UrlLauncher;

import app.ui.jaldato.OrderActionsListener;

import app.widget.OverScrollContainer;

import app.widget.PunctuationTextFilter;

import app.dialog2.MessageDialog;

import address.model.ButtonStyle;

import analytics.AnalyticsTracker;

import crewtypes.CrewTypeManager;

import android.util.Pair;

/**
 * Root view of the finish screen. It also receives callbacks from the award panel, the photo list,
 * the draggable order statistics and the history view, so all screen state lives in this one
 * object.
 */
public class FinishOrderCompletionView extends OverScrollContainer implements AwardView.AwardListener, FileListAdapter.FileActionListener, OrderActionsListener, NewOrderStatisticsView.OnHistoryActionListener
{
    @Keep
    public enum DisplayMode
    {
        FINISH,
        COMMENT,
        AWARD,
        AWARD_COMPLETE
    }

    /**
     * Callbacks to the hosting screen. The view never closes itself or starts payments; it always
     * asks the host through these methods.
     */
    public interface OrderFinishListener
    {
        /**
         * Called when the screen should close: after a successful send, when there is nothing to
         * send, or when the feedback is empty.
         */
        void onFinishRequested();

        /**
         * Fired once, one second after the view is attached to a window.
         */
        void onCommentStart();

        void showMessage(int messageId);

        /**
         * The host decides when to run the given callback. This view passes onAutoCommentClick,
         * which opens the comment editor for low ratings.
         */
        void runOnFinish(BaseActivity.VoidCallback callback);

        /**
         * Receives the card authorization id or path. It receives null when creating a card fails
         * in onPaymentError.
         */
        void onCardDataReady(String authorizationId);

        void onPhotosRequested();

        /**
         * Chosen for payment items flagged by isSberPay; all other UUID-shaped card ids go to
         * onAwardPayment instead.
         */
        void onTipsPayment(double tips, String cardId);

        void onAwardPayment(double award, String cardId);

        /**
         * A null path with needAddPhoto true asks for a new photo. A real path with false asks to
         * open an existing one.
         */
        void onPhotoAction(String path, boolean needAddPhoto);

        void onGooglePayRequested();
    }

    /**
     * Card ids must have the 8-4-4-4-12 grouping with dashes. Any letter A-Z is accepted, not only
     * hex digits. A non-matching id makes the submit click do nothing in the tips panel.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    private EditText commentEdit;
    private NewOrderStatisticsView statisticsView;
    private View statisticsBackground;
    private TextView addPhotoButton;
    private TopBarView topBar;
    private LinkToOtherOptionView commentLink, awardLink;
    private RatingBar ratingBar;
    private TextView ratingCommentView;
    private TextView universalButton;
    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    private AwardView awardView;
    private View progressBackground;
    private ProgressBar transferProgress;
    private TextView feedbackSendTitle, feedbackSendMessage;
    private View feedbackSendBackground;
    private ProgressBar feedbackSendProgress;
    private FooterButtonView footerButton;
    private RecyclerView selectedPhotosRecycler;
    private FileListAdapter filesAdapter;
    private DraggableTouchHelper dragHelper;
    private OrderFinishListener listener;
    /**
     * comment holds the trimmed editor text between edits. favoriteKind is one of "usual",
     * "favourite" or "black"; it is loaded from the assigned crew and written back to the crew on
     * changes and on submit.
     */
    private String comment, favoriteKind;
    /**
     * Current star count from 0 to 5, where 0 means no rating yet. hasRating, shouldAskComment and
     * the choice lists all read it.
     */
    private int rating = 0;
    /**
     * choiceListActive lets the chips scroll only after a rating state has been applied.
     * ratingHintShown makes the keep-in-favorites dialog appear at most once per view. userRated
     * records that the text-variant listener has fired at least once.
     */
    private boolean choiceListActive, ratingHintShown, userRated;
    /**
     * Becomes true when the active order already has feedback, or when a photo upload stream
     * starts. While it is true, rating touches, chip clicks and the list button are ignored, and
     * resends only upload photos.
     */
    private boolean feedbackLocked;
    private DisplayMode displayMode = DisplayMode.FINISH;
    private List<View> statisticsViews;
    private List<View> commentViews;
    /**
     * Holds every Rx subscription. It is cleared on detach, so no callback reaches views that are
     * no longer attached.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private final boolean interactive = false;
    /**
     * Handler and task for the delayed onCommentStart call. Both are kept so onDetachedFromWindow
     * can cancel the task.
     */
    private Handler handler;
    private Runnable handlerTask;
    private int repeatCount;
    /**
     * previousState holds the rating group applied before the current one, starting at -1.
     * applyRatingState compares it to decide whether the selected answers from another group must
     * be cleared.
     */
    private int previousState = -1;
    private int currentState = -1;
    /**
     * Paths already uploaded. getImagesListToRepeat and hasNewPhotos skip these, and the photo
     * adapter marks them through setFavoriteFiles.
     */
    private final List<String> sentPhotos = new ArrayList<>();
    /**
     * Paths marked as newly selected in the photo adapter. They are saved together with the other
     * lists by savePhotos.
     */
    private final List<String> addedPhotos = new ArrayList<>();
    /**
     * Sequence number sent with each photo. It goes up by one only after a successful upload, and
     * restorePhotos resumes it at the count of sent photos plus one.
     */
    private int photoCounter = 1;

    /**
     * Logs the comment event only when a non-empty comment exists; null and "" are both skipped.
     */
    private void logFeedbackComment()
    {
        if(comment != null) {
            if(!comment.isEmpty())
                AnalyticsTracker.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Used as the end action of the comment link's show or hide animation in onRatingChanged.
     * Going back to zero stars discards the typed comment, and the link then shows the default
     * title again.
     */
    private void refreshCommentHint()
    {
        if(!hasRating()) comment = null;
        if(TextUtils.isEmpty(comment)) commentLink.setTitle(R.string.order_comment_title);
        else commentLink.setTitle(comment);
    }

    /**
     * Scans the feedback attributes cached in OrderController for any requirement marked as
     * selected. It returns false for a null list, an empty list or an all-null list.
     * isFeedbackValid uses it.
     */
    private boolean hasSelectedRequirements()
    {
        List<Requirement> requirements = OrderController.getInstance().getFinishOrderAnswersAttrs(false);
        boolean found = false;
        if(requirements != null)
        {
            if(!requirements.isEmpty())
            {
                for (Requirement requirement : requirements)
                {
                    if(requirement != null)
                    {
                        if(requirement.isSelectedFeedback())
                        {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    public void refreshStatisticsView()
    {
        statisticsView.onAttached();
    }

    /**
     * The crew type comes from the active order's crew group, or the default type when there is no
     * order. Its sorted requirements are then kept only if they apply to
     * Rating.fromInteger(rating). When the repository has no list the result is a new empty list,
     * so callers can call isEmpty without a null check.
     */
    private List getRequirementsForRating(int rating)
    {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        CrewType crewType = order != null ? CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId()) : CrewTypeManager.getInstance().getDefaultCrewType();
        List<Requirement> requirements = RequirementsRepository.getInstance().getSortedRequirements(crewType);
        if(requirements == null) return new ArrayList<>();
        List<Requirement> useRequirements = new ArrayList<>();
        Requirement.Rating effectiveRating = Requirement.Rating.fromInteger(rating);

        for(Requirement requirement : requirements)
        {
            if(requirement != null)
            {
                if(requirement.isUseAttrForRating(effectiveRating)) useRequirements.add(requirement);
            }
        }

        return useRequirements;
    }

    /**
     * Runs as the end action of the award panel fade-in. Setting AWARD here is what makes the
     * footer button start a tip payment in onSubmitClick instead of sending feedback.
     */
    private void enterAwardMode()
    {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.applyTitleStyle();
        topBar.setVisibility(VISIBLE);
        topBar.setAlpha(1.0f);
        topBar.onAttached();
        footerButton.setText(R.string.tips_bnt_title);
        hideAwardControls();
        awardView.onAttached();
        displayMode = DisplayMode.AWARD;
    }

    /**
     * Same rule as refreshCommentHint, used as the end action for the text-showing rating
     * listener.
     */
    private void refreshCommentTitle()
    {
        if(!hasRating()) comment = null;
        if(TextUtils.isEmpty(comment)) commentLink.setTitle(R.string.order_comment_title);
        else commentLink.setTitle(comment);
    }

    private void setupAddPhotoButton()
    {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(this::onAddPhotoClick);
    }

    /**
     * Looks up every child of the inflated layout. It must run before any other setup step,
     * because they all use these fields. The comment link starts hidden and appears only once a
     * rating exists.
     */
    private void bindViews()
    {
        topBar = findViewById(R.id.top_bar_view);
        statisticsView = findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);
        commentLink = findViewById(R.id.finish_order_comment_link);
        commentLink.setVisibility(GONE);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        progressBackground = findViewById(R.id.transparent_in_progress_background);
        transferProgress = findViewById(R.id.transfer_in_progress);
        universalButton = findViewById(R.id.universal_button);
        addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        feedbackSendProgress = findViewById(R.id.statistics_feedback_send_progress);
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title);
        feedbackSendMessage = findViewById(R.id.statistics_feedback_send_msg);
        feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * The top bar's only action returns to the summary panel, from either the comment editor or
     * the tips panel.
     */
    private void setupTopBar()
    {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setClickListener(this::onTopBarClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.onAttached();
    }

    private void onTopBarClick(View v)
    {
        showFinishMode();
    }

    /**
     * The list button starts scaled to zero and GONE, so animateButton can grow it from nothing
     * when a rating enables blacklist or favorites.
     */
    private void setupUniversalButton()
    {
        universalButton.setScaleX(0);
        universalButton.setScaleY(0);
        universalButton.setVisibility(GONE);
        universalButton.setOnClickListener(this::onUniversalButtonClick);
    }

    /**
     * Touches on the statistics view are passed to its draggable part. They are only wired up
     * while an order is active.
     */
    private void setupStatisticsTouch()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            statisticsView.setOnTouchListener(this::onStatisticsTouch);
        }
    }

    /**
     * The draggable part feeds the drag helper, which moves the statistics panel between its
     * collapsed and expanded positions.
     */
    private void setupDraggable()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            statisticsView.getDraggableView().setOnTouchListener(this::onDraggableTouch);
        }
    }

    /**
     * Tapping the dim background behind the expanded statistics animates the panel closed.
     */
    private void setupStatisticsClick()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            statisticsBackground.setOnClickListener(this::animateStatisticsCollapse);
        }
    }

    /**
     * Fills the chips with either requirements for the current rating (0 at construction) or, when
     * attribute feedback is off, the controller's order states. With attributes on, an empty
     * requirement list keeps the row INVISIBLE. The 500 ms delayed save stores the same
     * requirement objects in the controller, so later chip toggles change them there.
     */
    private void setupChoiceList()
    {
        choiceAdapter = new FinishOrderChoiceAdapter(getContext());
        OrderController orderController = OrderController.getInstance();
        boolean isOldDialog;
        if(orderController.isFeedbackEnabled())
        {
            List<Requirement> requirements = getRequirementsForRating(rating);
            isOldDialog = requirements.isEmpty();
            new Handler().postDelayed(() -> saveChoices(orderController, requirements), 500);
            choiceAdapter.setItems(toRequirementItems(requirements));
        }
        else
        {
            choiceAdapter.setItems(toChoiceItems(orderController.getOrderStates()));
            isOldDialog = true;
        }

        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(manager);
        choiceRecycler.setVisibility(isOldDialog ? INVISIBLE : VISIBLE);
        choiceAdapter.setItemClickListener(i -> onChoiceClick(orderController, i));
        // While choiceListActive is false, a drag is intercepted and consumed by this listener, so
        // the chips cannot scroll before a rating state has been applied.
        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                if(rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    return !choiceListActive;
                }
                return false;
            }
        });
    }

    /**
     * Stores the requirement list as the controller's current answer attributes. onChoiceClick
     * later reads them back by position.
     */
    private static void saveChoices(OrderController orderController, List<Requirement> requirements)
    {
        orderController.setFinishOrderAnswersAttrs(requirements, false);
    }

    /**
     * Called from onAttached. The text-showing listener is used when blacklist or favorites are
     * enabled, because only then does the hint under the stars change with the rating.
     */
    private void setupRatingListener()
    {
        if(!userRated) ratingCommentView.setText(R.string.finish_order_rating_comment);
        if(SettingsStore.getInstance().isBlackListEnabled() || SettingsStore.getInstance().isFavoritesEnabled())
        {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChangedWithText);
        }
        else
        {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        }
    }

    private void setupRatingTouch()
    {
        ratingBar.setOnTouchListener(this::onRatingBarTouch);
    }

    /**
     * Returns true only when feedback is locked, which swallows every touch so the stars cannot
     * change. DOWN switches to the selected star drawable. UP falls back to the neutral drawable
     * only if no stars ended up set. Returning false lets the RatingBar handle the touch itself.
     */
    private boolean onRatingBarTouch(View v, MotionEvent event)
    {
        if(feedbackLocked)
        {
           return true;
        }
        else if(event.getAction() != MotionEvent.ACTION_DOWN)
        {
            if(event.getAction() != MotionEvent.ACTION_UP)
            {
                return false;
            }
            else if(ratingBar.getRating() == 0)
            {
                setNeutralRatingDrawable();
                return false;
            }
            else
            {
                setSelectedRatingDrawable();
                return false;
            }
        }
        else
        {
            setSelectedRatingDrawable();
            return false;
        }
    }

    /**
     * Ratings 0 to 2 restyle the list button as the blacklist toggle, 4 and 5 as the favorites
     * toggle. A rating of 3 leaves it as it is.
     */
    private void updateRatingButtons()
    {
        if(rating < 3)
        {
            setBlackButton();
        }
        else if(rating >= 4)
        {
            setFavoriteButton();
        }
    }

    /**
     * A 250 ms scale animation. Hiding sets the button GONE only after it has shrunk, so it stays
     * visible during the shrink.
     */
    private void animateButton(View button, boolean needShow)
    {
        if(needShow)
        {
            button.setVisibility(VISIBLE);
            button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
        }
        else
        {
            button.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250).withEndAction(() -> hideGone(button));
        }
    }

    /**
     * Called at the end of a fade-out. Alpha is reset to 1 so the next fade-in, which starts from
     * 0, animates correctly. The editor is disabled so it cannot keep focus while hidden.
     */
    private void hideCommentView(View commentView)
    {
        commentView.setVisibility(INVISIBLE);
        commentView.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    private static void hideGone(View commentView)
    {
        commentView.setVisibility(GONE);
    }

    /**
     * The transparent progress background consumes all touches, which blocks the screen while a
     * tip transfer is in progress.
     */
    private void setupTouchListener()
    {
        progressBackground.setOnTouchListener(FinishOrderCompletionView::onListTouch);
    }

    private static boolean onListTouch(View v, MotionEvent e)
    {
        // Keeps touches from reaching the views underneath
        return true;
    }

    /**
     * Reloads the chips from requirements restored from saved feedback. The separator appears only
     * for a rating of 3.
     */
    private void updateChoices(List<Requirement> list)
    {
        if(choiceAdapter != null)
        {
            choiceAdapter.setSeparatorEnabled(rating == 3);
            choiceAdapter.setItems(toRequirementItems(list));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as updateChoices, for answer objects restored from comment text.
     */
    private void updateAnswers(List<FinishOrderAnswer> answers)
    {
        if(choiceAdapter != null)
        {
            choiceAdapter.setSeparatorEnabled(rating == 3);
            choiceAdapter.setItems(toChoiceItems(answers));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each non-blank line is mapped back to a string resource id by findChoiceStringId. Any answer
     * for the current rating with that title id is marked as selected. For example, a line equal
     * to the displayed text of finish_order_choice_0_good_msg selects the answer titled with that
     * id. Lines that match nothing map to 0 and select nothing. The adapter refresh is delayed 200
     * ms.
     */
    private void restoreCommentLines(String[] lines)
    {
        if(lines.length > 0)
        {
            List<FinishOrderAnswer> answers = getChoicesForRating(rating);
            if(answers != null)
            {
                for(String line : lines)
                {
                    if(line != null && !line.trim().isEmpty())
                    {
                        for(FinishOrderAnswer answer : answers)
                        {
                            if(answer.getTitle() == findChoiceStringId(line.trim())) answer.setSelected(true);
                        }
                    }
                }
                new Handler().postDelayed(() -> updateAnswers(answers), 200);
            }
        }
    }

    private static void hideView(View commentView)
    {
        commentView.setVisibility(INVISIBLE);
        commentView.setAlpha(1f);
    }

    /**
     * Fades the summary views out and the top bar and editor in, each over 200 ms. The footer text
     * and top bar title are then switched. Focus and the keyboard come 500 ms later, after the
     * fade has finished.
     */
    private void enterCommentMode()
    {
        if(statisticsView.isShown())
        {
            for(View view : statisticsViews)
            {
                view.animate()
                        .alpha(0)
                        .setDuration(200)
                        .withEndAction(() -> hideView(view))
                        .start();
            }
        }

        if(!commentEdit.isShown())
        {
            for(View commentView : commentViews)
            {
                commentView.setAlpha(0);
                commentView.setVisibility(VISIBLE);
                commentView.animate()
                        .alpha(1)
                        .setDuration(200)
                        .start();
            }
        }
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        commentEdit.setEnabled(true);
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.applyTitleStyle();
        topBar.onAttached();
        new Handler().postDelayed(this::focusCommentField, 500);
        displayMode = DisplayMode.COMMENT;
    }

    /**
     * The cursor is placed after the existing text, so reopening the editor continues the comment
     * rather than replacing it.
     */
    private void focusCommentField()
    {
        showKeyboard(commentEdit);
        commentEdit.requestFocus();
        commentEdit.setSelection(commentEdit.getText().length());
    }

    /**
     * Hides the transfer spinner and the award success state. Each view is checked for null first.
     */
    private void hideAwardControls()
    {
        if(progressBackground != null) progressBackground.setVisibility(GONE);
        if(transferProgress != null) transferProgress.setVisibility(GONE);
        if(awardView != null) awardView.hideSuccess();
    }

    public void refreshAwardState()
    {
        if(awardView != null) awardView.onAttached();
    }

    private void hideAward()
    {
        awardView.setVisibility(GONE);
    }

    private boolean shouldAskComment()
    {
        // A comment is asked for only for ratings 1 to 3, when the controller requests comments on
        // low ratings and none has been typed.
        return rating <= 3 && rating > 0 && OrderController.getInstance().isLowRatingCommentRequested() && TextUtils.isEmpty(comment);
    }

    /**
     * True only with favorites enabled. It also requires either a switch between "favourite" and
     * "usual" compared with the crew's stored kind, or a current kind of "black". For example,
     * stored "favourite" and current "usual" gives true; stored "usual" and current "usual" gives
     * false. Without an assigned crew the stored kind is taken as "usual".
     */
    private boolean isFavoriteChanged()
    {
        boolean favoriteChanged = false;
        if(SettingsStore.getInstance().isFavoritesEnabled())
        {
            String oldFavorite = "usual";
            if(getAvailableCrew() != null) oldFavorite = getAvailableCrew().getFavoriteKind();
            if(oldFavorite.equals("favourite") && favoriteKind.equals("usual") ||
                    oldFavorite.equals("usual") && favoriteKind.equals("favourite") ||
                    favoriteKind.equals("black"))
            {
                favoriteChanged = true;
            }
        }
        return favoriteChanged;
    }

    /**
     * Feedback counts as empty only when all four signals are missing: no stars, no comment, no
     * favorite change and no selected requirement. Any one of them makes it worth sending.
     */
    private boolean isFeedbackValid()
    {
        boolean feedbackValid = true;
        if(rating <= 0 && (comment == null || comment.isEmpty()) &&
                !isFavoriteChanged() && !hasSelectedRequirements())
        {
            feedbackValid = false;
        }
        return feedbackValid;
    }

    /**
     * Copies the saved comment into the editor before switching modes, so a comment typed earlier
     * is shown again. Does nothing once feedback is locked.
     */
    private void onCommentLinkClick(View v)
    {
        if(!feedbackLocked)
        {
            commentEdit.setText(comment);
            enterCommentMode();
        }
    }

    private void hideChoiceList()
    {
        choiceRecycler.setVisibility(View.INVISIBLE);
    }

    // 0 - no rating, 1-2 - negative, 3 - neutral, 4-5 - positive
    private void applyRatingState(int state)
    {
        // currentState is set at once, because onChoiceClick uses it. previousState changes only
        // at the end, so the clearing checks below still compare against the group applied last
        // time.
        currentState = state;
        OrderController orderController = OrderController.getInstance();
        if(SettingsStore.getInstance().isFavoritesEnabled() || SettingsStore.getInstance().isBlackListEnabled())
        {
            // The state is stored on the list button. onUniversalButtonClick parses it back to
            // decide between blacklist and favorites.
            universalButton.setTag(state);
        }
        switch(state)
        {
            case 0:
            {
                setNeutralRatingDrawable();
                // Returning to no rating from any other state drops the selected answers.
                // previousState starts at -1, so the first time this case runs the answers are
                // cleared as well.
                if(previousState != 0)
                    orderController.clearFinishOrderAnswers(false);
                choiceListActive = true;
                choiceRecycler.smoothScrollToPosition(0);
                // At zero stars the chips are shown only when attribute feedback is on and
                // requirements exist for rating 0. Otherwise the row fades out and ends INVISIBLE.
                if(!getRequirementsForRating(0).isEmpty() && orderController.isFeedbackEnabled())
                {
                    if(choiceRecycler.getVisibility() != VISIBLE)
                    {
                        choiceRecycler.setAlpha(0);
                        choiceRecycler.setVisibility(VISIBLE);
                        choiceRecycler.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .start();
                    }
                }
                else if(choiceRecycler.getVisibility() != INVISIBLE)
                {
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(0)
                            .setDuration(200)
                            .withEndAction(this::hideChoiceList).start();
                }
                if(SettingsStore.getInstance().isFavoritesEnabled() || SettingsStore.getInstance().isBlackListEnabled())
                {
                    animateButton(universalButton, false);
                }
                // Without rating-0 requirements, the selected photos are discarded as well. The
                // check below then sees an empty holder and hides the photo controls.
                if(getRequirementsForRating(0).isEmpty())
                {
                    hidePhotoControls();
                    SelectedPhotosHolder.getInstance().clearPhotos();
                }
                if(SelectedPhotosHolder.getInstance().getPhotoPaths() == null || SelectedPhotosHolder.getInstance().getPhotoPaths().isEmpty())
                {
                    hidePhotoControls();
                }
                else
                {
                    showPhotoControls();
                }
                break;
            }
            case 1:
            case 2:
            {
                setSelectedRatingDrawable();
                // Answers survive moves inside the negative group: 1 to 2 keeps them, while 3, 4
                // or 5 to 1 clears them. The initial -1 is not above 2, so nothing is cleared the
                // first time.
                if(previousState > 2)
                    orderController.clearFinishOrderAnswers(false);
                choiceListActive = true;
                choiceRecycler.smoothScrollToPosition(0);
                if(choiceRecycler.getVisibility() != VISIBLE)
                {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }
                // In the negative group the list button becomes the blacklist toggle, but only
                // when blacklisting is enabled.
                if(!SettingsStore.getInstance().isBlackListEnabled())
                {
                    animateButton(universalButton, false);
                }
                else
                {
                    setBlackButton();
                    animateButton(universalButton, true);
                }
                showPhotoControls();
                break;
            }
            case 3:
            {
                setSelectedRatingDrawable();
                // The neutral group always starts fresh unless the previous state was also 3.
                if(previousState != 3)
                    orderController.clearFinishOrderAnswers(false);
                choiceListActive = true;
                choiceRecycler.smoothScrollToPosition(0);
                if(choiceRecycler.getVisibility() != VISIBLE)
                {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }
                if(SettingsStore.getInstance().isFavoritesEnabled() || SettingsStore.getInstance().isBlackListEnabled())
                {
                    animateButton(universalButton, false);
                }
                // For the neutral rating, the chip row is nudged so the user can see there is more
                // to scroll.
                layoutAnswerItems();
                showPhotoControls();
                break;
            }
            case 4:
            case 5:
            {
                setSelectedRatingDrawable();
                // Positive ratings keep the answers between 4 and 5, but clear them when coming
                // from a lower state or from the initial -1.
                if(previousState < 4)
                    orderController.clearFinishOrderAnswers(false);
                choiceListActive = true;
                choiceRecycler.smoothScrollToPosition(0);
                if(choiceRecycler.getVisibility() != VISIBLE)
                {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .start();
                }
                // In the positive group the list button becomes the favorites toggle, but only
                // when favorites are enabled.
                if(!SettingsStore.getInstance().isFavoritesEnabled())
                {
                    animateButton(universalButton, false);
                }
                else
                {
                    setFavoriteButton();
                    animateButton(universalButton, true);
                }
                showPhotoControls();
            }
        }
        // After the visual changes, the chip data is rebuilt for the new state. With attribute
        // feedback on, the same requirement list is also stored in the controller, so chip clicks
        // change those objects.
        if(OrderController.getInstance().isFeedbackEnabled())
        {
            List<Requirement> requirements = getRequirementsForRating(state);
            choiceAdapter.setItems(toRequirementItems(requirements));
            orderController.setFinishOrderAnswersAttrs(requirements, false);
        }
        else
        {
            choiceAdapter.setItems(toChoiceItems(getChoicesForRating(state)));
        }
        previousState = currentState;
        choiceAdapter.setSeparatorEnabled(state == 3);
        choiceAdapter.notifyDataSetChanged();
    }

    private static void hideAnimatedView(View view)
    {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
    }

    /**
     * Rebuilds the set of summary views that the mode switches fade in and out. It must run again
     * after a rating change, because the comment link belongs to the set only when a rating
     * exists, and the award link only when tips can be shown.
     */
    private void collectVisibleViews()
    {
        if(statisticsViews != null) statisticsViews.clear();
        List<View> views = new ArrayList<>();
        views.add(findViewById(R.id.finish_order_scroll));
        views.add(statisticsView);
        if(canShowTips()) views.add(awardLink);
        if(hasRating()) views.add(commentLink);
        statisticsViews = views;
    }

    /**
     * The dialog cannot be cancelled, so the user must answer it. It needs the view's context to
     * be a FragmentActivity for the fragment manager.
     */
    private void showCardAgreementDialog(String agreementId)
    {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementId(agreementId);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        dialog.showInTransaction(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Agreeing passes the authorization path to the host, and errors go to the host message.
     * Cancel and dismiss do nothing, so the tip flow simply stops.
     */
    private CardAgreementDialog.Listener getCardAgreementDialogListener()
    {
        return new CardAgreementDialog.Listener()
        {
            @Override
            public void onCancel()
            {

            }

            @Override
            public void onAgreed(String authorizationPath)
            {
                if(listener != null) listener.onCardDataReady(authorizationPath);
            }

            @Override
            public void onError(int messageId)
            {
                FinishOrderCompletionView.this.showError(messageId);
            }

            @Override
            public void onDismiss()
            {

            }
        };
    }

    /**
     * The views that make up the comment editor, as a fixed list. It is built with an anonymous
     * ArrayList subclass and then wrapped as unmodifiable.
     */
    private void initCommentViews()
    {
        commentViews = Collections.unmodifiableList(new ArrayList<View>()
        {
            {
                add(topBar);
                add(commentEdit);
            }
        });
    }

    /**
     * Fade-out end action used by showFinishMode. It resets alpha for the next fade-in and
     * disables the editor.
     */
    private void hideCommentViewDisabled(View commentView)
    {
        commentView.setVisibility(INVISIBLE);
        commentView.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    /**
     * Runs after the collapse animation. It collapses the detail view for good and reuses
     * onOrderCancelled to mark the panel collapsed and hide the background.
     */
    private void collapseStatistics()
    {
        ViewAnimationUtils.hideHeight(statisticsView.getDetailView());
        onOrderCancelled();
    }

    /**
     * Shrinks the detail view from its current height to the panel's minimum while fading the
     * background from 1 to 0, both over 150 ms. The collapse is finished only when the height
     * animation ends.
     */
    private void animateStatisticsCollapse(View v)
    {
        PropertyAnimator heightAnimatior = ViewAnimationUtils.createAnimator(statisticsView.getDetailView(), ViewAnimationUtils.AnimatedProperty.HEIGHT,
                statisticsView.getDetailView().getHeight(), statisticsView.getMinSize(), 150);
        heightAnimatior.setEndListener(this::collapseStatistics);
        PropertyAnimator backgroundAlphaAnimator = ViewAnimationUtils.createAnimator(statisticsBackground, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
        heightAnimatior.start();
        backgroundAlphaAnimator.start();
    }

    /**
     * Always consumes the touch, so the statistics view itself never handles touches; they all go
     * to the draggable part.
     */
    private boolean onStatisticsTouch(View v, MotionEvent event)
    {
        if(isDraggable() && event != null)
        {
            statisticsView.getDraggableView().dispatchTouchEvent(event);
        }
        return true;
    }

    private boolean isDraggable()
    {
        return true;
    }

    /**
     * The drag helper receives a snapshot of the panel's limits and state for each touch event.
     * Without an active order that snapshot is null, but these listeners are only installed while
     * an order is active.
     */
    private boolean onDraggableTouch(View v, MotionEvent event)
    {
        if(isDraggable() && event != null)
        {
            dragHelper.handleTouch(createDragState(event));
        }
        return true;
    }

    private void initDragHelper()
    {
        dragHelper = new DraggableTouchHelper();
        dragHelper.setListener(this);
    }

    /**
     * The drag starts from the top position when the panel is collapsed, otherwise from the bottom
     * position. The min and max sizes limit how far the detail view can be dragged.
     */
    private DraggableTouchHelper.TouchParams createDragState(MotionEvent event)
    {
        DraggableTouchHelper.TouchParams params = null;
        boolean isOrder = OrderController.getInstance().hasActiveOrder();
        if(isOrder)
        {
            if(statisticsView != null)
            {
                params = new DraggableTouchHelper.TouchParams(event, statisticsView.getDraggableTop(), statisticsView.getMinSize(), statisticsView.getMaxSize(),
                        statisticsView.getDetailView(),
                        statisticsView.getDraggableView(), statisticsBackground,
                        statisticsView.isCollapsed() ? DraggableTouchHelper.DragPosition.TOP_POSITION : DraggableTouchHelper.DragPosition.BOTTOM_POSITION);
            }
        }
        return params;
    }

    /**
     * Re-installs the rating listener and footer click each time the host reports attachment.
     */
    @Override
    public void onAttached()
    {
        setupRatingListener();
        setupFooterButton();
    }

    public void setLastLoadedPaymentOptions(PaymentOptions paymentsOptions)
    {
        statisticsView.setLastLoadedPaymentOptions(paymentsOptions);
    }

    public void setCurrentHistoryItem(OrdersHistoryItem historyItem)
    {
        if(statisticsView != null) statisticsView.setCurrentHistoryItem(historyItem);
    }

    public void refreshStatistics()
    {
        statisticsView.onAttached();
    }

    /**
     * Shows the tip success state. The award link stays clickable only while no tip amount is
     * recorded for the order.
     */
    public void showAwardComplete()
    {
        if(awardView != null)
        {
            awardView.showSuccess();
            awardLink.setClickableState(getTipsAmount() == 0);
        }
        if(footerButton != null) footerButton.setText(R.string.fragment_referral_code_checked_button);
        hideKeyboard(commentEdit);
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * The background's alpha follows the collapsed flag: 0 when collapsed, 1 when expanded. It is
     * made visible in both cases.
     */
    @Override
    public void onOrderTimeChanged()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            boolean isCollapsed = statisticsView.isCollapsed();
            statisticsBackground.setAlpha(isCollapsed ? 0 : 1);
            statisticsBackground.setVisibility(VISIBLE);
        }
    }

    /**
     * Expands the statistics panel and shows its background. Each expansion is logged.
     */
    @Override
    public void onOrderUpdated()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            statisticsBackground.setVisibility(VISIBLE);
            statisticsView.setCollapsed(false);
            logStatisticsExpand();
        }
    }

    @Override
    public void onOrderCancelled()
    {
        if(OrderController.getInstance().hasActiveOrder())
        {
            statisticsBackground.setVisibility(GONE);
            statisticsView.setCollapsed(true);
        }
    }

    /**
     * Only changes the mode flag. No panel is shown or hidden, so the caller must keep the views
     * in line with it.
     */
    public void setDisplayMode(DisplayMode displayMode)
    {
        this.displayMode = displayMode;
    }

    /**
     * Opens a selected photo only if the index is in range and the file exists and can be read.
     * Otherwise the tap is ignored.
     */
    @Override
    public void onPhotoTitleClick(int position)
    {
        List<String> photos = SelectedPhotosHolder.getInstance().getPhotoPaths();
        if(position < photos.size())
        {
            String path = photos.get(position);
            if(path != null && !path.isEmpty()) {
                File photo = new File(path);
                if (listener != null && photo.exists() && photo.canRead()) listener.onPhotoAction(path, false);
            }
        }
    }

    /**
     * Enabled, clickable and focusable are switched together, so a disabled footer cannot be
     * activated by touch or keyboard.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled)
    {
        footerButton.setEnabled(enabled);
        footerButton.setClickable(enabled);
        footerButton.setFocusable(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress)
    {
        footerButton.setInProgress(inProgress);
    }

    public void setAwardLinkClickable(boolean clickable)
    {
        awardLink.setClickableState(clickable);
    }

    /**
     * The history button state is applied after one second, and only if the statistics view
     * exists.
     */
    public void setHistoryButtonEnabled(Boolean enabled)
    {
        if(statisticsView != null) new Handler().postDelayed(() -> setHistoryButtonState(enabled), 1000);
    }

    public void showTransferProgress(boolean show)
    {
        if(progressBackground != null) progressBackground.setVisibility(show ? VISIBLE : GONE);
        if(transferProgress != null) transferProgress.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Handles the result of the plain rating request. False becomes an error the subscriber logs.
     * True locks the feedback before the photos go up, so a retry sends only photos. Each uploaded
     * path persists the lists, and toList emits all paths in one list once every upload is done.
     */
    private org.reactivestreams.Publisher uploadSelectedPhotos(SelectedPhotosHolder holder, Boolean result)
    {
        if(result)
        {
            feedbackLocked = true;
            return Flowable.fromIterable(holder.getPhotoPaths())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(path -> uploadPhoto((String) path))
                    .doOnNext(path -> onCommentChanged((String) path)).toList().toFlowable();
        }
        else
        {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Same stream for the attribute-based request. Each finished upload saves the photo lists
     * through onPhotoSent.
     */
    private org.reactivestreams.Publisher uploadRequirementPhotos(SelectedPhotosHolder holder, Boolean result)
    {
        if(result)
        {
            feedbackLocked = true;
            return Flowable.fromIterable(holder.getPhotoPaths())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(path -> uploadPhoto((String) path))
                    .doOnNext(path -> onPhotoSent((String) path)).toList().toFlowable();
        }
        else
        {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Uploads one photo and returns its path. The path is marked as sent only after the upload, so
     * a failed upload is not listed as sent.
     */
    private String uploadPhoto(String path) throws IOException
    {
        // With no active order the photo is sent with order id 0.
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        SelectedPhotosHolder holder = SelectedPhotosHolder.getInstance();
        double maxSize = holder.getMaxImageSize();
        Bitmap bitmap;
        // Photos below the holder's size limit are loaded as they are; larger ones are loaded
        // scaled down.
        if(holder.getImageSize(path) < maxSize)
        {
            bitmap = holder.loadBitmap(path);
        }
        else
        {
            bitmap = holder.loadScaledBitmap(path);
        }
        String encoded = null;
        if(bitmap != null)
        {
            encoded = SelectedPhotosHolder.getInstance().encodeBitmap(bitmap);
            // The bitmap is recycled right after encoding; only the encoded string is used from
            // here on.
            bitmap.recycle();
        }
        if(encoded != null && !encoded.isEmpty())
        {
            long orderId = order != null ? order.getOrderId() : 0;
            // A rejected upload throws, which ends the whole Flowable with an error. Later photos
            // are then not attempted, and the counter does not move. For example, if photo 1
            // succeeds and photo 2 fails, the counter stays at 2 for the retry.
            if(!OrderController.getInstance().sendPhoto(photoCounter, encoded, orderId))
            {
                throw new IOException("feedback_photo_error");
            }
            photoCounter++;
        }
        // A path whose bitmap or encoding comes out empty skips the request but is still recorded
        // here as sent.
        if(!sentPhotos.contains(path)) sentPhotos.add(path);
        return path;
    }

    /**
     * Saves the selected, sent and added path lists into one JSON string on the controller.
     * restorePhotos reads it back when the view is rebuilt.
     */
    private void savePhotos()
    {
        ArrayList<String> photos = SelectedPhotosHolder.getInstance().getPhotoPaths();
        PhotoListKeeper keeper = new PhotoListKeeper(photos, sentPhotos, addedPhotos);
        OrderController.getInstance().setPhotoListJson(PhotoListKeeper.toJsonString(keeper));
    }

    /**
     * The retry path, used once feedback is locked. Only the photos not yet sent are uploaded,
     * with a spinner shown and the lists saved first. If every photo has already been sent, the
     * host is simply told to finish.
     */
    private void uploadImagesAndFeedback()
    {
        repeatCount = 0;
        List<String> images = getImagesListToRepeat();
        if(!images.isEmpty())
        {
            showFeedbackSendProgress();
            savePhotos();
            io.reactivex.disposables.Disposable disposable = Flowable.fromIterable(images)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(path -> uploadPhoto((String) path))
                    .doOnNext(path -> onPhotoRepeatUploaded((String) path))
                    .doOnNext(path -> sentPhotos.add((String) path))
                    .toList()
                    .toFlowable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onFeedbackSent((List<String>) result), error -> onFeedbackSendingError((Throwable) error));
            disposables.add(disposable);
        }
        else
        {
            if(listener != null) listener.onFinishRequested();
        }
    }

    /**
     * A non-empty id goes straight to the host. Otherwise an empty card request is created through
     * PaymentManager. A stored card phone is attached to it and then cleared, so it is used only
     * once.
     */
    @Override
    public void setSelectedCard(String authorizationId)
    {
        if(authorizationId != null && !authorizationId.isEmpty())
        {
            if(listener != null) listener.onCardDataReady(authorizationId);
        }
        else
        {
            CardForGate card = new CardForGate("", "", "", "");
            String cardPhone = PaymentManager.getInstance().getCardPhone();
            if(cardPhone != null && !cardPhone.isEmpty())
            {
                card.setCardPhone(cardPhone);
                PaymentManager.getInstance().setCardPhone(null);
            }
            if(awardView != null) awardView.setProgressVisible(true);
            io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().createCommonCardFlow(card)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onPaymentCardReceived((CommonCard) result), error -> onPaymentError((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Hides the spinner, tells the host no card is available by passing null, and logs the
     * failure.
     */
    private void onPaymentError(Throwable throwable)
    {
        if(awardView != null) awardView.setProgressVisible(false);
        if(listener != null) listener.onCardDataReady(null);
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * The result is treated as a CardForGate. In application payment mode, the wait dialog opens
     * only when an authorization id came back. Otherwise, a card that needs the external app opens
     * its authorization path and flags that re-authorization is required. Failing that, the
     * agreement dialog or a direct callback hands over the path.
     */
    private void onPaymentCardReceived(CommonCard commonCard)
    {
        CardForGate externalCard = (CardForGate) commonCard;
        if(PaymentManager.getInstance().isApplicationPayment() && awardView != null)
        {
            String authorizationId = externalCard.getAuthorizationId();
            if(authorizationId != null)
            {
                awardView.showWaitDialog(awardView.getEndListener());
            }
            else
            {
                showError(R.string.dialog_about_unable_to_cancel_order_title);
            }
            awardView.setProgressVisible(false);
            return;
        }
        if(externalCard.needToOpenSBOL() && externalCard.getAuthorizationPath() != null && !externalCard.getAuthorizationPath().isEmpty())
        {
            UrlLauncher.openResolvableIntent(getContext(), externalCard.getAuthorizationPath(), AppLogger.getInstance());
            PaymentManager.getInstance().setReAuthRequired(true);
        }
        else
        {
            if(PaymentManager.getInstance().isPaymentAgreementRequired())
            {
                showCardAgreementDialog(externalCard.getAuthorizationPath());
            }
            else
            {
                if(listener != null) listener.onCardDataReady(externalCard.getAuthorizationPath());
            }
        }
        if(awardView != null) awardView.setProgressVisible(false);
    }

    private void onAwardClick(View v)
    {
        showAwardScreen();
    }

    public void openAwardInput()
    {
        showAwardScreen();
    }

    /**
     * Opens the tips panel only while no tip is recorded for the order. The summary or editor
     * views fade out, the keyboard is hidden and the award panel fades in. AWARD mode is entered
     * only when that fade-in ends.
     */
    private void showAwardScreen()
    {
        if(getTipsAmount() == 0)
        {
            if(statisticsView.isShown())
            {
                for(View view : statisticsViews)
                {
                    view.animate()
                            .alpha(0)
                            .setDuration(200)
                            .withEndAction(() -> hideAnimatedView(view)).start();
                }
            }
            if(commentEdit.isShown())
            {
                for(View commentView : commentViews)
                {
                    if(commentView != null)
                    {
                        commentView.animate()
                                .alpha(0)
                                .setDuration(200)
                                .withEndAction(() -> hideCommentView(commentView)).start();
                    }
                }
                hideKeyboard(commentEdit);
            }
            if(!awardView.isShown())
            {
                awardView.setAlpha(0);
                awardView.setVisibility(VISIBLE);
                awardView.animate()
                        .alpha(1)
                        .setDuration(200)
                        .withEndAction(this::enterAwardMode).start();
                logTipsEnter();
                awardView.setListElementsClickable(true);
            }
        }
    }

    /**
     * Resets the entered amount and removes the amount shown under the award link.
     */
    public void clearAwardSubtitle()
    {
        if(awardView != null) awardView.resetAmount();
        if(awardLink != null) awardLink.setSubtitle(null);
    }

    public void hideAwardPanel()
    {
        if(awardView != null) awardView.setVisibility(GONE);
    }

    public void setListElementsClickable(boolean clickable)
    {
        if(awardView != null) awardView.setListElementsClickable(clickable);
    }

    private void setupAwardView()
    {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    public void refreshAwardView()
    {
        if(awardView != null)
        {
            awardView.onAttached();
            awardView.setListElementsClickable(true);
        }
    }

    /**
     * The award link appears only when canShowTips allows it. It becomes unclickable once a tip
     * amount is recorded for the order.
     */
    private void setupAwardLink()
    {
        if(canShowTips())
        {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_award));
            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(this::onAwardClick);
            awardLink.setClickableState(getTipsAmount() == 0);
        }
        else
        {
            awardLink.setVisibility(GONE);
        }
    }

    /**
     * Tips are offered only if all of these hold: the award panel has tips data, there is an
     * active order, the order is not a family member order, and the current client is allowed to
     * use tips. A missing client or order counts as not allowed.
     */
    private boolean canShowTips()
    {
        boolean show = true;
        if((awardView != null ? awardView.getTips() : null) == null) show = false;
        else
        {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if(order == null)
            {
                show = false;
            }
            else if(order.isFamilyMemberOrder())
            {
                show = false;
            }
            else
            {
                ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                if(info == null)
                {
                    show = false;
                }
                else
                {
                    if(!info.isCanUseTips()) show = false;
                }
            }
        }
        return show;
    }

    /**
     * Sets the default title and icon and wires the click that opens the editor.
     */
    private void setupCommentLink()
    {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentLinkClick);
    }

    /**
     * The footer is also re-wired on each onAttached, so its click always goes to onSubmitClick.
     */
    private void setupFooterButton()
    {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onSubmitClick);
    }

    /**
     * Only onTextChanged matters here: it keeps comment equal to the trimmed editor text on every
     * keystroke.
     */
    private void setupCommentWatcher()
    {
        commentEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(s != null)
                {
                    comment = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    /**
     * The list stacks from the end and scrolls to the last item, so the newest photo is in view.
     */
    private void setupPhotosList()
    {
        List<Pair> items = getFilesAdapterData();

        filesAdapter = new FileListAdapter(getContext());
        filesAdapter.setFiles(items);
        selectedPhotosRecycler.setAdapter(filesAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        manager.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(manager);
        filesAdapter.setListener(this);
        filesAdapter.notifyDataSetChanged();
        selectedPhotosRecycler.scrollToPosition(items.size() - 1);
    }

    /**
     * The total sum is reported before branching. In AWARD mode the selected payment item is
     * checked. COMMENT and AWARD_COMPLETE take the raw editor text and return to the summary. In
     * FINISH mode feedback is submitted. The click is tracked in every mode.
     */
    public void onSubmitClick(View v)
    {
        reportTotalSum();
        if(displayMode == DisplayMode.AWARD)
        {
            AwardView.PaymentSelection paymentItem = awardView.getSelectedPaymentItem();
            if(paymentItem != null)
            {
                // The literal card id "google_pay" goes to its own host callback. The other two
                // payment kinds require a UUID-shaped card id; any other id makes the click do
                // nothing.
                if(paymentItem.getCardId().equals("google_pay"))
                {
                    if(listener != null) listener.onGooglePayRequested();
                }
                else if(paymentItem.isSberPay())
                {
                    if (UUID_PATTERN.matcher(paymentItem.getCardId()).matches())
                    {
                        if (listener != null)
                        {
                            if (awardView != null) listener.onTipsPayment(awardView.getTipsValue(), paymentItem.getCardId());
                        }
                    }
                }
                else
                {
                    if (UUID_PATTERN.matcher(paymentItem.getCardId()).matches())
                    {
                        if (listener != null)
                        {
                            if (awardView != null) listener.onAwardPayment(awardView.getTipsValue(), paymentItem.getCardId());
                        }
                    }
                }
            }
        }
        else if(displayMode != DisplayMode.FINISH)
        {
            CharSequence commentText = commentEdit.getText();
            comment = commentText.toString();
            showFinishMode();
        }
        else
        {
            onFinishPressed();
        }
        AnalyticsTracker.getInstance().trackFinishButtonClick();
    }

    /**
     * Empty feedback with a host present just closes the screen. A low rating without a comment,
     * when the controller asks for one, lets the host run onAutoCommentClick, which opens the
     * editor. Everything else is sent.
     */
    private void onFinishPressed()
    {
        logOrderFinish();
        if(!isFeedbackValid() && listener != null)
        {
            listener.onFinishRequested();
            return;
        }
        if(shouldAskComment())
        {
            if(listener != null) listener.runOnFinish(this::onAutoCommentClick);
        }
        else
        {
            sendFeedback();
        }
    }

    /**
     * Simulates a tap on the comment link, so locked feedback still blocks editing through
     * onCommentLinkClick.
     */
    private void onAutoCommentClick()
    {
        commentLink.getClickable().performClick();
    }

    /**
     * Fades the summary views in from 0; the award link goes to alpha 0.45 when a tip is recorded.
     * The editor views fade out and the award panel is hidden. The footer is re-enabled, and the
     * award subtitle is rebuilt from the order's tips using the currency format string.
     */
    public void showFinishMode()
    {
        if(!statisticsView.isShown())
        {
            for(View view : statisticsViews)
            {
                if(view != null)
                {
                    float alpha = 1;
                    if(view.getId() == R.id.finish_order_award_link && getTipsAmount() != 0) alpha = 0.45f;
                    view.setAlpha(0);
                    view.setVisibility(VISIBLE);
                    view.animate()
                            .alpha(alpha)
                            .setDuration(200)
                            .start();
                }
            }
            hideKeyboard(commentEdit);
        }
        if(commentEdit.isShown())
        {
            for(View commentView : commentViews)
            {
                if(commentView != null)
                {
                    commentView.animate()
                            .alpha(0)
                            .setDuration(200)
                            .withEndAction(() -> hideCommentViewDisabled(commentView)).start();
                }
            }
            hideKeyboard(commentEdit);
        }
        // The award panel is animated from 0 to 0 and then set GONE. In effect it disappears at
        // once and leaves the layout after 200 ms.
        if(awardView.isShown())
        {
            awardView.setAlpha(0);
            awardView.setVisibility(VISIBLE);
            awardView.animate()
                    .alpha(0)
                    .setDuration(200)
                    .withEndAction(this::hideAward).start();
        }
        if(TextUtils.isEmpty(comment))
        {
            commentLink.setTitle(R.string.order_comment_title);
        }
        else
        {
            commentLink.setTitle(comment);
        }
        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        awardView.hideSuccess();
        if(awardView != null)
        {
            double award = OrderController.getInstance().getActiveOrderTips();
            if(award > 0)
            {
                String text = PaymentManager.getInstance().getCurrencyFormat();
                awardLink.setSubtitle(String.format(text, award));
            }
            else
            {
                awardLink.setSubtitle(null);
            }
        }
        displayMode = DisplayMode.FINISH;
    }

    public boolean isNotFinishMode()
    {
        return displayMode != DisplayMode.FINISH;
    }

    public boolean isAwardMode()
    {
        return displayMode == DisplayMode.AWARD;
    }

    private void logOrderFinish()
    {
        AnalyticsTracker.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    private boolean hasRating()
    {
        return rating != 0;
    }

    /**
     * Attribute-based feedback goes through submitRatedFeedback; otherwise the text-only
     * submitFeedback is used.
     */
    private void sendFeedback()
    {
        if(OrderController.getInstance().isFeedbackEnabled())
        {
            submitRatedFeedback();
        }
        else
        {
            submitFeedback();
        }
    }

    /**
     * Disables the rating and footer, and shows the sending overlay. Once locked, only unsent
     * photos are uploaded, or the screen closes if none are left. Otherwise the favorite kind is
     * stored on the crew, analytics are logged, and the rating request is sent with the combined
     * text from getCommentText, followed by all selected photos.
     */
    private void submitFeedback()
    {
        setActionsEnabled(false);
        showFeedbackSendProgress();
        if(feedbackLocked)
        {
            if(hasNewPhotos())
            {
                uploadImagesAndFeedback();
                return;
            }
            else
            {
                if(listener != null) listener.onFinishRequested();
                return;
            }
        }
        CrewInfo crew = getAvailableCrew();
        if(crew != null) crew.setFavoriteKind(favoriteKind);
        if(favoriteKind.equals("black"))
        {
            AnalyticsTracker.getInstance().trackBlackListAdd();
            logBlackListAdded();
        }
        if(favoriteKind.equals("favourite"))
        {
            AnalyticsTracker.getInstance().trackFavoriteAdd();
            logFavoriteAdded();
        }
        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        AnalyticsTracker.getInstance().trackRating(rating);
        SelectedPhotosHolder holder = SelectedPhotosHolder.getInstance();
        OrderController orderController = OrderController.getInstance();
        savePhotos();
        io.reactivex.disposables.Disposable disposable = orderController.requestSendRating(rating, getCommentText())
                .flatMap(r -> uploadSelectedPhotos(holder, (Boolean) r))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onFeedbackSuccess((List<String>) result), error -> onFeedbackError((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Same flow as submitFeedback, but it sends the selected requirements, the raw comment and the
     * favorite kind through getFeedbackRequest. sentPhotos is cleared first, so every selected
     * photo is uploaded again on this path.
     */
    private void submitRatedFeedback()
    {
        setActionsEnabled(false);
        showFeedbackSendProgress();
        if(feedbackLocked)
        {
            if(hasNewPhotos())
            {
                uploadImagesAndFeedback();
                return;
            }
            else
            {
                if(listener != null) listener.onFinishRequested();
                return;
            }
        }
        CrewInfo crew = getAvailableCrew();
        if(crew != null) crew.setFavoriteKind(favoriteKind);
        if(favoriteKind.equals("black"))
        {
            AnalyticsTracker.getInstance().trackBlackListAdd();
            logBlackListAdded();
        }
        if(favoriteKind.equals("favourite"))
        {
            AnalyticsTracker.getInstance().trackFavoriteAdd();
            logFavoriteAdded();
        }
        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        AnalyticsTracker.getInstance().trackRating(rating);
        SelectedPhotosHolder holder = SelectedPhotosHolder.getInstance();
        sentPhotos.clear();
        savePhotos();
        io.reactivex.disposables.Disposable disposable = getFeedbackRequest()
                .flatMap(r -> uploadRequirementPhotos(holder, (Boolean) r))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onSendSuccess((List<String>) result), error -> onSendFailure((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * The punctuation filter is appended to the editor's existing filters, so any filters set in
     * the layout stay active.
     */
    private void setupCommentFilters()
    {
        List<InputFilter> list = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        PunctuationTextFilter filter = new PunctuationTextFilter();
        list.add(filter);
        InputFilter[] filters = new InputFilter[list.size()];
        list.toArray(filters);
        commentEdit.setFilters(filters);
    }

    /**
     * Clears the sent list, unlocks the controls, reports success through the host message and
     * closes the screen.
     */
    private void onSendSuccess(List<String> sent)
    {
        sentPhotos.clear();
        setActionsEnabled(true);
        hideFeedbackProgress();
        showError(R.string.finish_order_send_feedback_success);
        if(listener != null) listener.onFinishRequested();
    }

    /**
     * Marks already-sent photos in the adapter so the user can see which ones arrived, refreshes
     * the list and keeps the photo controls visible. The retry button in the error dialog calls
     * onSendClick.
     */
    private void onSendFailure(Throwable throwable)
    {
        setActionsEnabled(true);
        hideFeedbackProgress();
        AppLogger.getInstance().logException(throwable);
        showSendErrorDialog();
        filesAdapter.setFavoriteFiles(sentPhotos);
        updateFilesAndPhotos(new ArrayList<>());
        showPhotoControls();
    }

    /**
     * Returns the selected photos not yet uploaded, skipping null and empty paths. For example,
     * selected [a, b, c] with sent [a] gives [b, c].
     */
    private List<String> getImagesListToRepeat()
    {
        List<String> photos = SelectedPhotosHolder.getInstance().getPhotoPaths();
        List<String> repeatList = new ArrayList<>();
        if(photos != null)
        {
            if(!photos.isEmpty())
            {
                for(String photo : photos)
                {
                    if(photo != null)
                    {
                        if(!photo.isEmpty())
                        {
                            if(!sentPhotos.contains(photo))
                            {
                                repeatList.add(photo);
                            }
                        }
                    }
                }
            }
        }
        return repeatList;
    }

    /**
     * Returns the holder's photos that are not in the given list. An empty or null list gives an
     * empty result rather than every photo. For example, given [a] and photos [a, b], the result
     * is [b]; given [] the result is [].
     */
    private List<String> getNewPhotos(List<String> addedPhotos)
    {
        List<String> newPhotos = new ArrayList<>();
        List<String> photos = SelectedPhotosHolder.getInstance().getPhotoPaths();
        if(addedPhotos == null || addedPhotos.isEmpty()) return newPhotos;
        if(photos != null)
        {
            if(!photos.isEmpty())
            {
                for(String photo : photos)
                {
                    if(photo != null)
                    {
                        if(!photo.isEmpty())
                        {
                            if(!addedPhotos.contains(photo))
                            {
                                newPhotos.add(photo);
                            }
                        }
                    }
                }
            }
        }
        return newPhotos;
    }

    /**
     * True as soon as one non-null selected path is missing from sentPhotos. Empty strings count
     * as new here, unlike in getImagesListToRepeat.
     */
    private boolean hasNewPhotos()
    {
        List<String> photos = SelectedPhotosHolder.getInstance().getPhotoPaths();
        boolean hasNewPhotos = false;
        if(photos != null && !photos.isEmpty())
        {
            for(String photo : photos)
            {
                if(photo != null && !sentPhotos.contains(photo))
                {
                    hasNewPhotos = true;
                    break;
                }
            }
        }
        return hasNewPhotos;
    }

    /**
     * The server request is skipped when feedback is locked or the active order already carries
     * feedback. In that case Flowable.just(true) lets the photo stage still run. The order id
     * falls back to 0 without an active order.
     */
    private Flowable getFeedbackRequest()
    {
        boolean needSend = true;
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if(feedbackLocked)
        {
            needSend = false;
        }
        else if(order != null)
        {
            needSend = order.getFeedback() == null;
        }
        if(needSend)
        {
            OrderController orderController = OrderController.getInstance();
            List<Requirement> requirements = orderController.getFinishOrderAnswersAttrs(false);
            long orderId = order != null ? order.getOrderId() : 0;
            return orderController.requestSendRatingWithAttributes(requirements, rating, comment, orderId, favoriteKind);
        }
        else
        {
            return Flowable.just(true);
        }
    }

    /**
     * Success handler for the text-only send; it behaves like onSendSuccess.
     */
    private void onFeedbackSuccess(List<String> sent)
    {
        sentPhotos.clear();
        setActionsEnabled(true);
        hideFeedbackProgress();
        showError(R.string.finish_order_send_feedback_success);
        if(listener != null) listener.onFinishRequested();
    }

    private void onFeedbackError(Throwable throwable)
    {
        setActionsEnabled(true);
        hideFeedbackProgress();
        AppLogger.getInstance().logException(throwable);
        showSendErrorDialog();
        filesAdapter.setFavoriteFiles(sentPhotos);
        updateFilesAndPhotos(new ArrayList<>());
        showPhotoControls();
    }

    /**
     * The first button retries through onSendClick; the second only closes the dialog.
     */
    private void showSendErrorDialog()
    {
        MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder((AppCompatActivity) getContext());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setButton1(R.string.chat_msg_send_error_repeat, this::onSendClick)
                .setButton4(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void hideFeedbackProgress()
    {
        feedbackSendBackground.setVisibility(GONE);
        feedbackSendProgress.setVisibility(GONE);
        feedbackSendTitle.setVisibility(GONE);
        feedbackSendMessage.setVisibility(GONE);
    }

    /**
     * After a lock only the photos are retried; before it the whole feedback is sent again.
     */
    public void onSendClick()
    {
        if(feedbackLocked)
        {
            uploadImagesAndFeedback();
        }
        else
        {
            sendFeedback();
        }
    }

    /**
     * Rating bar and footer are switched together, so no second submission can start while one is
     * in flight.
     */
    private void setActionsEnabled(boolean enabled)
    {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    private void showFeedbackSendProgress()
    {
        feedbackSendBackground.setVisibility(VISIBLE);
        feedbackSendTitle.setText(R.string.feedback_send_title);
        feedbackSendMessage.setText(R.string.feedback_send_msg);
        feedbackSendProgress.setVisibility(VISIBLE);
        feedbackSendTitle.setVisibility(VISIBLE);
        feedbackSendMessage.setVisibility(VISIBLE);
    }

    /**
     * Forwards any message id to the host. The success text after sending also goes through here.
     */
    @Override
    public void showError(int messageId)
    {
        if(listener != null) listener.showMessage(messageId);
    }

    /**
     * Builds the text sent with the plain rating: the comment, an empty line, then one selected
     * answer title per line, with newlines inside titles replaced by spaces. For example, comment
     * "Late" with answers A and B and separator "\n" gives "Late\n\nA\nB". restoreFeedback splits
     * this same layout.
     */
    private String getCommentText()
    {
        String separator = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        boolean strCommentIsEmpty = comment == null || comment.isEmpty();
        if(!strCommentIsEmpty)
        {
            builder.append(comment);
            if(separator != null && !separator.isEmpty())
            {
                builder.append(separator).append(separator);
            }
        }
        List<FinishOrderAnswer> answers = OrderController.getInstance().getFinishOrderAnswers(false);
        List<String> selectedStrings = new ArrayList<>();
        if(answers != null)
        {
            if(!answers.isEmpty())
            {
                for(FinishOrderAnswer answer : answers)
                {
                    if(answer != null)
                    {
                        if(answer.isSelected())
                        {
                            int title = answer.getTitle();
                            String titleStr = getContext().getString(title).replaceAll("\\n", " ");
                            selectedStrings.add(titleStr);
                        }
                    }
                }
            }
        }
        if(selectedStrings.isEmpty())
        {
            return builder.toString();
        }
        else
        {
            if(separator == null) separator = "\n";
            String selected = TextUtils.join(separator, selectedStrings);
            builder.append(selected);
            return builder.toString();
        }
    }

    /**
     * Returns the crew assigned to the active order, or null without one.
     */
    private CrewInfo getAvailableCrew()
    {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null ? order.getAssignedCrew() : null;
    }

    /**
     * When the active order already has feedback, the screen is rebuilt from it and locked. The
     * stars are set after layout by posting to the rating bar. With attributes on, the comment and
     * selected requirements are restored. Otherwise the comment text is split into the free
     * comment and answer lines. Photos are restored in both cases.
     */
    private void restoreFeedback()
    {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder order = orderController.getActiveOrder();
        if(order == null) return;
        Feedback feedback = order.getFeedback();
        if(feedback == null) return;
        feedbackLocked = true;
        rating = feedback.getRating();
        ratingBar.post(() -> setRatingFromFeedback(feedback));
        universalButton.setClickable(!feedbackLocked);
        universalButton.setFocusable(!feedbackLocked);
        universalButton.setEnabled(!feedbackLocked);
        if(orderController.isFeedbackEnabled())
        {
            comment = feedback.getComment();
            if(comment != null)
            {
                if(!comment.isEmpty())
                {
                    commentLink.setTitle(comment);
                }
            }
            restoreAttributes(feedback.getAttributes(), getRequirementsForRating(rating));
        }
        else
        {
            String feedbackComment = feedback.getComment();
            if(feedbackComment != null && !feedbackComment.isEmpty())
            {
                // Carriage returns are removed, so text with Windows line endings still matches
                // the single-character separator.
                String normalizedComment = feedbackComment.replaceAll("\\r", "");
                String separator = System.getProperty("line.separator");
                if(separator != null)
                {
                    // The free text comment is separated from the answer lines by an empty line
                    int lineIndex = normalizedComment.indexOf(separator + separator);
                    // For "Late\n\nA\nB" the index is 4, so the comment becomes "Late". The full
                    // text is then split on the separator into ["Late", "", "A", "B"];
                    // restoreCommentLines skips the blank line and ignores any line that matches
                    // no answer.
                    if(lineIndex != -1)
                    {
                        String strComment = normalizedComment.substring(0, lineIndex);
                        if(!strComment.isEmpty())
                        {
                            comment = strComment;
                            commentLink.setTitle(comment);
                        }
                        String linesComment = normalizedComment.substring(lineIndex + 1);
                        if(!linesComment.isEmpty()) restoreCommentLines(normalizedComment.split(separator));
                    }
                    else if(normalizedComment.indexOf(separator) != -1)
                    {
                        restoreCommentLines(normalizedComment.split(separator));
                    }
                }
            }
        }
        restorePhotos();
    }

    /**
     * Marks each requirement whose id matches any saved attribute id. The chips are refreshed 500
     * ms later, after setupChoiceList's own delayed save has run.
     */
    private void restoreAttributes(List<Feedback.Attributes> attributes, List<Requirement> requirements)
    {
        if(attributes != null)
        {
            if(!attributes.isEmpty())
            {
                if(!requirements.isEmpty())
                {
                    for(Requirement requirement : requirements)
                    {
                        if(requirement != null)
                        {
                            for(Feedback.Attributes attribute : attributes)
                            {
                                if(attribute != null)
                                {
                                    if(requirement.getRequirementId() == attribute.getId())
                                    {
                                        requirement.setSelectedFeedback(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    new Handler().postDelayed(() -> updateChoices(requirements), 500);
                }
            }
        }
    }

    /**
     * Puts the saved selection back into the photo holder, and restores the sent and added marks
     * in the adapter. The counter resumes after the sent photos: two sent photos make the next
     * upload number 3.
     */
    private void restorePhotos()
    {
        PhotoListKeeper keeper = PhotoListKeeper.fromJsonString(OrderController.getInstance().getPhotoListJson());
        if(!keeper.isEmpty())
        {
            List<String> photos = keeper.getSelected();
            List<String> send = keeper.getSend();
            List<String> added = keeper.getAdded();
            if(photos != null && !photos.isEmpty())
            {
                SelectedPhotosHolder.getInstance().setPhotoPaths(new ArrayList<>(photos));
                if(send != null && !send.isEmpty())
                {
                    sentPhotos.addAll(send);
                    photoCounter = send.size() + 1;
                    filesAdapter.setFavoriteFiles(sentPhotos);
                }
                if(added != null && !added.isEmpty())
                {
                    addedPhotos.addAll(added);
                    filesAdapter.setSelectedFiles(addedPhotos);
                }
                updateFilesAndPhotos(new ArrayList<>());
            }
        }
    }

    /**
     * Reports the order total from the current payment options, if any are loaded.
     */
    private void reportTotalSum()
    {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if(options != null)
        {
            AnalyticsTracker.getInstance().trackTotalSum(options.getTotalSum());
        }
    }

    /**
     * Compares the given text with each choice string, with its newlines replaced by spaces, which
     * is the form getCommentText writes. It returns that string's resource id, or 0 when nothing
     * matches.
     */
    private int findChoiceStringId(String title)
    {
        if(getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_0_good_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_1_good_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_2_good_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_3_good_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_0_bad_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_1_bad_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_2_bad_msg;
        }
        else if(getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(title))
        {
            return R.string.finish_order_choice_3_bad_msg;
        }

        return 0;
    }

    /**
     * Ratings 0 to 2 use the active-order states, 3 uses all order states, and 4 or 5 use the
     * finished-order states. Any other value returns null.
     */
    private List getChoicesForRating(int rating)
    {
        List answers = null;
        switch(rating)
        {
            case 0:
            case 1:
            case 2:
                answers = OrderController.getInstance().getActiveOrderStates();
                return answers;

            case 3:
                answers = OrderController.getInstance().getOrderStates();
                return answers;

            case 4:
            case 5:
                answers = OrderController.getInstance().getFinishedOrderStates();
                return answers;
        }

        return answers;
    }

    /**
     * Logs the event only when the active order has a non-empty answer list.
     */
    private void logFeedbackChange()
    {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if(order != null)
        {
            List<FinishOrderAnswer> answers = order.getFinishOrderAnswers();
            if(answers != null)
            {
                if(!answers.isEmpty())
                {
                    AnalyticsTracker.getInstance().logEvent("on_feedback_change", new Bundle());
                }
            }
        }
    }

    private void logRatingChange()
    {
        if(rating > 0) AnalyticsTracker.getInstance().logEvent("on_rating_change", new Bundle());
    }

    private void logStatisticsExpand()
    {
        AnalyticsTracker.getInstance().logEvent("on_statistics_expand", new Bundle());
    }

    private void logTipsEnter()
    {
        AnalyticsTracker.getInstance().logEvent("on_tips_screen_enter", new Bundle());
    }

    private void logAddPhoto()
    {
        AnalyticsTracker.getInstance().logEvent("on_add_photo", new Bundle());
    }

    private void logBlackListAdded()
    {
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void logFavoriteAdded()
    {
        AnalyticsTracker.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    /**
     * Writes the current favorite kind onto the assigned crew and stores that crew back on the
     * order, so later reads of the order see the change.
     */
    private void updateCrewFavoriteKind()
    {
        CrewInfo crew = getAvailableCrew();
        if(crew != null)
        {
            crew.setFavoriteKind(favoriteKind);
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if(order != null) order.setAssignedCrew(crew);
        }
    }

    /**
     * The "no" answer of the keep-in-favorites dialog: drops the driver to usual and saves that on
     * the crew.
     */
    private void setUsualAndRefresh()
    {
        favoriteKind = "usual";
        updateRatingButtons();
        updateCrewFavoriteKind();
    }

    /**
     * The "yes" answer: keeps the driver as favourite and restyles the button.
     */
    private void setFavoriteAndRefresh()
    {
        favoriteKind = "favourite";
        updateRatingButtons();
    }

    /**
     * Shows the recorded tip amount, formatted with the currency format, under the award link. A
     * zero amount shows no subtitle.
     */
    private void updateTipsSubtitle()
    {
        double award = getTipsAmount();
        if(awardView != null)
        {
            if(award > 0)
            {
                String text = PaymentManager.getInstance().getCurrencyFormat();
                awardLink.setSubtitle(String.format(text, award));
            }
            else
            {
                awardLink.setSubtitle(null);
            }
        }
    }

    /**
     * Schedules onCommentStart for the host one second after attachment.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        handler = new Handler();
        handlerTask = this::notifyCommentStart;
        handler.postDelayed(handlerTask, 1000);
    }

    private void notifyCommentStart()
    {
        if(listener != null) listener.onCommentStart();
    }

    /**
     * Clearing the disposables stops pending photo, feedback and card results from reaching views
     * that are no longer attached. The delayed host notification is also cancelled.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if(disposables != null) disposables.clear();
        if(handlerTask != null && handler != null)
        {
            handler.removeCallbacks(handlerTask);
            handlerTask = null;
            handler = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * When the statistics view has no history item, the host is asked for photos.
     */
    @Override
    public void onNoHistoryItem()
    {
        if(listener != null) listener.onPhotosRequested();
    }

    private void scrollChoices(int dx)
    {
        choiceRecycler.smoothScrollBy(dx, 0);
    }

    /**
     * Stars are rounded up, so a raw 3.5 becomes 4 in the bar and in rating, but applyRatingState
     * gets the truncated 3. The keep-in-favorites question can appear only once, and only for a
     * favourite driver rated below five. The comment link is shown only while a rating exists.
     */
    private void onRatingChanged(RatingBar ratingBar, float fRating, boolean fromUser)
    {
        ratingBar.setRating((float) Math.ceil(fRating));
        this.rating = (int) ratingBar.getRating();
        ratingCommentView.setText(R.string.drivers_rating_positive_text);
        applyRatingState((int) fRating);
        if(!ratingHintShown && favoriteKind.equals("favourite") && fRating < 5.0f)
        {
            ratingHintShown = true;
            showKeepInFavoritesDialog();
        }
        ViewAnimations2.setVisibilityAnimatedGone(commentLink, hasRating(), this::refreshCommentHint);
        collectVisibleViews();
    }

    /**
     * Like onRatingChanged, but the hint under the stars changes with the rating. Five stars gives
     * the positive text, plus the add-to-favorites line for a favourite driver when favorites are
     * on. Four gives the positive text, and anything lower gives the negative text.
     */
    private void onRatingChangedWithText(RatingBar ratingBar, float fRating, boolean fromUser)
    {
        userRated = true;
        float value = (float) Math.ceil(fRating);
        ratingBar.setRating(value);
        float rating = ratingBar.getRating();
        this.rating = (int) rating;
        // This truncates the raw value; the text and the state both use it.
        int truncatedRating = (int) fRating;
        if(truncatedRating == 5)
        {
            String positiveText = getResources().getString(R.string.drivers_rating_positive_text);
            if(SettingsStore.getInstance().isFavoritesEnabled() && favoriteKind.equals("favourite"))
            {
                positiveText += "\n" + getResources().getString(R.string.add_driver_to_favorites_text);
            }
            ratingCommentView.setText(positiveText);
        }
        else if(truncatedRating == 4)
        {
            ratingCommentView.setText(R.string.drivers_rating_positive_text);
        }
        else if(truncatedRating < 4)
        {
            ratingCommentView.setText(getResources().getString(R.string.negative_feedback_text));
        }
        applyRatingState(truncatedRating);
        if(!ratingHintShown && favoriteKind.equals("favourite") && fRating < 5.0f)
        {
            ratingHintShown = true;
            showKeepInFavoritesDialog();
        }
        ViewAnimations2.setVisibilityAnimatedGone(commentLink, hasRating(), this::refreshCommentTitle);
        collectVisibleViews();
    }

    /**
     * Called for each uploaded photo in the plain send. It only saves the photo lists.
     */
    private void onCommentChanged(String comment)
    {
        savePhotos();
    }

    private void onPhotoSent(String path)
    {
        savePhotos();
    }

    private void onPhotoRepeatUploaded(String path)
    {
        savePhotos();
    }

    /**
     * With the driver already a favourite, the button shows the done text, the accent color and a
     * heart-tinted icon. Otherwise it shows the add prompt with an accent-tinted icon. The icon is
     * placed above the text.
     */
    private void setFavoriteButton()
    {
        if(favoriteKind.equals("favourite"))
        {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable image = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);
            if(image != null)
            {
                Drawable drawable = image;
                Drawable left = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, left, null, null);
            }
        }
        else
        {
            Drawable drawable = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_favorite_list);
            if(drawable != null)
            {
                Drawable left = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, left, null, null);
            }
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Blacklist counterpart of setFavoriteButton, with done and add variants depending on whether
     * favoriteKind is "black".
     */
    private void setBlackButton()
    {
        if(favoriteKind.equals("black"))
        {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_black_list_done);
            if(drawable != null)
            {
                Drawable scaled = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, scaled, null, null);
            }
        }
        else
        {
            Drawable drawable = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_black_list);
            if(drawable != null)
            {
                Drawable scaled = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, scaled, null, null);
            }
            universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * Asks only when favorites are enabled, the crew is stored as favourite and the rating is
     * below five. The answer sets the kind through onKeepFavorite or onKeepNotFavorite.
     */
    private void showKeepInFavoritesDialog()
    {
        String oldFavorite = "usual";
        if(getAvailableCrew() != null) oldFavorite = getAvailableCrew().getFavoriteKind();
        if(SettingsStore.getInstance().isFavoritesEnabled() && oldFavorite.equals("favourite") && rating < 5)
        {
            MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder((AppCompatActivity) getContext());
            builder.setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setButton1(R.string.app_yes, this::onKeepFavorite)
                    .setButton4(R.string.app_no, this::onKeepNotFavorite)
                    .setCancelable(false)
                    .show(null);
        }
    }

    /**
     * Declining keeps a blacklisted driver blacklisted; only other kinds fall back to usual.
     */
    private void onKeepNotFavorite()
    {
        if(!"black".equals(favoriteKind))
        {
            favoriteKind = "usual";
        }
        updateRatingButtons();
        updateCrewFavoriteKind();
    }

    private void onKeepFavorite()
    {
        favoriteKind = "favourite";
        updateRatingButtons();
        updateCrewFavoriteKind();
    }

    /**
     * Finds the first item count, up to 8, whose total width plus margins overshoots the screen by
     * more than half an item. The chips are then scrolled by that overshoot, capped at half an
     * item. For example, with a 1080 px screen, 200 px items and 20 px margins, five items leave
     * 40 px, and six overshoot by 160, which is more than 100, so the row scrolls by 100 px after
     * 100 ms.
     */
    private void layoutAnswerItems()
    {
        int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int maxItems = 8;
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        int remainSpace = 0;
        int screenWidth = DisplayUtils.getScreenWidth();
        for(int i = 1; i <= maxItems; i++)
        {
            remainSpace = screenWidth - (i * itemWidth + 2 * margin);
            if(remainSpace < 0)
            {
                if(Math.abs(remainSpace) > itemWidth * 0.5)
                {
                    break;
                }
            }
        }
        if(remainSpace < 0)
        {
            int scrollSpace = (int) (Math.abs(remainSpace) > (itemWidth * 0.5) ? itemWidth * 0.5 : Math.abs(remainSpace));
            new Handler().postDelayed(() -> scrollChoices(scrollSpace), 100);
        }
    }

    /**
     * Reads the rating state stored in the button tag. For 1 or 2, a driver not yet blacklisted
     * gets a confirmation dialog, and a blacklisted one is removed straight away. For 4 or 5, a
     * non-favourite gets the add dialog, and a favourite gets the keep question. Other states do
     * nothing.
     */
    private void onUniversalButtonClick(View v)
    {
        if(feedbackLocked) return;
        Object state = v.getTag();
        if(state != null)
        {
            try
            {
                int stateValue = Integer.parseInt(state.toString());
                switch(stateValue)
                {
                    case 1:
                    case 2:
                    {
                        if(!favoriteKind.equals("black"))
                        {
                            showBlackListDialog();
                        }
                        else
                        {
                            toggleBlackList();
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    {
                        if(!favoriteKind.equals("favourite"))
                        {
                            showWhiteListDialog();
                        }
                        else
                        {
                            new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
                                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                                    .setButton1(R.string.app_yes, this::setFavoriteAndRefresh)
                                    .setButton4(R.string.app_no, this::setUsualAndRefresh)
                                    .setCancelable(false)
                                    .show(null);
                        }
                        break;
                    }
                }
            }
            catch(NumberFormatException e)
            {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    /**
     * Shown only when the context is an AppCompatActivity; "yes" runs toggleBlackList.
     */
    private void showBlackListDialog()
    {
        if(getContext() instanceof AppCompatActivity)
        {
            new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setButton1(R.string.app_yes, this::toggleBlackList)
                    .setButton4(R.string.app_no, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
    }

    /**
     * Switches between "black" and "usual", saves the result on the crew and restyles the button.
     */
    private void toggleBlackList()
    {
        if(!favoriteKind.equals("black"))
        {
            favoriteKind = "black";
        }
        else
        {
            favoriteKind = "usual";
        }
        updateCrewFavoriteKind();
        setBlackButton();
    }

    /**
     * Same as the blacklist dialog; "yes" runs toggleFavorite.
     */
    private void showWhiteListDialog()
    {
        if(getContext() instanceof AppCompatActivity)
        {
            new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setButton1(R.string.app_yes, this::toggleFavorite)
                    .setButton4(R.string.app_no, null)
                    .setCancelable(true)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
    }

    /**
     * Switches between "favourite" and "usual" and restyles the button.
     */
    private void toggleFavorite()
    {
        if(!favoriteKind.equals("favourite"))
        {
            favoriteKind = "favourite";
        }
        else
        {
            favoriteKind = "usual";
        }
        setFavoriteButton();
    }

    /**
     * The photo controls appear only when the controller has feedback photos enabled. Hiding them,
     * by contrast, does not check that setting.
     */
    private void showPhotoControls()
    {
        if(OrderController.getInstance().isFeedbackPhotosEnabled())
        {
            addPhotoButton.setVisibility(VISIBLE);
            selectedPhotosRecycler.setVisibility(VISIBLE);
        }
    }

    private void hidePhotoControls()
    {
        addPhotoButton.setVisibility(GONE);
        selectedPhotosRecycler.setVisibility(GONE);
    }

    /**
     * Posted from restoreFeedback so the stars are set after the rating bar has been laid out.
     */
    private void setRatingFromFeedback(Feedback feedback)
    {
        ratingBar.setRating((float) feedback.getRating());
    }

    /**
     * Success handler for the photo-only retry: unlocks the controls, reports success and closes
     * the screen.
     */
    private void onFeedbackSent(List<String> strings)
    {
        setActionsEnabled(true);
        hideFeedbackProgress();
        showError(R.string.finish_order_send_feedback_success);
        if(listener != null) listener.onFinishRequested();
    }

    /**
     * Failure handler for the photo-only retry. Unlike the other error handlers, it leaves the
     * photo controls as they are.
     */
    private void onFeedbackSendingError(Throwable throwable)
    {
        setActionsEnabled(true);
        hideFeedbackProgress();
        AppLogger.getInstance().logException(throwable);
        showSendErrorDialog();
        filesAdapter.setFavoriteFiles(sentPhotos);
        updateFilesAndPhotos(new ArrayList<>());
    }

    /**
     * Removes the photo at the tapped position from the holder and rebuilds the adapter data.
     * Positions from the removed one to the end are then refreshed.
     */
    @Override
    public void onPhotoImageClick(int position)
    {
        int count = SelectedPhotosHolder.getInstance().getPhotoPaths().size();
        if(position < count)
        {
            SelectedPhotosHolder.getInstance().removePhoto(position);
            List<String> pathList = SelectedPhotosHolder.getInstance().getPhotoUris();
            filesAdapter.setFiles(getFilesAdapterData());
            filesAdapter.notifyItemRemoved(position);
            filesAdapter.notifyItemRangeChanged(position, pathList.size());
        }
    }

    /**
     * Asks the host for a new photo and logs the request. Nothing happens without a host.
     */
    private void onAddPhotoClick(View view)
    {
        if(listener != null)
        {
            listener.onPhotoAction(null, true);
            logAddPhoto();
        }
    }

    /**
     * Rebuilds the list from the holder. addedPhotos becomes the holder photos not in the given
     * list, which is nothing for an empty list. The list scrolls to the end 500 ms later.
     */
    public void updateFilesAndPhotos(List<String> addedPhotos)
    {
        if(filesAdapter != null)
        {
            List<Pair> items = getFilesAdapterData();
            filesAdapter.setFiles(items);
            this.addedPhotos.clear();
            this.addedPhotos.addAll(getNewPhotos(addedPhotos));
            filesAdapter.setSelectedFiles(this.addedPhotos);
            filesAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> scrollPhotosToEnd(items), 500);
        }
    }

    /**
     * Skips scrolling when the list view is gone or there are no items.
     */
    private void scrollPhotosToEnd(List<Pair> items)
    {
        if(selectedPhotosRecycler == null)
            return;
        if(items.size() < 1)
            return;
        selectedPhotosRecycler.smoothScrollToPosition(items.size() - 1);
    }

    /**
     * Pairs each uri with the path at the same index. This happens only when both lists exist and
     * have the same length; pairs with a null or empty side are dropped.
     */
    private List<Pair> getFilesAdapterData()
    {
        List<String> uris = SelectedPhotosHolder.getInstance().getPhotoUris();
        List<String> paths = SelectedPhotosHolder.getInstance().getPhotoPaths();
        List<Pair> items = new ArrayList<>();
        if(uris != null && paths != null && uris.size() == paths.size())
        {
            int size = paths.size();
            for(int i = 0; i < size; i++)
            {
                String uri = uris.get(i);
                String path = paths.get(i);
                if(uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                {
                    items.add(new Pair<>(uri, path));
                }
            }
        }
        return items;
    }

    /**
     * The star drawable used once a rating is set or being touched.
     */
    private void setSelectedRatingDrawable()
    {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    /**
     * The star drawable used while no rating is set.
     */
    private void setNeutralRatingDrawable()
    {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void setHistoryButtonState(Boolean active)
    {
        statisticsView.setHistoryButtonEnabled(active);
    }

    public FinishOrderCompletionView(Context context)
    {
        super(context);
        setupViews();
    }

    /**
     * The order of these steps matters. Views are bound first. favoriteKind is loaded before
     * anything styles the list button. The view lists exist before showFinishMode walks them. The
     * photo adapter is built before restoreFeedback restores photos into it. The choice list is
     * set up for rating 0 before any saved rating is restored.
     */
    private void setupViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        userRated = false;
        bindViews();
        setupUniversalButton();
        setupTopBar();
        setupChoiceList();
        setNeutralRatingDrawable();
        loadFavoriteKind();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouch();
        collectVisibleViews();
        initCommentViews();
        showFinishMode();
        setupAwardView();
        setupTouchListener();
        updateTipsSubtitle();
        setupCommentWatcher();
        setupAddPhotoButton();
        setupPhotosList();
        setupDraggable();
        setupStatisticsTouch();
        initDragHelper();
        setupStatisticsClick();
        restoreFeedback();
        setupCommentFilters();
    }

    /**
     * Starts from the assigned crew's stored kind, or "usual" when no crew is assigned.
     */
    private void loadFavoriteKind()
    {
        favoriteKind = getAvailableCrew() != null ? getAvailableCrew().getFavoriteKind() : "usual";
    }

    public double getAwardAmount()
    {
        if(awardView != null) return awardView.getAwardAmount();
        return 0;
    }

    /**
     * Looks for the tip requirement of the order's crew type among the order's requirement values,
     * and returns the first positive number found. If there is none, the controller's stored tips
     * for the order are used. With no active order the result is 0.
     */
    public double getTipsAmount()
    {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if(order != null)
        {
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId());
            Requirement tipsRequirement = RequirementsRepository.getInstance().getRequirementForType(crewType);
            if(tipsRequirement != null)
            {
                List<RequirementState> requirements = order.getRequirements();
                if(requirements != null && !requirements.isEmpty())
                {
                    for(RequirementState state : requirements)
                    {
                        if(state != null && state.getId() == tipsRequirement.getRequirementId()
                                && state.getNumberValue() != null && state.getNumberValue() > 0)
                        {
                            return state.getNumberValue();
                        }
                    }
                }
            }
            return OrderController.getInstance().getOrderTips(order.getOrderId());
        }
        return 0;
    }

    /**
     * Maps each known choice string id to its icon, and returns 0 for anything else.
     */
    private int getRatingDrawable(int stringId)
    {
        if(stringId == R.string.finish_order_choice_0_good_msg)
        {
            return R.drawable.ic_good_driving;
        }
        else if(stringId == R.string.finish_order_choice_1_good_msg)
        {
            return R.drawable.ic_good_driver;
        }
        else if(stringId == R.string.finish_order_choice_2_good_msg)
        {
            return R.drawable.ic_good_salon;
        }
        else if(stringId == R.string.finish_order_choice_3_good_msg)
        {
            return R.drawable.ic_good_music;
        }
        else if(stringId == R.string.finish_order_choice_0_bad_msg)
        {
            return R.drawable.ic_bad_driving;
        }
        else if(stringId == R.string.finish_order_choice_1_bad_msg)
        {
            return R.drawable.ic_bad_driver;
        }
        else if(stringId == R.string.finish_order_choice_2_bad_msg)
        {
            return R.drawable.ic_bad_salon;
        }
        else if(stringId == R.string.finish_order_choice_3_bad_msg)
        {
            return R.drawable.ic_bad_music;
        }
        return 0;
    }

    /**
     * Compound drawables need explicit bounds. This makes the icon "size" wide, starting
     * innerPadding from the top and ending at 1.3 times size. For example, size 24 and padding 8
     * give bounds (0, 8, 24, 31).
     */
    private Drawable scaleDrawable(Drawable image)
    {
        if(image != null)
        {
            int size = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            int innerPadding = (int) getResources().getDimension(R.dimen.small_margin);
            image.setBounds(0, innerPadding, size, (int) (size * 1.3));
            return image;
        }
        return null;
    }

    public void setListener(OrderFinishListener listener)
    {
        this.listener = listener;
    }

    /**
     * Turns answers into chips. An answer shows as selected if the controller's cached answers
     * contain an equal one, or if it is flagged as selected itself. A null list returns null.
     */
    private List toChoiceItems(List<FinishOrderAnswer> answers)
    {
        if(answers != null)
        {
            OrderController controller = OrderController.getInstance();
            List<FinishOrderAnswer> cache = controller.getFinishOrderAnswers(false);
            List<FinishOrderChoiceAdapter.ChoiceItem> choiceItems = new ArrayList<>();
            for(FinishOrderAnswer answer : answers)
            {
                if(answer != null)
                {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(getRatingDrawable(answer.getTitle()), answer.getTitle());
                    boolean selected = (cache != null && cache.contains(answer)) || answer.isSelected();
                    item.setSelected(selected);
                    choiceItems.add(item);
                }
            }
            return choiceItems;
        }
        return null;
    }

    /**
     * Turns requirements into chips with their feedback image and name. The selection comes from
     * each requirement's own flag.
     */
    private List toRequirementItems(List<Requirement> requirements)
    {
        if(requirements != null)
        {
            List<FinishOrderChoiceAdapter.ChoiceItem> choiceItems = new ArrayList<>();
            for(Requirement requirement : requirements)
            {
                if(requirement != null)
                {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(requirement), requirement.getName());
                    item.setSelected(requirement.isSelectedFeedback());
                    choiceItems.add(item);
                }
            }
            return choiceItems;
        }
        return null;
    }

    /**
     * Ignored once feedback is locked. With attributes on, the requirement at this position in the
     * controller's list is toggled and stored back. Otherwise an answer is built from the chip
     * title and added to or removed from the controller, depending on whether it is already there.
     * The chips are then rebuilt for currentState.
     */
    private void onChoiceClick(OrderController controller, int position)
    {
        if(feedbackLocked) return;
        FinishOrderAnswer answer;
        boolean deletedAnswer;
        if(controller.isFeedbackEnabled())
        {
            List<Requirement> requirements = controller.getFinishOrderAnswersAttrs(false);
            if(requirements != null && requirements.size() > position)
            {
                final Requirement requirement = requirements.get(position);
                if(requirement == null) return;
                boolean selected = requirement.isSelectedFeedback();
                requirement.setSelectedFeedback(!selected);
                controller.updateFeedbackRequirement(requirement, false);
                choiceAdapter.setItems(toRequirementItems(requirements));
            }
            else
            {
                return;
            }
        }
        else
        {
            List answers = choiceAdapter.getItems();
            if(answers != null)
            {
                if(answers.size() < position) return;
                answer = new FinishOrderAnswer(((FinishOrderChoiceAdapter.ChoiceItem) answers.get(position)).getTitle());
                deletedAnswer = controller.hasFinishOrderAnswer(answer, false);
                if(deletedAnswer)
                {
                    answer.setSelected(false);
                    controller.removeFinishOrderAnswer(answer, false);
                }
                else
                {
                    answer.setSelected(true);
                    controller.addFinishOrderAnswer(answer, false);
                }
                choiceAdapter.setItems(toChoiceItems(getChoicesForRating(currentState)));
            }
            else
            {
                return;
            }
        }
        choiceAdapter.notifyDataSetChanged();
    }

}
