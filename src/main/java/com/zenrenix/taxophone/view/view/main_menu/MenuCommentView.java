/*
 * Comment entry panel with a title and an edit field. Both the Done action and back presses end in
 * CommentListener.onCommentFinished. In UNCREATED_ORDER mode the field is filled from the
 * OrderController comment, in CREATED_ORDER mode from updatedOrder. Each attach refills the field,
 * sets the activity window to SOFT_INPUT_ADJUST_NOTHING, opens the keyboard if the view is shown
 * and sets the title. Detaching sets the window to SOFT_INPUT_ADJUST_PAN. The text is read back
 * trimmed through getOrderComment.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;

import app.widget.OverScrollContainer;

import app.order.OrderController;

import settings2.JaldaToRepository;

public class MenuCommentView extends OverScrollContainer
{
    @Nullable
    private CommentListener listener;

    private TextView titleView;
    private EditText commentInput;

    /**
     * Defaults to UNCREATED_ORDER; setWorkMode must run before onAttached, where fillComment reads
     * this field.
     */
    @NonNull
    private CommentMode commentMode = CommentMode.UNCREATED_ORDER;

    @Nullable
    private UpdatedOrder updatedOrder;


    public MenuCommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    public MenuCommentView(Context context)
    {
        super(context);

        initView();
    }


    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);

        titleView = findViewById(R.id.view_title);
        commentInput = findViewById(R.id.menu_comment);

        commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Visibility is decided once, here at construction; later changes to the phone or
        // destination flags do not update it.
        updateInputVisibility();
        setEditorActionListener();
    }


    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done is reported as handled even with no listener set; every other action returns false.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (listener != null)
            {
                listener.onCommentFinished();
            }

            return true;
        }

        return false;
    }


    private void fillComment()
    {
        if (commentMode == CommentMode.UNCREATED_ORDER)
        {
            commentInput.setText(OrderController.getInstance().getCommentText());
            // Puts the cursor after the text; getCommentText is read twice here and must not
            // return null.
            commentInput.setSelection(OrderController.getInstance().getCommentText().length());
        }
        else if (commentMode == CommentMode.CREATED_ORDER)
        {
            if (updatedOrder != null)
            {
                String comment = updatedOrder.getComment();

                if (comment != null)
                {
                    commentInput.setText(comment);
                    commentInput.setSelection(comment.length());

                    return;
                }
            }

            // With no order or a null comment the field is emptied rather than keeping the text of
            // an earlier attach.
            commentInput.setText(null);
        }
    }


    private void updateInputVisibility()
    {
        boolean isPhoneAllowed = OrderController.getInstance().isPhoneAllowed();
        boolean isUseDestinations = JaldaToRepository.getInstance().isUseDestinations();

        // Поле скрывается, только если оба признака выключены.
        int visibility = (isPhoneAllowed || isUseDestinations) ?
                View.VISIBLE :
                View.INVISIBLE;

        // INVISIBLE keeps the field's space in the layout, unlike GONE.
        commentInput.setVisibility(visibility);
        commentInput.setHint(R.string.finish_order_comment_hint);
    }


    private void showInputAdjustSoftInput()
    {
        Context context = getContext();

        // Only a MainActivity context has its window mode changed; any other context leaves soft
        // input as it is.
        if (context instanceof MainActivity)
        {
            AppCompatActivity activity = (AppCompatActivity)context;

            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }


    private void restoreSoftInputMode()
    {
        Context context = getContext();

        if (context instanceof MainActivity)
        {
            AppCompatActivity activity = (AppCompatActivity)context;

            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }


    public void setListener(@Nullable CommentListener listener)
    {
        this.listener = listener;
    }


    private void setEditorActionListener()
    {
        commentInput.setOnEditorActionListener(this::onEditorAction);
    }


    @Override public void onAttached()
    {
        fillComment();

        showInputAdjustSoftInput();

        // isShown is true only when this view and all its ancestors are visible, so a hidden panel
        // gets neither keyboard nor focus.
        if (isShown())
        {
            showKeyboard(commentInput);
            commentInput.requestFocus();
        }

        setHintTitle();
    }


    public String getOrderComment()
    {
        // Leading and trailing whitespace is removed, so a comment of only spaces comes back
        // empty.
        return commentInput.getText().toString().trim();
    }


    @Nullable
    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }


    public void clearComment()
    {
        commentInput.setText(null);
    }


    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }


    public boolean handleBackPress()
    {
        // Returns true only when attached with a listener, after asking it to finish the comment.
        if (listener != null && isAttached())
        {
            listener.onCommentFinished();

            return true;
        }

        return false;
    }


    @Override
    protected void onDetachedFromWindow()
    {
        // The window mode is restored before the superclass detach runs.
        restoreSoftInputMode();

        super.onDetachedFromWindow();
    }


    public void setHintTitle()
    {
        Resources resources = getResources();
        // The title reuses the hint string without its ellipsis, e.g. "Comment…" becomes
        // "Comment"; replaceAll treats the ellipsis as a plain character.
        String title = resources.getString(R.string.finish_order_comment_hint);

        if (title.contains("\u2026"))
        {
            title = title.replaceAll("\u2026", "");
        }

        titleView.setText(title);
    }


    public void setWorkMode(@NonNull CommentMode commentMode)
    {
        this.commentMode = commentMode;
    }


    public interface CommentListener
    {
        void onCommentFinished();
    }


    public enum CommentMode
    {
        UNCREATED_ORDER,

        CREATED_ORDER
    }

}
