/*
 * Tests two tutorial screens by building each under Robolectric and reading, page by page, whether
 * its button is visible. The plain tutorial shows the button only on its last page and finishes
 * after the start click. The ads tutorial hides the button on all six pages, shows the
 * change_overlay message as a dialog and starts Settings2Activity after the settings click.
 */
package com.telrelor.lockscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TutorialTest extends AppTestBase {

    /** The button visibility of each page, V for visible and I for invisible. */
    private static String pages(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // instantiateItem builds each page straight from the adapter, so pages the pager has
            // not laid out yet are read too; three pages with only the third button visible give
            // "IIV".
            ViewGroup page = (ViewGroup) adapter.instantiateItem(pager, i);
            sb.append(page.findViewById(R.id.button).getVisibility() == View.VISIBLE ? 'V' : 'I');
        }
        return sb.toString();
    }

    @Test
    public void tutorialPagers() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals("IIV", pages(tutorial));
        click(tutorial, R.string.start);
        assertTrue(tutorial.isFinishing());

        TutorialAdsActivity ads = Robolectric.buildActivity(TutorialAdsActivity.class).setup().get();
        assertEquals("IIIIII", pages(ads));
        assertEquals(ads.getString(R.string.change_overlay), dialogMessage());
        click(ads, R.string.settings);
        assertEquals(Settings2Activity.class.getName(), startedActivities().get(0));
    }
}
