/*
 * Shows promo codes as cards with the code, its value, an expiry line and a remaining-uses
 * counter. The card whose code matches the selected one in PromotionRepository is highlighted. A
 * row fades in the first time a position higher than any seen so far is bound, tracked by
 * lastAnimatedPosition. setPromoCodes stores the list reference without notifying, and the context
 * given to the constructor is used to tint the card icon.
 */
package app.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.promotion.PromotionRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.recyclerdecor.BaseListAdapter;

import java.util.List;

public class PromoCodeAdapter extends BaseListAdapter {
    /**
     * Starts at -1 so position 0 animates on its first bind. It only grows, so binding 0, 1 and 2
     * fades each in, while rebinding 1 afterwards shows it at once with no fade.
     */
    private int lastAnimatedPosition = -1;
    private final Context context;
    /**
     * Package-private and null until setPromoCodes is called; getItemCount treats null as no rows.
     */
    List<PromoCode> promoCodes = null;

    public PromoCodeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only positions above the highest one animated so far fade from alpha 0 to 1, over 350 ms on
     * an accelerating curve.
     */
    private void animateAppearance(View view, int position) {
        if (position > this.lastAnimatedPosition) {
            view.setAlpha(0.0f);
            view.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setDuration(350L).start();
            this.lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        List<PromoCode> list = this.promoCodes;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PromoCodeViewHolder) holder, position);
    }

    /**
     * A null or empty list returns before binding; otherwise the position is expected to lie
     * within the list.
     */
    public void bindItem(PromoCodeViewHolder holder, int position) {
        List<PromoCode> list = this.promoCodes;
        if (list == null || list.isEmpty()) {
            return;
        }
        holder.bind(this.promoCodes.get(position), position);
        animateAppearance(holder.itemView, position);
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PromoCodeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promocode, parent, false));
    }

    public void setPromoCodes(List<PromoCode> newcodes) {
        this.promoCodes = newcodes;
    }

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        private final View background;
        private final TextView codePlaceholder;
        private final TextView codeView;
        private final TextView counterView;
        private final ImageView iconView;
        private final ViewGroup rootView;
        private final TextView untilView;
        private final TextView valueLabel;
        private final TextView valueView;

        public PromoCodeViewHolder(View itemRootView) {
            super(itemRootView);
            this.rootView = itemRootView.findViewById(R.id.root_view);
            this.background = itemRootView.findViewById(R.id.promo_code_background);
            this.codeView = itemRootView.findViewById(R.id.promo_code);
            this.codePlaceholder = itemRootView.findViewById(R.id.promo_code_placeholder);
            this.iconView = itemRootView.findViewById(R.id.promo_code_icon);
            this.valueView = itemRootView.findViewById(R.id.promo_value);
            this.valueLabel = itemRootView.findViewById(R.id.promo_value_label);
            this.untilView = itemRootView.findViewById(R.id.promo_until);
            this.counterView = itemRootView.findViewById(R.id.promo_counter);
        }

        /**
         * A null code returns with no view changed, so the row keeps what it showed before.
         */
        void bind(PromoCode code, int position) {
            if (code != null) {
                String selectedCodeRaw = PromotionRepository.getInstance().getSelectedPromoCode();
                // When no code is selected, the referral code is used for highlighting. If that is
                // null too, no row is highlighted.
                if (selectedCodeRaw == null || selectedCodeRaw.isEmpty()) {
                    selectedCodeRaw = PromotionRepository.getInstance().getReferralRaw();
                }
                PromoCodeAdapter.this.bindClick(this.rootView, position);
                this.iconView.setImageDrawable(BitmapUtils.getTintedDrawable(PromoCodeAdapter.this.context, R.drawable.icon_referral_code, R.color.accent));
                // A value that is null, empty or "0" counts as no value. Non-referral codes then
                // hide the value and its label with INVISIBLE, which keeps their space. Referral
                // codes instead show the repository's promo bonus cut to an int, so 150.75 shows
                // as "150".
                if (code.getValue() == null || code.getValue().isEmpty() || code.getValue().equals("0")) {
                    if (!code.getKind().equals("referral")) {
                        this.valueView.setText(null);
                        this.valueView.setVisibility(View.INVISIBLE);
                        this.valueLabel.setVisibility(View.INVISIBLE);
                    } else {
                        double promoBonusDouble = PromotionRepository.getInstance().getPromoBonus();
                        this.valueView.setText(String.valueOf((int) promoBonusDouble));
                        this.valueView.setVisibility(View.VISIBLE);
                        this.valueLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.valueView.setText(code.getValue());
                    this.valueView.setVisibility(View.VISIBLE);
                    this.valueLabel.setVisibility(View.VISIBLE);
                }
                // With an expiry string, the code and expiry go in their own views and the
                // placeholder leaves the layout with GONE. Without one, the code appears in the
                // placeholder, and the code and expiry views stay visible but empty.
                if (!TextUtils.isEmpty(code.getUntilString())) {
                    this.codeView.setText(code.getCode());
                    this.untilView.setText(code.getUntilString());
                    this.codeView.setVisibility(View.VISIBLE);
                    this.untilView.setVisibility(View.VISIBLE);
                    this.codePlaceholder.setText(null);
                    this.codePlaceholder.setVisibility(View.GONE);
                } else {
                    this.codePlaceholder.setText(code.getCode());
                    this.codePlaceholder.setVisibility(View.VISIBLE);
                    this.codeView.setText(null);
                    this.untilView.setText(null);
                    this.codeView.setVisibility(View.VISIBLE);
                    this.untilView.setVisibility(View.VISIBLE);
                }
                // The counter shows only when getLeft is above zero; zero or less hides it with
                // INVISIBLE.
                if (code.getLeft() > 0) {
                    this.counterView.setText(code.getLeftString());
                    this.counterView.setVisibility(View.VISIBLE);
                } else {
                    this.counterView.setText(null);
                    this.counterView.setVisibility(View.INVISIBLE);
                }
                this.valueLabel.setText(R.string.promocode_value_lable);
                // Matching ignores case, so a selected "abc" highlights the card for "ABC".
                if (selectedCodeRaw != null && selectedCodeRaw.equalsIgnoreCase(code.getCode())) {
                    this.background.setBackgroundResource(R.drawable.code_rounded_corners_background);
                } else {
                    this.background.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
                }
            }
        }
    }
}
