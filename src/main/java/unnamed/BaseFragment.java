/*
 * Base fragment: onAttach stores the host activity, then onCreateView restores saved state,
 * inflates the subclass layout and passes the root view to initViews.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs only on re-creation, before any view is inflated, so restored values are ready for
        // initViews.
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }
        // Passing false leaves attaching the view to the fragment manager.
        View view = inflater.inflate(this.getLayoutId(), container, false);
        this.initViews(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    protected void restoreState(Bundle savedInstanceState) {
    }
}
