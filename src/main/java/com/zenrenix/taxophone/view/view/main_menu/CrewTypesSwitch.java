/*
 * Three-button switch between auto, bus and special crew types that reports each new choice to a
 * SelectionListener. A tap goes through switchToAuto, switchToBus or switchToSpecial. Each acts
 * only when clicks are enabled, a listener is set, its button is shown and the choice differs from
 * the current one. It then stores the selection, notifies the listener, redraws through onAttached
 * and blocks further taps for 750 ms. Show flags and a selection set from outside take effect only
 * on the next onAttached.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class CrewTypesSwitch extends OverScrollContainer
{
    private ImageButton autoButton;
    private ImageButton busButton;
    private ImageButton specialButton;

    private SelectionListener listener;
    /**
     * Null until set or until the first switch. Since null matches no value, the first switch
     * always goes through, and onAttached leaves the icons untouched while it is null.
     */
    private Selection selection;

    /**
     * A hidden button also refuses switching, including through selectBus.
     */
    private boolean showUsual;
    private boolean showBus;
    private boolean showSpecial;

    /**
     * Cleared at the start of every accepted switch and set again 750 ms later by
     * postEnableClicks. A second tap 300 ms after the first is ignored; one at 800 ms is handled.
     */
    private boolean clickEnabled = true;


    public CrewTypesSwitch (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    public void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }


    public void setSelection(Selection selection)
    {
        this.selection = selection;
    }


    public void setShowBus(boolean showBus)
    {
        this.showBus = showBus;
    }


    public void setShowSpec(boolean showSpecial)
    {
        this.showSpecial = showSpecial;
    }


    public void setShowUsual(boolean showUsual)
    {
        this.showUsual = showUsual;
    }


    private void switchToAuto()
    {
        if (clickEnabled && listener != null && showUsual)
        {
            if (selection != Selection.AUTO)
            {
                clickEnabled = false;
                selection = Selection.AUTO;

                listener.onAutoSelected();

                // Redraws button visibility and icons for the selection just stored.
                onAttached();
                postEnableClicks();
            }
        }
    }


    private void switchToBus()
    {
        if (clickEnabled && listener != null && showBus)
        {
            if (selection != Selection.BUS)
            {
                clickEnabled = false;
                selection = Selection.BUS;

                listener.onBusSelected();

                onAttached();
                postEnableClicks();
            }
        }
    }


    private void switchToSpecial()
    {
        if (clickEnabled && listener != null && showSpecial)
        {
            if (selection != Selection.SPECIAL)
            {
                clickEnabled = false;
                selection = Selection.SPECIAL;

                listener.onSpecialSelected();

                onAttached();
                postEnableClicks();
            }
        }
    }


    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_types_switch, this, true);

        findButtons();
        setClickListeners();
    }


    private void setClickListeners()
    {
        autoButton.setOnClickListener(this::onAutoClicked);
        busButton.setOnClickListener(this::onBusClicked);
        specialButton.setOnClickListener(this::onSpecialClicked);
    }


    private void findButtons()
    {
        autoButton = findViewById(R.id.crew_types_switch_auto);
        busButton = findViewById(R.id.crew_types_switch_bus);
        specialButton = findViewById(R.id.crew_types_switch_spec);
    }


    private void onAutoClicked(View view)
    {
        switchToAuto();
    }


    private void onBusClicked(View view)
    {
        switchToBus();
    }


    private void onSpecialClicked(View view)
    {
        switchToSpecial();
    }


    private void enableClicks()
    {
        clickEnabled = true;
    }


    // Повторные нажатия разрешаются только через 750 мс.
    private void postEnableClicks()
    {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread that delivers clicks.
        Handler handler = new Handler();

        handler.postDelayed(this::enableClicks, 750);
    }


    /**
     * The selected button gets the selection background and an accent-tinted icon; the other two
     * lose their background (resource 0) and get white icons.
     */
    private void updateSelectionIcons()
    {
        if (selection == null)
        {
            return;
        }

        switch(selection)
        {
            case AUTO:

                autoButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                busButton.setBackgroundResource(0);
                specialButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_auto));
                busButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_bus, R.color.white));
                specialButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_spec, R.color.white));

                break;

            case BUS:

                busButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                specialButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_bus));
                specialButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_spec, R.color.white));

                break;

            case SPECIAL:

                specialButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                busButton.setBackgroundResource(0);

                autoButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_crew_types_switch_bus, R.color.white));
                specialButton.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_crew_types_switch_spec));

                break;

            default:

                break;
        }
    }


    private void updateButtonVisibility()
    {
        // GONE takes a hidden button out of the layout instead of leaving a gap.
        autoButton.setVisibility(showUsual ? VISIBLE : GONE);
        busButton.setVisibility(showBus ? VISIBLE : GONE);
        specialButton.setVisibility(showSpecial ? VISIBLE : GONE);
    }


    @Override public void onAttached()
    {
        updateButtonVisibility();
        updateSelectionIcons();
    }
    
    
    /**
     * Chooses bus from code under the same guards as a tap. It does nothing while bus is hidden,
     * no listener is set, bus is already selected or the 750 ms block is running.
     */
    public void selectBus()
    {
        switchToBus();
    }


    public enum Selection
    {
        AUTO,

        BUS,

        SPECIAL
    }


    /**
     * Called once per accepted switch, after the new selection is stored and before the view
     * redraws.
     */
    public interface SelectionListener
    {
        void onBusSelected();


        void onAutoSelected();


        void onSpecialSelected();
    }
}
