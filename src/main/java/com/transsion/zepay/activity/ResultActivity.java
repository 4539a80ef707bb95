/*
 * Shows the outcome of a payment using the extras LoadingActivity sets: the presence of a "result"
 * extra means failure, and its absence means success. It also loads an ad carousel. loadAds POSTs
 * on a background thread to a URL built from the country code and sp id; postRequest parses the
 * returned array into adItems and messages ResultHandler. The handler then builds a looping
 * ViewPager with indicator dots that a second thread advances every 2 s until onDestroy clears
 * autoScrolling. The retry button finishes and starts a new payment with the same amount and cp
 * order id. The home button, the close image and back report the click, notify
 * PayCallbackHolder.listener and finish, and finish records the page exit.
 */
package com.transsion.zepay.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.utils.DialogFactory;
import com.transsion.zepay.utils.ImageLoader;
import com.transsion.zepay.utils.PayGlobals;
import com.transsion.zepay.utils.TypesetTextView;
import com.transsion.zepay.utils.ZePayLogger;
import com.transsion.zepay.utils.ZePayManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import zp.ConfigStore;
import zp.PayCallbackHolder;
import zp.ZpConfig;

public class ResultActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private String orderId;

    /**
     * 0 after success and -1 after failure; drives page_type in tracking and payStatus in
     * reportButtonClick.
     */
    private int payResult = -1;

    private boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode;
        if ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            return true;
        else return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);
        RecyclingImageView imageCp = this.findViewById(R.id.imageView_cp);
        TextView textCp = this.findViewById(R.id.textView_cp);
        ImageView imageResult = this.findViewById(R.id.imageView_result);
        TextView textResult = this.findViewById(R.id.textView_result);
        TextView textCurrency = this.findViewById(R.id.textView_currency);
        TextView textAmount = this.findViewById(R.id.textView_amount);
        TypesetTextView textCpOrderId = this.findViewById(R.id.textView_cp_order_id);
        TextView textPayMethod = this.findViewById(R.id.textView_pay_method);
        TextView textOrderId = this.findViewById(R.id.textView_order_id);
        TextView textTip = this.findViewById(R.id.textView_tip);
        TextView textInfo = this.findViewById(R.id.textView_info);

        adLayout = this.findViewById(R.id.adLayout);

        // Without a selected order the views stay unfilled and loadAds is skipped, so descText
        // stays null and onResume returns early.
        if (ZePayManager.getInstance().getCountryConfig() == null || ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo() == null)
            return;

        ConfigStore store = ZePayManager.getInstance().getConfigStore();
        store.getCpInfo().loadIcon(imageCp);
        textCp.setText(store.getCpInfo().getName());

        textCurrency.setText(ZePayManager.getInstance().getCurrency());
        // Kept in a field so the retry button can start the same payment again.
        amount = getIntent().getDoubleExtra("amount_id", 0);
        textAmount.setText(DialogFactory.formatAmount(amount));
        textCpOrderId.setMText(toHalfWidth(getIntent().getStringExtra("cp_order_id")));
        if (isNightMode(this)) {
            textCpOrderId.setTextColor(getResources().getColor(R.color.text_black));
        } else {
            textCpOrderId.setTextColor(getResources().getColor(R.color.pay_black));
        }

        orderId = getIntent().getStringExtra("order_id");
        // A missing, empty or "-1" order id is stored as "-1" and shown as blank text.
        if (TextUtils.isEmpty(orderId) || "-1".equals(orderId)) {
            orderId = "-1";
        }
        textOrderId.setText(orderId.equals("-1") ? "" : orderId);
        textPayMethod.setText(ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo().getPayMethodName());
        // Only the presence of the extra is checked, and its text becomes the tip line; on success
        // the tip shows the current local time and the retry button is hidden.
        if (getIntent().hasExtra("result")) {
            payResult = -1;
            imageResult.setImageResource(R.drawable.pay_fail);
            textResult.setText(R.string.payment_failed);
            textCurrency.setTextColor(getResources().getColor(R.color.pay_fail));
            textAmount.setTextColor(getResources().getColor(R.color.pay_fail));
            textInfo.setText(R.string.pay_fail_tip);
            textTip.setText(getIntent().getStringExtra("result"));
        } else {
            payResult = 0;
            imageResult.setImageResource(R.drawable.pay_success);
            textResult.setText(R.string.payment_successful);
            textCurrency.setTextColor(getResources().getColor(R.color.pay_success));
            textAmount.setTextColor(getResources().getColor(R.color.pay_success));
            textInfo.setText(R.string.pay_success_time);
            Date date = new Date();
            textTip.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(date));
            Button btnTry = this.findViewById(R.id.button_again);
            btnTry.setVisibility(View.GONE);
        }
        // Saved values replace the fields after the views were filled from the intent, so only
        // tracking and reporting use them.
        if (null != savedInstanceState) {
            orderId = savedInstanceState.getString("orderId");
            payResult = savedInstanceState.getInt("payResult");
        }
        try {
            // page_type is 1 for success and 0 for failure; finish reports the same page with exit
            // 1.
            PayGlobals.newEvent().setPageId("zp_payresult").putInt("exit", 0).putInt("page_type", (payResult == 0) ? 1 : 0).trackPageView(true, "zp_payresult_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // descText is set only after ads arrive, so the keyboard hide is scheduled only once the
        // carousel exists.
        if (null == descText) {
            return;
        }
        descText.postDelayed(new Runnable() {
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
        }, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderId", orderId);
        outState.putInt("payResult", payResult);
    }

    /**
     * Maps payResult to payStatus: 0 for success and 1 for failure. isTopButton is 1 for the close
     * image or back and 0 for the home button.
     */
    private void reportButtonClick(boolean isTopButton) {
        try {
            int payStatus = 0;
            if (payResult == 0) {
                payStatus = 0;
            }
            if (payResult == -1) {
                payStatus = 1;
            }
            // Each value is parsed from the manager's cache for this order; a missing entry or key
            // throws, and the exception means no click is reported.
            ConcurrentHashMap<String, String> cacheEntry = ZePayManager.getInstance().getCacheEntry(orderId);
            PayGlobals.newEvent().setEvent("zp_payresult_resbtn_cl")
                    .putSpId(Long.parseLong(cacheEntry.get("spid")))
                    .putCountryCode(cacheEntry.get("cc"))
                    .setCurrency(cacheEntry.get("cur"))
                    .putAmount(Double.parseDouble(cacheEntry.get("amt")))
                    .putOrder(cacheEntry.get("order"))
                    .putPayStatus(payStatus)
                    .putTopButton(isTopButton ? 1 : 0)
                    .putCode("-1")
                    .putSubCode("-1")
                    .putRemark("")
                    .putInt("contact", -1)
                    .setPageId("zp_payresult")
                    .trackClick2(10438004);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a copy with two kinds of characters replaced, leaving the rest unchanged.
     */
    private static String toHalfWidth(String fullAngleStr) {
        char[] charArray = fullAngleStr.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            // 12288 becomes 32.
            if (charArray[i] == 12288) {
                charArray[i] = (char) 32;
            } else {
                // Both bounds are exclusive and the shift is 65248, so 65313 becomes 65, while
                // 65280 and 65375 stay unchanged.
                if (charArray[i] > 65280 && charArray[i] < 65375) {
                    charArray[i] = (char) (charArray[i] - 65248);
                }
            }
        }
        return new String(charArray);
    }

    private ViewPager viewPager;
    private ArrayList<ImageView> adViews;
    private int currentPosition = 0;
    private TextView descText;
    private LinearLayout pointContainer;
    private String[] adDescriptions;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After clearCache, the order's entry used by reportButtonClick is gone, and clearing
        // autoScrolling ends the scroll loop after its current sleep.
        ZePayManager.getInstance().clearCache();
        autoScrolling = false;
    }


    /**
     * volatile because the scroll thread reads it while the UI thread clears it.
     */
    volatile boolean autoScrolling = false;

    double amount;

    @Override
    public void onClick(View view) {
        // Finishes first, then starts a new payment with the stored amount, the original cp order
        // id, and the current country and currency; without a country config only the finish
        // happens.
        if (view.getId() == R.id.button_again) {
            finish();
            if (ZePayManager.getInstance().getCountryConfig() != null)
                ZePay.startPay(this, amount, getIntent().getStringExtra("cp_order_id"), ZePayManager.getInstance().getCountryConfig().getCountryCode(), ZePayManager.getInstance().getCurrency());
        }
        // Both buttons notify the listener and close, and differ only in the isTopButton flag
        // reported.
        if (view.getId() == R.id.button_home || view.getId() == R.id.imageView_close) {
            if (view.getId() == R.id.button_home)
                reportButtonClick(false);
            if (view.getId() == R.id.imageView_close)
                reportButtonClick(true);
            if (null != PayCallbackHolder.listener) {
                PayCallbackHolder.listener.onResultClosed();
            }
            finish();
        }
    }

    @Override
    public void finish() {
        // Each call tracks an exit, including the one from the retry button.
        super.finish();
        try {
            PayGlobals.newEvent().setPageId("zp_payresult").putInt("exit", 1).putInt("page_type", (payResult == 0) ? 1 : 0).trackPageView(false, "zp_payresult_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the loadAds thread. It sends body as a POST, and on HTTP 200 it fills adItems from a
     * JSON array of objects with picture and jumpUrl, shows or hides the ad layout, and signals
     * the handler. It returns the raw body, or an empty string for any other status.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
        /**
         * 获取广告图片
         */
    String postRequest(String path, String body) {
        // A null body is sent as empty, with Content-Length 0.
        if (body == null) {
            body = "";
        }
        HttpURLConnection httpConn = null;
        HttpsURLConnection httpsConn = null;
        StringBuilder buffer = new StringBuilder();
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            // An https URL gets an HttpsURLConnection and anything else is cast to
            // HttpURLConnection; both branches set the same headers and timeouts (20 s read, 30 s
            // connect).
            if ((conn instanceof HttpsURLConnection)) {
                httpsConn = (HttpsURLConnection) conn;
            } else {
                httpConn = (HttpURLConnection) conn;
            }
            //设置通用的请求属性
            if (httpsConn != null) {
                httpsConn.setRequestProperty("accept", "*/*");
                httpsConn.setRequestProperty("Content-Length",
                        String.valueOf(body.length()));
                httpsConn.setRequestMethod("POST");
                httpsConn.setReadTimeout(20000);
                httpsConn.setConnectTimeout(30000);
                httpsConn.setDoInput(true);
                httpsConn.setDoOutput(true);

                PrintWriter printWriter = new PrintWriter(httpsConn.getOutputStream());
                printWriter.write(body);
                printWriter.flush();
                printWriter.close();
            } else {
                httpConn.setRequestProperty("accept", "*/*");
                httpConn.setRequestProperty("Content-Length",
                        String.valueOf(body.length()));
                httpConn.setRequestMethod("POST");
                httpConn.setReadTimeout(20000);
                httpConn.setConnectTimeout(30000);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                PrintWriter printWriter = new PrintWriter(httpConn.getOutputStream());
                printWriter.write(body);
                printWriter.flush();
                printWriter.close();
            }

            int responseCode;

            if (httpsConn != null) {
                responseCode = httpsConn.getResponseCode();
            } else {
                responseCode = httpConn.getResponseCode();
            }
            // Any status other than 200 leaves adItems and the layout visibility unchanged.
            if (responseCode == 200) {
                InputStream inputStream = (httpsConn != null) ? httpsConn.getInputStream() : httpConn.getInputStream();

                InputStreamReader inputStreamReader =
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                ZePayLogger.logger.json(buffer.toString());
                // Cleared before parsing, so a repeated request does not append to the old list.
                adItems.clear();
                JSONArray jsonArray = new JSONArray(buffer.toString());
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An element missing either key throws, and the catch below hides the ad
                    // layout.
                    adItems.add(new AdItem(jsonObject.getString("picture"), jsonObject.getString("jumpUrl")));
                }
                if (adItems.size() > 0) {
                    setAdLayoutVisibility(View.VISIBLE);
                } else {
                    setAdLayoutVisibility(View.GONE);
                }
                if (adItems.size() > 0) {
                    // The carousel is built on the main thread through the handler, never here.
                    handler.sendEmptyMessage(1);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, including a network or JSON error, hides the ad area.
            setAdLayoutVisibility(View.GONE);
        } finally {
            // Whichever connection was opened is disconnected even after an exception.
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return buffer.toString();
    }

    private LinearLayout adLayout;

    // postRequest runs on a background thread, and only the UI thread may change the views.
    private void setAdLayoutVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * One ad: the image address loaded into the pager and the link opened on a tap.
     */
    class AdItem {
        String picture;
        String jumpUrl;

        public AdItem(String picture, String jumpUrl) {
            this.picture = picture;
            this.jumpUrl = jumpUrl;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a result listener is set; otherwise the default back handling
        // runs without reporting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != PayCallbackHolder.listener) {
                reportButtonClick(true);
                PayCallbackHolder.listener.onResultClosed();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    ArrayList<AdItem> adItems = new ArrayList<>();

    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there.
     */
    private ResultHandler handler = new ResultHandler(this);

    private static class ResultHandler extends Handler {
        WeakReference<ResultActivity> activityRef;

        ResultHandler(ResultActivity activity) {
            activityRef = new WeakReference<ResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that arrives after the activity was collected is ignored.
            ResultActivity activity = activityRef.get();
            if (activity != null)
                activity.startAutoScroll(activity.adItems);
        }
    }

    /**
     * The order matters: the views are looked up, the pages and dots are built, and then the
     * adapter is set. The thread then sleeps 2 s and advances one page on the UI thread until
     * autoScrolling is false.
     */
    private void startAutoScroll(final ArrayList<AdItem> adItems) {
        initViewPager();
        buildAdViews(adItems);
        setupPager();
        autoScrolling = true;
        new Thread() {
            public void run() {
                while (autoScrolling) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        }
                    });
                }
            }
        }.start();
    }

    private void loadAds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same guard as onCreate, so no request is made without a selected order.
                if (ZePayManager.getInstance().getCountryConfig() == null || ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo() == null)
                    return;
                String countryCode = ZePayManager.getInstance().getCountryConfig().getCountryCode();
                long spId = ZePayManager.getInstance().getCountryConfig().getSelectedOrderInfo().getSpId();
                // The country code and sp id fill the ad URL format before the POST.
                postRequest(String.format(Locale.ENGLISH, ZpConfig.getAdUrlFormat(), countryCode, spId), null);
            }
        }).start();
    }

    /**
     * Also sets descText, which onResume uses to tell whether the carousel exists.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);
        pointContainer = findViewById(R.id.ll_point_container);
        descText = findViewById(R.id.tv_desc);
    }

    /**
     * Stores the link so each anonymous subclass opens its own ad's jumpUrl.
     */
    abstract class AdClickListener implements View.OnClickListener {
        String url;

        AdClickListener(String url) {
            this.url = url;
        }
    }

    private void buildAdViews(ArrayList<AdItem> adItems) {
        // Five empty descriptions; onPageSelected wraps the index over this length, so any number
        // of ads is handled.
        adDescriptions = new String[]{
                "",
                "",
                "",
                "",
                ""
        };
        ZePayLogger.logger.i("AD item size " + adItems.size());

        // Init ImageViews
        adViews = new ArrayList<>();
        // Each ad adds one image and one 15x15 dot, and every dot after the first gets a 10 px
        // left margin. All dots start disabled, so setupPager can enable the first.
        for (int i = 0; i < adItems.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setClickable(true);
            imageView.setOnClickListener(new AdClickListener(adItems.get(i).jumpUrl) {
                @Override
                public void onClick(View view) {
                    // Opens the ad's jumpUrl with ACTION_VIEW.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().load(imageView, adItems.get(i).picture);

            adViews.add(imageView);
            ZePayLogger.logger.i("AD item url " + adItems.get(i).picture);

            View point = new View(this);
            point.setBackgroundResource(R.drawable.selector_bg_point);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            if (i != 0)
                params.leftMargin = 10;
            point.setEnabled(false);
            pointContainer.addView(point, params);
        }
    }

    private void setupPager() {
        // With no dots there are no ads, so no adapter is set.
        if (pointContainer.getChildCount() == 0)
            return;
        pointContainer.getChildAt(0).setEnabled(true);
        descText.setText(adDescriptions[0]);

        currentPosition = 0;
        viewPager.setAdapter(new AdPagerAdapter());

        // Starting far from zero lets pages be swiped backward. With 3 ads, 5000000 % 3 = 2, so
        // this page shows the third image.
        viewPager.setCurrentItem(5000000);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        System.out.println("onPageSelected: " + position);
        // The page number is wrapped onto the ad list. With 3 ads, page 5000001 gives 5000001 % 3
        // = 0, so the first dot is lit and the previous one is cleared.
        int targetPos = position % adViews.size();
        descText.setText(adDescriptions[targetPos % adDescriptions.length]);
        pointContainer.getChildAt(currentPosition).setEnabled(false);
        pointContainer.getChildAt(targetPos).setEnabled(true);
        currentPosition = targetPos;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class AdPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A single ad is a single page: its neighbours would need the same view at once.
            return adViews.size() == 1 ? 1 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView serves every page showing that ad, so it is detached from any
            // previous parent before being added.
            int target = position % adViews.size();
            ImageView view = adViews.get(target);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // With few ads the current page or a neighbour shows the same view; it stays then.
            int current = viewPager.getCurrentItem();
            // Example: with 2 ads at page 5000000, pages 4999999 to 5000001 map to indices 1, 0
            // and 1, so every view is still shown and none is removed.
            for (int i = current - 1; i <= current + 1; i++) {
                if (adViews.get(i % adViews.size()) == object) {
                    return;
                }
            }
            container.removeView((View) object);
        }
    }
}
