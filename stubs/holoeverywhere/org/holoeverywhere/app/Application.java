/* Stand-in for HoloEverywhere's Application (the library is not served): the platform class. */
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
