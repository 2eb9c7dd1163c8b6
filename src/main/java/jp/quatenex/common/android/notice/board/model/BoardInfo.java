package jp.quatenex.common.android.notice.board.model;

/**
 * How the board of one category is shown: header title and background, whether help opens its
 * PC view, the page size of the list and how long a document is marked new.
 */
public class BoardInfo {
    public String headerTitle;
    // 0 means no custom header background.
    public int headerResId = 0;
    public boolean pcView = false;
    public int listSize = 20;
    public int newMarkTerm = 7;

    public BoardInfo(String headerTitle) {
        this.headerTitle = headerTitle;
    }
}
