package jp.quatenex.common.android.notice.board;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the board full screen. The intent extras are the board parameters, as made by
 * NoticeBoardFragment.createBundleWithBoard / WithContent / WithContentExpand; the fragment is of
 * the BoardConfig class. Back goes through the web history first.
 */
public class NoticeBoardActivity extends FragmentActivity {
    protected NoticeBoardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        fragment = (NoticeBoardFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = (NoticeBoardFragment) Fragment.instantiate(this, BoardConfig.getBoardFragment().getName(),
                    getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * The client of the board WebView; override to use another one.
     */
    public NoticeBoardWebViewClient createWebViewClient() {
        return new NoticeBoardWebViewClient(fragment.nbi);
    }

    /**
     * Adds the header above the board; by default the board fragment's own header.
     */
    public void addHeader(LinearLayout root) {
        fragment.addHeader(root);
    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
