/*
 * Holds one shared logger, tagged "ZePay" with log heads and borders on, which PayGlobals and
 * SecureRequest use.
 */
package com.transsion.zepay.utils;

import com.transsion.core.log.ObjectLogUtils;

public class ZePayLogger {


    public static ObjectLogUtils logger = new ObjectLogUtils.Builder()
            .setGlobalTag("ZePay")
            .setLogHeadSwitch(true)
            .setBorderSwitch(true).create();

}
