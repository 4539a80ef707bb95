/*
 * Runs the checkout page. onCreate checks for a country config, a positive amount from the intent
 * and at least one provider, and any failure reports through notifyPayFail and ends the page.
 * Otherwise it lists the country's providers and shows the email and phone fields that the
 * selected provider's field rules call for. The pay button validates those fields against the rule
 * regexes and hands them to ZePayManager.startPay. PayResultListener opens a follow-up activity by
 * result code and finishes this page, and SyncListener redraws the country view or shows a network
 * error after a config sync. openTime and the dialog flags go into the saved bundle, so a timeout
 * or open dialog carries across recreation. finish() and onDestroy() both detach the listeners
 * from the shared manager.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.ScreenAdapter;
import com.transsion.zepay.utils.StatusBarUtils;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import zp.FieldGroup;
import zp.FieldMatch;
import zp.FieldRule;
import zp.OrderInfo;
import zp.PayChannel;

/**
 * onClick handles the close button before it checks the config, so the exit dialog still opens
 * while no pay channels are loaded.
 */
public class PayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The dialog most recently created by showLoading. dismissLoading nulls it, so a second
     * dismiss does nothing.
     */
    private Dialog loadingDialog;
    private ZePay.IPayListener payListener;
    private RecyclingImageView countryImage;
    private ListView spList;
    private SpInfoAdapter spAdapter;
    private EditText accountInput, phoneInput;
    /**
     * The channel showCountry last drew. refreshCountry compares the manager's config to it by
     * reference and redraws only when it gets a different object.
     */
    private PayChannel currentPayMethod;
    /**
     * Read from the "amount" extra with a default of 0. Any value at or below zero ends the page
     * in onCreate.
     */
    private double amount = 0;
    private String cpOrderId = "";
    /**
     * Passed as the trade id when the user cancels from the exit dialog or the timeout dialog.
     */
    private long payTradeId = -1;
    private TextView phoneLabel, accountLabel, amountText, phoneCountryCode, spTitle, tvCurrency;
    private View countryCodeLayout, emailBkg, phoneBkg, phoneClear, emailClear, countryMore;
    /**
     * Set to the first creation time and restored from the bundle, so a recreated page does not
     * restart the countdown.
     */
    private long openTime = -1;
    private PayPopMenu countryPopup;
    /**
     * Shared by both inputs. It stays true until the first tap on either field, which is when the
     * payment-input page view opens. The exit paths use it to decide whether that view needs
     * closing. Picking a different provider sets it back to true.
     */
    private boolean inputNotTouched = true;

    /**
     * Copies the email text into PayGlobals.emailState on every change and shows the clear icon
     * only while the field has text.
     */
    private TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = accountInput.getText().toString();
            if (TextUtils.isEmpty(text)) {
                emailClear.setVisibility(View.GONE);
            } else {
                emailClear.setVisibility(View.VISIBLE);
            }
            // The whole current text is stored each time, not just the changed part.
            PayGlobals.emailState = text;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Mirrors the phone field into PayGlobals.phoneState and toggles its clear icon, the same way
     * the email watcher does.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = phoneInput.getText().toString();
            if (TextUtils.isEmpty(text)) {
                phoneClear.setVisibility(View.GONE);
            } else {
                phoneClear.setVisibility(View.VISIBLE);
            }
            PayGlobals.phoneState = text;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Masks uiMode down to its night bits. The result is true only for UI_MODE_NIGHT_YES, so both
     * "no" and "undefined" count as day mode.
     */
    private boolean isNightMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Sets a light status bar in the white page colour, then inflates the layout. In night mode it
     * switches the status bar to dark afterwards.
     */
    private void initViews() {
        DialogFactory.setLightStatusBar(getWindow(), true);
        DialogFactory.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_pay);
        if (isNightMode(this)) {
            StatusBarUtils.setDarkMode(this, true);
            StatusBarUtils.applyDarkBackground(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            lastModeIsBlack = isNightMode(this);
        }
        ZePayLogger.logger.d("onConfigurationChanged:currentNightMode:onCreate:" + lastModeIsBlack);
        ScreenAdapter.init(this.getApplication());
        ScreenAdapter.adaptDesign(this, 420.0F);
        // The default start time. A restored bundle overwrites it two lines below.
        openTime = System.currentTimeMillis();
        if (null != savedInstanceState) {
            openTime = savedInstanceState.getLong("openTime");
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            lastModeIsBlack = savedInstanceState.getBoolean("lastModeIsBlack");
            timeOutDialogShown = savedInstanceState.getBoolean("timeOverDialogShow");
        }
        try {
            PayGlobals.newEvent().setPageId("zp_payinit").putInt("exit", 0).trackPageView(false, "zp_payinit_pv");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The method page view is opened here. Every exit path below closes it by repeating the
        // call with false for the same page id.
        PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(true, "zp_paymethod_pv");
        // This check runs before initViews, so no layout is set when it fails. That is why
        // finish() must cope with a missing pay button.
        if (ZePayManager.getInstance().getCountryConfig() == null) {
            PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L,
                    "start pay: Because you chose the currency, please choose the right country code", "-1");
            finish();
            return;
        }
        initViews();
        // A missing extra gives 0, and the next check then rejects it.
        amount = getIntent().getDoubleExtra("amount", 0);
        cpOrderId = getIntent().getStringExtra("cp_order_id");

        // Each early exit reports failure code 1 with trade id -1 and returns. It does this before
        // any listener is registered, so finish() has nothing of this page to remove.
        if (amount <= 0) {
            ZePayLogger.logger.d("toast11");
            ZePayLogger.logger.d(getResources().getString(R.string.pay_amount_not_zero));
            PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L,
                    getResources().getString(R.string.pay_amount_not_zero), "-1");
            finish();
            return;
        }

        ZePayManager.getInstance().filterAvailableSps();

        if (ZePayManager.getInstance().getCountryConfig().getOrderInfos().size() == 0) {
            ZePayLogger.logger.d("toast12");
            ZePayLogger.logger.d(getResources().getString(R.string.zepay_no_sp_support));
            PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L,
                    getResources().getString(R.string.zepay_no_sp_support), "-1");
            finish();
            return;
        }

        TextView textView_term = findViewById(R.id.textView_term);
        textView_term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView_term.getPaint().setAntiAlias(true);
        textView_term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://cdn.terms.example/public/zepay-lancet/terms/index.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // The terms link stays visible only when the host package is one of the four listed and
        // the locale country is also "IN". Either check alone hides it.
        if (!getPackageName().equals("com.transsion.zepaydemo_test") && !getPackageName().equals("com.transsion.zepaydemo") && !getPackageName().equals("com.transsion.XOSLauncher") && !getPackageName().equals("com.transsion.hilauncher")) {
            textView_term.setVisibility(View.INVISIBLE);
        }
        // Compares against the locale's country from getCountryCode. An empty country also hides
        // the link.
        if (!"IN".equals(getCountryCode(PayActivity.this))) {
            textView_term.setVisibility(View.INVISIBLE);
        }
        spList = findViewById(R.id.list_sp);
        countryImage = findViewById(R.id.imageView_country);
        phoneClear = findViewById(R.id.iv_account_clear);
        emailClear = findViewById(R.id.iv_email_clear);
        countryMore = findViewById(R.id.imageView_country_more);
        amountText = findViewById(R.id.textView_amount);
        tvCurrency = findViewById(R.id.textView_currency);
        phoneCountryCode = findViewById(R.id.tv_country_number);
        countryCodeLayout = findViewById(R.id.tv_country_number_line);
        spTitle = findViewById(R.id.textView3);
        phoneBkg = findViewById(R.id.v_phonenumber_bkg);
        emailBkg = findViewById(R.id.v_email_bkg);

        phoneLabel = findViewById(R.id.textView_account2);
        accountLabel = findViewById(R.id.textView_account);
        accountInput = findViewById(R.id.editText_account);
        // Email input type is set in code, which brings up an email keyboard layout.
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phoneInput = findViewById(R.id.editText_account2);
        amountText.setText(DialogFactory.formatAmount(amount));
        // A preset country hides the picker arrow, and onClick also ignores taps on the country
        // views.
        if (!TextUtils.isEmpty(ZePayManager.getInstance().getSelectedCountry())) {
            countryMore.setVisibility(View.GONE);
        }
        // The state listener holds this page only weakly. onDestroy and finish() set the manager's
        // listener back to null.
        ZePayManager.getInstance().setStateListener(new SyncListener(this));

        // No channels yet means the config sync is still pending. The loading dialog disables the
        // pay button until a SyncListener callback dismisses it.
        if (ZePayManager.getInstance().getConfigStore().getPayChannels().size() == 0) {
            showLoading(getString(R.string.pay_doing_init));
        }
        // The manager holds this listener. finish() or onDestroy() removes it again.
        payListener = new PayResultListener(this);
        ZePayManager.getInstance().addPayListener(payListener);

        bindListeners();
        scheduleTimeoutCheck();

        startGcTimer();
    }

    /**
     * Takes the first locale of the configuration's list on N and later, and the single deprecated
     * locale field before that. The result is the locale's country code, which can be empty.
     */
    public String getCountryCode(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getCountry();
    }

    /**
     * These keys must match the ones onCreate reads back. If one side is renamed, the restored
     * value silently falls back to the Bundle default.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("openTime", openTime);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack", lastModeIsBlack);
        outState.putBoolean("timeOverDialogShow", timeOutDialogShown);
    }

    private void bindListeners() {

        accountInput.addTextChangedListener(accountWatcher);

        phoneInput.addTextChangedListener(phoneWatcher);

        // Gaining focus swaps the two background drawables, so only the focused field looks
        // selected. Losing focus changes nothing, because the other field's gain handles it.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });

        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });

        // Returns false so the touch is not consumed and the EditText still places the cursor and
        // opens the keyboard.
        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The flag is shared with the email field, so only the first tap on either
                    // field logs the page view.
                    if (inputNotTouched) {
                        inputNotTouched = false;
                        PayGlobals.newEvent().setPageId("zp_paymentinput").putInt("exit", 0).trackPageView(true, "zp_paymentinput_pv");
                    }
                }
                return false;
            }
        });

        accountInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (inputNotTouched) {
                        inputNotTouched = false;
                        PayGlobals.newEvent().setPageId("zp_paymentinput").putInt("exit", 0).trackPageView(true, "zp_paymentinput_pv");
                    }
                }
                return false;
            }
        });
    }

    /**
     * Cancels the periodic GC timer, detaches watchers and focus listeners, and removes the
     * pending timeout. On a recreation onDestroy can run without finish(), so the manager
     * listeners are cleared here too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != gcTimer) {
            gcTimer.cancel();
        }
        gcTimer = null;
        if (null != phoneInput) {
            phoneInput.setOnFocusChangeListener(null);
            phoneInput.removeTextChangedListener(phoneWatcher);
            try {
                // getHandler returns null once the view is detached, so the call is wrapped and
                // its exception only printed.
                phoneInput.getHandler().removeCallbacks(timeoutCheck);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if (null != accountInput) {
            accountInput.setOnFocusChangeListener(null);
            accountInput.removeTextChangedListener(accountWatcher);
        }
        ZePayManager.getInstance().setStateListener(null);
        ZePayManager.getInstance().removePayListener(payListener);
        DialogFactory.release(this);
        // Only the exit and pending dialogs are held in fields. The timeout dialog is not kept, so
        // it cannot be dismissed here.
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (null != pendingDialog) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * Metrics are restored only on the first call, while the page is neither finishing nor
     * destroyed. It then cancels the timeout, closes the popup and loading dialog, detaches from
     * the manager, clears its cache and finishes.
     */
    @Override
    public void finish() {
        if (!this.isDestroyed() && !this.isFinishing()) {
            ScreenAdapter.applyMetrics(this);
        }
        if (null != accountInput && null != accountInput.getHandler()) {
            try {
                // Both inputs sit in the same window and share its handler, so removing the
                // runnable through accountInput cancels the one posted on phoneInput.
                accountInput.getHandler().removeCallbacks(timeoutCheck);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != countryPopup) {
            countryPopup.dismiss();
            countryPopup = null;
        }
        dismissLoading();
        ZePayManager.getInstance().setStateListener(null);
        ZePayManager.getInstance().clearCache();
        ZePayManager.getInstance().removePayListener(payListener);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView_close) {
            showExitDialog();
            return;
        }
        // While no channels are loaded, any tap other than close starts another sync and does
        // nothing else.
        if (ZePayManager.getInstance().getConfigStore() == null || ZePayManager.getInstance().getConfigStore().getPayChannels().size() == 0) {
            ZePayManager.getInstance().syncConfig();
            return;
        }

        if (v.getId() == R.id.view_country_more_click || v.getId() == R.id.imageView_country
                || v.getId() == R.id.textView_country || v.getId() == R.id.imageView_country_more) {
            if (!TextUtils.isEmpty(ZePayManager.getInstance().getSelectedCountry())) {
                return;
            } else {
                // The popup is built once with the current country list. onLoaded later refreshes
                // its items instead of rebuilding it.
                if (countryPopup == null) {
                    countryPopup = new PayPopMenu(this, ZePayManager.getInstance().getConfigStore().getCountries());
                }
                countryPopup.show(countryImage);
            }
        } else if (v.getId() == R.id.button_pay) {
            // The && stops at a failing email, so the phone field is not checked, shows no toast
            // and its error count does not rise. Example: a bad email and a bad phone add 1 to
            // emailErrors only.
            if (validateInput(accountInput, true) && validateInput(phoneInput, false)) {

                // Once both fields pass, the timeout is cancelled. This holds even if the
                // double-click guard then drops the tap.
                if (null != accountInput && null != accountInput.getHandler()) {
                    try {
                        accountInput.getHandler().removeCallbacks(timeoutCheck);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                if (PayActivity.isDoubleClick()) {
                    return;
                }
                // If the user never picked a provider, the provider click event is logged here for
                // the default selection, so each pay attempt has one.
                if (!spSelectedByUser) {
                    try {
                        PayGlobals.newEvent().setEvent("zp_paymethod_sp_cl").setPageId("zp_paymethod").putSpId(ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo().getSpId()).putOrder(cpOrderId).trackClick2(10438004);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showLoading(getString(R.string.pay_wait));
                // The phone sent to the server is the dial code without "+" joined to the typed
                // number, and the raw number follows as the last argument. Example: code "+12" and
                // input "3456" give "123456", and "3456" is passed separately.
                ZePayManager.getInstance().startPay(null, accountInput.getText().toString(),
                        phoneCountryCode.getText().toString().replace("+", "") + phoneInput.getText().toString(),
                        cpOrderId, amount, phoneInput.getText().toString());

                try {
                    PayGlobals.newEvent().setPageId("zp_paymentinput").putInt("exit", 0).trackPageView(false, "zp_paymentinput_pv");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // The error counts sent with the click are the failures since the last
                    // provider change. validateInput raises them and resetErrorCounts zeroes them.
                    ZePayLogger.logger.d("wm_email:" + emailErrors + ",,,wn_phone:" + phoneErrors);
                    PayGlobals.newEvent().setEvent("zp_paymethod_paybtn_cl")
                            .addCommonFields().putSpId(PayGlobals.selectedSpId)
                            .putDeviceInfo().putNetType().putResultCode("-1").putCountryCode(currentPayMethod.getCountryCode())
                            .putTime().putAmount(amount)
                            .putOrder(cpOrderId).putWnEmail(emailErrors).putWnPhone(phoneErrors)
                            .putPayStatus(-1)
                            .setPageId("zp_paymentinput")
                            .trackClick2(10438004);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.iv_email_clear) {
            // Clearing the text fires the watcher, which hides the clear icon and empties
            // PayGlobals.emailState.
            accountInput.setText("");
        } else if (v.getId() == R.id.iv_account_clear) {
            phoneInput.setText("");
        }
    }

    /**
     * The timeout comes from the first provider's timeoutSeconds. For example, 300 gives 300000
     * ms, counted from openTime, which a recreated page keeps. The check is posted on phoneInput
     * and removed in finish(), in onDestroy() and when pay is tapped.
     */
    private void scheduleTimeoutCheck() {
        OrderInfo firstSp = ZePayManager.getInstance().getCountryConfig().getOrderInfos().get(0);
        // If more time has passed than the limit, the delay comes out negative, and Handler runs
        // it without waiting. Example: a 300 s limit and a page restored 320 s after opening give
        // -20000, so the dialog shows at once.
        long timeout = firstSp.timeoutSeconds * 1000L - (System.currentTimeMillis() - openTime);
        phoneInput.postDelayed(timeoutCheck, timeout);
    }

    /**
     * Does nothing if the page is already finishing or destroyed. Any exception from showing the
     * dialog is caught and printed.
     */
    Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            try {
                showTimeOutDialog();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Called when the user switches provider, so error counts always describe the current
     * provider's fields.
     */
    private void resetErrorCounts() {
        emailErrors = 0;
        phoneErrors = 0;
        errorCount = 0;
    }

    /**
     * emailErrors and phoneErrors rise once per failed validateInput call. errorCount is only ever
     * zeroed.
     */
    int emailErrors = 0, phoneErrors = 0, errorCount = 0;

    /**
     * Wraps checkField and adds one to the matching counter when the field fails.
     */
    private boolean validateInput(EditText input, boolean isEmail) {
        boolean isOk = checkField(input, isEmail);
        if (isEmail) {
            if (!isOk) {
                emailErrors++;
            }
        } else {
            if (!isOk) {
                phoneErrors++;
            }
        }
        return isOk;
    }

    /**
     * A hidden (GONE) field always passes. Otherwise it uses the first field group of the rules
     * for the country and selected provider. A rule named "Email" (for email) or "Phone" (for
     * phone) passes only if its regex matches the whole text. An empty regex counts as a failure
     * and shows a toast. With no group or no rule of that name, it returns false without any
     * toast.
     */
    private boolean checkField(EditText input, boolean isEmail) {
        if (input.getVisibility() == View.GONE) {
            return true;
        }
        String text = input.getText().toString();
        if (null == text) {
            return false;
        }
        PayChannel method = ZePayManager.getInstance().getCountryConfig();
        if (null == method) {
            return false;
        }
        if (null == method.getSelectedOrderInfo()) {
            return false;
        }
        long spId = method.getSelectedOrderInfo().getSpId();
        FieldMatch match = ZePayManager.getInstance().getConfigStore().getFieldMatch(method.getCountryCode(), spId);
        // Only group 0 is consulted, even if the config has more groups.
        if (match.getFieldGroups().size() > 0) {
            FieldGroup f = match.getFieldGroups().get(0);
            List<FieldRule> rules = f.getRules();
            // The loop continues after a failed rule, so with several rules of the same name the
            // first one that matches wins. Each one that fails adds another toast. Example: regex
            // "[0-9]{4}" on "123" fails, shows the toast and returns false at the end.
            for (FieldRule rule : rules) {
                String fieldName = rule.getName();
                if (fieldName.equals("Email") && isEmail) {
                    String regx = rule.getRegex();
                    if (!TextUtils.isEmpty(regx)) {
                        Pattern pattern = Pattern.compile(regx);
                        Matcher matcher = pattern.matcher(text);
                        boolean matchOK = matcher.matches();
                        if (matchOK) {
                            return true;
                        }
                    }
                    // Stores the visible label of the field that failed in PayGlobals for later
                    // use.
                    PayGlobals.invalidFieldLabel = accountLabel.getText().toString();
                    ZePayLogger.logger.d("toast14");
                    Toast.makeText(this, this.getResources().getString(R.string.zepay_email_error), Toast.LENGTH_SHORT).show();
                } else if (fieldName.equals("Phone") && !isEmail) {
                    String regx = rule.getRegex();
                    if (!TextUtils.isEmpty(regx)) {
                        Pattern pattern = Pattern.compile(regx);
                        Matcher matcher = pattern.matcher(text);
                        boolean matchOK = matcher.matches();
                        if (matchOK) {
                            return true;
                        }
                    }
                    PayGlobals.invalidFieldLabel = phoneLabel.getText().toString();
                    ZePayLogger.logger.d("toast15");
                    Toast.makeText(this, this.getResources().getString(R.string.zepay_phone_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when there is no config or the same object is already shown. This avoids
     * reapplying saved input over what the user typed when a sync returns an unchanged channel.
     */
    private void refreshCountry() {
        PayChannel method = ZePayManager.getInstance().getCountryConfig();
        if (null == method) {
            return;
        }
        if (method == currentPayMethod) {
            return;
        }
        currentPayMethod = method;
        showCountry(method);
    }

    /**
     * Draws the flag and country name, then sets the provider list height to the row count times
     * one item dimension, so all rows fit without scrolling. Example: three providers give three
     * item heights.
     */
    private void showCountry(PayChannel payMethod) {
        ZePayLogger.logger.d("showCountry.");
        TextView tvCountryName = findViewById(R.id.textView_country);
        payMethod.loadIcon(countryImage);
        tvCountryName.setText(payMethod.getCountryName());
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.pay_dimen_56);
        ViewGroup.LayoutParams listParams = spList.getLayoutParams();
        listParams.height = payMethod.getOrderInfos().size() * itemHeight;
        spList.setLayoutParams(listParams);
        // The first call creates the adapter and attaches the row click handler. With one provider
        // the list is disabled, so its row cannot be picked.
        if (null == spAdapter) {
            spAdapter = new SpInfoAdapter(this, payMethod);
            spList.setAdapter(spAdapter);
            if (spAdapter.getCount() == 1) {
                spList.setEnabled(false);
            }
            spList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (spAdapter.getCount() == 1) {
                        return;
                    }
                    if (null != spAdapter.getSelected()) {
                        // The new selection is written to the channel before restoreSavedAccount,
                        // because that method reads the channel's selected order info.
                        spAdapter.getSelected().selectOrderInfo(position);
                        spAdapter.notifyDataSetChanged();
                        restoreSavedAccount(spAdapter.getSelected());
                    }
                    // selectedIndex starts at 0, so tapping the already selected first row keeps
                    // error counts and the touch flag. Only a different row counts as a user
                    // change.
                    if (position != selectedIndex) {
                        selectedIndex = position;
                        inputNotTouched = true;
                        resetErrorCounts();
                        spSelectedByUser = true;
                        try {
                            PayGlobals.newEvent().setEvent("zp_paymethod_sp_cl").setPageId("zp_paymethod").putSpId(spAdapter.getItemAt(position).getSpId()).putOrder(cpOrderId).trackClick2(10438004);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // A later config reuses the existing adapter, points it at the new channel and enables
            // the list only when that channel has more than one provider.
            spAdapter.setSelected(payMethod);
            spList.setEnabled(spAdapter.getCount() != 1);
        }
        restoreSavedAccount(payMethod);
        // With zero providers the title keeps whatever visibility it already had.
        if (spAdapter.getCount() > 1) {
            spTitle.setVisibility(View.VISIBLE);
        } else if (spAdapter.getCount() == 1) {
            spTitle.setVisibility(View.GONE);
        }
        PayGlobals.newEvent()
                .putType(0)
                .putCountryCode(ZePayManager.getInstance().getCountryConfig().getCountryCode())
                .putInt("con_code", 0)
                .putState(0)
                .setEvent("zp_null_cfg_ep")
                .putOrder(cpOrderId)
                .putSpCount(spAdapter.getCount())
                .trackCommon2(10437006);
    }

    /**
     * The row last picked in the list. It is used only to tell a real change from a repeat tap.
     */
    private int selectedIndex = 0;
    /**
     * Set by the first real provider change. When it is still false, the pay tap logs the provider
     * click itself.
     */
    private boolean spSelectedByUser = false;

    /**
     * Returns the first rule whose name equals fieldName exactly, or null if there is none. The
     * comparison is case-sensitive, so "email" would not match.
     */
    private FieldRule findRule(FieldGroup group, String fieldName) {
        for (FieldRule rule : group.getRules()) {
            if (rule.getName().equals(fieldName)) {
                return rule;
            }
        }
        return null;
    }

    private void restoreSavedAccount(PayChannel payMethod) {
        OrderInfo orderInfo = payMethod.getSelectedOrderInfo();
        if (orderInfo == null) {
            return;
        }
        String email = "";
        String phone = "";
        // Saved as "email\tphone", keyed by country name and sp id
        String saved = SharedPreferencesUtil.getInstance("zepay_account_file").getString(payMethod.getCountryName() + orderInfo.getSpId());
        if (!TextUtils.isEmpty(saved)) {
            String[] cache = saved.split("\t");
            if (cache.length == 2) {
                email = cache[0];
                phone = cache[1];
            } else if (cache.length == 1) {
                email = cache[0];
            }
        }
        tvCurrency.setText(ZePayManager.getInstance().getCurrency());
        // The email text is set before the visibility decision. A hidden field keeps its text, but
        // checkField skips it because it is GONE.
        accountInput.setText(email);
        FieldMatch match = ZePayManager.getInstance().getConfigStore().getFieldMatch(payMethod.getCountryCode(), orderInfo.getSpId());
        // With no field group, the phone text, the field visibility and PayGlobals.selectedSpId
        // all stay as they were before this call.
        if (match.getFieldGroups().size() > 0) {
            FieldGroup f = match.getFieldGroups().get(0);
            FieldRule emailRule = findRule(f, "Email");
            if (emailRule != null) {
                accountInput.setHint(emailRule.getHint());
                accountLabel.setVisibility(View.VISIBLE);
                accountInput.setVisibility(View.VISIBLE);
                emailBkg.setVisibility(View.VISIBLE);
                emailClear.setVisibility(View.VISIBLE);
                accountInput.requestFocus();
                emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                if (!TextUtils.isEmpty(email)) {
                    accountInput.setSelection(email.length());
                }
            } else {
                accountLabel.setVisibility(View.GONE);
                accountInput.setVisibility(View.GONE);
                emailBkg.setVisibility(View.GONE);
                emailClear.setVisibility(View.GONE);
                accountInput.clearFocus();
            }

            phoneInput.setText(phone);
            FieldRule phoneRule = findRule(f, "Phone");
            if (phoneRule != null) {
                phoneInput.setHint(phoneRule.getHint());
                phoneLabel.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
                phoneBkg.setVisibility(View.VISIBLE);
                countryCodeLayout.setVisibility(View.VISIBLE);
                phoneClear.setVisibility(View.VISIBLE);
                if (accountInput.getVisibility() != View.VISIBLE) {
                    phoneInput.requestFocus();
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    if (!TextUtils.isEmpty(phone)) {
                        phoneInput.setSelection(phone.length());
                    }
                }
                phoneCountryCode.setVisibility(View.VISIBLE);
                // The dial code is shown with a leading "+". onClick strips it before startPay.
                phoneCountryCode.setText(String.format("+%s", payMethod.getDialCode()));
            } else {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
                phoneCountryCode.setVisibility(View.GONE);
                countryCodeLayout.setVisibility(View.GONE);
                phoneBkg.setVisibility(View.GONE);
                phoneClear.setVisibility(View.GONE);
                phoneInput.clearFocus();
            }

            if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                phoneClear.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(accountInput.getText().toString())) {
                emailClear.setVisibility(View.GONE);
            }
            PayGlobals.selectedSpId = orderInfo.getSpId();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit confirmation and consumes the key, so the page never closes straight
        // from back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both flags go into the saved bundle. onResume uses them to show a dialog again after a
     * day/night switch recreates the page.
     */
    private boolean exitDialogShown = false;
    private boolean timeOutDialogShown = false;

    /**
     * Has only an OK button, and touching outside does not dismiss it. OK reports a user cancel
     * with code -1, records exit reason 2, closes any exit dialog and finishes.
     */
    private void showTimeOutDialog() {
        timeOutDialogShown = true;
        new CommonDialog.CommonDialogBuilder(this).setSureColor(getResources().getColor(R.color.pay_sure_red_text)).setTitle(getString(R.string.pay_time_out))
                .setCanceledOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZePayManager.getInstance().notifyPayFail(-1, payTradeId,
                                PayActivity.this.getResources().getString(R.string.zepay_pay_cancel), "-1");
                        if (!inputNotTouched) {
                            PayGlobals.newEvent().setPageId("zp_paymentinput").putInt("exit", 2).trackPageView(false, "zp_paymentinput_pv");
                        }
                        PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 2).trackPageView(false, "zp_paymethod_pv");
                        timeOutDialogShown = false;
                        if (null != exitDialog) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        finish();
                    }
                }, getString(R.string.pay_ok)).create().show();
    }

    /**
     * Kept in fields so a later call, the sure and cancel buttons and onDestroy can dismiss it.
     */
    private CommonDialog.CommonDialogBuilder exitDialog;
    private CommonDialog.CommonDialogBuilder pendingDialog;

    /**
     * Any existing exit dialog is dismissed first, so only one is ever open. The flag is set
     * before showing so a recreation can show it again.
     */
    private void showExitDialog() {
        exitDialogShown = true;
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new CommonDialog.CommonDialogBuilder(this).setSureColor(getResources().getColor(R.color.pay_sure_red_text)).setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tracking failures are swallowed so the flag reset, the dismiss and
                        // finish() still run after the cancel report.
                        try {
                            ZePayManager.getInstance().notifyPayFail(-1, payTradeId,
                                    PayActivity.this.getResources().getString(R.string.zepay_pay_cancel), "-1");
                            if (!inputNotTouched) {
                                PayGlobals.newEvent().setPageId("zp_paymentinput").putInt("exit", 1).trackPageView(false, "zp_paymentinput_pv");
                            }
                            PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 1).trackPageView(false, "zp_paymethod_pv");
                        } catch (Exception ex) {
                        }
                        ZePayLogger.logger.d("ExitDialogOK");
                        exitDialogShown = false;
                        if (null != exitDialog) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        finish();
                    }
                }, getString(R.string.pay_ok)).setCancelButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialogShown = false;
                        ZePayLogger.logger.d("ExitDialogCancel");
                        if (null != exitDialog) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                    }
                }, getString(R.string.pay_cancel)).create();
        exitDialog.show();
    }

    /**
     * Both OK and the back key released report code 1 with the network error text and finish the
     * page.
     */
    private void showNetworkError() {
        new CommonDialog.CommonDialogBuilder(this).setSureColor(getResources().getColor(R.color.pay_sure_blue_text)).setTitle(getString(R.string.pay_check_network))
                .setCanceledOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
                        ZePayManager.getInstance().notifyPayFail(1, -1L, getResources().getString(R.string.zepay_net_error), "-1");
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            PayGlobals.newEvent().setPageId("zp_paymethod").putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
                            ZePayManager.getInstance().notifyPayFail(1, -1L, getResources().getString(R.string.zepay_net_error), "-1");
                            finish();
                        }
                        // Always returns false, so the dialog still handles the key its own way
                        // after this listener.
                        return false;
                    }
                }).create().show();
    }

    /**
     * Disables the pay button and shows a dialog that consumes every back key, so the user cannot
     * dismiss it. Only dismissLoading re-enables the button.
     */
    private void showLoading(String text) {
        findViewById(R.id.button_pay).setEnabled(false);
        loadingDialog = DialogFactory.createLoadingDialog(this, text);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        loadingDialog.show();
    }

    /**
     * Goes through runOnUiThread so any thread can call it. On the UI thread the body runs at
     * once.
     */
    private void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finish() can run before the layout is set, when there is no pay button yet.
                View payButton = findViewById(R.id.button_pay);
                if (null != payButton) {
                    payButton.setEnabled(true);
                }
                try {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Holds the page weakly, so the manager's reference to the listener does not keep a finished
     * page alive.
     */
    private static class PayResultListener implements ZePay.IPayListener {

        WeakReference<PayActivity> activityRef;

        PayResultListener(PayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPayResult(int code, String orderId, String message, double txAmount, String responseData) {
        }

        @Override
        public void onPayProcess(int code, String orderId, String message, double payFee) {

        }

        /**
         * Code 101 opens LoadingActivity and code 102 opens WebViewActivity. Both take "orderid"
         * from the JSON message, and 102 also takes "pay_web_data" and "pay_web_url" when present.
         * Example: {"orderid":"A1"} with 101 starts LoadingActivity with orderid "A1". Every code
         * ends by closing this page.
         */
        @Override
        public void onStart(int code, String orderId, String message) {
            PayActivity activity = activityRef.get();
            if (code == 101 && activity != null) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    intent.putExtra("orderid", jsonObject.getString("orderid"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (code == 102) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    if (jsonObject.has("pay_web_data")) {
                        intent.putExtra("pay_web_data", jsonObject.getString("pay_web_data"));
                    }
                    if (jsonObject.has("pay_web_url")) {
                        intent.putExtra("pay_web_url", jsonObject.getString("pay_web_url"));
                    }
                    intent.putExtra("orderid", jsonObject.getString("orderid"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            finishSafely();
        }

        /**
         * Skips a page that is already finishing, so finish() and its cleanup run at most once
         * from these callbacks.
         */
        private void finishSafely() {
            PayActivity activity = activityRef.get();
            if (activity != null && activity.isFinishing()) {
                return;
            }
            if (activity != null) {
                activity.dismissLoading();
                activity.finish();
            }
        }

        /**
         * Code 103 parses the message and opens ResultActivity with amount, both order ids and,
         * only when status is nonzero, the cause as "result". Every code then dismisses loading
         * and finishes the page.
         */
        @Override
        public void onPayFail(int code, String orderId, final String message) {

            PayActivity activity = activityRef.get();
            if (code == 103) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int status = jsonObject.getInt("status");
                    double amount = jsonObject.getDouble("amount");
                    String cpOrderId = jsonObject.getString("cpOrderId");
                    String resultOrderId = jsonObject.getString("orderId");
                    String cause = jsonObject.getString("message");
                    Intent intent = new Intent(activity, ResultActivity.class);
                    if (0 != status) {
                        intent.putExtra("result", cause);
                    }
                    intent.putExtra("amount_id", amount);
                    intent.putExtra("cp_order_id", cpOrderId);
                    intent.putExtra("order_id", resultOrderId);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (activity != null) {
                activity.dismissLoading();
            }
            finishSafely();
        }

    }

    /**
     * Static, so the double-click window is shared by every instance of this page.
     */
    private static long lastClickTime = 0L;

    // Treats a second click within 1.5 seconds as a double click
    public static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long duration = time - lastClickTime;
        // The first call sees a large duration and passes. A blocked click does not move
        // lastClickTime. Example: clicks at 0, 1000 and 1600 ms give pass, block and pass, because
        // the third is measured from 0.
        if (0 < duration && duration < 1500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Forwards the manager's sync outcomes to the page, ignoring them once the page is gone or
     * finishing.
     */
    private static class SyncListener implements ZePayManager.PayStateListener {
        WeakReference<PayActivity> activityRef;

        SyncListener(PayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReset() {

            PayActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // A reset dismisses loading, hides the country flag and name, disables pay and offers
            // only the network error dialog.
            activity.dismissLoading();
            TextView tvCountryName = activity.findViewById(R.id.textView_country);
            activity.countryImage.setVisibility(View.GONE);
            tvCountryName.setVisibility(View.GONE);
            Button pay = activity.findViewById(R.id.button_pay);
            pay.setEnabled(false);
            activity.showNetworkError();
        }

        @Override
        public void onUpdate() {
            ZePayLogger.logger.d("Sync success.");

            PayActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.dismissLoading();
            activity.refreshCountry();
        }

        @Override
        public void onLoaded(boolean hasConfig) {
            ZePayLogger.logger.d("Sync onRefresh");

            PayActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.dismissLoading();
            // Only a loaded config redraws the country and refreshes the open popup's items.
            // Without config the page just stops loading.
            if (hasConfig) {
                activity.refreshCountry();
                if (activity.countryPopup != null) {
                    activity.countryPopup.updateItems(ZePayManager.getInstance().getConfigStore().getCountries());
                }
            }
        }
    }

    private Timer gcTimer;

    // Requests a garbage collection every 5 seconds while the page is open
    private void startGcTimer() {
        if (null != gcTimer) {
            return;
        }
        gcTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
            }
        };
        // The first collection comes after 1000 ms and the rest every 5000 ms, on the Timer's own
        // thread until onDestroy cancels it.
        gcTimer.schedule(task, 1000, 5000);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated by this page pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each press outside the focused EditText, the keyboard closes. The event is still
        // dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEdit(v, ev)) {
                IBinder token = v.getWindowToken();
                hideKeyboard(token);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the focused EditText's box from its window location and size and reports true when
     * the touch lies outside it. The bounds are strict, so a touch on the edge counts as outside.
     * Example: left 40 and width 200 keep only x from just above 40 to just below 240 inside.
     */
    private boolean isTouchOutsideEdit(View v, MotionEvent event) {
        if (v != null && v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The night mode the page last saw. onResume compares against it to detect a switch.
     */
    private boolean lastModeIsBlack = false;

    @Override
    protected void onResume() {
        super.onResume();
        boolean isBlackMode = isNightMode(this);
        // Example: the exit dialog is open and day switches to night. The recreated page restores
        // the old mode and the flag, sees the mode differ here and shows the exit dialog again.
        if (lastModeIsBlack != isBlackMode) {
            lastModeIsBlack = isBlackMode;
            if (exitDialogShown) {
                showExitDialog();
            }
            if (timeOutDialogShown) {
                showTimeOutDialog();
            }
            ZePayLogger.logger.d("onConfigurationChanged:currentNightMode:" + isBlackMode + ",dialogStatus:Changed:" + exitDialogShown);
        }
    }
}
