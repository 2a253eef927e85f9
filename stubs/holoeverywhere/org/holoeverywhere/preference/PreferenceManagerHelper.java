/*
 * Stand-in for HoloEverywhere's PreferenceManagerHelper (the library is not served): the
 * platform's default shared preferences, the ones the preference screens write.
 */
package org.holoeverywhere.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PreferenceManagerHelper {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        final android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[] { SharedPreferences.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(preferences, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
