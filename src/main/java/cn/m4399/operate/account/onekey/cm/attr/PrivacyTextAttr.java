/*
 * Holds the privacy line's text, size and colours, and the list of linked documents. parseAttr
 * fills the styling from the layout tag, then applyPrivacy builds the text and link list from a
 * ProtocolText. The getters give CmAuthPage the link names, URLs and highlight colours, with
 * colours falling back to the tag colour.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.ProtocolText;
import cn.m4399.operate.support.ResUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrivacyTextAttr extends BaseAttr {
    /**
     * This resource id marks a colour as not set; any value other than this id is taken as a set
     * colour.
     */
    private static final int TRANSPARENT = android.R.color.transparent;
    // text
    String text;
    // size
    int textSize;
    // color
    int textColor;
    /**
     * Only non-carrier LinkSpec entries are stored, in the order given, and the list is only ever
     * appended to.
     */
    private final List<ProtocolText.LinkSpec> privacyPairs = new ArrayList<>();
    private int tagColor;
    private int opColor = TRANSPARENT;
    private int apColor = TRANSPARENT;

    @Override
    boolean matchesId(int id) {
        return ResUtil.id("ct_auth_privacy_text") == id;
    }

    /**
     * While applyPrivacy has set no LinkSpec colour, the tag colour is used instead; getOpColor
     * applies the same rule to the carrier colour.
     */
    int getApColor() {
        return apColor == TRANSPARENT ? tagColor : apColor;
    }

    int getOpColor() {
        return opColor == TRANSPARENT ? tagColor : opColor;
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }

    @Override
    void parseAttr(String name, String value, int id) {
        if ("textColor".equals(name)) {
            this.textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            this.textSize = parseSize(value, 12);
        } else if ("tag".equals(name)) {
            this.tagColor = parseColor(value, 0xFF0090FF);
        }
    }

    /**
     * Any index outside the list, including negative ones, gives an empty string instead of
     * throwing.
     */
    String getPrivacyUrl(int idx) {
        return idx > -1 && idx < privacyPairs.size() ? privacyPairs.get(idx).getUrl() : "";
    }

    String getPrivacyName(int idx) {
        return idx > -1 && idx < privacyPairs.size() ? privacyPairs.get(idx).getName() : "";
    }

    /**
     * Builds the privacy text from the ProtocolText's entries. If several entries of one kind
     * appear, the colour of the last one wins.
     */
    public void applyPrivacy(ProtocolText pt) {
        ProtocolText.TextSpec[] privacies = pt.getPrivacies();
        String[] names = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            ProtocolText.TextSpec p = privacies[i];
            // A carrier entry gets a fixed placeholder in the text and sets opColor, but adds no
            // link. A LinkSpec sets apColor and joins the link list, and any other entry adds only
            // its name.
            boolean isOp = p instanceof ProtocolText.CarrierPrivacy;
            names[i] = isOp ? "$$运营商条款$$" : p.getName();
            if (isOp) {
                opColor = p.getResId();
            } else if (p instanceof ProtocolText.LinkSpec) {
                apColor = p.getResId();
                privacyPairs.add((ProtocolText.LinkSpec) p);
            }
        }
        // With privacies [carrier, link named "Terms"] and the name "Agree %s and %s", text gets
        // the placeholder and then "Terms". With no name, the type is formatted through ResUtil.
        text = pt.getName() != null ? String.format(pt.getName(), (Object[]) names) : ResUtil.formatString(pt.getType(), names);
    }
}
