package com.transsion.zepay;

import android.widget.EditText;

import com.transsion.zepay.activity.LoadingActivity;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.ResultActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PayFlowTest extends SdkTestBase {

    @Test
    public void directSpPaidEndsOnSuccessPage() throws Exception {
        initSdk();
        assertTrue(ZePay.startPay(host, 100, "cp-1", "NG", "NGN"));
        PayActivity pay = follow(host, PayActivity.class);
        android.widget.ListView list = pay.findViewById(R.id.list_sp);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(android.view.View.GONE, pay.findViewById(R.id.editText_account).getVisibility());
        ((EditText) pay.findViewById(R.id.editText_account2)).setText("8012345678");
        pay.findViewById(R.id.button_pay).performClick();
        waitFor(() -> called("start"), 10000);
        System.out.println(calls);
        LoadingActivity loading = follow(pay, LoadingActivity.class);
        server.setOrderState(server.lastOrderId(), "paid");
        waitFor(() -> called("result"), 10000);
        ResultActivity result = follow(loading, ResultActivity.class);
        System.out.println(calls);
    }
}
