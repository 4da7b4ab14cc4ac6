/*
 * Reads the title bar text size and colour from a separate layout XML that CmAuthPage names. The
 * parser walks every tag and hands each one whose id matches the title view to parseNode. Parse
 * and I/O errors are printed and swallowed, so the fields keep their earlier values.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TitleAttr extends BaseAttr {
    // title styles
    int titleSize;
    int titleColor;

    @Override
    boolean matchesId(int id) {
        return ResUtil.id("ct_account_webview_title") == id;
    }

    /**
     * Swallows both exception types, so callers always go on, even after a partial parse.
     */
    void loadXml(int xml) {
        try {
            parseXml(xml);
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * try-with-resources closes the parser even when reading fails. The loop advances one event at
     * a time until the end of the document.
     */
    void parseXml(int xml) throws XmlPullParserException, IOException {
        try (final XmlResourceParser parser = ResUtil.getResources().getXml(xml)) {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    int resId = AttrParser.readId(parser);
                    // Tags without an id give 0 and are skipped; if several tags match, the later
                    // one's values overwrite the earlier ones.
                    if (resId != 0 && matchesId(resId)) {
                        parseNode(parser);
                    }
                }
                parser.next();
            }
        }
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleSize +
                ", titleTvColor=" + titleColor +
                '}';
    }

    @Override
    void parseAttr(String name, String value, int id) {
        if ("textSize".equals(name)) {
            titleSize = parseSize(value, 16);
        } else if ("textColor".equals(name)) {
            titleColor = parseColor(value, 0xFF333333);
        }
    }
}
