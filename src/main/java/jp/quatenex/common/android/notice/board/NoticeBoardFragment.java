/*
 * Hosts the notice board list or a single board document, forwarding each lifecycle step to a
 * NoticeBoardFragmentImpl that does the work. The static factories put an open type and a category
 * into the arguments. They add a timestamp, a document id, or a content id with a timestamp, then
 * instantiate the class that BoardConfig.getBoardFragment() names, so a subclass such as
 * NoticeBoardExtFragment can be substituted. onCreate must run first because it creates the
 * helper. onCreateView then loads boardInfo and the web view client, builds the header and
 * content, and returns the helper's view.
 */
package jp.quatenex.common.android.notice.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.board.model.BoardInfo;

public class NoticeBoardFragment extends Fragment {
  public static final String ARG_OPEN_TYPE = "openType";
  public static final String ARG_CATEGORY = "category";
  public static final String ARG_TIMESTAMP = "timestamp";
  public static final String ARG_CONTENT_ID = "contentId";
  public static final String ARG_DOCUMENT_ID = "documentId";

  public static final int OPEN_TYPE_BOARD = 0;
  public static final int OPEN_TYPE_CONTENT = 1;

  protected BoardInfo boardInfo;
  protected NoticeBoardFragmentImpl nbi;

  /**
   * The class name is resolved on each call, so the configured fragment class needs the public
   * no-argument constructor that Fragment.instantiate uses.
   */
  public static Fragment newInstanceWithBoard(String category, long timestamp) {
    Bundle args = createBundleWithBoard(category, timestamp);

    return Fragment.instantiate(LineNoticeConfig.getContext(), BoardConfig.getBoardFragment().getName(), args);
  }

  public static Bundle createBundleWithBoard(String category, long timestamp) {
    Bundle args = new Bundle();
    // This bundle carries a timestamp but no document or content id.
    args.putInt(ARG_OPEN_TYPE, OPEN_TYPE_BOARD);
    args.putString(ARG_CATEGORY, category);
    args.putLong(ARG_TIMESTAMP, timestamp);
    return args;
  }

  public static Fragment newInstanceWithContent(String category, String docId) {
    Bundle args = createBundleWithContent(category, docId);

    return Fragment.instantiate(LineNoticeConfig.getContext(), BoardConfig.getBoardFragment().getName(), args);
  }

  public static Bundle createBundleWithContent(String category, String docId) {
    Bundle args = new Bundle();
    // This variant identifies the content by document id and has no timestamp.
    args.putInt(ARG_OPEN_TYPE, OPEN_TYPE_CONTENT);
    args.putString(ARG_CATEGORY, category);
    args.putString(ARG_DOCUMENT_ID, docId);
    return args;
  }

  /**
   * Unlike newInstanceWithContent, this identifies content by content id and also carries a
   * timestamp, giving four argument entries.
   */
  public static Fragment newInstanceWithContentExpand(String category, String contentId, long timestamp) {
    Bundle args = createBundleWithContentExpand(category, contentId, timestamp);

    return Fragment.instantiate(LineNoticeConfig.getContext(), BoardConfig.getBoardFragment().getName(), args);
  }

  public static Bundle createBundleWithContentExpand(String category, String contentId, long timestamp) {
    Bundle args = new Bundle();
    args.putInt(ARG_OPEN_TYPE, OPEN_TYPE_CONTENT);
    args.putString(ARG_CATEGORY, category);
    args.putString(ARG_CONTENT_ID, contentId);
    args.putLong(ARG_TIMESTAMP, timestamp);
    return args;
  }

  /**
   * The arguments reach the fragment only through the Bundle, both from the factories and when the
   * framework recreates it.
   */
  public NoticeBoardFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.nbi = new NoticeBoardFragmentImpl(this);
    this.nbi.onCreate();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This must run before makeView, because headers built in addHeader, such as
    // NoticeBoardExtFragment's, read the boardInfo set here.
    setActivityData();

    makeView();

    // The LinearLayout returned by makeView is not used directly; the view shown is whatever the
    // helper's onCreateView returns.
    return this.nbi.onCreateView();
  }

  /**
   * Resume, pause and activity results reach the helper only when onCreate has created it.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    if (this.nbi != null)
      this.nbi.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (this.nbi != null)
      this.nbi.onPause();
  }

  /**
   * This is not a Fragment callback: the hosting activity has to call it, and it needs onCreate to
   * have run.
   */
  public boolean onBackPressed()
  {
    return this.nbi.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    if (this.nbi != null)
      this.nbi.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The helper is stopped before the framework's onStop, the reverse of the order used in onResume
   * and onPause.
   */
  @Override
  public void onStop()
  {
    if (this.nbi != null) {
      this.nbi.onStop();
    }
    super.onStop();
  }

  @Override
  public void onDestroyView()
  {
    if (this.nbi != null) {
      this.nbi.onDestroyView();
    }
    super.onDestroyView();
  }

  private void setActivityData() {
    if (this.nbi != null) {
      this.boardInfo = this.nbi.initBoardInfo();

      // A hosting NoticeBoardActivity supplies the web view client and, in makeView, the header;
      // otherwise this fragment's own overridable methods supply them.
      if (getActivity() instanceof NoticeBoardActivity) {
        this.nbi.setWebViewClient(((NoticeBoardActivity)getActivity()).createWebViewClient());
      }
      else
        this.nbi.setWebViewClient(createWebViewClient());
    }
  }

  private LinearLayout makeView()
  {
    LinearLayout root = this.nbi.makeRootView();

    if (getActivity() instanceof NoticeBoardActivity)
      ((NoticeBoardActivity)getActivity()).addHeader(root);
    else {
      addHeader(root);
    }

    if (this.nbi != null) {
      this.nbi.makeContentView();
    }

    return root;
  }

  /**
   * The default header is built by the helper; subclasses override this to draw their own.
   */
  public void addHeader(LinearLayout root) {
    if (this.nbi != null)
      this.nbi.addHeader(root);
  }

  /**
   * setActivityData uses this overridable factory only when the host is not a NoticeBoardActivity.
   */
  public NoticeBoardWebViewClient createWebViewClient()
  {
    return new NoticeBoardWebViewClient(this.nbi);
  }
}
