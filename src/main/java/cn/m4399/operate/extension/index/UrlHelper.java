package cn.m4399.operate.extension.index;

/** Adds to page addresses. */
public class UrlHelper {
    /** The url with the query ("key=value") appended, after "?" or "&". */
    public static String appendQuery(String url, String query) {
        // Any "?" counts: ("a?b", "c=1") gives "a?b&c=1"; ("a", "c=1") gives "a?c=1".
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
