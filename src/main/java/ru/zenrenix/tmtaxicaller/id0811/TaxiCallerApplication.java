/*
 * Application class that starts ACRA crash reporting at launch; the annotation sets toast
 * notification and mailed reports.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.holoeverywhere.app.Application;

@ReportsCrashes(formKey = "",
mailTo = "support@crash-reports.example",
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text)
public class TaxiCallerApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
 
		ACRA.init(this);
	}
}
