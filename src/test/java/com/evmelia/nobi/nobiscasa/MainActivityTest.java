/*
 * Starts the app and checks the four pages, that Casa holds the status line and bar of this
 * window, and the first status a single tick shows.
 */
package com.evmelia.nobi.nobiscasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsFourPagesAndCasaStatus() throws Exception {
        start();
        // Casa keeps the status view of the started activity and not a view from an earlier one.
        assertSame(_activity, _casa._txtStatus.getContext());
        assertEquals(4, ((ViewPager) _activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(page(0) instanceof CasaUnitListFragment);
        assertTrue(page(1) instanceof SwitchFragment);
        assertTrue(page(2) instanceof ScheduleFragment);
        assertTrue(page(3) instanceof SettinsFragment);

        // Default interval 15 min: 300 ticks of 3 s.
        ProgressBar bar = (ProgressBar) _activity.findViewById(R.id.bar);
        assertSame(bar, _casa._bar);
        assertEquals(300, bar.getMax());
        // AppTestBase runs the tick's HTTP job at once and idles the looper. One tick is therefore
        // enough for the serial number and the status text to arrive.
        tick(1);
        assertEquals("0123456789AB", _casa._strSerNo);
        assertEquals("Connect Local ", ((TextView) _activity.findViewById(R.id.status)).getText().toString());
    }
}
