/*
 * Drives ConnectionStateMachine through a StatusManager installed as the static
 * AoiRuntime.aoiHandler. setUp registers a listener that queues every status the manager sends.
 * run() then hands those statuses back to the machine one at a time and records each service state
 * that results. Tests set a starting state and let run() walk the machine's steps. They then check
 * the recorded states, the step object the machine holds, the connect count in AoePrefs and the
 * sleep alarm. No server answers, so every network step ends in its TIMEOUT state.
 */
package com.cmcc.aoe.gateway;

import static com.cmcc.aoe.data.AoeState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.data.*;
import com.cmcc.aoe.net.AlarmScheduler;
import com.cmcc.aoe.net.SocketEventHandler;
import com.cmcc.aoe.processor.DnsMessageProcessor;
import com.cmcc.aoe.sdk.AoiCallback;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;

import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** J1/J7: the step the machine takes from each state, the retries of a failing step and the sleep after them. No server listens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateMachineTest {
    /**
     * Filled by the manager's notify callback and drained only by run() or heard.take(), so a
     * status stays here until a test consumes it.
     */
    private final BlockingQueue<ConnectionStatus> heard = new LinkedBlockingQueue<ConnectionStatus>();
    /**
     * Grows across every run() call in one test, so run(max) counts states from the test's start;
     * eachStepsSuccessStartsTheNext therefore calls run(1), run(2), run(3) and reads index 0, 1,
     * 2.
     */
    private final List<AoeState> taken = new ArrayList<AoeState>();
    private Application app;
    private ConnectionStateMachine machine;

    @Before
    public void setUp() {
        app = new Host(AoiCallback.class).app; // the meta-data that the machine's config check reads
        // A fresh manager per test keeps listeners and state of an earlier test away from this
        // one; it must be set before the machine is built below.
        AoiRuntime.aoiHandler = new StatusManager();
        AoiRuntime.aoiHandler.listeners.add(new StatusListener() {
            public void onStatusChanged(ConnectionStatus status) {
                heard.add(status);
            }
        });
        machine = new ConnectionStateMachine(app);
    }

    @After
    public void tearDown() {
        machine.release();
    }

    /**
     * Reads the state from the shared handler, which is where the machine's steps write it.
     */
    private static AoeState state() {
        return AoiRuntime.aoiHandler.getStatus().getServiceState();
    }

    /**
     * Hands each change the manager sends to the machine, as its notify threads do, until it has set
     * max service states or nothing more comes; returns those states. A retry's pause (5 to 15 s) is
     * cut short by an interrupt; the retry still follows.
     */
    private List<AoeState> run(int max) throws InterruptedException {
        ConnectionStatus status;
        // The loop ends at max recorded states or after 2 s without a status, so a chain that
        // stops (as when the service sleeps) returns after one idle poll.
        while (taken.size() < max && (status = heard.poll(2, TimeUnit.SECONDS)) != null) {
            AoeState before = state();
            // Setting the interrupt flag before a TIMEOUT status makes the retry pause inside
            // onStatusChanged end at once.
            if (status.getServiceState().name().endsWith("TIMEOUT")) {
                Thread.currentThread().interrupt();
            }
            machine.onStatusChanged(status);
            // Clears the flag so it doesn't make the next poll throw InterruptedException.
            Thread.interrupted();
            // A status that leaves the service state unchanged adds nothing to taken.
            if (state() != before) {
                taken.add(state());
            }
        }
        return taken;
    }

    private void assertSleepsTenMinutes() {
        // The next alarm must carry the sleep action, use elapsed-realtime wakeup and fire 600000
        // ms (10 minutes) on; the exact sum holds only while the clock hasn't moved since the
        // alarm was set.
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals("com.synolor.aoe.nocard.sleep", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 600000, alarm.triggerAtTime);
    }

    @Test
    public void withoutGatewayInfoTheDnsStepIsTriedFourTimesThenTheServiceSleeps() throws Exception {
        // With no gateway info stored, each attempt adds AOI_DNS_REGING then AOI_DNS_REG_TIMEOUT,
        // so four tries give eight states; 99 is only a cap that run() never reaches.
        AoiRuntime.aoiHandler.setServiceState(NETWORK_AVAILABLE);
        List<AoeState> expected = new ArrayList<AoeState>();
        for (int i = 0; i < 4; i++) {
            expected.addAll(Arrays.asList(AOI_DNS_REGING, AOI_DNS_REG_TIMEOUT));
        }
        assertEquals(expected, run(99));
        assertTrue(machine.getConnectionInfo() instanceof AoiGwInfoGetter);
        // Each DNS attempt is counted, hence 4.
        assertEquals(4, AoePrefs.getConnectCount(app));
        assertSleepsTenMinutes();
    }

    @Test
    public void theDailyConnectLimitSleepsWithoutConnecting() throws Exception {
        // A count of 1001 stamped with the current time is preset under "aoe_sp"; the machine
        // enters AOI_DNS_REGING, falls to NETWORK_NOT_AVAILABLE and leaves the count unchanged.
        app.getSharedPreferences("aoe_sp", Context.MODE_PRIVATE).edit().putInt("connect_count", 1001)
                .putLong("connect_time", System.currentTimeMillis()).commit();
        AoiRuntime.aoiHandler.setServiceState(NETWORK_AVAILABLE);
        assertEquals(Arrays.asList(AOI_DNS_REGING, NETWORK_NOT_AVAILABLE), run(99));
        assertEquals(1001, AoePrefs.getConnectCount(app));
        assertSleepsTenMinutes();
    }

    @Test
    public void aDnsAnswerWithoutSslPortFailsTheStep() throws Exception {
        RSP dns = new REG().toResponse();
        // The answer has IP and PORT but no SSL port, so the processor sets AOI_DNS_REG_FAILED and
        // stores no gateway info.
        dns.setAoi("IP=gateway.example;PORT=18002");
        new DnsMessageProcessor(new AoiGwInfoGetter(new SocketEventHandler(), app)).process(dns);
        assertEquals(AOI_DNS_REG_FAILED, state());
        assertNull(AoiPushSetting.readAoiGwInfo(app));
    }

    /**
     * Which first step runs depends on the stored passkey and protocol version; run(2) records
     * that step and its timeout.
     */
    private List<AoeState> stepsWith(String passkey, String aopVersion) throws InterruptedException {
        AoiPushSetting.updateAoiGwInfo(new AoiGatewayInfo("gateway.example", 18002, 18003, ""), app);
        AoiPushSetting.updateAoiGwPasskey(app, passkey);
        AoiPushSetting.updateAOPVersion(aopVersion, app);
        AoiRuntime.aoiHandler.setServiceState(NETWORK_AVAILABLE);
        return run(2);
    }

    @Test
    public void storedGatewayInfoFetchesThePasskey() throws Exception {
        assertEquals(Arrays.asList(AOI_PASSKEY_GETTING, AOI_PASSKEY_GET_TIMEOUT), stepsWith("", "AOP/2.0"));
        assertTrue(machine.getConnectionInfo() instanceof AoiGwPasskeyGetter);
    }

    @Test
    public void aStoredPasskeyRegistersAtTheGatewayDirectly() throws Exception {
        assertEquals(Arrays.asList(AOI_GW_REGING, AOI_GW_REG_TIMEOUT), stepsWith("0123456789abcdef", "AOP/2.0"));
        assertTrue(machine.getConnectionInfo() instanceof AoiGwConnection);
    }

    @Test
    public void anotherProtocolVersionRedoesDns() throws Exception {
        // A stored version other than "AOP/2.0" sends the machine back to DNS, and the stored
        // version is then "AOP/2.0".
        assertEquals(Arrays.asList(AOI_DNS_REGING, AOI_DNS_REG_TIMEOUT), stepsWith("0123456789abcdef", "AOP/1.0"));
        assertEquals("AOP/2.0", AoiPushSetting.readAOPVersion(app));
    }

    @Test
    public void eachStepsSuccessStartsTheNext() throws Exception {
        AoiRuntime.aoiHandler.setServiceState(AOE_SERVICE_RUNNED);
        assertEquals(NETWORK_AVAILABLE, run(1).get(0));
        heard.take(); // the steps are not run here
        // Each success state is set directly, so the next step's first state is the only one
        // recorded.
        AoiRuntime.aoiHandler.setServiceState(AOI_DNS_REG_SUCC);
        assertEquals(AOI_PASSKEY_GETTING, run(2).get(1));
        heard.take();
        AoiRuntime.aoiHandler.setServiceState(AOI_PASSKEY_GET_SUCC);
        assertEquals(AOI_GW_REGING, run(3).get(2));
    }

    @Test
    public void aReadErrorOnTheOpenLinkReRegistersAndAnIllegalAddressRedoesDns() throws Exception {
        ReflectionHelpers.setStaticField(AlarmScheduler.class, "instance", null); // it keeps the first test's context
        AoiRuntime.aoiHandler.setServiceState(AOI_GW_DATA_CONNECTION_OPEN);
        heard.take(); // the heartbeat is not started here
        // Building an AoiGwConnection yields its scheduler; a timeout alarm is set on it so the
        // read error below can be seen to cancel it.
        AlarmScheduler alarms = new AoiGwConnection(new SocketEventHandler(), app).alarmScheduler;
        alarms.timeoutIntent = PendingIntent.getBroadcast(app, 1000, new Intent("timeout"), 0);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        am.set(AlarmManager.RTC_WAKEUP, 1000, alarms.timeoutIntent);

        // A read exception on the open link gives AOI_GW_REG_TIMEOUT, a new gateway registration,
        // and leaves no alarm scheduled.
        AoiRuntime.aoiHandler.setSocketStateAndError(SocketState.AOE_SOCK_DISCONNECTED, SocketErrorType.AOE_SOCK_READ_EXCEPTION);
        assertEquals(AOI_GW_REG_TIMEOUT, run(1).get(0));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        heard.take();
        // An illegal-argument connect error sends the machine back to AOI_DNS_REGING.
        AoiRuntime.aoiHandler.setSocketStateAndError(SocketState.AOE_SOCK_DISCONNECTED,
                SocketErrorType.AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION);
        assertEquals(AOI_DNS_REGING, run(2).get(1));
    }
}
