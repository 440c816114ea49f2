/*
 * Walks every nested class of R by reflection and checks that each field's id maps back to a
 * resource whose name is the field's name and whose type is the class's simple name. It then pins
 * the total number of fields.
 */
package com.milelio.master;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every id that R.java names resolves to the packaged resource of that type and name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyRFieldResolvesToItsOwnResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The fields are static, so they are read with a null receiver.
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                checked++;
            }
        }
        // The fixed total fails when a resource is added or removed without this test being
        // updated.
        assertEquals(25, checked);
    }
}
