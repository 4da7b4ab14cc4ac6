/*
 * Holds Game Box settings that parseFrom reads from one JSON object: page and action URLs, display
 * texts from a nested "tips" object, entries from "mini_versions", and dialog configs for download
 * and upgrade. Fields are filled with optString, so a key missing from an object that is present
 * becomes an empty string. A missing nested object leaves its fields unchanged. parseFrom never
 * sets downloadInfo.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxConfig {
  String logoUrl;
  String cardUrl;
  String cardContent;
  String defaultUrl;
  String strategyUrl;
  String homeUrl;
  String userCenterUrl;
  String forumUrl;
  String postPublishUrl;
  String couponUrl;
  String launchUrl;
  public String loginUrl;
  public String switchUrl;
  public String accountPage;

  public String downloadUrl;
  public String loginLabel;
  public String switchLabel;

  String forumMsg;
  String giftBagMsg;
  String raidersMsg;
  String websiteMsg;
  String emptyDescription;
  String downMsgAsk;
  String couponTip;
  String quitTitle;
  String qa;

  String miniDefault;
  String miniWelfare;
  String miniChat;

  DialogConfig download;
  DialogConfig upgrade;
  final DownloadInfo downloadInfo = new DownloadInfo();

  /**
   * Can run more than once on the same instance. Top-level strings and both dialog configs are
   * replaced each time, but the tips and mini fields keep their earlier values when that nested
   * object is absent.
   */
  void parseFrom(JSONObject json) {
    downloadUrl = json.optString("apk_download_url");
    logoUrl = json.optString("logo");
    cardUrl = json.optString("card");
    cardContent = json.optString("card_content");
    defaultUrl = json.optString("default_url");
    strategyUrl = json.optString("strategy_url");
    homeUrl = json.optString("home_url");
    userCenterUrl = json.optString("user_center_url");
    forumUrl = json.optString("forum_url");
    postPublishUrl = json.optString("post_publish_url");
    couponUrl = json.optString("coupon_url");
    launchUrl = json.optString("launch_url");
    loginUrl = json.optString("login_url");
    switchUrl = json.optString("switch_url");
    accountPage = json.optString("account_page");
    JSONObject tips = json.optJSONObject("tips");
    if (tips != null) {
      forumMsg = tips.optString("game_box_game_forum_msg");
      giftBagMsg = tips.optString("game_box_gift_bag_msg");
      raidersMsg = tips.optString("game_box_user_raiders_msg");
      websiteMsg = tips.optString("game_box_website_msg");
      emptyDescription = tips.optString("game_box_empty_description");
      downMsgAsk = tips.optString("game_box_down_msg_ask");
      couponTip = tips.optString("game_box_coupon_tip");
      quitTitle = tips.optString("game_box_quit_title");
      qa = tips.optString("game_box_qa");
      loginLabel = tips.optString("game_box_login");
      switchLabel = tips.optString("game_box_switch");
    }
    JSONObject mini = json.optJSONObject("mini_versions");
    if (mini != null) {
      miniDefault = mini.optString("default");
      miniWelfare = mini.optString("welfare");
      miniChat = mini.optString("chat");
    }
    // A missing "download" or "upgrade" key still yields a new DialogConfig, with every field
    // null.
    download = new DialogConfig(json.optJSONObject("download"));
    upgrade = new DialogConfig(json.optJSONObject("upgrade"));
  }

  /** The Game Box page to open once the box is installed. */
  static class DownloadInfo {
    String pageUrl;
  }

  static class DialogConfig {
    String title;
    String tips;
    String firstButton;
    String secondButton;

    /**
     * A null object leaves all four fields null.
     */
    DialogConfig(JSONObject json) {
      if (json == null)
        return;

      title = json.optString("title");
      tips = json.optString("tips");
      // Only the first two entries of "buttons" are read, each by its "name". A non-object entry
      // or a shorter array leaves that button null.
      JSONArray buttons = json.optJSONArray("buttons");
      if (buttons != null) {
        JSONObject first = buttons.optJSONObject(0);
        if (first != null) {
          firstButton = first.optString("name");
        }
        JSONObject second = buttons.optJSONObject(1);
        if (second != null) {
          secondButton = second.optString("name");
        }
      }
    }
  }
}
