/*
 * Walks a compiled layout resource with a pull parser. Each start tag that has an android:id is
 * handed, with the parser still on that tag, to every attr whose matchesId accepts the id. Any
 * exception ends the walk and is only logged, and the attrs keep what they had read so far.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;

import org.xmlpull.v1.XmlPullParser;

/** Walks a layout and hands each node to the attrs whose id it has. */
class AttrParser {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    void parseLayout(int layout, BaseAttr... attrs) {
        try (XmlResourceParser parser = ResUtil.getResources().getLayout(layout)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                int id = readId(parser);
                for (BaseAttr attr : attrs) {
                    // An id of 0 means the tag has no android:id, and it is skipped for every
                    // attr.
                    if (id != 0 && attr.matchesId(id)) {
                        attr.parseNode(parser);
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("Auth layout not read: %s", e);
        }
    }

    static int readId(XmlResourceParser parser) {
        return parser.getAttributeResourceValue(ANDROID, "id", 0);
    }
}
