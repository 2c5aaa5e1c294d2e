package founder.com.xm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import founder.com.xm.R;

/**
 * A list page with three states: loading (progress), content, and empty (a text instead of the
 * content). A subclass returns super.onCreateView(...), hands its own view to setContentView in
 * onActivityCreated and switches the states as its data arrives. Calls made when the view is gone
 * (an answer arriving after onDestroyView) change nothing.
 */
public class ProgressFragment extends Fragment {
    private View progressContainer;
    private ViewGroup contentContainer;
    private TextView emptyView;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_progress, container, false);
        progressContainer = root.findViewById(R.id.progress_container);
        contentContainer = (ViewGroup) root.findViewById(R.id.content_container);
        emptyView = (TextView) root.findViewById(android.R.id.empty);
        progressContainer.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dropping these references is what makes the later null checks ignore late calls. It also
        // frees the old views while the fragment stays on the back stack.
        progressContainer = null;
        contentContainer = null;
        emptyView = null;
        contentView = null;
        super.onDestroyView();
    }

    public void setContentView(View view) {
        if (contentContainer == null) {
            return;
        }
        if (contentView != null) {
            contentContainer.removeView(contentView);
        }
        // Index 0 puts the new view before whatever the layout already placed in the container.
        contentContainer.addView(view, 0);
        contentView = view;
    }

    public void setEmptyText(int resId) {
        if (emptyView != null) {
            emptyView.setText(resId);
        }
    }

    /**
     * true shows the content (or the empty text), false the progress.
     */
    public void setContentShown(boolean shown) {
        if (progressContainer == null) {
            return;
        }
        // Both containers are set and cleared together, so checking one covers both.
        progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        contentContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * true shows the empty text in place of the content view.
     */
    public void setContentEmpty(boolean isEmpty) {
        // Does nothing before setContentView. emptyView is non-null whenever contentView is,
        // because both live within one view's lifetime.
        if (contentView == null) {
            return;
        }
        contentView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
