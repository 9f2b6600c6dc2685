/*
 * Presents a phone-and-name form for choosing whom an order's driver should call, backed by a
 * decoro input mask built from AuthProvider's phone mask. Values come from OrderController's
 * uncreated order or from a supplied UpdatedOrder, depending on workMode, and edits are written
 * back to the same source as the user types. The mask callback keeps selectedPhone current and
 * syncs a list of family-member radio buttons. Tapping a member writes its phone and name into the
 * inputs, which re-enters the same watchers. onAttached fills the fields and shows the keyboard,
 * and the window attach and detach hooks pair the name watcher and restore the soft-input mode; a
 * contacts button asks for READ_CONTACTS through the hosting PermissionsActivity before launching
 * the system picker.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.widget.OverScrollContainer;
import app.order.OrderController;

import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;

import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import androidx.appcompat.content.res.AppCompatResources;

import ru.tinkoff.decoro.watchers.MaskFormatWatcher;
import ru.tinkoff.decoro.watchers.FormatWatcher;

import auth.AuthProvider;

import java.util.ArrayList;
import java.util.List;

import app.rx.schedulers.IoScheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import app.ui.employee.EmployeeRadioButton;

/**
 * Both constructors run init, so the layout and the mask exist as soon as the view is built; the
 * click listeners for the clear-phone and contacts buttons are only set once onAttached runs.
 */
public class PhoneToDialView extends OverScrollContainer {

    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput;
    private ImageButton clearPhoneButton;
    private ImageButton chooseContactsButton;
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private ImageButton clearNameButton;
    private TextView title;
    private TextView familyMembersTitle;
    private LinearLayout familyMembersContainer;
    private Group familyMembersGroup;
    private PhoneToDialListener listener;
    /**
     * Decides which order object each read and write targets; any other mode skips the name reads
     * and saves and yields an empty call-back phone.
     */
    private MenuCommentView.CommentMode workMode = MenuCommentView.CommentMode.UNCREATED_ORDER;
    /**
     * Holds the latest contacts-permission subscription; each new request overwrites it, and
     * detaching disposes only the one held here.
     */
    private Disposable permissionDisposable;
    /**
     * Source for CREATED_ORDER mode; it is stored by reference, so the passenger and phone edits
     * below change the caller's object.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Normalized form of the masked phone text, refreshed by the mask callback on every format;
     * employee radio buttons are checked by a case-insensitive comparison against it.
     */
    private String selectedPhone;
    private String passengerName;
    /**
     * Mirrors the radio buttons added to familyMembersContainer, in the same order, so selection
     * can be updated without walking the container's children.
     */
    private final List<EmployeeRadioButton> employeeViews = new ArrayList<>();
    /**
     * Created once in init, then added and removed with window attach and detach so the listener
     * is not registered twice.
     */
    private TextWatcher nameWatcher;

    /**
     * Routes a permission request through the host activity; a host that is not a
     * PermissionsActivity turns the request into a silent no-op.
     */
    private class ContactPickerLauncher {

        private PermissionsActivity getPermissionActivity() {
            Context context = getContext();
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity) context;
            }
            return null;
        }

        /**
         * On grant this re-enters pickContact, which now passes the permission check and opens the
         * picker; a denial does nothing further.
         */
        private void onPermissionResult(Boolean granted) {
            if (granted) {
                pickContact();
            }
        }

        private void logError(Throwable error) {
            AppLogger.getInstance().logException(error);
        }

        private void requestPermission() {
            PermissionsActivity permissionActivity = getPermissionActivity();
            if (permissionActivity == null) {
                return;
            }

            // The request is subscribed on the IO scheduler, but the result is observed on the
            // main thread because pickContact starts an activity.
            permissionDisposable = permissionActivity
                    .requestContactsPermission()
                    .subscribeOn(IoScheduler.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPermissionResult, this::logError);
        }
    }

    public PhoneToDialView(Context context) {
        super(context);
        init();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * When AuthProvider has no mask, the library's predefined Russian number slots are used;
     * otherwise HASH placeholders are swapped for UNDERSCORE so UnderscoreDigitSlotsParser reads
     * them as digit slots and every other character as fixed text.
     */
    private MaskFormatWatcher createPhoneFormatter() {
        String defaultPhone = AuthProvider.getInstance().getPhoneMask();

        Slot[] rules = (defaultPhone == null)
                ? PredefinedSlots.RUS_PHONE_NUMBER
                : new UnderscoreDigitSlotsParser()
                .parseSlots(defaultPhone.replace(PhoneNumberFormatter.HASH, PhoneNumberFormatter.UNDERSCORE));

        // A terminated mask refuses further input once every digit slot is filled.
        MaskFormatWatcher formatBinder = new MaskFormatWatcher(MaskImpl.createTerminated(rules));
        AuthProvider authProvider = AuthProvider.getInstance();
        formatBinder.setCallback(new FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String beforeFormat, String afterFormat) {
                // Returning false lets the watcher apply the formatting instead of cancelling it.
                return false;
            }

            @Override
            public void onTextFormatted(FormatWatcher state, String afterFormat) {
                String formattedText = authProvider.normalizePhone(afterFormat.trim());
                String s = authProvider.getPhoneMaskHead();
                String defaultPhone = authProvider.getPhoneMask();
                // A hint is chosen only when both the shown text and the mask are non-empty. Text
                // equal to the mask head gives the empty hint, a normalized number matching the
                // phone regexp gives the correct hint, and anything else gives the error with a
                // count of missing digits.
                if (!TextUtils.isEmpty(afterFormat) && !TextUtils.isEmpty(defaultPhone)) {
                    if (afterFormat.equals(s)) {
                        showEmptyNumberHint();
                    } else if (authProvider.isPhoneRegexpValid(formattedText)) {
                        showCorrectNumberHint();
                    } else {
                        showInvalidNumberError(afterFormat);
                    }
                }

                // This runs even when the hint branch is skipped, so selectedPhone always reflects
                // the field and the radio buttons are resynced on every edit, including
                // programmatic setText calls.
                selectedPhone = formattedText;
                updateEmployeeSelection();
            }

        });

        return formatBinder;
    }

    private void init() {
        // Inflation must come first because bindViews looks up children of the inflated layout,
        // and the phone input must be bound before setupPhoneInput installs the mask on it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, true);
        bindViews();
        setupNameField();
        setupPhoneInput();
        setupPhoneEditorAction();
        setupNameEditorAction();
        setupClearNameButton();

        if (nameWatcher == null) {
            nameWatcher = getNameChangeWatcher();
        }
    }

    private void bindViews() {
        title = findViewById(R.id.view_title);
        phoneLayout = findViewById(R.id.other_number_layout);
        phoneInput = findViewById(R.id.other_number);
        clearPhoneButton = findViewById(R.id.clear_phone);
        chooseContactsButton = findViewById(R.id.choose_contacts_phone);
        nameLayout = findViewById(R.id.other_name_layout);
        nameInput = findViewById(R.id.other_name);
        clearNameButton = findViewById(R.id.clear_name);
        familyMembersTitle = findViewById(R.id.family_members_title);
        familyMembersContainer = findViewById(R.id.family_members);
        familyMembersGroup = findViewById(R.id.family_members_group);
    }

    /**
     * Puts the mask prefix into the phone field as real text rather than as a hint, so the user
     * starts typing after it.
     */
    private void setDefaultPhoneHint() {
        if (phoneInput != null) {
            AuthProvider authProvider = AuthProvider.getInstance();
            String phoneMask = authProvider.getPhoneMaskHead();
            if (phoneMask != null) {
                // Keep only the part of the mask up to and including the opening bracket
                phoneMask = phoneMask.replaceAll("\\(.*", "\\(");

                TextView phoneNumberEditText = phoneInput;
                if (phoneNumberEditText != null) {
                    // Setting the text goes through the installed mask watcher, so onTextFormatted
                    // recomputes the hint and selectedPhone.
                    phoneNumberEditText.setText(phoneMask);
                    phoneInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    /**
     * Tints the contacts icon with the accent color while the phone field has focus and with the
     * disabled text color otherwise.
     */
    private void updateContactsIconTint(ImageButton button, View view, boolean hasFocus) {
        int colorRes = hasFocus ? R.color.accent : R.color.accent_button_disabled_text_color;
        Drawable icon = BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_contacts_phone, colorRes);
        button.setImageDrawable(icon);
    }

    private void onClearPhoneClicked(View view) {
        resetOrderPhone();
    }

    private void onChooseContactsClicked(View view) {
        pickContact();
    }

    private void onClearNameClicked(View view) {
        clearPassenger();
    }

    /**
     * Done is consumed even without a listener, so the keyboard's default Done handling does not
     * run; other actions return false and fall through.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) listener.onDone();
            return true;
        }
        return false;
    }

    /**
     * Same Done handling as the phone field, so finishing either field notifies the listener.
     */
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) listener.onDone();
            return true;
        }
        return false;
    }

    private void onEmployeeClicked(EmployeeRadioButton radioButton, ClientInfo.Employee employee, View view) {
        selectEmployee(radioButton, employee);
    }

    private void setupPhoneInput() {
        MaskFormatWatcher formatBinder = createPhoneFormatter();
        // Installing the watcher formats any text already in the field; moving the cursor to the
        // end afterwards keeps typing after the fixed prefix.
        formatBinder.installOn(phoneInput);

        if (phoneInput.getText() != null) {
            phoneInput.setSelection(phoneInput.getText().length());
        }
    }

    private void setupPhoneEditorAction() {
        phoneInput.setOnEditorActionListener(this::onPhoneEditorAction);
    }

    private void setupNameEditorAction() {
        nameInput.setOnEditorActionListener(this::onNameEditorAction);
    }

    private void setupClearNameButton() {
        clearNameButton.setOnClickListener(this::onClearNameClicked);
    }

    private void setupNameField() {
        nameLayout.setHelperText(getResources().getText(R.string.other_name_helper_text));
        nameLayout.setHint(R.string.other_name_hint);
    }

    /**
     * The focus listener replaces any earlier one on the field, and the icon shows its untinted
     * drawable until focus first changes.
     */
    private void setupContactsFocusTint(EditText inputField, ImageButton iconButton) {
        if (inputField == null || iconButton == null) {
            return;
        }

        iconButton.setImageResource(R.drawable.ic_contacts_phone);
        inputField.setOnFocusChangeListener((v, hasFocus) -> updateContactsIconTint(iconButton, v, hasFocus));
    }

    /**
     * Guarded so that a missing or already finished request is left alone.
     */
    private void disposePermissionRequest() {
        if (permissionDisposable != null && !permissionDisposable.isDisposed()) {
            permissionDisposable.dispose();
        }
    }

    /**
     * Only MainActivity hosts get their window mode changed; this puts back ADJUST_PAN when the
     * view leaves the window, undoing setSoftInputAdjustNothing.
     */
    private void restoreSoftInputMode() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * ADJUST_NOTHING stops the window from panning or resizing while the keyboard is open for this
     * view.
     */
    private void setSoftInputAdjustNothing() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    public void setListener(PhoneToDialListener listener) {
        this.listener = listener;
    }

    /**
     * Public refresh that reloads phone and name from the current order source and resyncs the
     * radio buttons; set workMode and updatedOrder first, since both reads branch on them.
     */
    public void updateFields() {
        fillCallBackPhone();
        updatePassengerName();
        updateEmployeeSelection();
    }

    /**
     * Reuses the resource string as a title with every ellipsis character removed.
     */
    public void setDescriptionTitle() {
        String description = getResources().getString(R.string.menu_select_other_phone_desc);
        if (description.contains("…")) {
            description = description.replaceAll("…", "");
        }
        title.setText(description);
    }

    /**
     * Skipped entirely when the view is not visible on screen, so listeners, focus, soft-input
     * mode and field contents are set up only for a shown view.
     */
    @Override
    public void onAttached() {
        if (!isShown()) {
            return;
        }
        clearPhoneButton.setOnClickListener(this::onClearPhoneClicked);
        chooseContactsButton.setOnClickListener(this::onChooseContactsClicked);
        // The focus tint is installed before requestFocus so the icon reflects the focused state
        // at once.
        setupContactsFocusTint(phoneInput, chooseContactsButton);
        phoneInput.requestFocus();
        setSoftInputAdjustNothing();
        // Filling the phone runs through the mask watcher, which sets selectedPhone before
        // updateFamilyMembers decides which radio button starts checked.
        fillCallBackPhone();

        if (isShown()) {
            onShown();
        }

        updatePassengerName();
        setDescriptionTitle();
        updateFamilyMembers();
    }

    // Shown on screen: the keyboard opens for the focused phone input.
    private void onShown() {
        showKeyboard(phoneInput);
    }

    /**
     * Both the container and employeeViews are cleared before rebuilding, so repeated attaches do
     * not duplicate members; non-family users or an empty list hide the whole group.
     */
    private void updateFamilyMembers() {
        List<ClientInfo.Employee> employees = getEmployeeList();
        if (isFamilySuperUser() && employees != null) {
            familyMembersGroup.setVisibility(View.VISIBLE);
            familyMembersTitle.setText(R.string.select_family_member_title);
            familyMembersContainer.removeAllViews();
            employeeViews.clear();
            addEmployeeViews(employees);
        } else {
            familyMembersGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when there is no client or the list is empty; a null list from the client is
     * passed through as null, so callers need only a null check.
     */
    private List<ClientInfo.Employee> getEmployeeList() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return null;
        }

        List<ClientInfo.Employee> employees = client.getEmployees();
        return employees == null || !employees.isEmpty() ? employees : null;
    }

    /**
     * Entity-type clients never count as family super users, whatever their family flag says.
     */
    private boolean isFamilySuperUser() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }
        if (client.isEntityClientType()) {
            return false;
        }

        return client.isFamilyAccountForSuperUser();
    }

    /**
     * Each button starts checked when its employee's phone equals selectedPhone, ignoring case,
     * and a click on it selects that employee.
     */
    private void addEmployeeViews(List<ClientInfo.Employee> employees) {
        if (employees == null || employees.isEmpty()) {
            return;
        }
        for (ClientInfo.Employee employee : employees) {
            EmployeeRadioButton employeeView = new EmployeeRadioButton(getContext());
            employeeView.setEmployee(employee);
            employeeView.setChecked(employee.getPhone().equalsIgnoreCase(selectedPhone));
            employeeView.setOnClickListener(view -> onEmployeeClicked(employeeView, employee, view));
            familyMembersContainer.addView(employeeView);
            employeeViews.add(employeeView);
        }
    }

    /**
     * Checks the tapped button, unchecks every other one and calls onAttached on each, then copies
     * the member's phone and name into the inputs. Those setText calls drive the mask callback and
     * the name watcher, which update selectedPhone and save the passenger name.
     */
    private void selectEmployee(EmployeeRadioButton selected, ClientInfo.Employee member) {
        if (member == null || selected == null) {
            return;
        }
        selected.setChecked(true);
        selected.onAttached();
        if (employeeViews != null && !employeeViews.isEmpty()) {
            for (EmployeeRadioButton employeeRadioButton : employeeViews) {
                if (employeeRadioButton != selected) {
                    employeeRadioButton.setChecked(false);
                    employeeRadioButton.onAttached();
                }
            }
        }
        fillFromEmployee(member);
    }

    /**
     * Unchecks every button without touching the inputs.
     */
    private void clearEmployeeSelection() {
        if (employeeViews == null || employeeViews.isEmpty()) {
            return;
        }
        for (EmployeeRadioButton employeeRadioButton : employeeViews) {
            employeeRadioButton.setChecked(false);
            employeeRadioButton.onAttached();
        }
    }

    /**
     * Any other work mode leaves both the field and passengerName unchanged; with the name watcher
     * attached, the setText below saves the same value back to the order.
     */
    private void updatePassengerName() {
        String passengerName = null;
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            passengerName = getPassengerName();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            passengerName = getPassengerNameForCreatedOrder();
        } else {
            return;
        }

        this.passengerName = passengerName;
        nameInput.setText(passengerName);
    }

    /**
     * Returns null when OrderController holds no uncreated order.
     */
    private String getPassengerName() {
        OrderController orderController = OrderController.getInstance();
        UncreatedOrder order = orderController.getUncreatedOrder();
        if (order != null) {
            return order.getPassengerName();
        }
        return null;
    }

    private String getPassengerNameForCreatedOrder() {
        if (updatedOrder != null) {
            return updatedOrder.getPassenger();
        }

        return null;
    }

    /**
     * Clears any error before showing the correct-number helper text.
     */
    private void showCorrectNumberHint() {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setErrorEnabled(false);
            phoneLayout.setError(null);
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            phoneLayout.setHelperTextColor(AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    private void showEmptyNumberHint() {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            phoneLayout.setHelperTextColor(AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    /**
     * The error string is formatted with AuthProvider's count of digits still missing from the
     * shown text.
     */
    private void showInvalidNumberError(String afterFormat) {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(false);
            phoneLayout.setHelperText(null);
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(
                    context.getString(
                            R.string.phone_to_dial_error_hint,
                            AuthProvider.getInstance().countMissingDigits(afterFormat)
                    )
            );
        }
    }

    /**
     * Shows the last digits of the call-back phone when there is one; an empty result puts the
     * mask prefix back instead of leaving the field blank.
     */
    private void fillCallBackPhone() {
        String phoneMask = AuthProvider.getInstance().takeLastDigits(getCallBackPhone());
        if (!TextUtils.isEmpty(phoneMask)) {
            phoneInput.setText(phoneMask);
        } else {
            setDefaultPhoneHint();
        }
    }

    /**
     * In CREATED_ORDER mode the order's phone is returned only when it differs from the user's own
     * number, so an order that calls the user back shows an empty field. Every case without a
     * phone yields an empty string, not null.
     */
    private String getCallBackPhone() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderController orderController = OrderController.getInstance();
            UncreatedOrder order = orderController.getUncreatedOrder();
            if (order != null) {
                return order.getPhoneToDial();
            }
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER && updatedOrder != null) {
            String defaultPhone = AuthProvider.getInstance().getPhoneNumber();
            if (updatedOrder.getPhoneToDial() != null && !updatedOrder.getPhoneToDial().equals(defaultPhone)) {
                return updatedOrder.getPhoneToDial();
            }
        }
        return "";
    }

    /**
     * onTextChanged saves each keystroke to the current order source, and afterTextChanged hides
     * the clear button while the name is empty.
     */
    private TextWatcher getNameChangeWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passengerName = s.toString();
                savePassengerName();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                clearNameButton.setVisibility(TextUtils.isEmpty(passengerName) ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * Writes passengerName to the uncreated order or to updatedOrder, depending on workMode; with
     * no target object the value stays only in the field.
     */
    private void savePassengerName() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder order =  OrderController.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setPassengerName(passengerName);
            }
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(passengerName);
            }
        }
    }

    /**
     * A null employee leaves both fields as they are.
     */
    private void fillFromEmployee(ClientInfo.Employee employee) {
        if (employee != null) {
            phoneInput.setText(employee.getPhone());
            nameInput.setText(employee.getName());
        }
    }

    /**
     * Does nothing when no phone has been formatted yet or no buttons exist, so those cases keep
     * the existing check states.
     */
    private void updateEmployeeSelection() {
        if (selectedPhone == null || selectedPhone.isEmpty()) return;
        if (employeeViews == null || employeeViews.isEmpty()) return;

        for (EmployeeRadioButton emp : employeeViews) {
            emp.setChecked(emp.getPhone().equalsIgnoreCase(selectedPhone));
            emp.onAttached();
        }
    }

    /**
     * Returns the normalized phone number, or null when nothing beyond the mask prefix was entered.
     */
    public String getPhoneNumber() {
        AuthProvider authProvider = AuthProvider.getInstance();
        if (selectedPhone != null) {
            // selectedPhone is overwritten with its trimmed, normalized form, so calling this
            // getter changes the stored value.
            selectedPhone = authProvider.normalizePhone(selectedPhone.trim());

            // For example, a mask head of "+1 (" becomes "+1" here, so a normalized phone equal to
            // "+1" means only the prefix was entered and null is returned.
            String s = authProvider.getPhoneMaskHead().replaceAll("\\(", "").trim();
            if (!TextUtils.isEmpty(selectedPhone) && selectedPhone.equals(s)) {
                return null;
            } else {
                return selectedPhone;
            }
        } else {
            return null;
        }
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Set this before onAttached or updateFields, because reads, saves and resets all branch on
     * it.
     */
    public void setWorkMode(MenuCommentView.CommentMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Moves the cursor past any existing text and registers the name watcher; each attach is
     * matched by the removal in onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (phoneInput.getText() != null) {
            phoneInput.setSelection(phoneInput.getText().length());
        }
        nameInput.addTextChangedListener(nameWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The permission request is disposed with a delay
        new Handler().postDelayed(this::disposePermissionRequest, 1000L);
        // The Handler above uses the main looper of the detaching thread, so disposal happens one
        // second after the view has gone, while the watcher is removed at once.
        if (nameWatcher != null) {
            nameInput.removeTextChangedListener(nameWatcher);
        }
        // Restores the window mode before the superclass finishes detaching.
        restoreSoftInputMode();
        super.onDetachedFromWindow();
    }

    /**
     * Clears the call-back phone in OrderController and, in CREATED_ORDER mode, on updatedOrder.
     * It then resets the field to the mask prefix, empties and saves the passenger name, and
     * unchecks every family member.
     */
    private void resetOrderPhone() {
        OrderController orderController = OrderController.getInstance();
        orderController.setPhoneToDial(null);

        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            orderController.setPhoneToDial(null);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(null);
            }
        }

        if (phoneInput != null) {
            setDefaultPhoneHint();
        }
        // With the name watcher attached, this setText already saves an empty name; the explicit
        // save below also covers the case where the watcher is detached.
        nameInput.setText(null);
        passengerName = null;
        savePassengerName();
        clearEmployeeSelection();
    }

    /**
     * Unlike resetOrderPhone, this clears the uncreated-order name through OrderController rather
     * than on the order object, and it leaves the phone untouched.
     */
    private void clearPassenger() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderController.getInstance().setPassengerName(null);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(null);
            }
        }

        nameInput.setText(null);
        passengerName = null;
    }

    /**
     * Without READ_CONTACTS, the request is started and this returns, and the grant callback calls
     * back in here. With permission, the system picker is limited to phone entries, and the host,
     * cast to AppCompatActivity, receives the chosen contact in its result callback under request
     * code 422.
     */
    private void pickContact() {
        if (!hasContactsPermission()) {
            ContactPickerLauncher launcher = new ContactPickerLauncher();
            launcher.requestPermission();
            return;
        }
        Context context = getContext();
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ((AppCompatActivity) context).startActivityForResult(pickIntent, 422);
    }

    /**
     * Checks whether READ_CONTACTS is currently granted, so a revoked permission sends pickContact
     * back to the request path.
     */
    private boolean hasContactsPermission() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clearing goes through the mask watcher, so the hint and selectedPhone are recomputed from
     * whatever text the mask leaves.
     */
    public void clearPhoneInput() {
        phoneInput.setText(null);
    }

    /**
     * Notified when the keyboard's Done action fires on either input.
     */
    public interface PhoneToDialListener {
        void onDone();
    }
}
