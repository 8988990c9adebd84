/*
 * Robolectric tests, in landscape, of the tutorial overlay the dashboard shows while
 * AppModel.TUTORIAL_ACTIVE is set. Each test sets that static flag, opens the dashboard through
 * the DashboardRide rule and drives the tutorial's ViewPager with Ride.swipe. The first test walks
 * all seven pages and checks which control each page highlights. It also checks that only the
 * swipe past the last page starts OnRegistrationMenuActivity and hides the overlay. The second
 * test checks that the current page survives an activity recreate.
 */
package it.zalvanex.bikeplus.activity;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import it.zalvanex.bikeplus.Host;
import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.AppModel;

import static it.zalvanex.bikeplus.activity.DashboardRide.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DashboardTutorialTest {

    /**
     * The rule supplies the dashboard and its simulated bike; the tests reach the activity through
     * ride.open() or the rule's dashboard field.
     */
    @Rule
    public final DashboardRide ride = new DashboardRide();

    @Test
    public void afterARegistrationTheTutorialPointsAtTheControlsAndItsLastSwipeOpensTheRegistrationMenu() throws Exception {
        // A static flag, set before open() so the dashboard is built with the overlay visible, as
        // the next asserts check.
        AppModel.TUTORIAL_ACTIVE = true;
        final DashboardPageActivity dashboard = ride.open();
        final ViewPager pager = (ViewPager) dashboard.findViewById(R.id.tutorialactivity_viewpager);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.homepage_tutorial_layout).getVisibility());
        // Seven pages, numbered 0 to 6: the loop below visits 1 to 6, and one further swipe ends
        // the tutorial.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("Welcome", ((TextView) pager.findViewById(R.id.tutoriallayout_tutorial_title_lbl)).getText().toString());

        // the swipe back and the swipes through the pages neither leave the dashboard nor open the menu
        Ride.swipe(dashboard, 100, 380, 170);
        assertFalse(dashboard.isFinishing());
        // Parallel tables indexed by page: the control a page highlights, the drawable it must
        // show, and the page's title. Pages 0 and 1 hold 0 or null because they highlight nothing,
        // and pages 5 and 6 lie past the array end, so the check in the loop skips all four.
        int[] stickers = {0, 0, R.id.homepage_lock_btn, R.id.homepage_display_btn, R.id.homepage_menu_btn};
        int[] pressed = {0, 0, R.drawable.homepage_lock_btn_down, R.drawable.homepage_mode_btn_down, R.drawable.homepage_menu_btn_down};
        String[] titles = {null, null, "Lock", "Hybrid monitor", "Energy flow"};
        for (int page = 1; page <= 6; page++) {
            Ride.swipe(dashboard, 380, 100, 170);
            // Each 380-to-100 swipe advances the pager by exactly one page.
            assertEquals(page, pager.getCurrentItem());
            if (page < stickers.length && stickers[page] != 0) {
                // The title is read from that page's own fragment view, because the pager also
                // holds its neighbouring pages.
                View shownPage = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
                assertEquals(titles[page], ((TextView) shownPage.findViewById(R.id.tutoriallayout_tutorial_title_lbl)).getText().toString());
                final View sticker = dashboard.findViewById(stickers[page]);
                final int down = pressed[page];
                // The highlight is read through the drawable shown(sticker) reports, polled for up
                // to 3000 ms rather than read once.
                assertTrue(Host.idleUntil(3000, () -> shown(sticker) == down));
            }
            if (page == 2) {
                // lets the pager's scroll settle on the page
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Host.screenshot(dashboard, "DashboardPageActivity-tutorial");
            }
            // Only page 5 gives the partial km label an animation; every other page must leave it
            // with none.
            assertEquals(page == 5, dashboard.findViewById(R.id.homepage_partialkm_lbl).getAnimation() != null);
        }
        // None of the swipes so far has started an activity.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // This swipe, past page 6, ends the tutorial.
        Ride.swipe(dashboard, 380, 100, 170);
        assertEquals(OnRegistrationMenuActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, dashboard.findViewById(R.id.homepage_tutorial_layout).getVisibility());
    }

    @Test
    public void theTutorialPageShownIsKeptWhenTheDashboardIsRecreated() throws Exception {
        AppModel.TUTORIAL_ACTIVE = true;
        ride.open();
        Ride.swipe(ride.dashboard, 380, 100, 170);
        Ride.swipe(ride.dashboard, 380, 100, 170);
        // recreate() destroys and rebuilds the activity; the rule's field is replaced so later
        // helpers act on the new instance.
        ride.dashboard = ride.controller.recreate().get();
        Host.idle();
        ViewPager pager = (ViewPager) ride.dashboard.findViewById(R.id.tutorialactivity_viewpager);
        // Two forward swipes from page 0 leave page 2, titled Lock as in the first test's table.
        assertEquals(2, pager.getCurrentItem());
        View shownPage = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertEquals("Lock", ((TextView) shownPage.findViewById(R.id.tutoriallayout_tutorial_title_lbl)).getText().toString());
    }
}
