package com.transsion.zepay;

/**
 * The outcome of ZePay.init: the config's countries, or an error code (-1 network, -2 server,
 * -3 and -4 refused by the server or empty appKey/cpId, -5 an init already running).
 */
public interface ICountryCB {
    void onResult(String countries);

    void onFail(int errorCode);
}
