/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): the login click listener
 * (GenLoginClickListener), told when the player taps login (a) and when the token is back (b).
 */
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface f {
    void a(Context context, JSONObject data);

    void b(Context context, JSONObject data);
}
