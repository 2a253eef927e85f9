/*
 * Part of the host glue (see AppHost): what the Android system does and Robolectric leaves out.
 * Activity.createPendingResult gets a pending intent whose send() hands the result to the
 * activity's onActivityResult on the main thread, as the system does.
 */
package apphost;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

public class HostShadows {
    private static final Map<PendingIntent, Object[]> RESULT_TARGETS =
            Collections.synchronizedMap(new IdentityHashMap<PendingIntent, Object[]>());

    @Implements(Activity.class)
    public static class ResultActivity extends ShadowActivity {
        @RealObject
        private Activity mActivity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // The flags argument is ignored here and the intent is always made with
            // FLAG_IMMUTABLE, unlike Android, whose createPendingResult passes the caller's flags
            // on to the pending intent it makes.
            PendingIntent result = PendingIntent.getActivity(mActivity, requestCode,
                    new Intent(data).setClass(mActivity, mActivity.getClass()), PendingIntent.FLAG_IMMUTABLE);
            RESULT_TARGETS.put(result, new Object[] { mActivity, requestCode });
            return result;
        }
    }

    @Implements(PendingIntent.class)
    public static class ResultPendingIntent extends ShadowPendingIntent {
        @RealObject
        private PendingIntent mPendingIntent;

        @Override
        @Implementation
        protected void send(Context context, final int code, final Intent intent) throws PendingIntent.CanceledException {
            final Object[] target = RESULT_TARGETS.get(mPendingIntent);
            if (target == null) {
                super.send(context, code, intent);
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) target[0];
                    if (!activity.isDestroyed())
                        ((ShadowActivity) Shadow.extract(activity)).callOnActivityResult((Integer) target[1], code, intent);
                }
            });
        }
    }
}
