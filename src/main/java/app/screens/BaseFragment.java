/*
 * Abstract fragment base requiring subclasses to implement a showContent method.
 */
package app.screens;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void showContent();
}
