package jp.quatenex.common.android.notice.board;

import android.content.pm.ActivityInfo;

/**
 * Board screen settings: the fragment class the board is built from (NoticeBoardFragment, or a
 * subclass such as NoticeBoardExtFragment) and the screen orientation it requests.
 */
public class BoardConfig {
    private static Class<? extends NoticeBoardFragment> boardFragment = NoticeBoardFragment.class;
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static Class<? extends NoticeBoardFragment> getBoardFragment() {
        return boardFragment;
    }

    public static void setBoardFragment(Class<? extends NoticeBoardFragment> boardFragment) {
        BoardConfig.boardFragment = boardFragment;
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT; other values leave the
     * activity's orientation as it is.
     */
    public static void setOrientation(int orientation) {
        BoardConfig.orientation = orientation;
    }
}
