/*
 * Stand-in for the maker's library "AthenaCust" (com.transsion.athenacust), written for
 * this project. A plain stand-in using Android's own APIs (Bundle, android.util.Log): it
 * keeps each submitted event in a static list a test can read, logs it, and sends nothing.
 */
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AthenaCust {

    private static final String TAG = "AthenaCust";

    /** One submitted event. */
    public static class Event {
        public final String event;
        public final int tid;
        /** "click", "pv" or "common". */
        public final String kind;
        public final Bundle params;
        public final Bundle pageParams;

        Event(String event, int tid, String kind, Bundle params, Bundle pageParams) {
            this.event = event;
            this.tid = tid;
            this.kind = kind;
            this.params = params;
            this.pageParams = pageParams;
        }

        @Override
        public String toString() {
            return "Event{event=" + event + ", tid=" + tid + ", kind=" + kind
                    + ", params=" + params + ", pageParams=" + pageParams + "}";
        }
    }

    private static final List<Event> SUBMITTED = Collections.synchronizedList(new ArrayList<Event>());

    private final String event;
    private final int tid;
    private String kind;
    private Bundle params = new Bundle();
    private Bundle pageParams = new Bundle();

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackClick(Bundle params, Bundle pageParams) {
        kind = "click";
        this.params = copy(params);
        if (pageParams != null) {
            this.pageParams = copy(pageParams);
        }
        return this;
    }

    /** A page view; start, end and duration are stored in params as "start", "end", "duration". */
    public AthenaCust trackPV(long start, long end, long duration, Bundle params) {
        kind = "pv";
        this.params = copy(params);
        this.params.putLong("start", start);
        this.params.putLong("end", end);
        this.params.putLong("duration", duration);
        return this;
    }

    public AthenaCust setPageParam(Bundle pageParams) {
        this.pageParams = copy(pageParams);
        return this;
    }

    public AthenaCust trackCommon(Bundle params, Bundle pageParams) {
        kind = "common";
        this.params = copy(params);
        if (pageParams != null) {
            this.pageParams = copy(pageParams);
        }
        return this;
    }

    /** Records the event in {@link #submitted()} and logs it. */
    public void submit() {
        Event e = new Event(event, tid, kind, copy(params), copy(pageParams));
        SUBMITTED.add(e);
        Log.d(TAG, "submit " + e);
    }

    /** The events submitted so far (live, synchronized list; a test may clear it). */
    public static List<Event> submitted() {
        return SUBMITTED;
    }

    private static Bundle copy(Bundle b) {
        return b != null ? new Bundle(b) : new Bundle();
    }
}
