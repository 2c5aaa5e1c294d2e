/*
 * The Builder packs the titles and the outside-tap flag into the fragment's argument Bundle,
 * creates the sheet and adds it to the FragmentManager as a back-stack entry named by TAG.
 * onCreateView builds the whole view tree in code and attaches it to the window's decor view, not
 * to a fragment container. Every way of closing ends in a back-stack pop, by dismiss or by the
 * back key. The pop runs onDestroyView, which detaches the tree and reports onDismiss with
 * isCancel. mDismissed guards show and dismiss against repeated calls.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import founder.com.xm.util.Util;

/**
 * An iOS-style action sheet: a panel of buttons slid up from the bottom of the screen over a
 * dimmed background, with a cancel button under the others. A fragment without a container:
 * its views are put on the activity's decor view. Back, the cancel button and (if allowed) a tap
 * outside the panel close it as cancelled; a button closes it and reports its index.
 */
public class ActionSheet extends Fragment {

    /**
     * Keys of the argument Bundle. Builder.show writes them; createView and the outside-tap
     * handler read them back.
     */
    private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
    private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    /**
     * Used as both the fragment tag and the back-stack name. dismiss pops this name inclusively,
     * so the transaction that show added is removed, along with any transactions added after it.
     */
    private static final String TAG = "actionSheet";
    /**
     * Length in milliseconds of both the background fade-in and the panel slide-up. There is no
     * closing animation.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * ARGB colours for the button text, the normal button fill and the pressed button fill.
     */
    private static final int TEXT_COLOR = 0xFF007AFF;
    private static final int BUTTON_COLOR = 0xF2FFFFFF;
    private static final int BUTTON_PRESSED_COLOR = 0xFFDDDDDD;

    /**
     * Builder.show sets this directly; it is not stored in the argument Bundle. Every use checks
     * it for null.
     */
    private ActionSheetListener mListener;
    /**
     * True while the sheet is not showing. It starts true so the first show goes ahead. show and
     * onCreateView set it to false; dismiss and onDestroyView set it back to true.
     */
    private boolean mDismissed = true;
    /**
     * Stays true unless one of the other buttons is clicked. Back, the cancel button and an
     * outside tap all report it as true.
     */
    private boolean isCancel = true;
    private View mView;
    /**
     * The decor view that holds mView, kept so onDestroyView can detach the tree from it.
     */
    private ViewGroup mGroup;

    /**
     * onDismiss is called from onDestroyView on every close. onOtherButtonClick is called with the
     * button's index in the titles array, right after dismiss has queued the pop. popBackStack is
     * asynchronous, so for a button click onOtherButtonClick runs before onDismiss(false).
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Called only by Builder.show. The mDismissed check stops a second add while the sheet is
     * showing. Because the transaction is on the back stack, the back key pops it and closes the
     * sheet as cancelled. commitAllowingStateLoss lets the show go through even after the activity
     * has saved its state.
     */
    private void show(FragmentManager manager) {
        if (!mDismissed) {
            return;
        }
        mDismissed = false;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, TAG);
        ft.addToBackStack(TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing if the sheet is already closed or if the fragment is not attached (no manager).
     * The views are removed and the listener is told later, in onDestroyView, once the queued pop
     * runs.
     */
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also set here because the framework can create the view without show being called, for
        // example when the back stack is restored.
        mDismissed = false;
        mView = createView();
        // The decor view is the window's top-level view, so the sheet covers the whole window. The
        // base Fragment returns no view of its own from onCreateView.
        mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        mGroup.addView(mView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Removes the tree first, so the listener sees the sheet already gone. mGroup is null only
        // if the view was never created.
        if (mGroup != null) {
            mGroup.removeView(mView);
        }
        mDismissed = true;
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

    /**
     * Needs an attached activity, so it works only while the view is being built.
     */
    private int dp(int value) {
        return Util.dpToPx(getActivity(), value);
    }

    private View createView() {
        Context context = getActivity();
        Bundle args = getArguments();
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // A full-window dim layer behind the panel. Its click handler reads the outside-tap flag
        // from the arguments on each tap.
        View background = new View(context);
        background.setBackgroundColor(0x88000000);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
                    dismiss();
                }
            }
        });
        root.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Making the panel clickable lets it take taps on its padding and in the gaps between
        // buttons. Without it, those taps would reach the background behind it and could close the
        // sheet.
        panel.setClickable(true);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                final int index = i;
                // Only the first button gets rounded top corners and only the last gets rounded
                // bottom corners. With three titles, index 0 is rounded on top, index 2 on the
                // bottom and index 1 is square. A single title is rounded on both.
                TextView button = createButton(titles[i], i == 0, i == titles.length - 1);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before dismiss so that the later onDestroyView reports the close
                        // as not cancelled.
                        isCancel = false;
                        dismiss();
                        if (mListener != null) {
                            mListener.onOtherButtonClick(ActionSheet.this, index);
                        }
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    // A 1-pixel gap (raw pixels, not dp) lets the dimmed background show through
                    // as a divider line between buttons.
                    lp.topMargin = 1;
                }
                panel.addView(button, lp);
            }
        }
        String cancelTitle = args.getString(ARG_CANCEL_BUTTON_TITLE);
        // The cancel button is added only when a title was set. It is rounded on all corners and
        // sits 8dp below the other buttons.
        if (cancelTitle != null) {
            TextView cancel = createButton(cancelTitle, true, true);
            cancel.setTypeface(Typeface.DEFAULT_BOLD);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            panel.addView(cancel, lp);
        }

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(ANIMATION_DURATION);
        background.startAnimation(fadeIn);
        // In RELATIVE_TO_SELF units, Y runs from 1 to 0, so the panel starts one full panel height
        // lower and slides up into place.
        TranslateAnimation slideUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        slideUp.setDuration(ANIMATION_DURATION);
        panel.startAnimation(slideUp);
        return root;
    }

    private TextView createButton(String title, boolean roundTop, boolean roundBottom) {
        TextView button = new TextView(getActivity());
        button.setText(title);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setClickable(true);
        // The pressed state must come before the empty state set, because a StateListDrawable uses
        // the first entry that matches.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                roundedRect(BUTTON_PRESSED_COLOR, roundTop, roundBottom));
        background.addState(new int[0], roundedRect(BUTTON_COLOR, roundTop, roundBottom));
        button.setBackgroundDrawable(background);
        return button;
    }

    private Drawable roundedRect(int color, boolean roundTop, boolean roundBottom) {
        float top = roundTop ? dp(8) : 0;
        float bottom = roundBottom ? dp(8) : 0;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // GradientDrawable takes x,y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left. So the first four values round the top edge and the last four round the
        // bottom edge.
        drawable.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        return drawable;
    }

    /**
     * Collects the settings and applies them only when show is called. Until a setter is used, the
     * titles are null, so no buttons are added, and outside taps do not close the sheet.
     */
    public static class Builder {
        private Context mContext;
        private FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each call creates and shows a new ActionSheet. Fragment.instantiate attaches the Bundle
         * as the fragment's arguments.
         */
        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext,
                    ActionSheet.class.getName(), args);
            actionSheet.mListener = mListener;
            actionSheet.show(mFragmentManager);
            return actionSheet;
        }
    }
}
