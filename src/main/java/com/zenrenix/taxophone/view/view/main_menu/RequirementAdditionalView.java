/*
 * Hosts either a comment view or a phone view in one container and turns a back press into the
 * listener call that matches the hosted kind.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;

public class RequirementAdditionalView extends OverScrollContainer {
    public enum RequirementType {
        COMMENT, PHONE
    }

    private RequirementType requirementType;
    private RequirementListener listener;

    public RequirementAdditionalView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    public void setListener(RequirementListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttached() { /*nothing to do*/ }

    /**
     * The type follows the view's class. A view of any other class keeps the previous type but is
     * still shown in the root container.
     */
    public void setRequirementView(View requirementView) {
        if (requirementView != null) {
            if (requirementView instanceof MenuCommentView) requirementType = RequirementType.COMMENT;
            else if (requirementView instanceof PhoneToDialView)
                requirementType = RequirementType.PHONE;
            showInContainer(R.id.root, requirementView);
        }
    }

    /**
     * When a listener is set and the view is attached, back is consumed: a comment view asks for
     * the comment and a phone view reports done. With no known type nothing is called, but true is
     * still returned.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttached()) {
            if (requirementType == RequirementType.COMMENT) listener.onCommentRequested();
            else if (requirementType == RequirementType.PHONE) listener.onDone();
            return true;
        }
        return false;
    }

    public interface RequirementListener {
        void onCommentRequested();

        void onDone();
    }
}
