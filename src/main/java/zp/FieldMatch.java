package zp;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The field groups of one country and SP; empty when the config gives none.
 */
public class FieldMatch {

    private final List<FieldGroup> fieldGroups = new ArrayList<>();

    FieldMatch(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            fieldGroups.add(new FieldGroup(json.optJSONArray(i)));
        }
    }

    public List<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }
}
