/*
 * Checks the default value a plain CableInitializer gives for each return type. Void, Void, Object
 * and boxed types get null. Primitives get false or a zero of their own type. String gets "", and
 * arrays get an empty array of their component type.
 */
package com.iqiyi.cable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CableInitializerTest {

    @Test
    public void defaultValueFollowsTheReturnType() {
        CableInitializer initializer = new CableInitializer();
        assertNull(initializer.getDefaultValue(void.class));
        assertEquals(false, initializer.getDefaultValue(boolean.class));
        assertEquals(0, initializer.getDefaultValue(int.class));
        // a proxy returning Integer 0 for a long method would throw ClassCastException
        assertEquals(0L, initializer.getDefaultValue(long.class));
        // Boxed types get null, not zero; only primitives get zero values.
        assertNull(initializer.getDefaultValue(Void.class));
        assertNull(initializer.getDefaultValue(Object.class));
        assertNull(initializer.getDefaultValue(Integer.class));
        assertEquals("", initializer.getDefaultValue(String.class));
        // The array must have the right component type, or the cast to int[] or String[] would
        // throw.
        assertArrayEquals(new int[0], (int[]) initializer.getDefaultValue(int[].class));
        assertArrayEquals(new String[0], (String[]) initializer.getDefaultValue(String[].class));
    }
}
