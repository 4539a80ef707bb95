/*
 * Builds a two-button screen for the sample host app and connects it to the SDK. onCreate reads
 * the order data from the intent extras, wires each button to one of the two pay calls, registers
 * one listener that prints every pay callback, and then calls ZePay.init. The init callback stores
 * its outcome in initResult, which HostAppRun polls. onDestroy unregisters the same listener
 * object that onCreate registered.
 */
package com.transsion.zepay.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.transsion.zepay.ICountryCB;
import com.transsion.zepay.ZePay;

import zp.PayCallbackHolder;

/**
 * The host app's part: init, a listener that prints every callback, and a button for each way
 * to pay. Amount, order id, country and currency come from the intent (the runner's sample).
 */
public class HostActivity extends Activity {

    public static final String APP_KEY = "demo-app-key";
    public static final String CP_ID = "demo-cp";
    /**
     * Stays null until the init callback answers, so a null value means init has not finished. It
     * is volatile so a read from another thread sees the callback's write.
     */
    public volatile String initResult;

    /**
     * Held in a field so that onDestroy can remove the same instance that onCreate added.
     */
    private final ZePay.IPayListener listener = new ZePay.IPayListener() {
        @Override
        public void onStart(int status, String orderId, String msg) {
            System.out.println("listener onStart " + status + " " + orderId + " " + msg);
        }

        @Override
        public void onPayProcess(int status, String orderId, String msg, double amount) {
            System.out.println("listener onPayProcess " + status + " " + orderId + " " + msg);
        }

        @Override
        public void onPayResult(int status, String orderId, String msg, double amount, String json) {
            // Prints json rather than msg, because ZePayManager sends RESULT calls with an empty
            // msg and puts the outcome payload in json.
            System.out.println("listener onPayResult " + status + " " + orderId + " " + json);
        }

        @Override
        public void onPayFail(int status, String orderId, String msg) {
            System.out.println("listener onPayFail " + status + " " + orderId + " " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The amount falls back to 100 when the extra is absent; order, country and currency are
        // null when absent.
        final double amount = getIntent().getDoubleExtra("amount", 100);
        final String orderId = getIntent().getStringExtra("order");
        final String country = getIntent().getStringExtra("country");
        final String currency = getIntent().getStringExtra("currency");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button pay = new Button(this);
        pay.setText("startPay");
        // The lambdas capture the values read once in onCreate, so each tap sends the same order
        // data.
        pay.setOnClickListener(v -> ZePay.startPay(this, amount, orderId, country, currency));
        Button payWithFee = new Button(this);
        payWithFee.setText("startPayAddFee");
        // The second argument is a fixed fee of 5 added to this call.
        payWithFee.setOnClickListener(v -> ZePay.startPayAddFee(this, amount, 5, orderId, country, currency));
        layout.addView(pay);
        layout.addView(payWithFee);
        setContentView(layout);

        ZePay.setTest(true);
        ZePay.addListener(listener);
        // The field is static, so the activity created last sets the hook that is used.
        PayCallbackHolder.listener = () -> System.out.println("result page closed");
        ZePay.init(this, APP_KEY, CP_ID, true, new ICountryCB() {
            @Override
            public void onResult(String countries) {
                // The runner reads this as the signal that init is done: the countries on success,
                // or the error code below on failure.
                initResult = "countries " + countries;
                System.out.println("init onResult " + countries);
            }

            @Override
            public void onFail(int errorCode) {
                initResult = "fail " + errorCode;
                System.out.println("init onFail " + errorCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy so it gets no callbacks after the
        // activity is torn down.
        ZePay.removeListener(listener);
        super.onDestroy();
    }
}
