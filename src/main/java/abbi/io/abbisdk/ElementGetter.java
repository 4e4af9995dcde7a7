package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ElementGetter {
    public String elementId;
    public String dataSource;
    public String getter;

    /**
     * optString gives "" for missing keys, so these fields stay non-null even when the key is
     * absent.
     */
    public ElementGetter(JSONObject in) {
        try {
            this.elementId = in.optString("_id");
            this.getter = in.optString("getter");
            this.dataSource = in.optString("data_source");

        } catch (Exception ignored) {}
    }

    /**
     * Returns the text between the first "(" and the next ")" of getter, or null if there is none.
     * For example, "APP_PUBLIC(name)" gives "name".
     */
    public String extractGetterArgument() {
        try {
            // Create a regular expression pattern to match the argument inside parentheses
            String regex = "\\((.*?)\\)";

            // Create a Pattern object
            Pattern pattern = Pattern.compile(regex);

            if(this.getter != null) {
                // Match the pattern against the input string
                Matcher matcher = pattern.matcher(this.getter);

                // If the pattern is found, return the matched group (the argument)
                if (matcher.find()) {
                    if (matcher.groupCount() > 0) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (Exception ignore) {}

        return null; // Return null if no match is found
    }

    public String getGetter() {
        return getter;
    }

    public String getElementId() {
        return elementId;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * True only for getters starting with APP_PUBLIC.
     */
    public boolean isAppPublic() {
        return this.getter != null && this.getter.startsWith("APP_PUBLIC");
    }
}
