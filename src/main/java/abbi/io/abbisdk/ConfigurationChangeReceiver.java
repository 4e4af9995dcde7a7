package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the system's configuration change broadcast on to the SDK's event bus.
 */
public class ConfigurationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so only configuration changes reach the bus.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            // Dispatched with no data bundle.
            EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
    }
}
