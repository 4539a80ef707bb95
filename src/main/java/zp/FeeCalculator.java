package zp;

import com.transsion.zepay.utils.ZePayManager;

/**
 * The service fee of an amount, at the rate the config gives, rounded to cents.
 */
public class FeeCalculator {

    private static final FeeCalculator INSTANCE = new FeeCalculator();

    public static FeeCalculator getInstance() {
        return INSTANCE;
    }

    public double getFee(double amount) {
        double rate = ZePayManager.getInstance().getConfigStore().getFeeRate();
        return Math.round(amount * rate * 100) / 100.0;
    }
}
