/*
 * Confirmation over the shared two-button layout. Only the positive button reaches the listener;
 * cancel just closes through ChoiceDialog's empty onNegative.
 */
package app.dialog;

import com.zenrenix.taxophone.R;

/**
 * Asks before a card is deleted; the card id given to setCardId goes back to the listener.
 */
public class CardDeleteDialog extends ChoiceDialog {

    public interface CardDeleteListener {
        void onCardDeleteConfirmed(int cardId);
    }

    private CardDeleteListener listener;
    /**
     * Stays 0 until setCardId runs, so it must be set before OK can be pressed or the listener
     * receives 0.
     */
    private int cardId;

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.dialog_confirmation_title);
    }

    @Override
    protected CharSequence getMessageText() {
        return getText(R.string.dialog_card_delete_msg);
    }

    @Override
    protected int getPositiveText() {
        return R.string.app_ok;
    }

    @Override
    protected int getNegativeText() {
        return R.string.app_cancel;
    }

    @Override
    protected void onPositive() {
        if (listener != null) {
            listener.onCardDeleteConfirmed(cardId);
        }
    }
}
