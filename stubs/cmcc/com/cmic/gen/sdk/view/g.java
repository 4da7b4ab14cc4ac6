/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): the page-in listener
 * (GenLoginPageInListener), told with code "200087" when the auth page is shown.
 */
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface g {
    void a(String code, JSONObject json);
}
