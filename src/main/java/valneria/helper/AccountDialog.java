/*
 * Builds and runs a modal dialog that creates or edits an account row. show2 inflates the form,
 * wires the two spinners, the icon view and the initial-money field, and, when editing, loads the
 * account into the widgets through fillFields. The type spinner rebuilds the icon code list
 * through buildCodes, and both spinners call updateFields to switch the shared input boxes between
 * plain-account and Easy card labels. The type, card type, code list and icon index fields carry
 * state between the listeners and saveAccount. On OK, saveAccount validates the inputs, writes
 * through DatabaseHelper, mirrors the saved values into the passed account and reports through the
 * callback.
 */
package valneria.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;
import valneria.view.CalculatorPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles adding or editing account dialogs
 */
public class AccountDialog {
    /** Activity context */
    private Context context;
    
    /** Dialog view */
    private View dialogView;
    
    /** Account name input */
    private EditText nameInput;
    
    /** Account rate input */
    private EditText rateInput;
    
    /** Account memo input */
    private EditText memoInput;
    
    /** Card number input (for easy card) */
    private EditText cardNumberInput;
    
    /** Card verify input (for easy card) */
    private EditText verifyInput;
    
    /** Initial money input */
    private EditText initInput;
    
    /** Input field labels */
    private TextView nameLabel, rateLabel, memoLabel, cardLabel, initLabel;
    
    /** Account icon view */
    private ImageView iconView;
    
    /** Account type spinner */
    private Spinner accountTypeSpinner;
    
    /** Card type spinner (for easy card) */
    private Spinner cardTypeSpinner;
    
    /** Current account type */
    private AccountType accountType = AccountType.Cash;
    
    /** Current card type (for easy card) */
    private CardType cardType = CardType.Easy;
    
    /** Available account codes for current type */
    private ArrayList<String> accountCodes = null;
    
    /** Currently selected account code index */
    private int selectedIndex = 0;
    
    /** Whether first account type selection */
    private boolean firstSelection = true;
    
    /**
     * Build account codes list based on account type
     * @param type Account type
     * @return List of account codes
     */
    private ArrayList<String> buildCodes(AccountType type) {
        // Codes are listed in the order the icon view cycles through them, and a code's position
        // in this list is what selectedIndex holds.
        ArrayList<String> list = new ArrayList<>();
        
        switch (type) {
            case Cash:
                list.add("m1");
                list.add("m2");
                break;
            case Asset:
                list.add("m3");
                list.add("m4");
                list.add("m6");
                list.add("m7");
                break;
            case ValueCard:
                list.add("m8");
                list.add("m9");
                list.add("m10");
                break;
            case Liabilities:
                list.add("m11");
                break;
        }
        
        return list;
    }
    
    /**
     * Find index of account code in current list
     * @param code Account code
     * @return Index of code
     */
    private int indexOfCode(String code) {
        // Returns the last position whose code matches ignoring case, or 0 when none matches. A
        // code missing from the current type's list, such as m5, which typeOfCode files under
        // ValueCard, therefore leaves the index at the first entry. accountCodes must already be
        // built.
        int index = 0;
        for (int lv = 0; lv < accountCodes.size(); lv++) {
            if (accountCodes.get(lv).equalsIgnoreCase(code)) {
                index = lv;
            }
        }
        return index;
    }
    
    /**
     * Get account type from code
     * @param code Account code
     * @return Account type
     */
    private AccountType typeOfCode(String code) {
        AccountType acctype = AccountType.Cash;
        // Strips every 'm' and parses the rest, so 'm10' gives 10. A code that does not leave only
        // digits throws NumberFormatException, and a number with no case below keeps the Cash
        // default.
        int icode = Integer.valueOf(code.replace("m", ""));
        
        switch (icode) {
            case 1:
            case 2:
                acctype = AccountType.Cash;
                break;
            case 3:
            case 4:
            case 6:
            case 7:
                acctype = AccountType.Asset;
                break;
            case 8:
            case 9:
            case 10:
            // 5 is grouped with the ValueCard codes even though buildCodes never offers it, so an
            // account stored with m5 still opens as a ValueCard.
            case 5:
                acctype = AccountType.ValueCard;
                break;
            case 11:
                acctype = AccountType.Liabilities;
                break;
        }
        
        return acctype;
    }
    
    /**
     * Show account dialog
     * @param context Activity context
     * @param isNew Whether creating new account (true) or editing existing (false)
     * @param acc Account to edit
     * @param callback Data callback for results
     */
    public void show2(Context context, final boolean isNew, final Account2 acc, final DataLoader.DataCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The context is kept for the click and selection listeners and for fillFields and
        // saveAccount, which all read it.
        this.context = context;
        
        // The view is inflated with no parent, and the AlertDialog below takes it through setView.
        dialogView = inflater.inflate(R.layout.accinput, null);
        
        // Find input views
        nameInput = (EditText) dialogView.findViewById(R.id.a_input1);
        rateInput = (EditText) dialogView.findViewById(R.id.a_input2);
        memoInput = (EditText) dialogView.findViewById(R.id.a_input3);
        // The card-number and verify fields are the same views as rate and memo (a_input2 and
        // a_input3). updateFields therefore only relabels those two boxes, and text written
        // through one field name appears under the other.
        cardNumberInput = (EditText) dialogView.findViewById(R.id.a_input2);
        verifyInput = (EditText) dialogView.findViewById(R.id.a_input3);
        initInput = (EditText) dialogView.findViewById(R.id.a_input_init);
        
        // Find labels
        nameLabel = (TextView) dialogView.findViewById(R.id.a_txt1);
        rateLabel = (TextView) dialogView.findViewById(R.id.a_txt2);
        memoLabel = (TextView) dialogView.findViewById(R.id.a_txt3);
        cardLabel = (TextView) dialogView.findViewById(R.id.a_txt5);
        initLabel = (TextView) dialogView.findViewById(R.id.a_txt_init);
        
        // Find spinners
        accountTypeSpinner = (Spinner) dialogView.findViewById(R.id.a_type);
        cardTypeSpinner = (Spinner) dialogView.findViewById(R.id.card_type);
        
        // Find icon view
        iconView = (ImageView) dialogView.findViewById(R.id.img_icon);
        
        // Setup spinner options
        final String[] accountTypeOptions = new String[] {
            context.getString(R.string.account_type1),
            context.getString(R.string.account_type2),
            context.getString(R.string.account_type3),
            context.getString(R.string.account_type4),
        };
        
        // Positions 0 to 2 here map to CardType Easy, OnePass and iCash in the card listener, and
        // the four account strings above map to AccountType positions 0 to 3. Both arrays must
        // therefore keep the enum order.
        final String[] cardTypeOptions = new String[] {
            context.getString(R.string.card_type1),
            context.getString(R.string.card_type2),
            context.getString(R.string.card_type3),
        };
        
        // Icon click handler
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // AppConfig is initialised on each click before getIconResId looks up the drawable
                // for the next code.
                AppConfig.init(context);
                // Advances to the next code and wraps. With the three ValueCard codes, index 2
                // becomes 3, which equals the size, so it returns to 0. accountCodes is only set
                // once the type listener or fillFields has run.
                selectedIndex++;
                
                if (selectedIndex >= accountCodes.size()) {
                    selectedIndex = 0;
                }
                
                iconView.setImageResource(AppConfig.getIconResId(context, accountCodes.get(selectedIndex), R.drawable.m1));
            }
        });
        
        // Init money input click handler
        initInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas are removed from the current text before it seeds the calculator,
                // matching saveAccount, which also strips them before parsing.
                CalculatorPopup.showCalculator(context, initInput.getText().toString().replace(",", ""), new CalculatorPopup.ResultCallback() {
                    public void onResult(double value) {
                        String result = "";
                        // Whole results drop the fraction, so 12.0 is written as "12" while 12.5
                        // stays "12.5".
                        if (value % 1 != 0) {
                            result = "" + value;
                        } else {
                            result = "" + (long)value;
                        }
                        initInput.setText(result);
                    }
                });
            }
        });
        
        // Setup account type spinner
        ArrayAdapter<String> accountTypeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, accountTypeOptions);
        accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        
        accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int pos, long arg3) {
                // The switch reads the spinner's own position rather than pos. Each case also
                // shows the card spinner only for ValueCard.
                switch (accountTypeSpinner.getSelectedItemPosition()) {
                    case 0: // Cash
                        accountType = AccountType.Cash;
                        cardTypeSpinner.setVisibility(View.GONE);
                        break;
                    case 1: // Asset
                        accountType = AccountType.Asset;
                        cardTypeSpinner.setVisibility(View.GONE);
                        break;
                    case 2: // Value Card
                        accountType = AccountType.ValueCard;
                        cardTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    case 3: // Liabilities
                        accountType = AccountType.Liabilities;
                        cardTypeSpinner.setVisibility(View.GONE);
                        break;
                }
                
                // The code list is rebuilt for the new type on every selection, including the
                // first. This is what gives the icon click handler and saveAccount a list to
                // index.
                accountCodes = buildCodes(accountType);
                
                // The first call leaves selectedIndex and the icon alone, so an edited account
                // keeps the icon fillFields set. Each later type change resets to the first code
                // of the new list; for example, Asset starts again at m3.
                if (!firstSelection) {
                    selectedIndex = 0;
                    iconView.setImageResource(AppConfig.getIconResId(context, accountCodes.get(selectedIndex), R.drawable.m1));
                } else {
                    firstSelection = false;
                }
                
                // updateFields reloads rate, memo or card values from acc on each type change, so
                // text typed into those boxes before switching is replaced by acc's values.
                updateFields(acc, accountType, cardType);
                
                // Update init money label
                if (accountType == AccountType.Liabilities) {
                    // Liabilities use the negative-balance label in red, and every other type uses
                    // the normal label in blue. saveAccount negates the amount entered for
                    // Liabilities, so the user types a positive number.
                    initInput.setHint(context.getString(R.string.accinp_mius_init));
                    initLabel.setText(context.getString(R.string.accinp_mius_init));
                    initLabel.setTextColor(context.getResources().getColor(R.color.red));
                } else {
                    initInput.setHint(context.getString(R.string.accinp_init));
                    initLabel.setText(context.getString(R.string.accinp_init));
                    initLabel.setTextColor(context.getResources().getColor(R.color.blue));
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        // Setup card type spinner
        ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cardTypeOptions);
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardTypeSpinner.setAdapter(cardTypeAdapter);
        
        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int pos, long arg3) {
                // Uses pos directly. Only three positions exist, matching the three CardType
                // values.
                switch (pos) {
                    case 0: // Easy Card
                        cardType = CardType.Easy;
                        break;
                    case 1: // One Pass
                        cardType = CardType.OnePass;
                        break;
                    case 2: // iCash
                        cardType = CardType.iCash;
                        break;
                }
                
                // Relabels the shared boxes for the chosen card type. updateFields only switches
                // to card labels when the account type is also ValueCard.
                updateFields(acc, accountType, cardType);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        // Fill fields if editing existing account
        if (!isNew) {
            // Runs after both listeners are attached, so the spinner selections fillFields makes
            // are reported to them as well.
            this.fillFields(acc);
        }
        
        // Build and show dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String title = isNew ? context.getString(R.string.acc_add) : context.getString(R.string.acc_edit);
        
        // setCancelable(false) blocks back-press and outside-touch dismissal, so the dialog closes
        // only through OK or Cancel. Cancel reaches the callback through onCancelled only when it
        // is a LoadCallback.
        builder.setTitle(title)
               .setView(dialogView)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The positive button closes the dialog whatever saveAccount decides, so
                       // validation failures are reported with a separate alert and onFailed
                       // instead of keeping the form open.
                       saveAccount(isNew, acc, callback);
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (callback != null && callback instanceof DataLoader.LoadCallback) {
                           ((DataLoader.LoadCallback) callback).onCancelled();
                       }
                   }
               })
               .setCancelable(false)
               .show();
    }
    
    /**
     * Update fields based on account and card type
     * @param acc Account
     * @param type Account type
     * @param cardType Card type
     */
    private void updateFields(Account2 acc, AccountType type, CardType cardType) {
        // Set name input type
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        
        // Card labels are used only for an Easy card. OnePass and iCash fall into the standard
        // branch and keep the rate and memo fields.
        if (type == AccountType.ValueCard && cardType == CardType.Easy) {
            // Easy Card fields
            nameInput.setHint(R.string.plz_easycard_name);
            cardNumberInput.setHint(R.string.plz_easycard_no);
            verifyInput.setHint(R.string.plz_easycard_verify);
            
            nameLabel.setText(R.string.plz_easycard_name);
            rateLabel.setText(R.string.plz_easycard_no);
            memoLabel.setText(R.string.plz_easycard_verify);
            cardLabel.setVisibility(View.VISIBLE);
            
            // Because cardNumberInput and verifyInput are the rate and memo views, these lines
            // replace whatever rate or memo text was showing with acc's stored card number and
            // verify code.
            cardNumberInput.setText(acc.carrierNo);
            verifyInput.setText(acc.carrierCode);
            // The verify field is single-line text, and the other branch turns the same view back
            // into a memo of two to four lines.
            verifyInput.setInputType(InputType.TYPE_CLASS_TEXT);
            verifyInput.setMaxLines(1);
        } else {
            // Standard account fields
            nameInput.setHint(R.string.accinp_acc);
            rateInput.setHint(R.string.accinp_rate);
            memoInput.setHint(R.string.accinp_memo);
            
            nameLabel.setText(R.string.accinp_acc);
            rateLabel.setText(R.string.accinp_rate);
            memoLabel.setText(R.string.accinp_memo);
            cardLabel.setVisibility(View.GONE);
            
            // acc must be non-null here even for a new account, since both branches read its
            // fields.
            rateInput.setText(acc.rate);
            memoInput.setText(acc.memo);
            memoInput.setMinLines(2);
            memoInput.setMaxLines(4);
            memoInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }
    
    /**
     * Fill fields with existing account data
     * @param acc Account to edit
     */
    private void fillFields(Account2 acc) {
        // Only the name is set directly. Everything else follows from the account's icon code,
        // which decides the type.
        nameInput.setText(acc.name);
        
        // Set account type
        accountType = typeOfCode(acc.icon);
        
        // Spinner positions follow AccountType order. Visibility is also set here so the card
        // spinner matches the type before any listener call.
        switch (accountType) {
            case Cash:
                accountTypeSpinner.setSelection(0);
                cardTypeSpinner.setVisibility(View.GONE);
                break;
            case Asset:
                accountTypeSpinner.setSelection(1);
                cardTypeSpinner.setVisibility(View.GONE);
                break;
            case ValueCard:
                accountTypeSpinner.setSelection(2);
                cardTypeSpinner.setVisibility(View.VISIBLE);
                break;
            case Liabilities:
                accountTypeSpinner.setSelection(3);
                cardTypeSpinner.setVisibility(View.GONE);
                break;
        }
        
        // Set card type for value cards
        if (accountType == AccountType.ValueCard) {
            // An empty card type on a ValueCard account is treated as an Easy card, and that
            // default is written back into acc itself.
            if (AppUtils.isEmpty(acc.cardType)) {
                acc.cardType = "[EasyCard]";
            }
            
            // Matching ignores case. A value other than the three tags leaves cardType at whatever
            // it held before and the card spinner unchanged.
            if (acc.cardType.equalsIgnoreCase("[EasyCard]")) {
                cardType = CardType.Easy;
                cardTypeSpinner.setSelection(0);
            } else if (acc.cardType.equalsIgnoreCase("[OnePass]")) {
                cardType = CardType.OnePass;
                cardTypeSpinner.setSelection(1);
            } else if (acc.cardType.equalsIgnoreCase("[iCash]")) {
                cardType = CardType.iCash;
                cardTypeSpinner.setSelection(2);
            }
        }
        
        // Runs with the type and card type just decided, so labels and field contents match the
        // stored account before the dialog appears.
        updateFields(acc, accountType, cardType);
        
        // Set icon
        accountCodes = buildCodes(accountType);
        // The icon shown is acc's own code, while selectedIndex is its place in the rebuilt list,
        // so the next click continues from there. For m5 the index is 0, and the next click shows
        // m9.
        iconView.setImageResource(AppConfig.getIconResId(context, acc.icon, R.drawable.m1));
        selectedIndex = indexOfCode(acc.icon);
        
        // Set initial money
        if (accountType == AccountType.Liabilities) {
            initInput.setHint(context.getString(R.string.accinp_mius_init));
            initLabel.setText(context.getString(R.string.accinp_mius_init));
            initLabel.setTextColor(context.getResources().getColor(R.color.red));
            
            // Liabilities are stored negative and shown positive, so a stored -500 is displayed as
            // 500 and negated again by saveAccount.
            float val = -acc.initMoney;
            initInput.setText(MoneyUtils.formatFloat(val));
        } else {
            initInput.setHint(context.getString(R.string.accinp_init));
            initInput.setText(MoneyUtils.formatFloat(acc.initMoney));
            initLabel.setText(context.getString(R.string.accinp_init));
            initLabel.setTextColor(context.getResources().getColor(R.color.blue));
        }
    }
    
    /**
     * Save account
     * @param isNew Whether creating new account
     * @param acc Account to edit (if not new)
     * @param callback Data callback for results
     */
    private void saveAccount(boolean isNew, Account2 acc, DataLoader.DataCallback callback) {
        String accountname = nameInput.getText().toString();
        String accountRate = rateInput.getText().toString();
        String accountMemo = memoInput.getText().toString();
        // The code saved is the number of the selected list entry. For example, index 1 of the
        // Asset list gives 4, which is stored as "m4".
        int code = Integer.valueOf(accountCodes.get(selectedIndex).replace("m", ""));
        boolean isEasycard = this.isEasyCard();
        // This holds the initial money text, which may still contain commas.
        String maxAmount = initInput.getText().toString();
        
        // Validate name
        if (AppUtils.isEmpty(nameInput.getText().toString())) {
            // An empty name stops the save before any database work, and a LoadCallback is told
            // through onFailed.
            DialogUtilis.showAlert(context, context.getString(R.string.alert_title), context.getString(R.string.in_account_hint));
            
            if (callback != null && callback instanceof DataLoader.LoadCallback) {
                ((DataLoader.LoadCallback) callback).onFailed();
            }
        } else {
            // The helper is created only after the name passes. Later failures return without
            // using it.
            DatabaseHelper dbh = new DatabaseHelper(context);
            
            // Parse and validate amount
            if (AppUtils.isEmpty(maxAmount)) {
                // A blank amount is stored as 0.
                maxAmount = "0";
            } else {
                // Commas are removed before the number check, so "1,200" is accepted as 1200.
                maxAmount = maxAmount.replace(",", "");
                
                if (!MoneyUtils.isNumber(maxAmount)) {
                    DialogUtilis.showAlert(context, context.getString(R.string.alert_title), context.getString(R.string.acc_errmsg_init));
                    
                    if (callback != null && callback instanceof DataLoader.LoadCallback) {
                        ((DataLoader.LoadCallback) callback).onFailed();
                    }
                    return;
                }
                
                if (accountType == AccountType.Liabilities) {
                    // For Liabilities the entered amount is negated and reformatted, so 300
                    // becomes -300. Other types keep the text as typed, minus commas.
                    float val = -Float.valueOf(maxAmount);
                    maxAmount = MoneyUtils.formatFloat(val);
                }
            }
            
            // Parse and validate rate
            if (accountType == AccountType.ValueCard && cardType == CardType.Easy) {
                // An Easy card has no rate, so 1 is forced whatever the shared box shows; at this
                // point that box holds the card number.
                accountRate = "1";
            } else {
                accountRate = rateInput.getText().toString();
            }
            
            // A blank rate also defaults to 1, and a non-numeric one aborts the save with the rate
            // error.
            if (AppUtils.isEmpty(accountRate)) {
                accountRate = "1";
            } else {
                if (!MoneyUtils.isNumber(accountRate)) {
                    DialogUtilis.showAlert(context, context.getString(R.string.alert_title), context.getString(R.string.acc_errmsg_rate));
                    
                    if (callback != null && callback instanceof DataLoader.LoadCallback) {
                        ((DataLoader.LoadCallback) callback).onFailed();
                    }
                    return;
                }
            }
            
            // Insert or update account
            if (isNew) {
                // There are three insert shapes. An Easy card packs the card number and tag into
                // one field, as "1234,[EasyCard]", with the verify code last. Other value cards
                // send only ",[OnePass]" or ",[iCash]" and an empty verify. Other types use the
                // shorter overload.
                if (accountType == AccountType.ValueCard) {
                    if (isEasycard) {
                        // The returned row id is narrowed to int and kept in acc.id, so listeners
                        // get the new account's key.
                        acc.id = (int) dbh.addAccount(nameInput.getText().toString(), "1", "", "m" + code, maxAmount, String.format("%s,%s", cardNumberInput.getText().toString(), "[EasyCard]"), verifyInput.getText().toString());
                        acc.carrierNo = cardNumberInput.getText().toString();
                        acc.carrierCode = verifyInput.getText().toString();
                        acc.cardType = "[EasyCard]";
                    } else {
                        // cardTypeStr stays null only for a card type with no case here. Easy
                        // never reaches this branch.
                        String cardTypeStr = null;
                        
                        switch (cardType) {
                            case OnePass:
                                cardTypeStr = String.format(",%s", "[OnePass]");
                                acc.cardType = "[OnePass]";
                                break;
                            case iCash:
                                cardTypeStr = String.format(",%s", "[iCash]");
                                acc.cardType = "[iCash]";
                                break;
                        }
                        
                        acc.id = (int) dbh.addAccount(nameInput.getText().toString(), accountRate, memoInput.getText().toString(), "m" + code, maxAmount, cardTypeStr, "");
                    }
                } else {
                    acc.id = (int) dbh.addAccount(nameInput.getText().toString(), accountRate, memoInput.getText().toString(), "m" + code, maxAmount);
                }
                // The new account is filled from what was saved, so the caller gets its id, name
                // and card.
                acc.name = nameInput.getText().toString();
                acc.icon = "m" + code;
                // Parses maxAmount as formatted above, so for Liabilities acc holds the negative
                // amount.
                acc.initMoney = Float.valueOf(maxAmount);
            } else {
                if (accountType == AccountType.ValueCard) {
                    if (isEasycard) {
                        // The id is passed as text. For an Easy card the stored rate and memo are
                        // fixed at "1" and empty.
                        dbh.updateAccount(Integer.toString(acc.id), nameInput.getText().toString(), "1", "", "m" + code, maxAmount, String.format("%s,%s", cardNumberInput.getText().toString(), "[EasyCard]"), verifyInput.getText().toString());
                        // The saved values are mirrored into acc so the caller sees them without
                        // reloading. acc.carrierNo and acc.carrierCode come from rateInput and memoInput because
                        // those are the card number and verify views.
                        acc.rate = "1";
                        acc.memo = "";
                        acc.carrierNo = rateInput.getText().toString();
                        acc.carrierCode = memoInput.getText().toString();
                        acc.cardType = "[EasyCard]";
                    } else {
                        String cardTypeStr = null;
                        
                        switch (cardType) {
                            case OnePass:
                                cardTypeStr = String.format(",%s", "[OnePass]");
                                acc.cardType = "[OnePass]";
                                break;
                            case iCash:
                                cardTypeStr = String.format(",%s", "[iCash]");
                                acc.cardType = "[iCash]";
                                break;
                        }
                        
                        dbh.updateAccount(Integer.toString(acc.id), nameInput.getText().toString(), accountRate, memoInput.getText().toString(), "m" + code, maxAmount, cardTypeStr, "");
                        acc.rate = accountRate;
                        acc.memo = memoInput.getText().toString();
                        // Accounts other than Easy cards keep no card number or verify code, so
                        // these are cleared in acc to match what was written.
                        acc.carrierNo = "";
                        acc.carrierCode = "";
                    }
                } else {
                    dbh.updateAccount(Integer.toString(acc.id), nameInput.getText().toString(), accountRate, memoInput.getText().toString(), "m" + code, maxAmount);
                    acc.rate = accountRate;
                    acc.memo = memoInput.getText().toString();
                    acc.carrierNo = "";
                    acc.carrierCode = "";
                }
                
                // Update account data
                acc.name = nameInput.getText().toString();
                acc.icon = "m" + code;
                
                // Balances are recalculated only when the initial amount changed, for example from
                // 0 to 500. acc is updated first and then passed to recalculateAccountMoney, so it
                // receives the new amount.
                float newAmount = Float.valueOf(maxAmount);
                if (newAmount != acc.initMoney) {
                    acc.initMoney = newAmount;
                    DBMethod dbm = new DBMethod();
                    dbm.recalculateAccountMoney(context, acc);
                }
            }
            
            // An AccountSaveListener gets isNew and acc, filled above for a new account. Any other
            // callback that is a LoadCallback gets the full account list reloaded from the database.
            if (callback != null) {
                // AccountSaveListener is checked first, so a callback implementing both interfaces
                // gets onSaved and no reload.
                if (callback instanceof DataLoader.AccountSaveListener) {
                    ((DataLoader.AccountSaveListener) callback).onSaved(isNew, acc);
                } else {
                    DBMethod dbm = new DBMethod();
                    // The account list is read again after the write, and onAdded receives it only
                    // when the callback is a LoadCallback.
                    List<Account2> accounts = dbm.getAccounts(context);
                    
                    if (callback != null && callback instanceof DataLoader.LoadCallback) {
                        ((DataLoader.LoadCallback) callback).onAdded(accounts);
                    }
                }
            }
        }
    }
    
    /**
     * Check if current selection is easy card
     * @return true if easy card is selected
     */
    private boolean isEasyCard() {
        // This is the same test updateFields and saveAccount use to pick the Easy card fields. It
        // reads the shared fields, so it reflects the spinners at the moment of saving.
        return accountType == AccountType.ValueCard && cardType == CardType.Easy;
    }
    
    /**
     * Account type enum
     */
    public enum AccountType {
        /**
         * Declaration order matches type spinner positions 0 to 3, which the listener and
         * fillFields rely on.
         */
        Cash,
        Asset,
        ValueCard,
        Liabilities
    }
    
    /**
     * Card type enum (for value cards)
     */
    public enum CardType {
        /**
         * Order matches card spinner positions 0 to 2. Each value pairs with the tag [EasyCard],
         * [OnePass] or [iCash] written to the database.
         */
        Easy,
        OnePass,
        iCash
    }
}
