package zp;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the fields that are asked for together.
 */
public class FieldGroup {

    private final List<FieldRule> rules = new ArrayList<>();

    FieldGroup(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            rules.add(new FieldRule(json.optJSONObject(i)));
        }
    }

    public List<FieldRule> getRules() {
        return rules;
    }
}
