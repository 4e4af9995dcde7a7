/*
 * Turns a rich-text delta into an Android spanned string. The delta is a JSON object whose "ops"
 * array holds text or mention inserts with optional attributes. buildSpannedText walks the ops,
 * expands mentions through formatMentionName, and styles each piece with buildSpannableString. It
 * buffers the pieces in a temp builder until an op containing a newline ends the line. It then
 * writes any list prefix, moves the line into the result and applies line alignment, using
 * getTextDirection to choose it. Errors inside the builders are logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaSpanner {
    /**
     * Returns the direction of the first character that is strongly left-to-right or
     * right-to-left. Neutral characters such as digits, spaces and punctuation are skipped, so "12
     * abc" returns left-to-right at the 'a'. An empty builder, one holding only neutral
     * characters, or an exception all give left-to-right.
     */
    public static int getTextDirection(SpannableStringBuilder ssb) {
        try {
            for (int i = 0; i < ssb.length(); i++) {
                if (Character.getDirectionality(ssb.charAt(i)) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                } else if (Character.getDirectionality(ssb.charAt(i)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    return Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to check string direction " + e.getMessage());
        }
        return Character.DIRECTIONALITY_LEFT_TO_RIGHT;
    }

    /**
     * Wraps deltaString and applies each attribute of item as a span over the whole string. An
     * item with no "attributes" object yields plain text. Spans are exclusive at both ends, so
     * text appended next to them later does not take on the style. A failure outside the font step
     * returns an empty SpannableString, which drops the piece's text.
     */
    public static SpannableString buildSpannableString(String deltaString, JSONObject item, String promotionId, PromotionCallbacks.Listener promotionListener) {
        try {
            SpannableString spannableString = new SpannableString(deltaString);
            JSONObject attributes = item.optJSONObject("attributes");
            if (attributes != null) {
                if (!attributes.optString("link").isEmpty()) {
                    // A non-empty "link" value builds a ClickableCta on this same spannable, with
                    // id -1 and the link value as its text. The listener is attached only when one
                    // was given.
                    ClickableCta clickableCta = new ClickableCta(spannableString);

                    clickableCta.setCtaId(-1L);
                    clickableCta.setCtaText(attributes.optString("link"));
                    clickableCta.onTextChanged(promotionId);
                    if (promotionListener != null) {
                        clickableCta.setListener(promotionListener);
                    }
                }
                if (attributes.optBoolean("bold")) {
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("italic")) {
                    spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributes.optBoolean("underline")) {
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The font span has its own try block, so a font that cannot be applied is logged
                // and the size and color steps still run.
                if (!attributes.optString("font").isEmpty()) {
                    try {
                        spannableString.setSpan(new CustomTypefaceSpan(attributes.optString("font")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        WalkMeLog.error("failed to set font typeface " + e.getMessage());
                    }
                }
                if (!attributes.optString("size").isEmpty()) {
                    // The size string goes through ViewHelper.parseDimension under the name
                    // "fontSize" with 1 as the last argument. The resulting int is given to
                    // AbsoluteSizeSpan, which Android reads as pixels.
                    int fontSize = ViewHelper.parseDimension("fontSize", attributes.optString("size"), 1);
                    spannableString.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributes.optString("color").isEmpty()) {
                    // The color is parsed with alpha 1.0. A value that parses to null adds no
                    // color span, and the other styles stay.
                    if (ViewUtils2.parseColorWithAlpha(attributes.optString("color"), 1.0f) != null) {
                        spannableString.setSpan(new ForegroundColorSpan(ViewUtils2.parseColorWithAlpha(attributes.optString("color"), 1.0f)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return spannableString;
        } catch (Exception e) {
            WalkMeLog.error("Failed to buildSpannableString " + e.getMessage());
            return new SpannableString("");
        }
    }

    /**
     * Builds the styled text line by line: prevIndex holds the current ordered-list number, and
     * lineIndex is where the line now being closed starts in result. Example: the ops "Tea", "\n"
     * {list: ordered}, "Milk", "\n" {list: ordered} give "1.  Tea\n2.  Milk\n", and the final trim
     * turns that into "1.  Tea\n2.  Milk". A null or missing "ops" array returns an empty builder.
     */
    public static SpannableStringBuilder buildSpannedText(JSONObject delta, String promotionId, PromotionCallbacks.Listener promotionListener) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        SpannableStringBuilder temp = new SpannableStringBuilder();
        try {
            JSONArray ops = delta.optJSONArray("ops");
            if (ops != null) {
                int prevIndex = 0;
                int lineIndex = 0;
                for (int j = 0; j < ops.length(); j++) {
                    String deltaString;
                    JSONObject item = ops.getJSONObject(j);
                    JSONObject insert = item.optJSONObject("insert");
                    // An object insert counts only as a mention; any other embedded object becomes
                    // an empty piece.
                    if (insert != null) {
                        JSONObject mention = insert.optJSONObject("mention");
                        if (mention != null) {
                            String name = mention.optString("id");
                            deltaString = formatMentionName(name);
                        } else {
                            deltaString = "";
                        }
                    } else {
                        deltaString = item.optString("insert");
                    }
                    // A piece that starts with a newline and has more than two characters writes
                    // that newline straight into result and restarts ordered numbering. For
                    // example, "\nHello\n" becomes "Hello\n". A two-character piece such as "\na"
                    // is not split.
                    if (deltaString.startsWith("\n") && deltaString.length() > 2) {
                        result.append("\n");
                        deltaString = deltaString.substring(1);
                        prevIndex = 0;
                    }
                    // Styled pieces wait in temp until a piece containing a newline closes the
                    // line. That way the list prefix can be placed before the whole line, and
                    // alignment can cover it.
                    temp.append(buildSpannableString(deltaString, item, promotionId, promotionListener));
                    if (deltaString.contains("\n")) {
                        CharSequence leading;
                        String prefix = "";
                        JSONObject delta2 = item.optJSONObject("attributes");
                        if (delta2 != null) {
                            SpannableString newSpannable;

                            // No "list" value resets the ordered numbering. "bullet" gives a
                            // bullet prefix and also resets it. "ordered" adds one, so consecutive
                            // ordered lines read 1., 2., 3. Any other list value keeps the counter
                            // and adds an empty prefix.
                            if (delta2.optString("list").isEmpty()) {
                                prevIndex = 0;
                            } else {
                                if (delta2.optString("list").equals("bullet")) {
                                    prevIndex = 0;
                                    prefix = "\u2022 ";
                                } else if (delta2.optString("list").equals("ordered")) {
                                    prevIndex++;
                                    prefix = prevIndex + ".  ";
                                }
                                // The prefix takes the same attributes as the line's newline op,
                                // so a bold list line also gets a bold marker. If styling returns
                                // empty text, the plain prefix string is used.
                                newSpannable = buildSpannableString(prefix, item, promotionId, promotionListener);
                                if (newSpannable.length() > 0) {
                                    leading = newSpannable;
                                } else {
                                    leading = prefix;
                                }
                                result.append(leading);
                            }

                            result.append(temp);
                            // The direction comes from the first strong character anywhere in
                            // result, so earlier lines decide it for later ones. For right-to-left
                            // text, "left" and "right" swap between normal and opposite alignment.
                            // The span runs from lineIndex to the end of result, which is the line
                            // just appended with its prefix.
                            if (!delta2.optString("align").isEmpty()) {
                                AlignmentSpan.Standard alignmentSpan;
                                int alignIndex;
                                int dir = getTextDirection(result);
                                String optString = delta2.optString("align");
                                // Each case checks the string with equals as well. alignIndex is 1
                                // for "right", 0 for "left", 2 for "center" and -1 for anything
                                // else, which the next switch ignores.
                                switch (optString.hashCode()) {
                                    case 108511772:

                                        if (optString.equals("right")) {

                                            alignIndex = 1;

                                            break;

                                        }
                                        alignIndex = -1;
                                        break;
                                    case 3317767:

                                        if (optString.equals("left")) {

                                            alignIndex = 0;

                                            break;

                                        }
                                        alignIndex = -1;
                                        break;
                                    case -1364013995:

                                        if (optString.equals("center")) {

                                            alignIndex = 2;

                                            break;

                                        }
                                        alignIndex = -1;
                                        break;
                                    default:

                                        alignIndex = -1;
                                        break;
                                }
                                switch (alignIndex) {
                                    case 0:

                                        if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {

                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);

                                        } else {

                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);

                                        }

                                        result.setSpan(alignmentSpan, lineIndex, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        break;
                                    case 1:

                                        if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {

                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);

                                        } else {

                                            alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);

                                        }

                                        result.setSpan(alignmentSpan, lineIndex, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        break;
                                    case 2:

                                        alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);

                                        result.setSpan(alignmentSpan, lineIndex, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        break;
                                }
                            }
                            // Moving lineIndex past this line keeps the next line's alignment span
                            // from covering it.
                            lineIndex = result.length();
                            temp.clear();
                        } else {
                            result.append(temp);
                            lineIndex = result.length();
                            temp.clear();
                            prevIndex = 0;
                        }
                    }
                }
                // Removes the last character of result. For a delta that ends with a newline op,
                // that character is the trailing line break.
                if (result.length() > 0) {
                    result.delete(result.length() - 1, result.length());
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        // When an exception is caught, the lines completed before it are returned.
        return result;
    }

    /**
     * Expands tokens in the mention id through ExpressionEvaluator. An empty or null result
     * becomes a single space, so the mention still takes up text. A value wrapped in single quotes
     * loses them, for example "'Guest'" becomes "Guest".
     */
    public static String formatMentionName(String name) {
        String formattedName = ExpressionEvaluator.expandTokens(name);
        if (TextUtils.isEmpty(formattedName)) {
            formattedName = " ";
        } else if (formattedName.startsWith("'") && formattedName.endsWith("'")) {
            formattedName = formattedName.substring(1, formattedName.length() - 1);
        }
        return formattedName;
    }
}
