/*
 * Keeps payment and device values in static fields for the whole process and builds analytics
 * events from them. init() reads the package name, version code, the SDK version from manifest
 * meta-data, the ZePayManager key, secret and partner id, and the SIM operator and locale; until
 * it runs, the add* helpers put nulls or defaults such as "0" into events. An AnalyticsEvent comes
 * from newEvent(), is filled by chained put and add calls into two Bundles, params and pageParams,
 * and is sent by one track method, which decides how the two bundles are merged or cleared. Some
 * put methods also write into the shared statics currency, emailState and phoneState.
 */
package com.transsion.zepay.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.athenacust.AthenaCust;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.zepay.activity.PayActivity;

import java.util.Locale;

public class PayGlobals {

    private static String pkgName;
    private static int versionCode;
    private static String sdkVersion;
    private static String apiKey;
    private static String channel;
    private static String partner;
    /**
     * First three characters of the SIM operator. It stays "" when the operator is missing or
     * shorter than three characters.
     */
    static String mcc = "";
    /**
     * Full operator string, kept only when it is longer than three characters. For example "12345"
     * gives mcc "123" and this field "12345", while "123" gives mcc "123" and leaves this field
     * "".
     */
    private static String simOperator = "";
    static int carrierFlag;
    static int carrierStatus;
    private static String currency;
    private static String country;
    private static String language;
    private static String carrierInfo = "";

    static int reservedInt;
    /**
     * putEmailDefault sets this to "-1" when it is empty or null. putWnEmail then reads that
     * marker, on this event or any later one, because the field is static.
     */
    public static String emailState = "";
    public static String phoneState = "";
    /**
     * Read by addAmount and sent as its string form, so 12.5 goes out as "12.5" and the default 0
     * goes out as "0.0".
     */
    public static double amount = 0;

    public static String reservedText;
    public static long reservedTime;
    static int reservedCount;
    static long reservedId;
    /**
     * Written into pageParams under "order" by both page-view track methods at send time.
     */
    public static String orderId = "";
    public static String invalidFieldLabel = "";
    public static long selectedSpId = -1;

    public static void init() {
        pkgName = AppUtil.getPkgName();
        versionCode = AppUtil.getVersionCode();
        sdkVersion = readVersionMeta();
        // These values are read once here. Changes made later in ZePayManager are not seen by
        // events until init() runs again.
        apiKey = ZePayManager.getInstance().getAppKey();
        channel = ZePayManager.getInstance().getAppSecret();
        partner = ZePayManager.getInstance().getCpId();

        String operator = DeviceInfo.getSimOperator();

        // mcc needs at least three characters and simOperator needs more than three, so both
        // conditions check the length separately.
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mcc = operator.substring(0, 3);
        }

        if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
            simOperator = operator;
        }

        // Country comes from the context's configuration locale, while language comes from the JVM
        // default locale, so the two can come from different locales.
        country = CoreUtil.getContext().getResources().getConfiguration().locale.getCountry();

        language = Locale.getDefault().getLanguage();
    }

    /**
     * Returns "" when the package lookup throws, and null when meta-data exists but has no
     * "tran_zepay_version" key.
     */
    private static String readVersionMeta() {
        String val = "";
        try {
            PackageManager pm = CoreUtil.getContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(CoreUtil.getContext().getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo != null && appInfo.metaData != null) {
                // The cast expects a string entry. A meta-data value that the manifest stores as
                // another type makes this throw ClassCastException, which is not caught here and
                // propagates out of init().
                val = (String) appInfo.metaData.get("tran_zepay_version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }


    public static AnalyticsEvent newEvent() {
        return new AnalyticsEvent();
    }

    /**
     * params holds per-event values from the put* methods, and pageParams holds the common fields
     * from the add* methods. The track methods clear or merge these bundles while sending, so a
     * reused instance carries leftover keys.
     */
    public static class AnalyticsEvent {

        private String event;
        private Bundle params;
        private Bundle pageParams;
        private String activityName;

        /**
         * When this is empty, the trackCommon* methods fold pageParams into params before sending.
         * When it is set, they send params alone.
         */
        private String pageId;

        /**
         * Private, so instances come only from newEvent(). Both bundles start empty.
         */
        private AnalyticsEvent() {
            params = new Bundle();
            pageParams = new Bundle();
        }

        public AnalyticsEvent addPkg() {
            pageParams.putString("pkg", pkgName);
            return this;
        }

        public AnalyticsEvent addVersion() {
            // The int is turned into text, so 42 becomes "42". Before init() runs it is "0".
            pageParams.putString("ver", "" + versionCode);
            return this;
        }

        public AnalyticsEvent addSdk() {
            pageParams.putString("sdk", sdkVersion);
            return this;
        }

        /**
         * The add helpers from here down are private and are reached only through addCommonFields
         * and addPaymentFields.
         */
        private AnalyticsEvent addApiKey() {
            pageParams.putString("apikey", apiKey);
            return this;
        }

        private AnalyticsEvent addChannel() {
            pageParams.putString("cn", channel);
            return this;
        }

        private AnalyticsEvent addPartner() {
            pageParams.putString("cp", partner);
            return this;
        }

        private AnalyticsEvent addMcc() {
            pageParams.putString("mcc", PayGlobals.mcc);
            return this;
        }

        private AnalyticsEvent addMnc() {
            pageParams.putString("mnc", simOperator);
            return this;
        }

        private AnalyticsEvent addAmount() {

            // Concatenating a double always yields a decimal form, so 5 becomes "5.0".
            pageParams.putString("amount", amount + "");

            return this;
        }


        public AnalyticsEvent putResult(int result) {
            params.putInt("result", result);
            return this;
        }

        /**
         * -1 means "no value": the key is left out instead of being stored as -1.
         */
        public AnalyticsEvent putSec(int sec) {
            if (-1 == sec)
                return this;

            params.putInt("sec", sec);
            return this;
        }

        public AnalyticsEvent putPLoad(int pLoad) {
            params.putInt("p_load", pLoad);
            return this;
        }

        public AnalyticsEvent putCheck(int check) {
            params.putInt("check", check);
            return this;
        }

        /**
         * The == compares references. It matches after putEmailDefault has stored the interned
         * "-1" literal, but not a "-1" string built at runtime. On a match, the argument is
         * replaced by -1.
         */
        public AnalyticsEvent putWnEmail(int wnEmail) {
            if ("-1" == emailState) {
                wnEmail = -1;
            }
            params.putInt("wn_email", wnEmail);
            return this;
        }

        /**
         * Uses the same reference check as putWnEmail, this time against phoneState as set by
         * putPhoneDefault.
         */
        public AnalyticsEvent putWnPhone(int wnPhone) {
            if ("-1" == phoneState) {
                wnPhone = -1;
            }
            params.putInt("wn_phone", wnPhone);
            return this;
        }

        public AnalyticsEvent putWnBin(int wnBin) {
            params.putInt("wn_bin", wnBin);
            return this;
        }

        public AnalyticsEvent putSpn(int spn) {
            params.putInt("spn", spn);
            return this;
        }

        /**
         * Also overwrites the shared static currency. Whichever of this method and setCurrency ran
         * last determines the process-wide value.
         */
        public AnalyticsEvent putCurrencyDefault() {
            currency = ZePayManager.getInstance().getCurrency();
            params.putString("cur", currency);
            return this;
        }

        /**
         * Sets the static currency and the "cur" param together. A null cur is stored as is.
         */
        public AnalyticsEvent setCurrency(String cur) {
            currency = cur;

            params.putString("cur", cur);
            return this;
        }

        public AnalyticsEvent putAmount(double amt) {
            params.putDouble("amt", amt);
            return this;
        }

        public AnalyticsEvent putCountryCode(String cc) {
            params.putString("cc", cc);
            return this;
        }

        /**
         * An empty or null emailState is replaced permanently with "-1" in the static field. That
         * marker is what makes putWnEmail force -1 on later events.
         */
        public AnalyticsEvent putEmailDefault() {
            if (TextUtils.isEmpty(emailState)) {
                emailState = "-1";
            }
            params.putString("email", emailState);
            return this;
        }

        public AnalyticsEvent putPageId(int pageId) {
            params.putInt("page_id", pageId);
            return this;
        }

        public AnalyticsEvent putBack(int back) {
            params.putInt("back", back);

            return this;
        }

        public AnalyticsEvent putPhoneDefault() {
            if (TextUtils.isEmpty(phoneState)) {
                phoneState = "-1";
            }
            params.putString("phone", phoneState);
            return this;
        }

        /**
         * Empty or null card bins are sent as "-1", so the key is always present.
         */
        public AnalyticsEvent putCardBin(String cardBin) {
            if (TextUtils.isEmpty(cardBin))
                cardBin = "-1";

            params.putString("cardbin", cardBin);

            return this;
        }

        public AnalyticsEvent putOrder(String order) {
            params.putString("order", order);
            return this;
        }

        public AnalyticsEvent putShotN(String shotN) {
            params.putString("shot_n", shotN);
            return this;
        }

        public AnalyticsEvent putAd(String ad) {
            params.putString("ad", ad);
            return this;
        }

        public AnalyticsEvent putAdUrl(String adUrl) {
            params.putString("ad_url", adUrl);
            return this;
        }

        public AnalyticsEvent putSpId(long spId) {
            params.putLong("sp_id", spId);
            return this;
        }

        /**
         * Writes the same values as addMcc and addMnc, but into params, so they are sent even when
         * pageId keeps pageParams apart.
         */
        public AnalyticsEvent putDeviceInfo() {
            params.putString("mcc", PayGlobals.mcc);
            params.putString("mnc", simOperator);
            return this;
        }

        public AnalyticsEvent putNetType() {
            // Every track method writes "net" again just before sending, so this reading is
            // replaced by a fresh one.
            params.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));
            return this;
        }

        /**
         * Records a start time. trackClick2 and the trackCommon* methods add "end_time" at send
         * time.
         */
        public AnalyticsEvent putTime() {
            params.putLong("time", System.currentTimeMillis());
            return this;
        }

        public AnalyticsEvent putResultCode(String resultCode) {
            params.putString("res_code", resultCode);
            return this;
        }

        public AnalyticsEvent putCode(String code) {
            params.putString("code", code);
            return this;
        }

        public AnalyticsEvent putSubCode(String subCode) {
            params.putString("sub_code", subCode);
            return this;
        }

        public AnalyticsEvent putPayStatus(int payStatus) {
            params.putInt("pay_status", payStatus);
            return this;
        }

        public AnalyticsEvent putType(int type) {
            params.putInt("type", type);
            return this;
        }

        public AnalyticsEvent putState(int state) {
            params.putInt("state", state);
            return this;
        }

        public AnalyticsEvent putSpCount(int spCount) {
            params.putInt("sp_count", spCount);
            return this;
        }

        public AnalyticsEvent putRemark(String remark) {
            params.putString("remark", remark);
            return this;
        }

        public AnalyticsEvent putTopButton(int topButton) {
            params.putInt("top_button", topButton);
            return this;
        }

        /**
         * The event name used by trackClick2 and trackCommon*. The page-view methods ignore it and
         * use pvPageId instead.
         */
        public AnalyticsEvent setEvent(String tid) {
            event = tid;
            return this;
        }

        /**
         * Setting any non-empty value stops trackCommon* from merging pageParams into params.
         */
        public AnalyticsEvent setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        /**
         * Generic putters for keys without a dedicated method. Writing an existing key replaces
         * its value, including keys set by the typed methods.
         */
        public AnalyticsEvent putString(String key, String val) {
            params.putString(key, val);
            return this;
        }

        public AnalyticsEvent putInt(String key, int val) {
            params.putInt(key, val);
            return this;
        }

        public AnalyticsEvent putLong(String key, long val) {
            params.putLong(key, val);
            return this;
        }


        /**
         * Adds package, version, SDK, API key and partner, but not channel, MCC, MNC or amount.
         * pageId stays unset, so trackCommon* merges these fields into params.
         */
        public AnalyticsEvent addCommonFields() {
            this
                    .addPkg()
                    .addVersion()
                    .addSdk()
                    .addApiKey()
                    .addPartner();
            return this;
        }

        /**
         * Adds all nine page fields, records the activity name and sets pageId to "zp_paymethod".
         * Because pageId is set, trackCommon* keeps these fields in pageParams instead of merging
         * them into params.
         */
        public AnalyticsEvent addPaymentFields() {
            activityName = PayActivity.class.getName();
            this
                    .addPkg()
                    .addVersion()
                    .addSdk()
                    .addApiKey()
                    .addChannel()
                    .addPartner()
                    .addMcc()
                    .addMnc()
                    .addAmount()
                    .setPageId("zp_paymethod");
            return this;
        }

        /**
         * Returns without logging when the tid is disabled.
         */
        public void trackClick2(int tid) {
            if (!AthenaAnalytics.isTidEnable(tid)) {
                return;
            }
            ZePayLogger.logger.d("athena-post-tid:" + tid + ",event:" + event + ",pageId:" + pageId);

            // pageParams is emptied, so the add* fields are not sent. Only params, stamped with
            // end_time and net at this moment, reaches trackClick.
            pageParams.clear();
            params.putLong("end_time", System.currentTimeMillis());
            params.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));

            new AthenaCust(event, tid)
                    .trackClick(params, null)
                    .submit();
        }

        /**
         * Moves params into pageParams, discarding whatever pageParams held before, then empties
         * params. As a result trackPV receives an empty params bundle, and the data travels as
         * page params together with net and the current orderId. The call is gated on, and sent
         * under, its own fixed tid, with pvPageId as the event name.
         */
        public void trackPageView(boolean start, String pvPageId) {
            if (!AthenaAnalytics.isTidEnable(10439002)) {
                return;
            }

            // Clearing pageParams first means add* fields are not sent as page params. The bundle
            // carries only what was put into params.
            this.pageParams.clear();
            this.pageParams.putAll(this.params);

            this.params.clear();

            this.pageParams.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));
            this.pageParams.putString("order", PayGlobals.orderId);

            // start decides which of the first two timestamp slots gets the current time, and the
            // other slot gets 0. For example, start=true passes (now, 0, 0) and start=false passes
            // (0, now, 0).
            new AthenaCust(pvPageId, 10439002)
                    .trackPV(start ? System.currentTimeMillis() : 0
                            , !start ? System.currentTimeMillis() : 0
                            ,
                            0
                            , this.params)
                    .setPageParam(this.pageParams)
                    .submit();

        }

        /**
         * Follows the same steps as trackPageView, but is gated on and sent under a different
         * fixed tid. The start flag still chooses the timestamp slot.
         */
        public void trackPageViewEnd(boolean start, String pvPageId) {
            if (!AthenaAnalytics.isTidEnable(10439003)) {
                return;
            }

            this.pageParams.clear();
            this.pageParams.putAll(this.params);

            this.params.clear();

            this.pageParams.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));
            this.pageParams.putString("order", PayGlobals.orderId);

            new AthenaCust(pvPageId, 10439003)
                    .trackPV(start ? System.currentTimeMillis() : 0
                            , !start ? System.currentTimeMillis() : 0
                            ,
                            0
                            , this.params)
                    .setPageParam(this.pageParams)
                    .submit();

        }

        /**
         * Logs before the tid check, so a disabled tid still produces the first log line. On a key
         * clash, putAll lets pageParams overwrite values already in params.
         */
        public void trackCommon2(int tid) {
            ZePayLogger.logger.d("athena-post-tid:" + tid + ",event:" + event + ",pageId:" + pageId);

            if (!AthenaAnalytics.isTidEnable(tid)) {
                return;
            }

            if (TextUtils.isEmpty(pageId)) {
                this.params.putAll(pageParams);
                this.pageParams.clear();
            }
            this.params.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));

            this.params.putLong("end_time", System.currentTimeMillis());

            ZePayLogger.logger.d("athena-post-tid2:" + tid + ",event:" + event + ",pageId:" + pageId);

            new AthenaCust(this.event
                    , tid)
                    .trackCommon(this.params, null)
                    .submit();
        }

        /**
         * Identical to trackCommon2 except that it has no tid check, so it always submits.
         */
        public void trackCommonNoCheck(int tid) {
            ZePayLogger.logger.d("athena-post-tid:" + tid + ",event:" + event + ",pageId:" + pageId);


            if (TextUtils.isEmpty(pageId)) {
                this.params.putAll(pageParams);
                this.pageParams.clear();
            }
            this.params.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));

            this.params.putLong("end_time", System.currentTimeMillis());

            ZePayLogger.logger.d("athena-post-tid2:" + tid + ",event:" + event + ",pageId:" + pageId);

            new AthenaCust(this.event
                    , tid)
                    .trackCommon(this.params, null)
                    .submit();
        }


        /**
         * Identical to trackCommon2 except that it does not log the second "tid2" line.
         */
        public void trackCommonSilent(int tid) {
            ZePayLogger.logger.d("athena-post-tid:" + tid + ",event:" + event + ",pageId:" + pageId);

            if (!AthenaAnalytics.isTidEnable(tid)) {
                return;
            }

            if (TextUtils.isEmpty(pageId)) {
                this.params.putAll(pageParams);
                this.pageParams.clear();
            }
            this.params.putInt("net", NetworkUtils.getNetworkType(CoreUtil.getContext()));

            this.params.putLong("end_time", System.currentTimeMillis());
            new AthenaCust(this.event
                    , tid)
                    .trackCommon(this.params, null)
                    .submit();
        }

    }



}
