package zp;

import org.json.JSONObject;

/**
 * One input rule of an SP: the field's name ("Email" or "Phone"), the regex its text must match
 * in full, the hint and the error message.
 */
public class FieldRule {

    private final String name;
    private final String regex;
    private final String hint;
    private final String errorMessage;

    FieldRule(JSONObject json) {
        name = json.optString("name");
        regex = json.optString("regex");
        hint = json.optString("hint");
        errorMessage = json.optString("error");
    }

    public String getName() {
        return name;
    }

    public String getRegex() {
        return regex;
    }

    public String getHint() {
        return hint;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
