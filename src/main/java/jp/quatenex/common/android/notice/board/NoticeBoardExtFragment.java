/*
 * Builds a board header bar in code, replacing the default header. The bar has a background image,
 * a centered title and a back button at the left edge that closes the hosting activity.
 * NoticeBoardFragment calls this addHeader from makeView only when the activity is not a
 * NoticeBoardActivity. By then setActivityData has filled boardInfo, whose headerTitle and
 * headerResId are read here.
 */
package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.common.android.notice.res.NoticeImages;
import jp.quatenex.common.android.notice.util.UiUtils;

public class NoticeBoardExtFragment extends NoticeBoardFragment {
    @Override
    public void addHeader(LinearLayout root) {
        final Activity activity = getActivity();

        String title = boardInfo.headerTitle;

        Drawable background = null;

        // A resource id of 0 means none was configured, and a configured id that does not resolve
        // raises NotFoundException. Both cases leave background null, so the bundled top-bar image
        // is used.
        int headerResId = boardInfo.headerResId;
        if (headerResId != 0) {
            try {
                background = getResources().getDrawable(headerResId);
            } catch (Resources.NotFoundException e) {
                background = null;
            }
        }

        if (background == null) {
            background = NoticeImages.getDrawable(activity, "images/img_topbar_bg.9.png");
        }

        // The header height is converted from dp to device pixels. The title size set below is in
        // sp, the unit TextView.setTextSize(float) uses.
        int height = UiUtils.dp2Px(activity, 42.67);

        RelativeLayout.LayoutParams headerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height);
        RelativeLayout headerLayout = new RelativeLayout(activity);
        headerLayout.setBackgroundDrawable(background);

        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView titleText = new TextView(activity);
        titleText.setText(title);
        titleText.setTextSize(18.67f);
        titleText.setTextColor(Color.parseColor("#ffffff"));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setShadowLayer(1.0f, 0, 1.0f, Color.parseColor("#181E2A"));
        headerLayout.addView(titleText, titleLp);

        final ImageButton buttonClose = new ImageButton(activity);
        buttonClose.setBackgroundDrawable(NoticeImages.getDrawable(activity, "images/btn_back_bg.png"));

        RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Only the left margin is set, 15dp converted to pixels, so the button sits at the left
        // edge, centered vertically.
        closeButtonLp.setMargins(UiUtils.dp2Px(activity, 15.0), 0, 0, 0);

        // Finishing the activity closes the whole screen holding the board, not just this
        // fragment.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        headerLayout.addView(buttonClose, closeButtonLp);

        root.addView(headerLayout, headerLp);
    }
}
