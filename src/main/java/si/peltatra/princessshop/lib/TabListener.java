/*
 * Keeps an action bar's tabs and a view pager in step, and changes the custom toolbar's right-side
 * extra item to fit the selected tab. Selecting a tab moves the pager to that tab's index and
 * shows or hides an icon container. Unselecting removes the held fragment through the supplied
 * transaction.
 */
package si.peltatra.princessshop.lib;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import si.peltatra.princessshop.R;

public class TabListener implements ActionBar.TabListener{
    private android.support.v4.app.Fragment fragment;
    private ViewPager pager;
    private Context appContext;
    private ActionBar supportActionBar;

    public TabListener(Fragment fragment, ViewPager pager, Context applicationContext, ActionBar supportActionBar) {
        this.fragment = fragment;
        this.pager = pager;
        this.appContext = applicationContext;
        this.supportActionBar = supportActionBar;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int position = tab.getPosition();
        // The tab index is used directly as the page index, so tabs and pager pages must be in the
        // same order.
        this.pager.setCurrentItem(position);


        // The action bar must already have a custom view containing both extra-item ids.
        View customView = this.supportActionBar.getCustomView();
        LinearLayout ll_tbar_right_extra = (LinearLayout) customView.findViewById(R.id.tbar_right_extra_container);
        // Only tabs 2 and 3 show the container. Tab 3 gets img_www, tab 2 gets img_filter_search,
        // and tab 0 hides it with GONE.
        if (position == 2 || position == 3) {
            ImageView tbar_img = (ImageView) customView.findViewById(R.id.tbar_right_extra_image);

            if (position == 3) {
                tbar_img.setImageResource(R.drawable.img_www);
            } else {
                tbar_img.setImageResource(R.drawable.img_filter_search);
            }
            ll_tbar_right_extra.setVisibility(View.VISIBLE);
        } else {
            ll_tbar_right_extra.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // remove this tab's fragment
        ft.remove(this.fragment);
    }

    /**
     * Reselecting the current tab leaves the pager and toolbar unchanged.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
