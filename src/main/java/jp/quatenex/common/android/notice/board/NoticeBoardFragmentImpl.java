package jp.quatenex.common.android.notice.board;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.Set;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.CSFormData;
import jp.quatenex.common.android.notice.model.LanSchmePair;
import jp.quatenex.common.android.notice.notification.view.WebViewErrorView;
import jp.quatenex.common.android.notice.res.NoticeImages;
import jp.quatenex.common.android.notice.util.DeviceParameterInjectionUtils;
import jp.quatenex.common.android.notice.util.DeviceUtil;
import jp.quatenex.common.android.notice.util.LanLinkUtil;
import jp.quatenex.common.android.notice.util.NoticeCookieManager;
import jp.quatenex.common.android.notice.util.UiUtils;
import jp.quatenex.common.android.notice.util.VersionUtil;

public class NoticeBoardFragmentImpl {
    /**
     * Request codes tell onActivityResult which chooser a result belongs to. 1 is for the
     * single-URI callback used before Lollipop.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    // lollipop 이후 fileChooser 용
    private static final int FILE_CHOOSER_REQUEST_CODE_EXT = 100;

    protected Fragment fragment;
    protected BoardInfo boardInfo;

    protected WebViewErrorView errorLayout;
    protected LinearLayout rootView;

    protected WebView webView;

    protected WebViewClient webViewClient;

    final private LogObject log = new LogObject("LAN-Board");

    // fileChooser 결과를 전달할 콜백
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Only one selection per callback type can be pending at a time.
     */
    private ValueCallback<Uri[]> mUploadMessageExt;

    public NoticeBoardFragmentImpl(Fragment fragment) {
        this.fragment = fragment;
    }

    Bundle getExtras() {
        return this.fragment.getActivity().getIntent().getExtras();
    }

    /**
     * BoardFragment의 파라미터중 공지보기 모드 관련 정보를 담은 openType을 리턴한다.
     */
    int getOpenType() {
        // Inside NoticeBoardActivity the parameters come from the activity's intent extras;
        // otherwise they come from the fragment arguments. Missing ints and longs read as 0,
        // missing strings as null.
        if (fragment.getActivity() instanceof NoticeBoardActivity) {
            return getExtras().getInt("openType", 0);
        } else {
            return fragment.getArguments().getInt("openType", 0);
        }
    }

    /**
     * BoardFragment의 파라미터 중 카테고리명을 담한 category을 리턴한다.
     */
    String getCategory() {
        if (fragment.getActivity() instanceof NoticeBoardActivity) {
            return getExtras().getString("category");
        } else {
            return fragment.getArguments().getString("category");
        }
    }

    /**
     * BoardFragment의 파라미터 중 문서 아이디를 담한 documentId을 리턴한다.
     */
    String getDocumentId() {
        if (fragment.getActivity() instanceof NoticeBoardActivity) {
            return getExtras().getString("documentId");
        } else {
            return fragment.getArguments().getString("documentId");
        }
    }

    /**
     * BoardFragment의 파라미터 중 Timestamp을 담한 timestamp을 리턴한다.
     */
    long getTimestamp() {
        if (fragment.getActivity() instanceof NoticeBoardActivity) {
            return getExtras().getLong("timestamp", 0);
        } else {
            return fragment.getArguments().getLong("timestamp", 0);
        }
    }

    /**
     * BoardFragment의 파라미터 중 확장메시지 콘텐츠 아이디를 담한 contentId을 리턴한다.
     */
    String getContentId() {
        if (fragment.getActivity() instanceof NoticeBoardActivity) {
            return getExtras().getString("contentId");
        } else {
            return fragment.getArguments().getString("contentId");
        }
    }

    /**
     * 카테고리에 해당하는 BoardInfo를 BoardManager에서 가져와 설정하고 리턴한다.
     */
    public BoardInfo initBoardInfo() {
        boardInfo = BoardManager.getBoardInfo(getCategory());
        return boardInfo;
    }

    /**
     * 사용자가 BoardFragment의 WebView client를 변경하는 경우 외부에서
     * BoardFragment에 변경을 notification하는 함수이다.
     *
     * @param webViewClient WebViewClient를 변경하여 사용하려는 사용자가 생성한 WebViewClient 객체
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * 화면 방향을 설정하고, BoardInfo가 없으면 카테고리에 맞는 BoardInfo를 가져온 뒤
     * Cookie sync manager를 생성한다.
     */
    public void onCreate() {
        setOrientation();

        String category = getCategory();
        // A BoardInfo set earlier through initBoardInfo is kept. The manager is only asked when
        // none is set yet.
        if (boardInfo == null) {
            boardInfo = BoardManager.getBoardInfo(category);
        }

        // The sync manager is created here so that onResume can start syncing.
        NoticeCookieManager.createCookieSyncManager(fragment.getActivity());
    }

    /**
     * NoticeBoard를 WebView를 통해 보여줄 준비를 한다.
     * 이때 Activity 및 Fragment의 status에 따라 각 URL은 서로 다르게 만들어진다.
     *
     * @return rootView LinearLayout 객체로 WebView를 포함하고 있는 공지 화면 Layout을 가리킨다.
     */
    public View onCreateView() {
        final int openType = getOpenType();
        final String category = getCategory();
        final String documentId = getDocumentId();
        final long timestamp = getTimestamp();
        final String contentId = getContentId();

        initView();

        String url;
        // category must not be null here, because equals is called on it. boardInfo must also be
        // set before the help branch reads pcView.
        if (category.equals("help")) {
            url = ApiHelper.getBoardWebHelpUrl(boardInfo.pcView);
        } else if (category.equals("terms")) {
            url = ApiHelper.getBoardWebTermsUrl(documentId);
        } else {
            url = ApiHelper.getBoardWebUrl(category);
        }

        StringBuilder sb = getCommonQueryString();

        // OPEN_TYPE_BOARD opens the board list. Any other value opens a single item. Help puts
        // documentId into the contentId parameter. A non-empty contentId comes before documentId.
        // Terms with no contentId get no item parameter, since documentId is already in the terms
        // URL.
        if (openType == NoticeBoardFragment.OPEN_TYPE_BOARD) {
            setBoardQueryString(sb, timestamp);
        } else {
            if (category.equals("help"))
            {
                setHelpContentQueryString(sb, documentId);
            } else {
                if (contentId != null && contentId.length() > 0) {

                    setBoardContentExpandQueryString(sb, contentId, timestamp);

                } else if (category.equals("terms")) {
                    // contentId 없는 약관은 setBoardContentQueryString 보다 우선한다.

                } else {
                    setBoardContentQueryString(sb, documentId);
                }
            }
        }

        setExtraQueryString(sb);

        // The common query starts with "?" and every piece after it with "&"; the base URL has no
        // query of its own.
        url += sb.toString();

        webView.loadUrl(url);

        return rootView;
    }

    /**
     * Timer를 실행하고 cookie sync를 시작한다.
     */
    public void onResume() {
        NoticeCookieManager.startCookieSync();
        // resumeTimers affects JavaScript timers of all WebViews in the process, not only this
        // one.
        webView.resumeTimers();
    }

    /**
     * cookie sync를 중지한다.
     */
    public void onPause() {
        NoticeCookieManager.stopCookieSync();
    }

    /**
     * Board를 닫을때 호출되는 함수로, 현재 설정된 Cookie를 삭제한다.
     */
    public void onStop() {
        // Notice cookies are cleared on every stop, including a stop when the app only goes to the
        // background.
        NoticeCookieManager.clearNoticeCookie();
    }

    /**
     * BoardFragment가 attach된 Activity가 Destroy 되었을때 WebView와 기타 Views에
     * 남아 있는 관련 정보를 삭제한다.
     */
    public void onDestroyView() {
        // Clearing these makes initView rebuild the views on the next onCreateView. onBackPressed,
        // onResume and onReload need webView, so they must not run between this and the next
        // onCreateView.
        webView = null;
        rootView = null;
        log.debug("onDestroyView");
    }

    /**
     * Key Back을 눌렀을때 WebView에서 이전 페이지로 이동할 수 있는 경우 history back을
     * 수행하고 true를 리턴한다. 만약 이전 페이지케 없거나 또는 첫페이지로 돌아온것이면,
     * history back을 수행하지 않고 false를 리턴한다.
     */
    public boolean onBackPressed() {
        // The error overlay is hidden first, so it does not cover the previous page after going
        // back.
        if (webView.canGoBack()) {
            errorLayout.setVisibility(View.GONE);
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * 공지의 기본 View가 되는 세로 방향 LinearLayout을 생성한다.
     */
    public LinearLayout makeRootView() {
        rootView = new LinearLayout(fragment.getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);

        return rootView;
    }

    public void makeContentView() {
        addContentView(rootView);
    }

    /**
     * 헤더 배경과 가운데 정렬된 제목으로 구성된 상단 바를 추가한다.
     *
     * @param rootView LinearLayout 객체로 공지의 기본 View를 나타내는 Layout
     */
    public void addHeader(LinearLayout rootView) {

        String headerTitle = boardInfo.headerTitle;

        int headerResId = boardInfo.headerResId;
        Drawable drawable = null;
        // A resource id of 0 means no custom header. A missing resource also falls back to the
        // bundled top bar image.
        if (headerResId != 0) {
            try {
                drawable = fragment.getResources().getDrawable(headerResId);
            } catch (Resources.NotFoundException e) {
            }
        }

        Drawable bg = drawable != null ? drawable : NoticeImages.getDrawable(fragment.getActivity(),
                "images/img_topbar_bg.9.png");

        RelativeLayout.LayoutParams topBarLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, UiUtils.dp2Px(fragment.getActivity(), 42.67));

        RelativeLayout topBar = new RelativeLayout(fragment.getActivity());
        topBar.setBackgroundDrawable(bg);

        // 텍스트 좌우 가운데 정렬
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView titleText = new TextView(fragment.getActivity());
        titleText.setText(headerTitle);
        // The size is in sp, the TextView default unit.
        titleText.setTextSize(18.67f);
        titleText.setTextColor(Color.parseColor("#ffffff"));
        titleText.setTypeface(null, Typeface.BOLD);
        // A 1 px shadow offset 1 px downward, drawn in a dark tone behind the white title.
        titleText.setShadowLayer(1.0f, 0.0f, 1.0f, Color.parseColor("#181E2A"));
        topBar.addView(titleText, titleLp);

        rootView.addView(topBar, topBarLp);

    }

    /**
     * 설정된 URL을 이용하여 WebView를 로딩이 시작될 때 호출된다.
     */
    public void webViewOnPageStarted(WebView webView, String url, Bitmap bitmap) {
        log.debug("onPageStarted : " + url);
    }

    /**
     * 설정된 URL을 이용하여 WebView의 로딩이 완료되어 호출된다. CS 폼 페이지이면 단말 정보를 주입한다.
     */
    public void webViewOnPageFinished(WebView webView, String url) {
        log.debug("onPageFinished : " + url);

        applyCS20Form(webView, url);
    }

    /**
     * WebView를 이용하여 로딩이 발생할 때 호출된다. 이때, 만약 WebView에서 처리되어서는 안되는 url들에 대해서
     * 브라우저, 마켓 또는 앱으로 전달하는 역활을 수행한다.
     */
    public boolean webViewShouldOverrideUrlLoading(WebView webView, String url) {

        log.debug("shouldOverrideUrlLoading : " + url);

        // The order of checks decides where a link goes. https stays in the WebView unless it is a
        // PDF. Plain http and PDF go to an external browser. Market links open in the current
        // task. Lan-scheme links are dispatched by host. Anything else goes to the app. Returning
        // true means the WebView does not load the URL itself.
        if (LanLinkUtil.isHttpsWebLink(Uri.parse(url))) {
            // https pdf 링크는 외부 브라우저로 열고, 나머지는 WebView에서 연다.
            if (LanLinkUtil.isPdfFileLink(Uri.parse(url)))
            {
                LanLinkUtil.sendToBrowser(webView.getContext(), url);
                return true;
            } else {
                return false;
            }
        } else if (LanLinkUtil.isHttpWebLink(Uri.parse(url))) {
            LanLinkUtil.sendToBrowser(webView.getContext(), url);
            return true;
        } else if (LanLinkUtil.isMarketLink(Uri.parse(url))) {
            LanLinkUtil.sendToBrowserInCurrentTask(webView.getContext(), url);
            return true;
        } else if (LanLinkUtil.isLanLink(Uri.parse(url))) {
            LanSchmePair lanSchemePair = LanLinkUtil.getLanSchemePair(url);
            // A lan link that cannot be parsed is dropped. It still returns true so the WebView
            // never tries to load the raw scheme.
            if (lanSchemePair == null) {
                log.debug("LanSchmePair null url:" + url);
                return true;
            }

            if (LanLinkUtil.isLanHostBrowser(lanSchemePair.host)) {
                LanLinkUtil.sendToBrowser(webView.getContext(), lanSchemePair.query);
            } else if (LanLinkUtil.isLanHostLanUserInfo(lanSchemePair.host)) {
                LanLinkUtil.setCookieNLoadUrl(webView, lanSchemePair.query);
            } else if (LanLinkUtil.isLanHostClose(lanSchemePair.host)) {
                // The close host ends the whole hosting activity, not just the fragment.
                fragment.getActivity().finish();
            } else {
                LanLinkUtil.sendLinkToApp(lanSchemePair.getFullScheme());
            }

            return true;
        }

        // Lan Link가 아닌 경우 App로 URL을 요청하는 처리가 필요하다.
        LanLinkUtil.sendLinkToApp(url);
        return true;
    }

    /**
     * WebView의 에러가 발생하였을 때 호출되며, 에러 화면을 보여준다.
     */
    public void webViewOnReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        log.debug("onReceivedError : " + errorCode + " " + description + " url:" + failingUrl);

        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * WebView에서 서버로의 요청시 공통으로 사용되는 Query string을 생성한다.
     * <p/>
     * lang : UI의 언어
     * <p/>
     * country : UI의 국가
     * <p/>
     * appVer : 앱의 버전
     * <p/>
     * platformVer : 플랫폼의 버전
     * <p/>
     * device : 사용자의 단말 기종
     * <p/>
     * userHash : 사용자 고유 정보
     * <p/>
     */
    private StringBuilder getCommonQueryString() {
        StringBuilder sb = new StringBuilder();

        // Starts with "?", unlike the other builders, which start with "&".
        sb.append("?");
        sb.append(getParamString("lang", LineNoticeConfig.getLanguage()));
        sb.append("&");
        sb.append(getParamString("country", LineNoticeConfig.getCountry()));
        sb.append("&");

        // platformVer과 appVer는 3자리까지만 사용한다.
        sb.append(getParamString("platformVer", VersionUtil.getNormalizedVersion(DeviceUtil.getPlatformVer(), 3)));
        sb.append("&");
        sb.append(getParamString("appVer", VersionUtil.getNormalizedVersion(DeviceUtil.getAppVer(), 3)));
        sb.append("&");

        sb.append(getParamString("device", DeviceUtil.getDevice()));
        sb.append("&");
        sb.append(getParamString("userHash", ApiHelper.makeUserHash()));

        // isNewly is sent only when true, never as false.
        if (LineNoticeConfig.isNewly()) {
            sb.append("&");
            sb.append(getParamString("isNewly", "true"));
        }

        return sb;
    }

    /**
     * WebView에서 서버로의 요청시 Board에자 사용되는 Query string을 생성하고 생설된 결과를 리턴한다.
     */
    private void setBoardQueryString(StringBuilder sb, long timestamp) {
        sb.append("&");
        sb.append(getParamString("size", boardInfo.listSize + ""));
        sb.append("&");
        sb.append(getParamString("newTerm", boardInfo.newMarkTerm + ""));

        // A timestamp of 0 means none was passed, so the parameter is left out.
        if (timestamp != 0) {
            sb.append("&");
            sb.append(getParamString("timestamp", timestamp + ""));
        }
    }

    /**
     * WebView에서 서버로의 요청시 Board Contents(공지의 상세 정보)에 자 사용되는 Query string을 생성하고
     * 생설된 결과를 리턴한다.
     */
    private void setBoardContentQueryString(StringBuilder sb, String documentId) {
        sb.append("&");
        // A null documentId is sent as the text "null", because of the string concatenation.
        sb.append(getParamString("documentId", documentId + ""));
    }

    /**
     * WebView에서 서버로의 요청시 확장 메시지 관련 정보에 필요한 Query string을 생성하고 생성된 결과를 리턴한다.
     */
    private void setBoardContentExpandQueryString(StringBuilder sb, String contentId, long timestamp) {
        sb.append("&");
        sb.append(getParamString("contentId", contentId));

        if (timestamp != 0) {
            sb.append("&");
            sb.append(getParamString("timestamp", timestamp + ""));
        }
    }

    /**
     * WebView에서 서버로의 요청시 Help개체 관련 정보에 필요한 Query string을 생성하고 생성된 결과를 리턴한다.
     */
    private void setHelpContentQueryString(StringBuilder sb, String contentId) {
        sb.append("&");
        // The same applies to contentId: null becomes "null".
        sb.append(getParamString("contentId", contentId + ""));
    }

    private void setExtraQueryString(StringBuilder sb) {
        // A null map adds nothing. Entries follow the map's own iteration order.
        Map<String, String> extraMap = LineNoticeConfig.getExtras();
        if (extraMap != null) {
            Set<String> keys = extraMap.keySet();
            for (String key : keys) {
                sb.append("&");
                sb.append(getParamString(key, extraMap.get(key)));
            }
        }
    }

    /**
     * Key와 Value에 해당하는 String을 "=" 를 통해서 하나로 연경하는 함수이다.
     */
    private String getParamString(String key, String value) {
        // Key and value are joined as given, with no URL encoding, so both must already be
        // URL-safe. For example ("size", "20") gives "size=20".
        return key + "=" + value;
    }

    /**
     * Views are built only once per rootView. A repeated onCreateView reuses them and just loads
     * the URL again.
     */
    private void initView() {
        if (rootView == null) {
            makeRootView();
            addHeader(rootView);
            addContentView(rootView);
        }
    }

    /**
     * 전달된 RootView에 WebView 및 기타 내용들을 추가하고 UI에 보여질 준비를 한다. 만약 Board화면에
     * 다른 여러 View를 사용하려면 이 함수의 추가 및 구현을 필요하다.
     */
    private void addContentView(LinearLayout rootView) {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        FrameLayout fl = new FrameLayout(fragment.getActivity());

        // The error view is added after the WebView, so inside the FrameLayout it draws on top and
        // covers the page while visible.
        addWebView(fl);
        addErrorView(fl);

        rootView.addView(fl, lp);
    }

    /**
     * 공지를 보여주기 위한 WebView에 해당하는 부분을 Root View에 추가한다.
     */
    private void addWebView(FrameLayout container) {
        webView = new WebView(fragment.getActivity());
        setWebView();

        LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        container.addView(webView, webViewLp);
    }

    /**
     * WebView 에러발생시 에러메시지를 보여주는 ErrorView를 만들고 Root View에 추가한다.
     */
    private void addErrorView(FrameLayout container) {
        errorLayout = new WebViewErrorView(fragment.getActivity());

        FrameLayout.LayoutParams errorLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        container.addView(errorLayout, errorLp);

        errorLayout.setReloadOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onReload();
            }
        });
        // The error view stays hidden until webViewOnReceivedError shows it.
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Reload Button에 대한 event listener이다.
     */
    private void onReload() {
        webView.reload();
        errorLayout.setVisibility(View.GONE);
    }

    private void setWebView() {
        // JavaScript must be on for page alerts to reach AlertWebChromeClient.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new AlertWebChromeClient());
        // The client is taken once, when the WebView is built. setWebViewClient must therefore be
        // called before onCreateView. Later calls do not reach an existing WebView.
        webView.setWebViewClient(webViewClient);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * 현재 Board 설정값에 따라서 화면의 Orientation 방향을 설정한다. Orientation에 해당하는 특정값이
     * 아닌경우 화면 방향을 설정하지 않는다.
     */
    private void setOrientation() {
        int orientation = BoardConfig.getOrientation();

        // Only landscape and portrait are applied. Any other configured value leaves the
        // activity's orientation as it is.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            fragment.getActivity().setRequestedOrientation(orientation);
        }
    }

    /**
     * Delivers a picker result to whichever callback matches its request code. Results with other
     * codes are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // lollipop 이하
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (mUploadMessage == null) {
                return;
            }

            // The callback is answered with null when the user cancels or returns no data. It is
            // then cleared so the same result is not delivered twice.
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        // lollipop 이후
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FILE_CHOOSER_REQUEST_CODE_EXT == requestCode) {
            if (mUploadMessageExt == null) {
                return;
            }

            // parseResult yields null on cancel or when no URI is present. The callback still
            // receives that null.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            mUploadMessageExt.onReceiveValue(result);
        }
    }

    private void applyCS20Form(WebView webView, String url) {
        log.debug("try to applyCS20Form " + url);
        // Runs after every page load, but injects only when CS 2.0 is enabled and the URL is a CS
        // form. Missing form data is replaced by empty strings, so the injection still runs.
        if (LineNoticeConfig.isCs20Enable() && DeviceParameterInjectionUtils.isCsFormUrl(url)) {
            CSFormData csFormData = LineNoticeConfig.getCsFormData();
            if (csFormData == null) {
                csFormData = new CSFormData("", "", "", "", "");
            }
            log.debug("applyCS20Form csFormData " + csFormData);

            DeviceParameterInjectionUtils.injectDeviceParameterToCsForm(webView,
                    csFormData.mid,
                    csFormData.phoneNumber,
                    csFormData.email,
                    csFormData.userHash,
                    csFormData.udid);
        }
    }

    /**
     * Shows page alerts as native dialogs and routes file-upload requests from the page to a
     * system picker through the fragment.
     */
    public class AlertWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            boolean handled = false;
            // The dialog is attached to the parent activity. With no parent, or a finishing or
            // restricted one, false is returned and the WebView shows its own default alert.
            Activity parent = fragment.getActivity().getParent();
            if (parent != null && !parent.isFinishing() && !parent.isRestricted()) {
                try {
                    new AlertDialog.Builder(parent)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming releases the page's JavaScript, which waits until
                                    // the alert is answered.
                                    result.confirm();
                                }
                            })
                            .setCancelable(true)
                            .create().show();
                } catch (Exception e) {
                }
                handled = true;
            }
            return handled;
        }

        // lollipop 이하용
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null, null);
        }

        // lollipop 이하용
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        // lollipop 이하용
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // The callback is kept until onActivityResult delivers the picked file under request
            // code 1. A newer chooser replaces an older pending callback.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            if (TextUtils.isEmpty(acceptType)) {
                i.setType("*/*");
            } else {
                i.setType(acceptType);
            }
            if (fragment != null) {
                fragment.startActivityForResult(Intent.createChooser(i, null), FILE_CHOOSER_REQUEST_CODE);
            }
        }

        // lollipop 이후용
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            log.debug("onShowFileChooser ");
            // Below Lollipop this returns false, so the WebView handles the request by its own
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Returning true means this class now owns filePathCallback and must answer it in
                // onActivityResult.
                mUploadMessageExt = filePathCallback;

                if (fragment != null) {
                    fragment.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE_EXT);
                }
                return true;
            }

            // LP 이전버전.
            return false;
        }

    }
}
