/*
 * Drives a slide-up menu made of several stacked containers, both by finger drag and by
 * state-driven animations. During a gesture, onTouchEvent computes a pixel threshold
 * (pendingOffset) on press and resizes the main container on each move while fading its
 * neighbours. A move past the header line or the threshold ends the gesture early. On release it
 * picks a finish action from velocity or distance, and animates or notifies through
 * MenuActionListener. Separately, setState followed by startTransition runs COLLAPSE, MAIN_SCREEN,
 * PRE_SCREEN or EXPANDED animations. Those animators live in the shared animators list, which
 * blocks new transitions until their end callbacks empty it and fire the listener once.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import app.touch.DragTouchInfo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import app.log.AppLogger;
import app.order.OrderController;
import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.MenuActionListener;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import java.util.concurrent.CopyOnWriteArrayList;

import crewtypes.CrewTypeManager;

/**
 * dragActive, lastY, pendingOffset, headerOffset, moveDirection, finishAction, childView and
 * animating are used throughout but come from BaseDragAnimator, not from this class.
 */
public class MenuDragAnimator extends BaseDragAnimator {

    private final ViewGroup allMenuContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;
    /**
     * The screen height, negated and read once at construction. Collapse animates the whole menu's
     * bottom margin from 0 to this value, and the slide-in paths animate it back from here to 0.
     */
    private final int hiddenOffset;
    private final View headerView;
    private final View footerView;

    /**
     * Holds the PropertyAnimators of the state transitions while they run. A non-empty list blocks
     * startTransition, animateWithoutButtons and animatePreScreen. Iteration runs on a snapshot,
     * so end callbacks removing entries during a loop do not throw.
     */
    private final CopyOnWriteArrayList<PropertyAnimator> animators = new CopyOnWriteArrayList<>();
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * The transition to run. previousState keeps the value it replaced, so transitions can depend
     * on where they started.
     */
    private State state = State.NONE;
    private State previousState = State.NONE;
    /**
     * Set from outside. PRE_POSITION changes the threshold and the finish rules, and
     * BOTTOM_POSITION makes EXPANDED slide in from off-screen.
     */
    private DragPosition positionType = DragPosition.NONE;
    private VelocityTracker velocityTracker;
    /**
     * Signed vertical speed in pixels per second, from computeCurrentVelocity(1000). Only its
     * absolute value is compared, against 4000, and resetDragState sets it back to 0.
     */
    private float velocity;
    /**
     * Target height of the main container in the non-bottom EXPANDED path.
     */
    private int collapsedHeight;
    private int expandedHeight;

    /**
     * Looks up the five containers by id inside mainContainer. A missing id leaves that field
     * null, which turns onTouchEvent into a no-op and makes canAnimate return false.
     */
    public MenuDragAnimator(ViewGroup mainContainer, View headerView, View footerView, Context context) {
        super(context);
        allMenuContainer = mainContainer.findViewById(R.id.all_menu_container);
        topViewContainer = mainContainer.findViewById(R.id.top_view_container);
        mainViewContainer = mainContainer.findViewById(R.id.main_view_container);
        crewTypesViewContainer = mainContainer.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = mainContainer.findViewById(R.id.bottom_view_container);

        hiddenOffset = -DisplayUtils.getScreenHeight();
        this.headerView = headerView;
        this.footerView = footerView;
    }

    /**
     * A null state becomes NONE. Setting the same state twice makes state equal previousState, and
     * canAnimate then refuses to run anything until the state changes again.
     */
    public MenuDragAnimator setState(State state) {
        previousState = this.state;
        this.state = state == null ? State.NONE : state;
        return this;
    }

    /**
     * Cancels every running transition animator and empties the list, so a following
     * startTransition passes the empty-list check in canAnimate.
     */
    public void cancelAnimations() {
        if (!animators.isEmpty()) {
            for (PropertyAnimator animator : animators) {
                if (animator != null)
                    animator.cancel();
            }
            animators.clear();
        }
    }

    /**
     * onTouchEvent passes the whole menu as bottomComponent and the main view container as
     * upperComponent. A release with no move in between leaves dragActive false, so the result is
     * UNKNOWN and animateFinish does nothing.
     */
    protected void determineFinishAction(View bottomComponent,
                                         View upperComponent) {
        if (!dragActive) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }

        // На основе скорости.
        if (moveDirection == MoveDirection.MOVE_DOWN && Math.abs(velocity) >= 4000) {
            finishAction = FinishAction.MOVE_DOWN;
        } else if (moveDirection == MoveDirection.MOVE_UP && Math.abs(velocity) >= 4000) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            // На основе расстояния до порога.
            if (positionType != DragPosition.PRE_POSITION) {
                FinishAction action;
                // The span from the header line to the threshold, truncated to int. For example,
                // pendingOffset 1500 and headerOffset 150 give 1350, so the cut-offs are 472.5
                // (35%) and 1147.5 (85%).
                int upperComponentHalf = (int) (pendingOffset - headerOffset);
                int upperTop = upperComponent.getTop();

                // Moving down, the menu snaps back up unless its top has passed 35% of the span.
                // Moving up, it falls back down unless its top rose above the 85% mark. With no
                // direction the result is UNKNOWN, which animateFinish ignores.
                if (moveDirection == MoveDirection.MOVE_DOWN) {
                    action = upperTop < upperComponentHalf * 0.35
                            ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
                } else if (moveDirection == MoveDirection.MOVE_UP) {
                    action = upperTop > upperComponentHalf * 0.85
                            ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
                } else {
                    action = FinishAction.UNKNOWN;
                }

                finishAction = action;
            } else {
                // Поведение переходит в/из пре-скрина.
                int componentOffset = Math.abs(getMeasuredOrTagHeight(upperComponent)
                        - (bottomComponent.getHeight() - upperComponent.getTop()));
                finishAction = componentOffset <= 200
                        ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
            }
        }
    }

    /**
     * Every container, the event, and the four views in info must be non-null, otherwise the event
     * is dropped silently.
     */
    public void onTouchEvent(DragTouchInfo info, MenuActionListener listener) {
        if (info == null || info.event == null || allMenuContainer == null || mainViewContainer == null
                || topViewContainer == null || crewTypesViewContainer == null
                || bottomViewContainer == null || info.upperComponent == null
                || info.bottomComponent == null || info.auxiliaryView == null || info.overlayView == null) return;

        MotionEvent ev = info.event;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Reuses and clears an existing tracker, or obtains a new one, so velocity from an
            // earlier gesture does not carry over.
            obtainVelocityTracker();
            velocityTracker.addMovement(info.event);

            // Thresholds are measured from current heights at press time. The same calculation
            // runs again on release because the drag has resized the containers.
            pendingOffset = computeDragThreshold(allMenuContainer, mainViewContainer,
                    crewTypesViewContainer, bottomViewContainer,
                    info.bottomComponent, info.upperComponent, info.fromTopOffset);
            // lastY anchors the per-move deltas. resetDragState sets it to −1, and handleMove then
            // ignores moves until the next press.
            lastY = (int) info.event.getRawY();
        } else if (info.event.getAction() == MotionEvent.ACTION_MOVE) {
            // The tracker is null after an early finish or without a preceding press. velocity
            // then keeps its last value.
            if (velocityTracker != null) {
                int index = info.event.getActionIndex();
                int id = info.event.getPointerId(index);
                velocityTracker.addMovement(info.event);
                velocityTracker.computeCurrentVelocity(1000);
                velocity = velocityTracker.getYVelocity(id);
            }

            // Sets dragActive and calls onDragStarted only on the first move of a gesture.
            notifyDragStarted(listener);
            // Runs before handleMove because isDraggedUp, isDraggedDown and the alpha rules read
            // moveDirection.
            updateMoveDirection(info.event);
            handleMove(info.event, mainViewContainer, topViewContainer,
                    info.upperComponent, info.bottomComponent, info, listener);
        } else if (info.event.getAction() == MotionEvent.ACTION_UP || info.event.getAction() == MotionEvent.ACTION_CANCEL) {
            // On release or cancel, the threshold is recomputed first and then the finish action
            // is chosen. The finish is animated at 200 ms, halved to 100 inside animateFinish. The
            // reset comes last because animateFinish still reads moveDirection.
            recycleVelocityTracker();
            pendingOffset = computeDragThreshold(allMenuContainer, mainViewContainer,
                    crewTypesViewContainer, bottomViewContainer,
                    info.bottomComponent, info.upperComponent, info.fromTopOffset);
            determineFinishAction(allMenuContainer, mainViewContainer);
            animateFinish(info.event, allMenuContainer, topViewContainer,
                    mainViewContainer, crewTypesViewContainer, bottomViewContainer,
                    listener, 200);
            resetDragState();
        }
    }

    /**
     * Shrinks the main container by the buttons' height while the bottom container grows by the
     * same amount, and fades the menu view and the optional extra group in, all over 100 ms. For
     * example, a height of 900 with 150 of buttons gives 900→750 for the main container and 0→150
     * for the bottom one. The listener runs once, after the last of these animators removes
     * itself.
     */
    public void animateWithoutButtons(MainMenuView2 view, View additionalGroupView, PropertyAnimator.EndListener listener) {
        if (mainViewContainer != null && bottomViewContainer != null && view != null && animators.isEmpty()) {
            // Cleared so that the end callbacks are allowed to fire the listener for this run.
            animating = false;
            // Before the first layout the measured height is 0. In that case the first child's tag
            // supplies the starting height.
            int height = getMeasuredOrTagHeight(mainViewContainer, mainViewContainer.getChildAt(0));
            int buttonsHeight = view.getWithoutButtonsViewHeight();
            PropertyAnimator animator = new PropertyAnimator(mainViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    height, height - buttonsHeight, 100);
            animator.setEndListener(() -> onPeekHeightEnd(animator, listener));

            PropertyAnimator additionalGroupAnimator = additionalGroupView == null ? null
                    : new PropertyAnimator(additionalGroupView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 100);
            if (additionalGroupAnimator != null)
                additionalGroupAnimator.setEndListener(() -> onPeekAlphaEnd(additionalGroupAnimator, listener));

            PropertyAnimator bottomViewAnimator = new PropertyAnimator(bottomViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    0, buttonsHeight, 100);
            bottomViewAnimator.setEndListener(() -> onPeekBottomEnd(bottomViewAnimator, listener));

            PropertyAnimator alphaAnimator = new PropertyAnimator(view, ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 100);
            alphaAnimator.setEndListener(() -> onPeekButtonsEnd(alphaAnimator, listener));

            animators.add(animator);
            animator.start();
            animators.add(bottomViewAnimator);
            bottomViewAnimator.start();
            animators.add(alphaAnimator);
            alphaAnimator.start();

            if (additionalGroupAnimator != null) {
                animators.add(additionalGroupAnimator);
                additionalGroupAnimator.start();
            }
        }
    }

    /**
     * Runs nothing unless canAnimate passes: all containers present, a state that differs from
     * previousState, and no transition running. NONE falls to default and does nothing.
     */
    public void startTransition(PropertyAnimator.EndListener listener) {
        if (!canAnimate()) return;

        switch (state) {
            case COLLAPSE: {
                animateCollapse(listener);
            }
            break;
            case MAIN_SCREEN: {
                animateMainScreen(listener);
            }
            break;
            case PRE_SCREEN: {
                animatePreScreen(listener);
            }
            break;
            case EXPANDED: {
                animateExpanded(listener);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Reads only the view's tag, parsed as an integer, and never looks at the measured size. A tag
     * "640" returns 640; a missing or non-numeric tag returns 0, and the parse failure is logged.
     */
    public int getMeasuredOrTagHeight(View view) {
        Object tag = view.getTag();

        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        return 0;
    }

    /**
     * Returns the measured height unless it is 0 and a fallback view exists. In that case the
     * fallback's numeric tag is used: measured 0 with a tag "480" gives 480. An unparseable or
     * absent tag leaves the result at 0.
     */
    public int getMeasuredOrTagHeight(View view, View instead) {
        int height = view.getMeasuredHeight();

        if (height == 0 && instead != null) {
            Object tag = instead.getTag();

            if (tag != null) {
                try {
                    return Integer.parseInt(tag.toString());
                } catch (NumberFormatException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return height;
    }

    /**
     * 120 dp in partner mode, else 60 dp, converted to pixels. This is the header gap used in the
     * thresholds and as the MAIN_SCREEN height.
     */
    public int getTopOffset() {
        return DisplayUtils.dpToPxInt(OrderController.getInstance().isPartnerMode() ? 120 : 60);
    }

    public DragPosition getPositionType() {
        return positionType;
    }

    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public void setPositionType(DragPosition positionType) {
        this.positionType = positionType;
    }

    /**
     * draggedYDistance is positive when the finger moved up since lastY. The check is true only
     * when moving down outside PRE_POSITION, and either the container's top plus that delta or the
     * raw finger Y reaches pendingOffset. For example, pendingOffset 1500, top 1480, lastY 1000
     * and rawY 1030 give 1450 and 1030, both below 1500, so it is false.
     */
    private boolean isDraggedDown(MotionEvent event, View bottomComponent) {
        int draggedYDistance = (lastY - (int) event.getRawY());
        boolean draggingDown = moveDirection == MoveDirection.MOVE_DOWN;
        return draggingDown && positionType != DragPosition.PRE_POSITION
                && (pendingOffset <= (bottomComponent.getTop() + draggedYDistance)
                || pendingOffset <= (int) event.getRawY());
    }

    /**
     * True when moving up and either the top minus the delta or the raw finger Y is at or above
     * the header line. For example, headerOffset 150, top 170, lastY 500 and rawY 470 give 170 −
     * 30 = 140 ≤ 150, so it is true.
     */
    private boolean isDraggedUp(MotionEvent event, View topComponent) {
        int draggedYDistance = (lastY - (int) event.getRawY());
        boolean draggingUp = moveDirection == MoveDirection.MOVE_UP;
        return draggingUp && (headerOffset >= (topComponent.getTop() - draggedYDistance)
                || headerOffset >= (int) event.getRawY());
    }

    /**
     * Outside PRE_POSITION the threshold is the menu height minus the header gap, the crew-types
     * height and the bottom bar height. Each height falls back to a component tag when not
     * measured. For example, 2000 − 180 − 200 − 270 = 1350. With fromTopOffset the bottom bar is
     * not subtracted, and in PRE_POSITION the main container's tag height is used on its own.
     */
    private int computeDragThreshold(View fullMenuContainer, View upperComponentContainer,
                                     View crewGroups, View bottomView, View bottomComponent,
                                     View upperComponent, boolean fromTopOffset) {
        if (fromTopOffset) {
            return fullMenuContainer.getMeasuredHeight() - getTopOffset()
                    - getMeasuredOrTagHeight(crewGroups, upperComponent);
        } else {
            return positionType != DragPosition.PRE_POSITION
                    ? fullMenuContainer.getMeasuredHeight() - getTopOffset()
                    - getMeasuredOrTagHeight(crewGroups, upperComponent)
                    - getMeasuredOrTagHeight(bottomView, bottomComponent)
                    : getMeasuredOrTagHeight(upperComponentContainer);
        }
    }

    private void resetDragState() {
        // −1 is the sentinel handleMove checks to ignore the rest of a gesture that has already
        // finished.
        lastY = -1;
        dragActive = false;
        moveDirection = MoveDirection.NONE;
        velocity = 0;
    }

    /**
     * As called, contentContainer is the main view container, topView is the top container,
     * bottomComponent is info.upperComponent and upperComponent is info.bottomComponent. The top
     * line is checked before the threshold, so a move crossing both counts as opened.
     */
    private void handleMove(MotionEvent event, View contentContainer, View topView, View bottomComponent,
                            View upperComponent, DragTouchInfo info, MenuActionListener listener) {
        if (lastY == -1)
            return;
        // Reaching the top opens the menu at once and drops the tracker and drag state, so the
        // release that follows finds dragActive false and decides nothing.
        if (isDraggedUp(event, contentContainer)) {
            notifyDragEndedOpen(listener);
            recycleVelocityTracker();
            resetDragState();
            return;
        }

        if (isDraggedDown(event, contentContainer)) {
            notifyDragFinishedClosed(listener);
            recycleVelocityTracker();
            resetDragState();
            return;
        }

        moveDrag(event, contentContainer, topView, bottomComponent, upperComponent, info);
    }

    private void moveDrag(MotionEvent event, View bottomComponent, View upperComponent,
                          View bottomView, View upperComponentIfNotMainMenu, DragTouchInfo info) {
        // The main container is resized before the alphas are computed, and lastY is updated last
        // so both steps use the same delta.
        resizeViewByDrag(event, bottomComponent);
        updateViewAlphas(upperComponent, bottomComponent, bottomView, upperComponentIfNotMainMenu, info);
        lastY = (int) event.getRawY();
    }

    /**
     * The new height is the measured height plus the finger's upward travel, never below 0. For
     * example, 800 with lastY 1000 and rawY 960 gives 840.
     */
    private void resizeViewByDrag(MotionEvent event, View component) {
        int newHeight = Math.max(component.getMeasuredHeight()
                + (lastY - (int) event.getRawY()), 0);
        ViewGroup.LayoutParams layoutParams = component.getLayoutParams();
        layoutParams.height = newHeight;
        component.setLayoutParams(layoutParams);
        component.requestLayout();
    }

    /**
     * rawAlpha is headerOffset divided by the main container's top. For example, 150 / 600 = 0.25,
     * giving upAlpha 0.25 and downAlpha 0.75. The top container gets upAlpha, so it becomes opaque
     * as the main view's top nears the header line. A top of 0 with a positive offset gives
     * infinity, which is clamped to 1.
     */
    private void updateViewAlphas(View headerView, View mainView, View bottomView,
                                  View upperComponentIfNotMainMenu, DragTouchInfo info) {
        float height = mainView.getTop();
        float rawAlpha = (float) (headerOffset) / height;
        float upAlpha = Math.min(Math.max(rawAlpha, 0f), 1f);
        float downAlpha = 1f - upAlpha;
        // While moving in either direction the faded views follow downAlpha. Only with no
        // direction is the unclamped rawAlpha passed to computeProgress.
        float alphaVar = computeProgress(moveDirection == MoveDirection.MOVE_UP
                || moveDirection == MoveDirection.MOVE_DOWN ? downAlpha : rawAlpha);

        headerView.setAlpha(upAlpha);

        if (headerView.getVisibility() != View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
        }
        if (bottomView.getVisibility() != View.VISIBLE) {
            bottomView.setVisibility(View.VISIBLE);
        }

        bottomView.setAlpha(alphaVar);

        // mainView must be a ViewGroup. Here it is the main view container, whose first child is
        // the menu content.
        View childView = ((ViewGroup) mainView).getChildAt(0);

        // Outside the main menu, info.bottomComponent fades with the drag. Inside it, only the
        // extra group of a MainMenuView2 fades, and only when it is enabled and the detail pager
        // is not the content.
        if (info.notMainMenu) {
            if (upperComponentIfNotMainMenu.getVisibility() != View.VISIBLE) {
                upperComponentIfNotMainMenu.setVisibility(View.VISIBLE);
            }

            upperComponentIfNotMainMenu.setAlpha(alphaVar);
        } else {
            if (upperComponentIfNotMainMenu instanceof MainMenuView2 && info.showAdditionalGroup
                    && !(childView instanceof CrewGroupDetailInfoPagerView)) {
                View additionalGroup = ((MainMenuView2) upperComponentIfNotMainMenu).getAdditionalGroup();

                if (additionalGroup.getVisibility() != View.VISIBLE) {
                    additionalGroup.setVisibility(View.VISIBLE);
                }

                additionalGroup.setAlpha(alphaVar);
            }
        }

        // Moving up, the content is capped at 45% opacity (downAlpha 0.75 gives 0.3375). Moving
        // down, it reaches full opacity once upAlpha hits 0.85 (0.25 gives about 0.294).
        if (childView != null) {
            if (moveDirection == MoveDirection.MOVE_UP) {
                childView.setAlpha(Math.min(Math.max(downAlpha * 0.45f, 0), 1));
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                childView.setAlpha(Math.min(Math.max(upAlpha / 0.85f, 0), 1));
            }
        }
    }

    /**
     * From BOTTOM_POSITION this slides the whole menu up from off-screen and fades the content in,
     * and the listener waits for both. From other positions it shrinks the main container to
     * collapsedHeight; the listener runs once, when the first of its animators ends.
     */
    private void animateExpanded(PropertyAnimator.EndListener listener) {
        // Reset so that the end callbacks of this run may fire the listener.
        animating = false;
        if (positionType == DragPosition.BOTTOM_POSITION) {
            PropertyAnimator alphaAnimator = childView == null ? null
                    : new PropertyAnimator(childView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                    0, 1, 250);
            if (alphaAnimator != null)
                alphaAnimator.setEndListener(() -> onExpandAlphaEnd(alphaAnimator, listener));

            if (alphaAnimator != null)
                alphaAnimator.setInterpolator(interpolator);

            // The content is made transparent before the slide starts, so it fades in from nothing
            // instead of flashing at full opacity.
            if (childView != null)
                childView.setAlpha(0f);

            PropertyAnimator animator = new PropertyAnimator(allMenuContainer, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                    hiddenOffset, 0, 250);
            animator.setInterpolator(interpolator);
            animator.setEndListener(() -> onExpandMarginEnd(animator, listener));

            if (alphaAnimator != null) {
                animators.add(alphaAnimator);
                alphaAnimator.start();
            }

            animators.add(animator);
            animator.start();
            return;
        }

        // A 300 ms duration when leaving PRE_SCREEN, else 200 ms. The content fade uses the same
        // duration.
        int duration = previousState == State.PRE_SCREEN ? 300 : 200;
        fadeOutMainView(duration);

        PropertyAnimator animator = new PropertyAnimator(mainViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                mainViewContainer.getMeasuredHeight(), collapsedHeight, duration);
        animator.setInterpolator(interpolator);
        animator.setEndListener(() -> onPreScreenHeightEnd(animator, listener));
        animator.start();
        animators.add(animator);

        PropertyAnimator alphaAnimator = new PropertyAnimator(topViewContainer, ViewAnimationUtils.AnimatedProperty.ALPHA,
                0, 1, duration);
        alphaAnimator.setInterpolator(interpolator);
        alphaAnimator.setEndListener(() -> onPreScreenAlphaEnd(alphaAnimator, listener));
        alphaAnimator.start();
        animators.add(alphaAnimator);
    }

    /**
     * Reached through startTransition only with an empty list, so clearing it removes nothing in
     * that path.
     */
    private void animateMainScreen(PropertyAnimator.EndListener listener) {
        animating = false;
        animators.clear();

        // Coming from COLLAPSE, the whole menu slides back in from off-screen over 250 ms, with no
        // height changes.
        if (previousState == State.COLLAPSE) {
            PropertyAnimator animator = new PropertyAnimator(allMenuContainer, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                    hiddenOffset, 0, 250);
            animator.setInterpolator(interpolator);
            animator.setEndListener(() -> onMainScreenMarginEnd(animator, listener));
            animators.add(animator);
            animator.start();
            return;
        }

        // Otherwise the content fades over 200 ms while the main container shrinks to the header
        // gap and the bottom container moves to the bottom bar height, each over 100 ms. Their
        // callbacks do not wait for each other, so the first to finish fires the listener.
        fadeOutMainView(200);

        PropertyAnimator animator = new PropertyAnimator(mainViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                mainViewContainer.getHeight(), getTopOffset(), 100);
        animator.setInterpolator(interpolator);
        animator.setEndListener(() -> onMainScreenHeightEnd(animator, listener));
        animators.add(animator);

        PropertyAnimator alphaAnimator = new PropertyAnimator(bottomViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                bottomViewContainer.getHeight(), getBottomBarHeight(), 100);
        alphaAnimator.setInterpolator(interpolator);
        alphaAnimator.setEndListener(() -> onMainScreenBottomEnd(alphaAnimator, listener));
        animators.add(alphaAnimator);
        boolean ongoingOrder = OrderController.getInstance().isMultiAddressEnabled();

        // The crew-types container is resized to the footer's measured height only when crew types
        // are visible for the multi-address flag.
        if (CrewTypeManager.getInstance().isCrewTypesVisible(ongoingOrder)) {
            PropertyAnimator bottomAnimator = new PropertyAnimator(crewTypesViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                    crewTypesViewContainer.getHeight(), ViewAnimationUtils.measureHeight(footerView), 100);
            bottomAnimator.setInterpolator(interpolator);
            bottomAnimator.setEndListener(() -> onCrewTypesEnd(bottomAnimator, listener));
            animators.add(bottomAnimator);
            bottomAnimator.start();
        }

        animator.start();
        alphaAnimator.start();
    }

    /**
     * Fades the content from 1 to 0 and pushes the menu's bottom margin to hiddenOffset, both over
     * 250 ms. The listener runs after both have left the list.
     */
    private void animateCollapse(PropertyAnimator.EndListener listener) {
        animating = false;

        PropertyAnimator alphaAnimator = childView == null ? null
                : new PropertyAnimator(childView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, 250);
        if (alphaAnimator != null)
            alphaAnimator.setEndListener(() -> onCollapseAnimationEnd(alphaAnimator, listener));

        if (alphaAnimator != null)
            alphaAnimator.setInterpolator(interpolator);

        // Forced to 1 so the fade always starts from full opacity.
        if (childView != null)
            childView.setAlpha(1f);

        PropertyAnimator animator = new PropertyAnimator(allMenuContainer, ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, hiddenOffset, 250);
        animator.setInterpolator(interpolator);
        animator.setEndListener(() -> onCollapseMarginEnd(animator, listener));

        if (alphaAnimator != null) {
            animators.add(alphaAnimator);
            alphaAnimator.start();
        }

        animator.start();
        animators.add(animator);
    }

    private void animatePreScreen(PropertyAnimator.EndListener listener) {
        animating = false;

        // Runs only after MAIN_SCREEN, NONE or EXPANDED, with no animator active. Otherwise it
        // returns without animating, although state has already changed.
        if (mainViewContainer == null
                || (previousState != State.MAIN_SCREEN && previousState != State.NONE && previousState != State.EXPANDED)
                || !animators.isEmpty()) return;

        // A tag-only height, so a main container without a numeric tag is animated to 0.
        int preMainDistance = getMeasuredOrTagHeight(mainViewContainer);

        PropertyAnimator mainAnimator = new PropertyAnimator(mainViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                mainViewContainer.getHeight(), preMainDistance, 100);
        mainAnimator.setInterpolator(interpolator);
        mainAnimator.setEndListener(() -> onPreScreenMainEnd(mainAnimator, listener));
        animators.add(mainAnimator);

        PropertyAnimator topAnimator = new PropertyAnimator(bottomViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                bottomViewContainer.getHeight(), 0, 100);
        topAnimator.setInterpolator(interpolator);
        topAnimator.setEndListener(() -> onPreScreenBottomEnd(topAnimator, listener));
        animators.add(topAnimator);

        PropertyAnimator bottomAnimator = new PropertyAnimator(crewTypesViewContainer, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                crewTypesViewContainer.getHeight(), 0, 100);
        bottomAnimator.setInterpolator(interpolator);
        bottomAnimator.setEndListener(() -> onPreScreenCrewEnd(bottomAnimator, listener));
        animators.add(bottomAnimator);

        // All three resize over 100 ms and are already in the list when started. The listener
        // therefore waits until all three have ended.
        topAnimator.start();
        bottomAnimator.start();
        mainAnimator.start();
    }

    /**
     * As called, upperComponent is the main view container, bottomComponent is the crew-types
     * container and bottomView is the bottom container. These animators are not put in the
     * animators list, so cancelAnimations does not stop them and they do not block canAnimate.
     */
    private void animateFinish(MotionEvent motionEvent,
                               View fullContainer, View topView, View upperComponent, View bottomComponent,
                               View bottomView, MenuActionListener listener, int duration) {
        Context context = TaxophoneApplication.instance();
        // The menu settles open by animation only when MOVE_UP was chosen but the finger did not
        // reach the header line. A crossing is reported straight to the listener instead.
        boolean otherDirection = finishAction == FinishAction.MOVE_UP
                && !isDraggedUp(motionEvent, upperComponent);

        PropertyAnimator heightAnimator = null;
        ViewPropertyAnimator alphaAnimator = null;

        // Half the given duration, so the 200 passed from onTouchEvent gives 100 ms.
        int actionDuration = duration / 2;
        int menuHeight = fullContainer.getMeasuredHeight();
        int upperComponentHeight = upperComponent.getMeasuredHeight();
        int bottomComponentHeight = bottomComponent.getMeasuredHeight();
        int bottomViewHeight = bottomView.getMeasuredHeight();

        if (otherDirection) {
            int headerHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int radius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            // The open height is the menu height minus the small header, corner radius, crew-types
            // and bottom heights. One radius is added back when the detail pager is the content.
            // For example, 2000 − 168 − 48 − 200 − 270 = 1314, or 1362 with the pager.
            // upperComponent must be a FrameLayout for this cast.
            int to = menuHeight - headerHeight - radius - bottomComponentHeight - bottomViewHeight + ((((FrameLayout) upperComponent).getChildAt(0) instanceof CrewGroupDetailInfoPagerView) ? radius : 0);

            // The container only grows toward the open height. If it is already taller, nothing
            // animates and no callback fires.
            if (upperComponentHeight < to) {
                heightAnimator = new PropertyAnimator(upperComponent, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        upperComponentHeight, to, actionDuration);
                heightAnimator.setEndListener(() -> notifyListenerShown(listener));

                alphaAnimator = topView.animate().alpha(1).setDuration(actionDuration);
            }
        } else {
            // When settling down without crossing the threshold, the target is the menu height
            // minus the threshold, crew-types and bottom heights. For example, 2000 − 1350 − 200 −
            // 270 = 180. In PRE_POSITION the target is the main container's tag height, and it
            // only ever shrinks.
            if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDown(motionEvent, upperComponent)) {
                int to = positionType != DragPosition.PRE_POSITION ?
                        fullContainer.getMeasuredHeight() - pendingOffset - bottomComponentHeight - bottomViewHeight
                        : getMeasuredOrTagHeight(upperComponent);

                if (upperComponentHeight > to) {
                    heightAnimator = new PropertyAnimator(upperComponent, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                            upperComponentHeight, to, actionDuration);
                    heightAnimator.setEndListener(() -> notifyPositionChanged(listener));

                    alphaAnimator = topView.animate().alpha(0).setDuration(actionDuration);
                }
            } else if (finishAction == FinishAction.MOVE_UP) {
                if (listener != null) {
                    listener.onMenuOpened();
                }
            } else if (finishAction == FinishAction.MOVE_DOWN) {
                if (listener != null) {
                    listener.onMenuClosed();
                }
            }
        }


        if (heightAnimator != null) {
            heightAnimator.start();
        }
        if (alphaAnimator != null) {
            alphaAnimator.start();
        }
    }

    /**
     * state != previousState means each setState value runs at most one transition. The empty list
     * keeps a new transition from overlapping a running one.
     */
    private boolean canAnimate() {
        return allMenuContainer != null
                && topViewContainer != null
                && mainViewContainer != null
                && crewTypesViewContainer != null
                && bottomViewContainer != null
                && state != null
                && previousState != null
                && state != previousState
                && animators.isEmpty();
    }

    /**
     * 138 dp when payment is enabled and the session is ok, otherwise 90 dp, in pixels.
     */
    private int getBottomBarHeight() {
        return DisplayUtils.dpToPxInt(
                OrderController.getInstance().isPaymentEnabled()
                        && OrderController.getInstance().isSessionOk() ? 138 : 90);
    }

    private void onPreScreenHeightEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        // These callbacks do not wait for the other animator; the first to finish sets animating,
        // so the listener fires only once.
        if (listener == null || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPreScreenAlphaEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    /**
     * Waits for an empty list. In the COLLAPSE path this margin animator is the only entry.
     */
    private void onMainScreenMarginEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    /**
     * Like the pre-screen pair above, the MAIN_SCREEN resize callbacks do not check the list, so
     * the listener fires when the first resize ends.
     */
    private void onMainScreenHeightEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onMainScreenBottomEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onCrewTypesEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    /**
     * From here on, each callback waits until the list is empty. The listener then fires once,
     * after the last animator of its transition ends.
     */
    private void onPreScreenMainEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPreScreenBottomEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPreScreenCrewEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPeekHeightEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPeekAlphaEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPeekBottomEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onPeekButtonsEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onExpandAlphaEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onExpandMarginEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onCollapseAnimationEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void onCollapseMarginEnd(PropertyAnimator animator, PropertyAnimator.EndListener listener) {
        removeAnimator(animator);
        if (listener == null || !animators.isEmpty() || animating) return;
        animating = true;
        listener.onAnimationEnd();
    }

    private void fadeOutMainView(int duration) {
        // Skipped when there is no content or it is already fully transparent. While running, its
        // entry keeps the list non-empty, which delays the wait-for-all callbacks and canAnimate.
        if (childView == null || childView.getAlpha() == 0) return;
        PropertyAnimator alphaAnimator = new PropertyAnimator(childView, ViewAnimationUtils.AnimatedProperty.ALPHA,
                1, 0, duration);
        alphaAnimator.start();
        animators.add(alphaAnimator);
        alphaAnimator.setEndListener(() -> removeAnimator(alphaAnimator));
    }

    /**
     * Returns the tracker to the platform pool and nulls the field, so later moves stop feeding it
     * until the next press obtains one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void removeAnimator(PropertyAnimator animator) {
        // Called first in every end callback, so the isEmpty checks see this animator as finished.
        animators.remove(animator);
    }

    private static void notifyListenerShown(MenuActionListener listener) {
        if (listener != null) {
            listener.onMenuOpened();
        }
    }

    private void notifyDragFinishedClosed(MenuActionListener listener) {
        if (listener != null) {
            listener.onMenuClosed();
        }
    }

    private void notifyDragStarted(MenuActionListener listener) {
        if (!dragActive) {
            dragActive = true;
            if (listener != null) {
                listener.onDragStarted();
            }
        }
    }

    private void notifyDragEndedOpen(MenuActionListener listener) {
        if (listener != null)
            listener.onMenuOpened();
    }

    /**
     * Reports a settle-down finish: onPreScreenShown in PRE_POSITION, otherwise onMenuClosed.
     */
    private void notifyPositionChanged(MenuActionListener listener) {
        if (listener == null) return;

        if (positionType == DragPosition.PRE_POSITION) {
            listener.onPreScreenShown();
        } else {
            listener.onMenuClosed();
        }
    }
}
