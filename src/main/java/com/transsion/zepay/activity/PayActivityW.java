/*
 * Shows a payment-method screen that collects an email and/or phone number for the chosen service
 * provider (SP) and starts a payment through the shared ZePayManager singleton. onCreate reads the
 * amounts from the intent and exits with a failure callback when config, amount or SPs are
 * missing; it then wires views, registers a SyncCallback and a PayListener with the manager, and
 * arms a timeout. SyncCallback fills in country and SP data as config syncs arrive through
 * refreshCountry, applyCountry and fillSavedAccount. Pressing pay validates the fields against the
 * SP's regex rules before calling startPayWithFee, and PayListener opens the next screen and
 * closes this one. Every exit route goes through finish, which unregisters the listeners and
 * clears the manager cache.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.core.utils.NetUtil;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.core.utils.ToastUtil;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.activity.CommonDialog.CommonDialogBuilder;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.ScreenAdapter;
import com.transsion.zepay.utils.StatusBarUtils;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONObject;

import zp.FieldGroup;
import zp.FieldRule;
import zp.OrderInfo;

/**
 * Implements OnClickListener, but no view in this class calls setOnClickListener(this), so onClick
 * only receives clicks routed to it from outside this class, such as android:onClick in the
 * layout.
 */
public class PayActivityW extends AppCompatActivity implements View.OnClickListener {

    /**
     * The three amounts are copied from intent extras in onCreate, are never changed afterwards,
     * and are passed unchanged to startPayWithFee.
     */
    double amountWithFee = 0;
    double amountWithoutFee = 0; //原始金额
    double feeAmount = 0; //手续费
    /**
     * Computed as amountWithFee + amountWithoutFee.
     */
    double amountSubtotal = 0; //不包含手续费小计
    /**
     * Computed as amountWithFee + amountWithoutFee + feeAmount. This is the value shown on screen,
     * checked to be above zero, and sent as the amount in the pay-click event.
     */
    double amountTotal = 0; //包含手续费

    /**
     * Caller's order id taken from the "cp_order_id" extra. It is attached to analytics events and
     * to the payment request.
     */
    private String cpOrderId = "";

    private ZePay.IPayListener payListener;
    private Dialog loadingDialog;

    private EditText etEmail;
    private EditText etPhone;
    private TextView tvCharge;
    private TextView tvAmount;
    private TextView tvChargeTip;
    private TextView tvCurrency;
    private RecyclingImageView imgCountry;
    private View ivAccountClear;
    private View ivEmailClear;
    private PayPopMenu countryPopup;
    private ListView listSp;
    private SpInfoAdapter spAdapter;
    private TextView tvCountryNumber;
    private View vCountryNumberLine;
    private TextView tvAccountLabel;
    private TextView tvSpTitle;
    private View vEmailBkg;
    private View vPhoneBkg;
    private TextView tvPhoneLabel;
    private View ivCountryMore;

    /**
     * Last config that applyCountry was run for. refreshCountry compares by reference, so the
     * layout is rebuilt only when the manager hands back a different object.
     */
    private zp.PayChannel selectedCountry;

    /**
     * Passed as the trade id to notifyPayFail when the user cancels or the timeout fires.
     */
    private long payTradeId = -1;
    /**
     * Wall-clock start of the payment window. It survives recreation through the saved-state
     * bundle, so the timeout counts from the first open rather than from the latest onCreate.
     */
    private long openTime = -1;

    /**
     * 第1次输入
     */
    private boolean firstInput = true;


    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK so only the night bits are compared. Other uiMode bits,
     * such as the device type, do not affect the result.
     */
    private boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Sets a light status bar and white status-bar color before inflating the layout. In night
     * mode it then switches the status bar to dark styling.
     */
    private void initViews() {

        DialogFactory.setLightStatusBar(getWindow(), true);
        DialogFactory.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_pay_wu);

        if (isNightMode(this)) {
            StatusBarUtils.setDarkMode(this, true);
            StatusBarUtils.applyDarkBackground(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapter.init(getApplication());
        ScreenAdapter.adaptDesign(this, 420F);
        // Set to now first. A restored bundle overwrites it so the timeout keeps its original
        // start.
        openTime = System.currentTimeMillis();
        if (null != savedInstanceState) {
            openTime = savedInstanceState.getLong("openTime");
        }
        try {
            // Closes the init page view. It is wrapped in try/catch so a tracking failure cannot
            // stop the screen from opening.
            PayGlobals.newEvent().setPageId("zp_payinit")
                    .putInt("exit", 0).trackPageView(false, "zp_payinit_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opens the payment-method page view with true. Every early exit below, the pay button,
        // and the cancel, timeout and network-error dialogs send the matching false call.
        PayGlobals.newEvent().setPageId("zp_paymethod")
                .putInt("exit", 0).trackPageView(true, "zp_paymethod_pv");

        // Exits with failure code 1 and trade id -1 when the manager has no country config. The
        // amount and SP checks below rely on this config being present.
        if (ZePayManager.getInstance().getCountryConfig() == null) {
            PayGlobals.newEvent().setPageId("zp_paymethod")
                    .putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L,
                    "start pay: Because you chose the currency, please choose the right country code", "-1");
            finish();
            return;
        }
        initViews();
        amountWithFee = getIntent().getDoubleExtra("TAG_AMOUNT_WITH_FEE",0);
        amountWithoutFee = getIntent().getDoubleExtra("TAG_AMOUNT_WITHOUT_FEE",0);
        feeAmount = getIntent().getDoubleExtra("TAG_AMOUNT_FEE_RADIO",0);
        // Example: extras 0, 100 and 2 give a total of 102 and a subtotal of 100. Missing extras
        // default to 0, so an intent with no amounts fails the check below.
        amountTotal = amountWithFee + amountWithoutFee + feeAmount;
        amountSubtotal = amountWithFee + amountWithoutFee;
        cpOrderId = getIntent().getStringExtra("cp_order_id");

        if (amountTotal <= 0) {
            ZePayLogger.logger.d("toast11");
            ZePayLogger.logger.d(getResources().getString(R.string.pay_amount_not_zero));
            PayGlobals.newEvent().setPageId("zp_paymethod")
                    .putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L, getResources().getString(R.string.pay_amount_not_zero), "-1");
            finish();
            return;
        }

        // Filters the SP list before counting it, so an empty list here means no SP is usable for
        // this country and the screen closes with a failure.
        ZePayManager.getInstance().filterAvailableSps();
        if (ZePayManager.getInstance().getCountryConfig().getOrderInfos().size() == 0) {
            ZePayLogger.logger.d("toast12");
            ZePayLogger.logger.d(getResources().getString(R.string.zepay_no_sp_support));
            PayGlobals.newEvent().setPageId("zp_paymethod")
                    .putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            ZePayManager.getInstance().notifyPayFail(1, -1L, getResources().getString(R.string.zepay_no_sp_support), "-1");
            finish();
            return;
        }

        TextView tv = findViewById(R.id.textView_term);
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tv.getPaint().setAntiAlias(true);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://cdn.terms.example/public/zepay-lancet/terms/index.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // INVISIBLE rather than GONE keeps the link's space in the layout.
        if (!(getPackageName().equals("com.transsion.zepaydemo_test")
                || getPackageName().equals("com.transsion.zepaydemo") || getPackageName().equals("com.transsion.XOSLauncher") || getPackageName().equals("com.transsion.hilauncher"))) {// the terms link is only shown in these host apps
            tv.setVisibility(View.INVISIBLE);
        }

        listSp = findViewById(R.id.list_sp);

        imgCountry = findViewById(R.id.imageView_country);

        ivAccountClear = findViewById(R.id.iv_account_clear);
        ivEmailClear = findViewById(R.id.iv_email_clear);
        ivCountryMore = findViewById(R.id.imageView_country_more);

        tvAmount = findViewById(R.id.textView_amount);
        tvCharge = findViewById(R.id.textView_charge);
        tvChargeTip = findViewById(R.id.textView_charge_tip);
        tvCurrency = findViewById(R.id.textView_currency);
        tvCountryNumber = findViewById(R.id.tv_country_number);
        vCountryNumberLine = findViewById(R.id.tv_country_number_line);

        tvSpTitle = findViewById(R.id.textView3);

        vPhoneBkg = findViewById(R.id.v_phonenumber_bkg);
        vEmailBkg = findViewById(R.id.v_email_bkg);

        tvPhoneLabel = findViewById(R.id.textView_account2);
        tvAccountLabel = findViewById(R.id.textView_account);

        etEmail = findViewById(R.id.editText_account);

        // Sets the email input type in code, which selects an email-oriented soft keyboard for
        // this field.
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        etPhone = findViewById(R.id.editText_account2);

        // Shows the grand total, fee included. The separate charge row is hidden and the fee is
        // shown only in the tip text.
        tvAmount.setText(DialogFactory.formatAmount(amountTotal));
        tvCharge.setVisibility(View.GONE);
        tvChargeTip.setText("Includeing service for "+DialogFactory.formatAmount(feeAmount)+ ZePayManager.getInstance().getCurrency());

        // When the manager already has a selected country, the "more" arrow is hidden. onClick
        // ignores taps on the country row for the same reason.
        if(!TextUtils.isEmpty(ZePayManager.getInstance().getSelectedCountry())){
            ivCountryMore.setVisibility(View.GONE);
        }
        // Registers for config-sync callbacks. The loading dialog below stays up until one of
        // those callbacks dismisses it.
        ZePayManager.getInstance().setStateListener(new SyncCallback(this));
        if (ZePayManager.getInstance().getConfigStore().getPayChannels().size() == 0) {
            showLoading(getString(R.string.pay_doing_init));
        }

        // The listener keeps only a weak reference to this activity, so the manager holding it
        // does not keep a finished screen in memory. It is removed in both finish and onDestroy.
        payListener = new PayListener(this);
        ZePayManager.getInstance().addPayListener(payListener);

        bindListeners();
        // Must run after the order-info check above, because scheduleTimeout reads the first entry
        // of that list.
        scheduleTimeout();

    }

    /**
     * Saves openTime so a recreated screen resumes the same countdown in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("openTime", openTime);
    }

    /**
     * Watchers mirror typed text into PayGlobals and toggle the clear icons. Focus listeners swap
     * the highlighted background between the two fields.
     */
    private void bindListeners() {
        etEmail.addTextChangedListener(emailWatcher);
        etPhone.addTextChangedListener(phoneWatcher);

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vEmailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    vPhoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });

        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vPhoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    vEmailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });
        // On the first finger-up in either field, this listener or the one on the email field
        // sends the input-page view event once. The event is sent again only after a new SP pick
        // resets firstInput.
        etPhone.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(firstInput) {
                        firstInput = false;
                        PayGlobals.newEvent().setPageId("zp_paymentinput")
                                .putInt("exit", 0).trackPageView(true, "zp_paymentinput_pv");
                    }
                }
                // Returns false so the EditText still handles the touch normally (focus, cursor,
                // keyboard).
                return false;
            }
        });
        etEmail.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(firstInput) {
                        firstInput = false;
                        PayGlobals.newEvent().setPageId("zp_paymentinput")
                                .putInt("exit", 0).trackPageView(true, "zp_paymentinput_pv");
                    }
                }
                return false;
            }
        });
    }

    /**
     * Cancels the pending timeout, detaches listeners, and clears the manager's state and pay
     * listeners so no callback reaches a destroyed activity. The null checks cover the early-exit
     * paths in onCreate, which finish before the views are looked up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(etPhone != null) {
            etPhone.removeCallbacks(timeoutRunnable);
            etPhone.setOnFocusChangeListener(null);
            etPhone.removeTextChangedListener(this.phoneWatcher);
        }
        if(etEmail != null) {
            etEmail.setOnFocusChangeListener(null);
            etEmail.removeTextChangedListener(this.emailWatcher);
        }
        // Also done in finish. Repeating it here covers a destroy that happens without finish
        // having been called.
        ZePayManager
                .getInstance()
                .setStateListener(null);
        ZePayManager.getInstance().removePayListener(payListener);
        DialogFactory.release(this);
    }

    /**
     * Called from several places, including PayListener.closeActivity and the dialog buttons. Each
     * step here tolerates a repeat call: the popup and loading dialog are nulled after dismissal.
     */
    @Override
    public void finish() {
        if(!this.isDestroyed() && !this.isFinishing()) {
            ScreenAdapter.applyMetrics(this);
        }
        // Removes the timeout posted through etPhone by using etEmail's handler. When both views
        // are attached to this window they return the same handler, so the removal reaches the
        // same runnable.
        if (null != etEmail) {
            etEmail.getHandler().removeCallbacks(timeoutRunnable);
        }
        if (countryPopup != null) {
            countryPopup.dismiss();
            countryPopup = null;
        }
        dismissLoading();

        ZePayManager
                .getInstance()
                .setStateListener(null);

        // Clears the manager cache on every exit, so the next payment screen starts from fresh
        // config.
        ZePayManager.getInstance().clearCache();
        ZePayManager
                .getInstance()
                .removePayListener(payListener);
        super.finish();
    }

    /**
     * The close button is handled before the config check, so the user can always cancel. Any
     * other tap while no channels are loaded only triggers a new sync.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.imageView_close) {
            showCancelDialog();
            return;
        }

        if (ZePayManager.getInstance().getConfigStore() == null
                || ZePayManager.getInstance().getConfigStore().getPayChannels().size() == 0) {
            ZePayManager.getInstance().syncConfig();
            return;
        }

        if (v.getId() == R.id.view_country_more_click
                || v.getId() == R.id.imageView_country
                || v.getId() == R.id.textView_country
                || v.getId() == R.id.imageView_country_more) {

            // When the country was preset by the manager, the picker never opens.
            if(!TextUtils.isEmpty(ZePayManager.getInstance().getSelectedCountry())){
                return;
            }

            // Creates the popup once with the current country list and reuses it.
            // SyncCallback.onLoaded refreshes its items after a successful sync.
            if(countryPopup == null) {
                countryPopup = new PayPopMenu(this, ZePayManager.getInstance().getConfigStore().getCountries());
            }
            countryPopup.show(imgCountry);
            return;
        }

        if (v.getId() == R.id.button_pay) {
            if (!NetUtil.checkNetworkState()) {
                ZePayLogger.logger.d("toast13");
                ToastUtil.showLongToast(R.string.pay_check_network);
                return;
            }

            // Email is checked first. Because of the short-circuit, a failed email check leaves
            // the phone untouched and does not count against it.
            if (!validateInput(etEmail, true) || !validateInput(etPhone, false)) {
                return;
            }
            // Once input passes validation the timeout is cancelled, so it can no longer interrupt
            // a payment in progress.
            if (null != etEmail) {
                etEmail.getHandler().removeCallbacks(timeoutRunnable);
            }

            // Uses a static timestamp shared by all instances, so a second tap within 1500 ms,
            // even on a new screen, is ignored.
            if (isFastClick()) {
                return;
            }

            // If the user never picked an SP from the list, the default SP is logged as the chosen
            // one at pay time.
            if(!spSelectedByUser) {
                try {
                    PayGlobals.newEvent().setEvent("zp_paymethod_sp_cl")
                            .setPageId("zp_paymethod")
                            .putSpId(ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo().getSpId())
                            .putOrder(cpOrderId)
                            .trackClick2(10438004);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                PayGlobals.newEvent().setPageId("zp_paymethod")
                        .putInt("exit", 0).trackPageView(false, "zp_paymethod_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The phone is sent with the dial code, minus its "+", prefixed. Example: "+12" and
            // "5550100" give "125550100". The raw phone is also passed as the last argument.
            ZePayManager.getInstance().startPayWithFee(null, etEmail.getText().toString(), tvCountryNumber.getText().toString().replace("+", "") + etPhone.getText().toString(),  cpOrderId, amountWithFee,amountWithoutFee, feeAmount, etPhone.getText().toString());

            // Stays up until PayListener dismisses it. Its key listener blocks back presses in the
            // meantime.
            showLoading(getString(R.string.pay_wait));
            try {
                PayGlobals.newEvent().setPageId("zp_paymentinput")
                        .putInt("exit", 0).trackPageView(false, "zp_paymentinput_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Sends the per-SP validation failure counts with the pay-click event. Any
                // exception, including a not-yet-set selectedCountry, is caught so the payment
                // already started is not affected.
                ZePayLogger.logger.d("wm_email:" + emailErrorCount + ",,,wn_phone:" + phoneErrorCount);

                PayGlobals.newEvent().setEvent("zp_paymethod_paybtn_cl")
                        .addCommonFields()
                        .putSpId(PayGlobals.selectedSpId).putDeviceInfo()
                        .putNetType().putRemark("")
                        .putCountryCode(selectedCountry.getCountryCode()).putTime()
                        .putAmount(amountTotal).putOrder(cpOrderId).putWnEmail(emailErrorCount).putWnPhone(phoneErrorCount).putCode("-1").setPageId("zp_paymentinput").trackClick2(10438004);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if(v.getId()==R.id.iv_email_clear){
            // Clearing the text fires the watcher, which hides this clear icon again.
            etEmail.setText("");
        }else if(v.getId()==R.id.iv_account_clear){
            etPhone.setText("");
        }

    }

    private void scheduleTimeout() {
        // Only the first order info's timeout is used; onCreate has already returned if that list
        // is empty. For example, 300 seconds gives a delay of 300000 ms, less the time since
        // openTime, which a recreated screen keeps.
        long delay = ZePayManager.getInstance().getCountryConfig().getOrderInfos().get(0).timeoutSeconds * 1000L
                - (System.currentTimeMillis() - openTime);
        // A negative delay means the window has already expired, and the runnable then runs as
        // soon as the handler allows.
        etPhone.postDelayed(timeoutRunnable, delay);
    }

    /**
     * Skips the dialog when the activity is finishing or destroyed, since showing a dialog there
     * would fail. Any other exception from the dialog is caught.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if(isFinishing()) return;
            if(isDestroyed()) return;
            try {
                showTimeoutDialog();
            }catch (Exception e){e.printStackTrace();}
        }
    };

    /**
     * Called when the user picks a different SP, so the counts sent with the pay event refer only
     * to the current SP.
     */
    private void resetErrorCounts(){
        emailErrorCount = 0;
        phoneErrorCount = 0;
        inputErrorCount = 0;
    }

    /**
     * Failure counters incremented by validateInput and reported in the pay-click event.
     */
    int emailErrorCount = 0;
    int phoneErrorCount = 0;
    int inputErrorCount = 0;

    /**
     * Wraps checkInputFormat and counts each failure against the email or phone counter according
     * to isEmail.
     */
    private boolean validateInput(EditText et, boolean isEmail) {
        boolean result = checkInputFormat(et, isEmail);
        if(isEmail){
            if(!result){
                emailErrorCount++;
            }
        }else{
            if(!result){
                phoneErrorCount++;
            }
        }
        return result;
    }

    /**
     * A hidden field always passes. Otherwise the text is checked against the matching rule in the
     * first field group for the current country and selected SP.
     */
    private boolean checkInputFormat(EditText et, boolean isEmail) {
        if(et.getVisibility()==View.GONE){
           return true;
        }
        String content = et.getText().toString();
        if (content == null) {
            return false;
        }
        // Fails if there is no country config or no selected order info, since the rules are
        // looked up by country code and SP id.
        zp.PayChannel cfg = ZePayManager.getInstance().getCountryConfig();
        if (cfg == null) {
            return false;
        }

        if (cfg.getSelectedOrderInfo() == null) {
            return false;
        }

        long spId = cfg.getSelectedOrderInfo().getSpId();


        zp.FieldMatch match = ZePayManager.getInstance().getConfigStore().getFieldMatch(cfg.getCountryCode(), spId);
        // With no field groups the loop is skipped and the method returns false, so a visible
        // field cannot pass without a rule.
        if (match.getFieldGroups().size() > 0) {
            FieldGroup group = match.getFieldGroups().get(0);
            // Only rules named exactly "Email" or "Phone" are used, and the one chosen depends on
            // isEmail. The first matching rule whose regex matches returns true.
            for (FieldRule f : group.getRules()) {
                if (f.getName().equals("Email") && isEmail) {
                    if(!TextUtils.isEmpty(f.getRegex())
                            && Pattern.compile(f.getRegex()).matcher(content).matches()){
                        return true;
                    }
                    // Reached when the rule's regex is empty or does not match. The field label is
                    // recorded and the rule's error message is shown, and the loop keeps going, so
                    // a later rule with the same name can still pass.
                    PayGlobals.invalidFieldLabel = tvAccountLabel.getText().toString();
                    ZePayLogger.logger.d("toast14");
                    ToastUtil.showToast(f.getErrorMessage());
                }else if (f.getName().equals("Phone") && !isEmail) {
                    if(!TextUtils.isEmpty(f.getRegex())
                            && Pattern.compile(f.getRegex()).matcher(content).matches()){
                        return true;
                    }
                    PayGlobals.invalidFieldLabel = tvPhoneLabel.getText().toString();
                    ZePayLogger.logger.d("toast15");
                    ToastUtil.showToast(f.getErrorMessage());

                }
            }
        }
        // Also the result when no rule of the requested name exists.
        return false;
    }

    /**
     * Applies the manager's current config only when it is a different object from
     * selectedCountry. The first sync always applies, because selectedCountry starts null.
     */
    private void refreshCountry() {
        zp.PayChannel cfg = ZePayManager.getInstance().getCountryConfig();
        if (cfg != null && cfg != selectedCountry) {
            selectedCountry = cfg;

            applyCountry(cfg);
        }
    }

    /**
     * Show information for selectedCountry.
     */
    private void applyCountry(zp.PayChannel cfg) {
        // Each call reloads the flag and name and resizes the SP list for this config.
        ZePayLogger.logger.d("showCountry.");

        TextView tvCountryName = findViewById(R.id.textView_country);
        cfg.loadIcon(imgCountry);
        tvCountryName.setText(cfg.getCountryName());

        // The list is sized to show every SP without scrolling. Example: 3 order infos give three
        // times the pay_dimen_56 pixel size.
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.pay_dimen_56);
        ViewGroup.LayoutParams p = listSp.getLayoutParams();
        p.height = itemHeight * cfg.getOrderInfos().size();
        listSp.setLayoutParams(p);

        // The adapter and click listener are created once. Later country updates re-point the
        // adapter and enable the list only when there is more than one SP.
        if (spAdapter == null) {
            spAdapter = new SpInfoAdapter(this, cfg);
            listSp.setAdapter(spAdapter);

            // With a single SP the list is disabled and clicks are also ignored below, so that SP
            // cannot be deselected.
            if (spAdapter.getCount() == 1) {
                listSp.setEnabled(false);
            }

            listSp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Changes the selected order info on the adapter's config and refills the
                    // fields for the new SP. The bookkeeping below runs only when the position
                    // changes.
                    if (spAdapter.getCount() == 1) {
                        return;
                    }
                    if (spAdapter.getSelected() != null) {
                        spAdapter.getSelected().selectOrderInfo(position);
                        spAdapter.notifyDataSetChanged();
                        //select sp
                        fillSavedAccount(spAdapter.getSelected());
                    }
                    // selectedIndex starts at 0, so tapping the first row before any other pick is
                    // not treated as a change. A change resets firstInput and the error counts,
                    // and marks the pick as user-made.
                    if(position != selectedIndex) {
                        selectedIndex = position;
                        firstInput = true;
                        resetErrorCounts();
                        spSelectedByUser = true;
                        try {
                            PayGlobals.newEvent().setEvent("zp_paymethod_sp_cl")
                                    .setPageId("zp_paymethod")
                                    .putSpId(spAdapter.getItemAt(position).getSpId())
                                    .putOrder(cpOrderId)
                                    .trackClick2(10438004);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // On later updates the existing adapter is pointed at the new config, and the list's
            // enabled state is recomputed from its SP count.
            spAdapter.setSelected(cfg);
            listSp.setEnabled(spAdapter.getCount() != 1);
        }
        // Fills the saved account for the config's selected SP on every country update.
        fillSavedAccount(cfg);

        // With zero SPs neither branch runs and the title keeps its earlier visibility.
        if (spAdapter.getCount() > 1) { // more than one SP
            tvSpTitle.setVisibility(View.VISIBLE);
        } else if (spAdapter.getCount() == 1) { // only one SP
            tvSpTitle.setVisibility(View.GONE);
        }

        // Reports the country code and SP count for this config to analytics, tagged with the init
        // page id.
        PayGlobals.newEvent()
                .putType(0)
                .putCountryCode(ZePayManager.getInstance().getCountryConfig().getCountryCode())
                .putInt("con_code", 0)
                .setPageId("zp_payinit")
                .putState(0)
                //无通道配置的页面回传数据
                .setEvent("zp_null_cfg_ep")
                .putOrder(cpOrderId)
                .putSpCount(spAdapter.getCount())
                .trackCommon2(10437006);
    }

    /**
     * Row the user last picked; 0 matches the initially selected first row.
     */
    private int selectedIndex = 0;
    /**
     * True once the user taps a different SP. The pay button then skips logging the default SP
     * choice.
     */
    private boolean spSelectedByUser = false;
    /**
     * Returns the first rule whose name equals fieldName exactly, or null when none does.
     */
    private FieldRule findField(FieldGroup group, String fieldName) {
        FieldRule result = null;
        for (FieldRule f : group.getRules()) {
            if (f.getName().equals(fieldName)) {
                result = f;
                break;
            }
        }
        return result;
    }

    /**
     * Fills the previously used email and phone into the input boxes;
     * a box stays empty when nothing was saved for it.
     */
    private void fillSavedAccount(zp.PayChannel cfg) {

        // Without a selected order info nothing is changed, and the fields keep whatever they
        // showed before.
        zp.OrderInfo oi = cfg.getSelectedOrderInfo();
        if (oi == null) {
            return;
        }
        String phone = "";
        String email= "";
        // The preferences key joins country name and SP id with no separator. Example: "CountryA"
        // and 7 give "CountryA7".
        String key = cfg.getCountryName() + oi.getSpId();
        String stored = SharedPreferencesUtil.getInstance("zepay_account_file")
                .getString(key);
        if (!TextUtils.isEmpty(stored)) {
            // stored as "email\tphone"
            String[] arr = stored.split("\t");
            if(arr.length==2) {
                email = arr[0];
                phone = arr[1];
            }else if(arr.length==1){
                email = arr[0];
            }
        }

        // Refreshes the currency label from the manager each time an SP's fields are filled.
        tvCurrency.setText(ZePayManager.getInstance().getCurrency());

        // Setting the text fires emailWatcher, which shows the clear icon if the text is
        // non-empty. The visibility steps below then adjust it.
        etEmail.setText(email);
        zp.FieldMatch match = ZePayManager.getInstance().getConfigStore().getFieldMatch(cfg.getCountryCode(), oi.getSpId());
        // With no field groups, field visibility and PayGlobals.selectedSpId keep their previous
        // state, and only the email text and currency change.
        if (match.getFieldGroups().size() > 0) {
            FieldGroup group = match.getFieldGroups().get(0);
            FieldRule f = findField(group, "Email");
            if (f != null) {
                tvAccountLabel.setText(f.getName());
                etEmail.setHint(f.getHint());

                tvAccountLabel.setVisibility(View.VISIBLE);
                etEmail.setVisibility(View.VISIBLE);
                vEmailBkg.setVisibility(View.VISIBLE);
                ivEmailClear.setVisibility(View.VISIBLE);

                // Email takes focus whenever it is shown. Phone takes focus only when email is
                // hidden.
                etEmail.requestFocus();
                vEmailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                vPhoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                if (!TextUtils.isEmpty(email)) {
                    etEmail.setSelection(email.length());
                }
            }else{
                tvAccountLabel.setVisibility(View.GONE);
                etEmail.setVisibility(View.GONE);
                vEmailBkg.setVisibility(View.GONE);
                ivEmailClear.setVisibility(View.GONE);
                etEmail.clearFocus();
            }
            // Set before the rule lookup, so a saved phone is written even when the phone field
            // ends up hidden.
            etPhone.setText(phone);
            f = findField(group, "Phone");
            if (f != null) {
                etPhone.setHint(f.getHint());
                tvPhoneLabel.setVisibility(View.VISIBLE);
                etPhone.setVisibility(View.VISIBLE);
                vPhoneBkg.setVisibility(View.VISIBLE);
                vCountryNumberLine.setVisibility(View.VISIBLE);
                ivAccountClear.setVisibility(View.VISIBLE);

                // Compares against VISIBLE, which the email branch above has just set or cleared.
                if(etEmail.getVisibility()!=View.VISIBLE) {
                    etPhone.requestFocus();
                    vEmailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                    vPhoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    if (!TextUtils.isEmpty(phone)) {
                        etPhone.setSelection(phone.length());
                    }
                }

                tvCountryNumber.setVisibility(View.VISIBLE);
                // Example: dial code "12" is shown as "+12", and onClick strips the "+" when
                // building the full number.
                tvCountryNumber.setText(String.format("+%s",cfg.getDialCode()));
            }else{
                tvPhoneLabel.setVisibility(View.GONE);
                etPhone.setVisibility(View.GONE);
                tvCountryNumber.setVisibility(View.GONE);
                vCountryNumberLine.setVisibility(View.GONE);

                vPhoneBkg.setVisibility(View.GONE);
                ivAccountClear.setVisibility(View.GONE);
                etPhone.clearFocus();
            }
            // The visible branches above show both clear icons unconditionally, so these checks
            // hide them again when a field is empty.
            if (TextUtils.isEmpty(etPhone.getText().toString())) {
                ivAccountClear.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(etEmail.getText().toString())) {
                ivEmailClear.setVisibility(View.GONE);
            }
            // Records the SP used for the pay-click analytics event, but only when field rules
            // were found.
            PayGlobals.selectedSpId = oi.getSpId();
        }
    }

    /**
     * Back opens the cancel confirmation instead of closing the screen. Returning true consumes
     * the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Not cancelable, so the only way out is OK, which reports the cancellation and finishes. Exit
     * code 2 marks a timeout, 1 a user cancel and 0 a network error.
     */
    private void showTimeoutDialog() {
        new CommonDialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_time_out))
                .setCancelable(false)
                .setSureButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ZePayManager.getInstance()
                                .notifyPayFail(
                                        -1,
                                        payTradeId,
                                        "Payment cancelled",
                                        "-1");

                        // The input page view is closed only if it was opened, which happens on
                        // the first touch of an input field.
                        if(!firstInput) {
                            PayGlobals
                                    .newEvent()
                                    .setPageId("zp_paymentinput")
                                    .putInt("exit", 2)
                                    .trackPageView(false, "zp_paymentinput_pv");
                        }
                        PayGlobals
                                .newEvent()
                                .setPageId("zp_paymethod")
                                .putInt("exit", 2)
                                .trackPageView(false, "zp_paymethod_pv");

                        finish();
                    }
                }, getString(R.string.pay_ok)).create().show();
    }

    /**
     * OK reports cancellation and finishes. Tracking errors are swallowed so the screen still
     * closes. Cancel only dismisses the dialog.
     */
    private void showCancelDialog() {
        new CommonDialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ZePayManager.getInstance()
                                            .notifyPayFail(
                                                    -1,
                                                    payTradeId,
                                                    "Payment cancelled",
                                                    "-1");

                                    if (!firstInput) {
                                        PayGlobals
                                                .newEvent()
                                                .setPageId("zp_paymentinput")
                                                .putInt("exit", 1)
                                                .trackPageView(false, "zp_paymentinput_pv");
                                    }

                                    PayGlobals
                                            .newEvent()
                                            .setPageId("zp_paymethod")
                                            .putInt("exit", 1)
                                            .trackPageView(false, "zp_paymethod_pv");
                                } catch (Exception e) {

                                }

                                finish();
                            }
                        }, getString(R.string.pay_ok))
                .setCancelButton(null, getString(R.string.pay_cancel)).create().show();
    }

    /**
     * Shown by SyncCallback.onReset. OK and a released back key do the same thing: report failure
     * code 1 with a network-error message, then finish.
     */
    private void showNetworkErrorDialog() {

        new CommonDialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_blue_text))
                .setTitle(getString(R.string.pay_check_network))
                .setCancelable(false)
                .setSureButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PayGlobals
                                .newEvent()
                                .setPageId("zp_paymethod")
                                .putInt("exit", 0)
                                .trackPageView(false, "zp_paymethod_pv");

                        ZePayManager.getInstance().notifyPayFail(
                                1,
                                -1L,
                                getResources().getString(R.string.zepay_net_error),
                                "-1"
                        );
                        finish();

                    }
                }, getString(R.string.pay_ok)).setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    PayGlobals
                            .newEvent()
                            .setPageId("zp_paymethod")
                            .putInt("exit", 0)
                            .trackPageView(false, "zp_paymethod_pv");

                    ZePayManager.getInstance().notifyPayFail(
                            1,
                            -1L,
                            getResources().getString(R.string.zepay_net_error),
                            "-1"
                    );
                    finish();
                }
                // Returns false even after handling back, so the dialog still gets its default key
                // handling.
                return false;
            }
        }).create().show();

    }

    /**
     * Each call builds a new dialog and overwrites loadingDialog. dismissLoading only closes the
     * one stored last.
     */
    private void showLoading(String message) {
        loadingDialog = DialogFactory.createLoadingDialog(this, message);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // Swallowing the back key keeps the loading dialog on screen until a sync or pay callback
        // dismisses it.
        loadingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // swallow the back key
                }
                return false;
            }
        });
        loadingDialog.show();
    }

    /**
     * Exceptions from dismiss are ignored. Nulling the field makes later calls do nothing.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
        }

    }


    /**
     * Receives payment callbacks from the manager. Both onStart and onPayFail end by closing this
     * screen once the next one has been started.
     */
    private static class PayListener implements ZePay.IPayListener {
        /**
         * Weak so that the manager's listener list does not keep a finished activity alive. Each
         * callback reads it once and checks for null where it uses the activity.
         */
        WeakReference<PayActivityW> activityRef;

        PayListener(PayActivityW act) {
            activityRef = new WeakReference<PayActivityW>(act);
        }

        @Override
        public void onStart(int status, String orderId, String message) {
            PayActivityW act = activityRef.get();
            // Status 101 opens the loading screen and 102 opens the web screen, each given the
            // order id from the message.
            if (status == 101
                    && act != null) {
                try {
                    JSONObject jo = new JSONObject(message);
                    Intent nextStep = new Intent(act,
                            LoadingActivity.class);
                    nextStep.putExtra("orderid",
                            jo.getString("orderid"));
                    act.startActivity(nextStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Web data and URL are passed only when present in the message. The order id is
            // required: if it is missing, getString throws, the exception is caught, and no screen
            // starts.
            if (status == 102) {
                try {
                    JSONObject jo = new JSONObject(message);
                    Intent nextStep = new Intent(act, WebViewActivity.class);
                    if(jo.has("pay_web_data")) {
                        nextStep.putExtra("pay_web_data", jo.getString("pay_web_data"));
                    }
                    if(jo.has("pay_web_url")) {
                        nextStep.putExtra("pay_web_url", jo.getString("pay_web_url"));
                    }
                    nextStep.putExtra("orderid", jo.getString("orderid"));
                    act.startActivity(nextStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs for every status, so any onStart closes this screen, whether or not a next
            // screen was opened.
            closeActivity();
        }

        /**
         * The isFinishing check keeps finish from running again when the activity is already
         * closing.
         */
        private void closeActivity() {
            PayActivityW act = activityRef.get();
            if (null != act && !act.isFinishing()) {
                act.dismissLoading();
                act.finish();
            }
        }

        @Override
        public void onPayProcess(int stage, String message, String code, double percent) {
        }

        @Override
        public void onPayResult(int resultcode, String message, String currency,
                                double amount, String cporderid) {
        }

        @Override
        public void onPayFail(int errcode, String cporderid, String message) {
            PayActivityW act = activityRef.get();
            // For 103 the message carries JSON for the result screen. The "result" text is passed
            // only when status is non-zero.
            if (errcode == 103) {
                JSONObject jo;
                try {
                    jo = new JSONObject(message);
                    int status = jo.getInt("status");
                    double amount = jo.getDouble("amount");
                    String cpOrderId = jo.getString("cpOrderId");
                    String orderId = jo.getString("orderId");
                    String cause = jo.getString("message");

                    Intent intent = new Intent(act, ResultActivity.class);

                    if (0 != status) {
                        intent.putExtra("result", cause);
                    }
                    intent.putExtra("amount_id", amount);
                    intent.putExtra("cp_order_id", cpOrderId);
                    intent.putExtra("order_id", orderId);

                    act.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every failure code dismisses the loading dialog and closes the screen, whether or
            // not a result screen was started.
            if (act != null) {
                act.dismissLoading();
            }
            closeActivity();
        }
    }

    /**
     * Receives config-sync state from the manager and updates the activity it weakly refers to,
     * ignoring callbacks once that activity is gone or finishing.
     */
    private static class SyncCallback implements ZePayManager.PayStateListener {
        WeakReference<PayActivityW> activityRef;

        SyncCallback(PayActivityW activity) {
            activityRef = new WeakReference<PayActivityW>(activity);
        }

        /**
         * A reset hides the country row and disables pay before the network dialog appears, so
         * nothing can be submitted without config.
         */
        @Override
        public void onReset() {
            PayActivityW act = activityRef.get();
            if (null == act || act.isFinishing()) {
                return;
            }

            act.dismissLoading();

            TextView tvCountryName = act.findViewById(R.id.textView_country);
            act.imgCountry.setVisibility(View.GONE);
            tvCountryName.setVisibility(View.GONE);
            act.findViewById(R.id.button_pay).setEnabled(false);

            act.showNetworkErrorDialog();
        }

        /**
         * A config update shows the newest country config, if the manager returned a new object.
         */
        @Override
        public void onUpdate() {
            ZePayLogger.logger.d("Sync success.");
            PayActivityW act = activityRef.get();
            if (null == act || act.isFinishing()) {
                return;
            }

            act.dismissLoading();
            act.refreshCountry();
        }

        /**
         * A failed load only dismisses the loading dialog. Success also refreshes the country and,
         * if the picker exists, its country list.
         */
        @Override
        public void onLoaded(boolean success) {
            ZePayLogger.logger.d("Sync onRefresh");
            PayActivityW act = activityRef.get();
            if (null == act || act.isFinishing()) {
                return;
            }

            act.dismissLoading();
            if (success) {
                act.refreshCountry();

                if(act.countryPopup != null) {
                    act.countryPopup.updateItems(ZePayManager.getInstance().getConfigStore().getCountries());
                }
            }
        }
    }

    /**
     * Shows the clear icon only while the email field has text, and copies every change into
     * PayGlobals.emailState.
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = etEmail.getText().toString();
            if (TextUtils.isEmpty(content)) {
                ivEmailClear.setVisibility(View.GONE);
            }else{
                ivEmailClear.setVisibility(View.VISIBLE);
            }
            PayGlobals.emailState = content;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same as emailWatcher for the phone field, writing to PayGlobals.phoneState.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = etPhone.getText().toString();
            if (TextUtils.isEmpty(content)) {
                ivAccountClear.setVisibility(View.GONE);
            }else{
                ivAccountClear.setVisibility(View.VISIBLE);
            }
            PayGlobals.phoneState = content;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Wraps the base context so the ViewPump library can intercept view inflation for this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * On each touch-down outside the focused EditText the keyboard is hidden. The event is still
     * dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when an EditText has focus and the touch falls outside its on-window
     * bounds. Any other focused view, or no focus, gives false.
     */
    private boolean isOutsideEditText(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            // Strict comparisons treat a touch exactly on the edge as outside. Example: left 0 and
            // width 100 accept x from just above 0 to just below 100.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A null token, as for a view not attached to a window, is skipped.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                break;
        }
    }

    /**
     * Static, so the double-tap guard is shared by all instances of this screen in the process.
     */
    private static long lastClickTime = 0;
    /**
     * A gap of zero or a negative gap, such as after the clock moves back, counts as a new
     * accepted click and resets the timestamp.
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        if (0 < timeD && timeD < 1500) {// ignore clicks within 1500 ms of the last accepted one
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

}
