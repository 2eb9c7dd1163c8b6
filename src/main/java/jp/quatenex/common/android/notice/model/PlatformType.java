/*
 * Lists the supported platforms, each with the lowercase text that getText returns.
 */
package jp.quatenex.common.android.notice.model;

public enum PlatformType {
    ANDROID("android"), WEAR_OS("wearos");
    final String text;
    
    public String getText() {
        return text;
    }
    
    PlatformType(String text) {
        this.text = text;
    }
    
}
