package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding library's ViewDataBinding (com.android.databinding:library, which
 * no registry here serves), with only the members this app uses: the bound layout's root view.
 */
public abstract class ViewDataBinding {

    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
