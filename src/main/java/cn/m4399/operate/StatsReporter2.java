/*
 * Reports named events to a stats endpoint; the constants are the mark values callers pass in.
 * Each call sends one request carrying the current time in milliseconds, the SDK version, a fixed
 * project name, the game key, the mark, the device udid and the platform, and it ignores the
 * reply.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

public class StatsReporter2 {
  public static final String CDKEY_YXH = "dujia-cdkey-yxh";
  public static final String CDKEY_JH = "dujia-cdkey-jh";
  public static final String UPDATE_YXH_ACTION = "dujia-update-yxh-action";
  public static final String UPDATE_YXH_LABEL = "dujia-update-yxh-label";
  public static final String UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
  public static final String UPDATE_WAP = "dujia-update-wap";
  public static final String UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
  public static final String UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
  public static final String UPDATE_GAME = "dujia-update-game";
  public static final String ACTIVITY_YXH = "dujia-activity-yxh";
  public static final String ACTIVITY_WAP = "dujia-activity-wap";

  /**
   * Fire and forget: the callback is empty, so failures are dropped and nothing is returned. The
   * game key comes from OperateCenter's config, which must be available when this runs.
   */
  public static void reportEvent(String mark) {
    HttpClient.getInstance().url("https://stats.example/c.jpg")
        .param("time", String.valueOf(System.currentTimeMillis()))
        .param("sdk_version", AccountProvider.SDK_VERSION)
        .param("project", "dujia")
        .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
        .param("mark", mark)
        .param("udid", AccountProvider.getInstance().getUdid())
        .param("platform", "android")
        .execute(new ResultCallback<EmptyResponse>() {
          @Override
          public void onResult(AlResult<EmptyResponse> result) {
          }
        });
  }
}
