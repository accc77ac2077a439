/*
 * A background service that stores a push token passed in the "token" extra, subscribes to each
 * topic in TOPICS, and then asks the app to update its token once an installation exists. A
 * missing token skips storing and subscribing, but the update is still tried. A
 * ServiceConnectionException during the update is ignored.
 */
package nl.valvovo.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

import nl.torvilio.service.ServiceConnectionException;
import nl.valvovo.core.IBoxApp;

public class FirebaseTokenRegistrationService extends IntentService
{
    private static final String TAG = "FirebaseTokenRegistrationService";
    private static final String[] TOPICS = { "global" };

    public FirebaseTokenRegistrationService() {
        super("FirebaseTokenRegistrationService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            String token = intent.getStringExtra("token");

            IBoxApp app = IBoxApp.Instance();
            if (token != null) {
                app.setToken(token);
                subscribeToTopics(token);
            }

            if (app.installation() != null) {
                try {
                    app.updateToken();
                } catch (ServiceConnectionException okForNow) {
                }
            }
        }
    }

    private void subscribeToTopics(String token) {
        for(String topic : TOPICS){
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
