/*
 * Sets up the main window: the status line and progress bar are handed to the shared Casa object,
 * then a ViewPager offers four pages that are built on demand. Casa must get its views before
 * setBarMax runs, so the bar already has its maximum when the window first shows.
 */
package com.evmelia.nobi.nobiscasa;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The start: status line and progress bar on top, below them the four pages thermostats,
 * switches, schedule and settings.
 */
public class MainActivity extends FragmentActivity implements SettinsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Casa.getC returns the object shared by the whole process. Each new activity stores its
        // own views in it, so Casa always writes to the window currently open.
        Casa casa = Casa.getC(this);
        casa._txtStatus = (TextView) findViewById(R.id.status);
        casa._bar = (ProgressBar) findViewById(R.id.bar);
        casa.setBarMax();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when a page is first needed. It tags each
        // fragment as "android:switcher:<pager id>:<position>", and AppTestBase.page finds the
        // fragments by that tag.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int iPos) {
                switch (iPos) {
                    case 0: return new CasaUnitListFragment();
                    case 1: return new SwitchFragment();
                    case 2: return new ScheduleFragment();
                    // Positions 0 to 2 have their own cases, and every other position falls to the
                    // settings page. Raising getCount without adding a case would show
                    // SettinsFragment again.
                    default: return new SettinsFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }

    /**
     * SettinsFragment.OnFragmentInteractionListener requires this method; here it does nothing.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
