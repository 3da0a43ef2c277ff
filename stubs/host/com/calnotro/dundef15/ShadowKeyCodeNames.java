// The host's part for key names: Android names each key code after its KeyEvent.KEYCODE_
// constant (KeyEvent.keyCodeToString), where Robolectric gives the bare number. Registered for
// every test in robolectric.properties.
package com.calnotro.dundef15;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

@Implements(value = KeyEvent.class, isInAndroidSdk = false)
public class ShadowKeyCodeNames extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
                    && Modifier.isStatic(field.getModifiers()) && field.getInt(null) == keyCode) {
                return field.getName().substring("KEYCODE_".length());
            }
        }
        return null;
    }
}
