package jp.quatenex.common.android.notice.notification.model;

/**
 * One target condition of a notice, for example type "country", value "JP", condition "include".
 */
public class NotificationTarget {

    private String type;
    private String value;
    private String condition;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
