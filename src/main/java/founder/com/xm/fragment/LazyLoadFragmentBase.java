package founder.com.xm.fragment;

/**
 * A page of MainActivity's pager that loads only when it is shown: the pager tells each page
 * whether the user sees it, and lazyLoad() runs each time a page becomes visible. A subclass also
 * calls lazyLoad() itself once its views exist, and does its work only when isVisible is true.
 */
public abstract class LazyLoadFragmentBase extends BaseFragment {
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before the views exist. The subclass's own lazyLoad call covers
        // the first load then.
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
