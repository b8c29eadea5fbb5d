/*
 * Boot broadcast handler that starts UpdateService only when both the service switch and the
 * start-on-boot switch are on, and sets the on-boot extra to true.
 */
package ch.codelabs.gitter;

import android.content.*;

/** Starts the update service at boot, if set to. */
public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UpdateService.isOn(context, R.string.pref_service_enabled, R.bool.service_enabled_default)
				&& UpdateService.isOn(context, R.string.pref_service_start_on_boot, R.bool.service_start_on_boot_default))
			context.startService(new Intent(context, UpdateService.class)
					.putExtra(context.getString(R.string.intent_extra_onboot), true));
	}
}
