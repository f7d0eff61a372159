/*
 * Inflates the drawer's list, fills it with the menu labels and passes each tap on to the hosting
 * activity. The activity calls setUp with the drawer's container id and the DrawerLayout so that a
 * tap also closes the drawer; before that, a tap only reaches the activity. reload can be called
 * again whenever the sign-in state changes, and it rebuilds the labels.
 */
package jalderex.com;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jalderex.pakino.Activity_User;
import jalderex.pakino.R;

/**
 * The side menu (Menu V). Its view is the drawer of the screen's DrawerLayout; the items are the
 * ones Jalderex_Service_Provider_Lib.menu_v_click handles, the last one signs in or logs out.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the hosting activity; position is the tapped row, 0 for the first item.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) view.findViewById(R.id.menu_v);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select_item(position);
            }
        });
        // reload needs mDrawerListView, so it runs only after the list view has been found.
        reload();
        return view;
    }

    /**
     * Needs the fragment attached to its activity; fragmentId names the drawer view that
     * select_item later closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    // Rebuilds the items, so that the last one follows the sign-in state.
    public void reload() {
        String[] items = getResources().getStringArray(R.array.menu_v_items);
        // When signed in, the last label becomes the logout text; otherwise the resource's own
        // last label stays.
        if (Activity_User.is_auth())
            items[items.length - 1] = getString(R.string.menu_v_logout);
        // A new adapter on each call replaces the old one, so the list shows the fresh labels.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
    }

    private void select_item(int position) {
        // mDrawerLayout is null until setUp runs, and then the tap skips closing the drawer.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        // An activity that does not implement the callback gets no notice of the tap.
        if (getActivity() instanceof NavigationDrawerCallbacks)
            ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
    }
}
