/*
 * Static precondition checks that throw unchecked exceptions on failure: a null check, and a check
 * that a type pair is an interface with a public non-interface class, which must also be static
 * when nested.
 */
package com.iqiyi.cable.util;

import java.lang.reflect.Modifier;

public class Assertions {

	public static void assertNotNull(Object obj, String msg) {
		if (obj == null) {
			throw new IllegalStateException(msg);
		}
	}

	public static void assertCableClass(Class<?> intf, Class<?> impl) {
		if (!intf.isInterface()) {
			throw new IllegalArgumentException(intf.getName() + " should be interface");
		}
		if (impl.isInterface()) {
			throw new IllegalArgumentException(impl.getName() + " should not be interface");
		}
		if ((impl.getModifiers() & Modifier.PUBLIC) == 0) {
			throw new IllegalArgumentException(impl.getName() + " should be public");
		}
		// A top-level class skips this check. A nested class such as Outer.Impl passes only if it
		// is declared static.
		if (impl.isAnonymousClass() || impl.isMemberClass() || impl.isLocalClass()) {
			if ((impl.getModifiers() & Modifier.STATIC) == 0) {
				throw new IllegalArgumentException(impl.getName() + " should be static");
			}
		}
	}
}
