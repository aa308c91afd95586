/*
 * Checks each resource id field of androidx.core.R, apart from styleable, against the type and
 * entry names the built resource table gives for that id.
 */
package com.telrelor.lockscreen;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** The hand-written androidx/core/R.java must name, id for id, what the built table holds. */
    @Test
    public void coreIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : androidx.core.R.class.getDeclaredClasses()) {
            // Styleable holds int arrays and attribute indexes rather than resource ids, so getInt
            // would fail on it or compare the wrong thing.
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                // Style fields use _ where the resource name has a dot, so a field A_B is compared
                // as A.B.
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                assertEquals(type.getSimpleName() + "/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                checked++;
            }
        }
        // The count makes the test fail if fields are added to or dropped from the class without
        // notice.
        assertEquals(93, checked);
    }
}
