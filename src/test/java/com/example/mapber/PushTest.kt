/*
 * Checks the push-messaging service the app registers in its manifest by finding it through the
 * package manager, creating it under Robolectric and calling its message and token callbacks
 * directly. Each test then reads back what was logged under the MyFirebaseMsgService tag and
 * compares the whole list in order, so an extra, missing or reordered log line fails the test.
 */
package com.example.mapber

import android.app.Service
import android.content.Intent
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The service the push host starts logs what it receives. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: StubServer

    /**
     * Each test gets its own server, which tearDown stops.
     */
    @Before fun setUp() { server = AppDriver.startServer() }

    @After fun tearDown() = server.stop()

    /** The service the manifest registers for the push host's MESSAGING_EVENT, created as the host would. */
    @Suppress("UNCHECKED_CAST")
    private fun pushService(): FirebaseMessagingService {
        val app = RuntimeEnvironment.getApplication()
        // The intent is limited to this package, so only a service this app declares for the
        // action matches; if none does, the !! fails the test here.
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo
        // The class comes from the manifest entry rather than a fixed name, and create() runs
        // onCreate as the system would; the cast fails if the class is not a
        // FirebaseMessagingService.
        return Robolectric.buildService(Class.forName(info.name) as Class<out Service>).create().get() as FirebaseMessagingService
    }

    /**
     * Only the message text is kept, so tags and priorities play no part in the comparisons.
     */
    private fun logs() = ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg }

    @Test fun messageAndNewTokenAreLogged() {
        val service = pushService()
        // "from" and the gcm.notification keys are what a notification message carries in its bundle.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").addData("from", "/topics/estates")
            .addData("estate", "7").addData("gcm.n.e", "1").addData("gcm.notification.body", "New estate near you").build())
        service.onNewToken("token-42")
        // The data payload is expected to show only estate=7, not the from or notification keys,
        // and the token line comes last because onNewToken is called after the message.
        assertEquals(listOf("From: /topics/estates", "Message data payload: {estate=7}",
            "Message Notification Body: New estate near you", "Refreshed token: token-42"), logs())
    }

    @Test fun dataOnlyMessageLogsNoNotificationBody() {
        pushService().onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").addData("from", "sender-1").addData("k", "v").build())
        // With no gcm.notification keys the message carries no notification, so no body line is
        // expected.
        assertEquals(listOf("From: sender-1", "Message data payload: {k=v}"), logs())
    }
}
