package jp.quatenex.common.android.notice.board;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.notice.board.model.BoardInfo;

/**
 * Keeps one BoardInfo per category. The first request makes it with default values; an app
 * changes the returned object's fields to set up that category's board.
 */
public class BoardManager {
    private static final Map<String, BoardInfo> boardInfos = new HashMap<String, BoardInfo>();

    public static synchronized BoardInfo getBoardInfo(String category) {
        BoardInfo boardInfo = boardInfos.get(category);
        if (boardInfo == null) {
            boardInfo = new BoardInfo(category);
            boardInfos.put(category, boardInfo);
        }
        return boardInfo;
    }
}
