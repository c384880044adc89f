/*
 * Mutable user-agent row usable wherever the parent search-engine type is expected: it passes 0
 * and nulls to the parent constructor and answers the parent's getters from its own fields.
 * getTitle and getName both give name, and getValue, getKeyword and getUrl all give rowValue. The
 * extra fields for type, status and times are carried for storage and written out by toJson.
 */
package app.data.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-agent row as stored by {@link app.browser.data.source.useragent.UserAgentDao}: the list entry
 * (id, name, value) plus the row's bookkeeping (type, status, create and update times), editable field by field.
 */
public class SearchEngine extends app.browser.data.search.engine.SearchEngine {
    private int rowId;
    private String name;
    private String rowValue;
    private int type = 1;
    private int status;
    private long createTime;
    private long updateTime;

    public SearchEngine() {
        super(0, null, null);
    }

    @Override
    public int getId() {
        return rowId;
    }

    public void setId(int id) {
        this.rowId = id;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return rowValue;
    }

    @Override
    public String getKeyword() {
        return rowValue;
    }

    @Override
    public String getUrl() {
        return rowValue;
    }

    public void setValue(String value) {
        this.rowValue = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put drops the key when the value is null, so a row without a name or
            // value is written without that key.
            json.put("id", rowId).put("name", name).put("value", rowValue).put("type", type).put("status", status)
                    .put("createTime", createTime).put("updateTime", updateTime);
        } catch (JSONException ignored) {
            // only non-finite numbers are refused, and none are put here
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Compares with any parent-type object through its getters, using id, title and value;
        // type, status and times play no part.
        if (!(o instanceof app.browser.data.search.engine.SearchEngine)) return false;
        app.browser.data.search.engine.SearchEngine e = (app.browser.data.search.engine.SearchEngine) o;
        return rowId == e.getId() && java.util.Objects.equals(name, e.getTitle())
                && java.util.Objects.equals(rowValue, e.getValue());
    }

    @Override
    public int hashCode() {
        // Built only from rowId and name, both of which equals compares, so equal rows hash alike.
        return rowId * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        // Gives null when no name has been set.
        return name;
    }
}
