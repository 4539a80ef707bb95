/*
 * Shows a waiting screen while a payment finishes and then hands off to ResultActivity. onCreate
 * registers a weakly referenced PayCallback with ZePayManager, and onDestroy removes it. When a
 * result or failure arrives, the callback reads the JSON, starts ResultActivity with its fields as
 * extras and finishes this page. The back key and onClose open a confirmation dialog, and
 * confirming it quits without waiting. The dialog's open flag and the last night-mode value
 * survive recreation through the saved Bundle, so onResume can rebuild an open dialog after the
 * mode changes.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.ScreenAdapter;
import com.transsion.zepay.utils.StatusBarUtils;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * activity for loading
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * Comes from the "orderid" extra, or from the saved state on recreation; it is passed to
     * setShowPayResult when the user quits.
     */
    private String orderId = null;

    private boolean exitOnStop = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init with the application runs before adaptDesign on this activity; finish later calls
        // applyMetrics.
        ScreenAdapter.init(getApplication());
        ScreenAdapter.adaptDesign(this, 450.0f);
        setupWindow();
        restoreOrderId(savedInstanceState);

        // Paired with removePayListener in onDestroy, so each live instance has its listener in
        // the manager.
        registerPayListener();

        // The first creation records the current mode, and a recreation restores the earlier one,
        // so onResume can tell when the mode changed in between.
        if (null == savedInstanceState) {
            lastNightMode = isNightMode(this);
        }
        if (null != savedInstanceState) {
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            lastNightMode = savedInstanceState.getBoolean("lastModeIsBlack");
        }
        try {
            // Entry is tracked with true, and every exit path tracks the same page with false and
            // an exit code (0, 1 or 2); tracking failures never stop the page.
            PayGlobals.newEvent().setPageId("zp_payloading").putInt("exit", 0).trackPageView(true, "zp_payloading_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The window style and status bar color are set before the layout is inflated, and in night
     * mode they are then overridden with the dark status bar and background.
     */
    private void setupWindow() {
        DialogFactory.setWindowStyle(getWindow(), true);
        DialogFactory.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_loading);
        if (isNightMode(this)) {
            StatusBarUtils.setDarkMode(this, true);
            StatusBarUtils.applyDarkBackground(this);
        }
    }

    /**
     * Only the night bits of uiMode are compared, so an undefined night mode counts as day.
     */
    private boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode;
        if ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            return true;
        else return false;
    }

    /**
     * The saved value wins over the intent extra, so a recreated page keeps the order it had.
     */
    private void restoreOrderId(@Nullable Bundle savedInstanceState) {
        orderId = getIntent().getStringExtra("orderid");
        if (null != savedInstanceState) {
            orderId = savedInstanceState.getString("orderid");
        }
    }

    /**
     * These keys are read back in restoreOrderId and onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderid", orderId);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack", lastNightMode);
    }

    /**
     * Back is consumed, so the page never closes directly; the user must confirm in the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops the manager from calling a destroyed page, and dismissing
        // the dialog keeps it from staying attached to this activity.
        super.onDestroy();
        ZePayManager.getInstance().removePayListener(payListener);
        payListener = null;
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    /**
     * True while the exit dialog is open; it is saved across recreation and checked in onResume.
     */
    private boolean exitDialogShown = false;

    /**
     * The night-mode value last seen, compared against the current one in onResume.
     */
    private boolean lastNightMode = false;

    /**
     * Any existing dialog is dismissed first, so at most one is open and a rebuilt one picks up
     * the current theme's resources.
     */
    private void showExitDialog() {
        exitDialogShown = true;
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new CommonDialog.CommonDialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_not_wait))
                .setCancelButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialogShown = false;
                        if (null != exitDialog) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                    }
                }, getString(R.string.pay_wait_new))
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Errors here are swallowed, so quitting still closes the page.
                            ZePayManager.getInstance().setShowPayResult(false, orderId);
                        } catch (Exception e) {

                        }
                        try {
                            PayGlobals.newEvent().setPageId("zp_payloading")
                                    .putInt("exit", 1).trackPageView(false, "zp_payloading_pv");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exitDialogShown = false;
                        if (null != exitDialog) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        // Runs after the dialog is dismissed, so the dialog is not left on a
                        // finishing activity.
                        finish();
                    }
                }, getString(R.string.pay_quit)).create();
        exitDialog.show();
    }


    @Override
    public void finish() {
        // Only the first call while alive applies the metrics; a repeated finish skips it.
        if (!isDestroyed() && !isFinishing()) {
            ScreenAdapter.applyMetrics(this);
        }
        super.finish();
    }

    public void onClose(View view) {
        showExitDialog();
    }

    private CommonDialog.CommonDialogBuilder exitDialog;


    /**
     * Holds the activity weakly, so the manager's reference to the listener does not keep a closed
     * page alive.
     */
    private static class PayCallback implements ZePay.IPayListener {

        WeakReference<LoadingActivity> activityRef;

        PayCallback(LoadingActivity activity) {
            activityRef = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        public void onStart(int code, String message, String cp) {

        }

        @Override
        public void onPayProcess(int code, String message, String cp, double amount) {

        }

        @Override
        public void onPayResult(int code, String message, String cp, double amount, String json) {
            // A result that arrives after the page is gone or closing is dropped.
            Activity activity = activityRef.get();
            if (null == activity || activity.isFinishing() || activity.isDestroyed())
                return;
            try {
                JSONObject jsonObject = new JSONObject(json);
                int status = jsonObject.getInt("status");
                double amount_id = jsonObject.getDouble("amount");
                String cp_order_id = jsonObject.getString("cpOrderId");
                String order_id = jsonObject.getString("orderId");
                String result = jsonObject.getString("message");

                Intent intent = new Intent(activity, ResultActivity.class);
                // A non-zero status adds the "result" extra, which ResultActivity takes as
                // failure; with status 0 the extra is absent and it shows success.
                if (0 != status) {
                    intent.putExtra("result", result);
                }
                intent.putExtra("amount_id", amount_id);
                intent.putExtra("cp_order_id", cp_order_id);
                intent.putExtra("order_id", order_id);
                // If the JSON lacks any of the five keys, the exception skips the start, and the
                // page still records its exit and finishes.
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                PayGlobals.newEvent().setPageId("zp_payloading").putInt("exit", 0).trackPageView(false, "zp_payloading_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }

        @Override
        public void onPayFail(int code, String message, String json) {
            Activity activity = activityRef.get();
            if (null == activity || activity.isFinishing() || activity.isDestroyed())
                return;

            // Parses the same five keys as onPayResult, so a failure is shown on the same
            // ResultActivity.
            try {
                JSONObject jsonObject = new JSONObject(json);
                int status = jsonObject.getInt("status");
                double amount_id = jsonObject.getDouble("amount");
                String cp_order_id = jsonObject.getString("cpOrderId");
                String order_id = jsonObject.getString("orderId");
                String result = jsonObject.getString("message");

                Intent intent = new Intent(activity, ResultActivity.class);
                if (0 != status) {
                    intent.putExtra("result", result);
                }
                intent.putExtra("amount_id", amount_id);
                intent.putExtra("cp_order_id", cp_order_id);
                intent.putExtra("order_id", order_id);
                activity.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Code -2 is recorded as exit 2, and any other failure code as 0.
                PayGlobals.newEvent().setPageId("zp_payloading").putInt("exit", (code == -2) ? 2 : 0).trackPageView(false, "zp_payloading_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }
    }

    private PayCallback payListener;

    /**
     * The existing callback is reused if present, so the field and the registered listener stay
     * the same object.
     */
    private void registerPayListener() {
        if (null == payListener) {
            payListener = new PayCallback(this);
        }
        ZePayManager.getInstance().addPayListener(payListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down, the close image's window token (this activity's window) is used to
        // hide the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = findViewById(R.id.imageView_close);
            IBinder token = view.getWindowToken();
            hideKeyboard(token);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (exitOnStop) {
            ZePayLogger.logger.d("LoadingActivity start to Finish self");
            finish();
        }
    }

    /**
     * The 500 ms delay runs the keyboard hide after the window is back in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View view = findViewById(R.id.imageView_close);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(findViewById(R.id.imageView_close).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        boolean currNightMode = isNightMode(this);
        // Runs after a mode change while stopped; an open dialog is rebuilt so it uses the new
        // mode's resources.
        if (lastNightMode != currNightMode) {
            lastNightMode = currNightMode;
            if (exitDialogShown){
                showExitDialog();
            }
            ZePayLogger.logger.d("onConfigurationChanged:currentNightMode:" + currNightMode + ",dialogStatus:Changed:" + exitDialogShown);
        }
    }

}
