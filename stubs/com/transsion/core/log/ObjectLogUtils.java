/*
 * Stand-in for the maker's library "ObjectLogUtils" (com.transsion.core.log), written for
 * this project. It does the work with Android's own APIs (android.util.Log, org.json).
 */
package com.transsion.core.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectLogUtils {

    private final String globalTag;
    private final boolean logHeadSwitch;
    private final boolean borderSwitch;

    private ObjectLogUtils(Builder builder) {
        this.globalTag = builder.globalTag;
        this.logHeadSwitch = builder.logHeadSwitch;
        this.borderSwitch = builder.borderSwitch;
    }

    public static class Builder {
        private String globalTag = "ObjectLogUtils";
        private boolean logHeadSwitch;
        private boolean borderSwitch;

        public Builder setGlobalTag(String tag) {
            if (tag != null && tag.length() > 0) {
                this.globalTag = tag;
            }
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            this.logHeadSwitch = on;
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            this.borderSwitch = on;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }

    public void d(Object msg) {
        print(Log.DEBUG, String.valueOf(msg));
    }

    public void i(Object msg) {
        print(Log.INFO, String.valueOf(msg));
    }

    public void e(Object msg) {
        print(Log.ERROR, String.valueOf(msg));
    }

    /**
     * Logs the text; when the part from the first '{' or '[' on parses as a JSON object or
     * array, that part is pretty-printed after the prefix before it.
     */
    public void json(String text) {
        if (text == null) {
            print(Log.DEBUG, "null");
            return;
        }
        int obj = text.indexOf('{');
        int arr = text.indexOf('[');
        int start = obj < 0 ? arr : (arr < 0 ? obj : Math.min(obj, arr));
        if (start >= 0) {
            String prefix = text.substring(0, start);
            String body = text.substring(start).trim();
            try {
                String pretty;
                if (body.startsWith("{")) {
                    pretty = new JSONObject(body).toString(2);
                } else {
                    pretty = new JSONArray(body).toString(2);
                }
                print(Log.DEBUG, prefix.length() > 0 ? prefix + "\n" + pretty : pretty);
                return;
            } catch (JSONException ignored) {
                // not JSON: logged as is below
            }
        }
        print(Log.DEBUG, text);
    }

    private void print(int priority, String msg) {
        StringBuilder sb = new StringBuilder();
        if (borderSwitch) {
            sb.append("+----------------------------------------\n");
        }
        if (logHeadSwitch) {
            sb.append(borderSwitch ? "| " : "").append(head()).append('\n');
        }
        if (borderSwitch) {
            String[] lines = msg.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                sb.append("| ").append(lines[i]).append('\n');
            }
            sb.append("+----------------------------------------");
        } else {
            sb.append(msg);
        }
        Log.println(priority, globalTag, sb.toString());
    }

    /** Thread name and the first caller outside this class. */
    private static String head() {
        String where = "";
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            if (!ObjectLogUtils.class.getName().equals(trace[i].getClassName())) {
                StackTraceElement el = trace[i];
                where = el.getClassName() + "." + el.getMethodName()
                        + "(" + el.getFileName() + ":" + el.getLineNumber() + ")";
                break;
            }
        }
        return Thread.currentThread().getName() + ", " + where;
    }
}
