package com.cmcc.aoe.gateway;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;

/**
 * Sends the DNS registration for an AoiGwInfoGetter on its own thread. Both branches track a
 * "dnsreg" request before writing, then interrupt any previous timeout checker and start a new one
 * bound to the new request. They differ in whether the IMSI is sent, in the user type and in
 * failure handling. Only the SIM branch reports a failed write as status 17, while the other
 * branch only prints the stack trace.
 */
final class DnsRegTask extends Thread {
    /**
     * The owner supplies the context, the write method and the timeoutChecker field that this
     * thread replaces.
     */
    final AoiGwInfoGetter owner;

    DnsRegTask(AoiGwInfoGetter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        String imsi = SimUtil.getImsi(this.owner.context);
        // The IMSI is checked here and then read again for the REG, and the result decides whether
        // the REG carries it.
        if (SimUtil.isSupportedSim(imsi, this.owner.context)) {
            AoeRequest task = new AoeRequest();
            task.type = "dnsreg";
            task.expireTime = AoeUtil.getExpireTime();
            // Marked and added before the write, so a fast reply can find the tracked request.
            ActionTracker.getInstance(owner.context).mark("dnsreg");
            ActionTracker.getInstance(owner.context).add(task);
            // The REG carries the LID and the IMSI, with user type Mobile.
            REG aoiReg = RegFactory.getClientToAoiDNS(AoiPushSetting.readLidFace(owner.context, AoeUtil.checkAoeConfig(owner.context), null), SimUtil.getImsi(owner.context));
            aoiReg.setUserType(UserType.Mobile);
            Log.showTestInfo("AoiGwInfoGetter", "send aoi DNS info,Have a card");
            try {
                owner.write(aoiReg);
                // The earlier checker is stopped before a new one is bound to this task, so only
                // the latest request is timed.
                if (owner.timeoutChecker != null) {
                    owner.timeoutChecker.interrupt();
                    owner.timeoutChecker = null;
                }
                owner.timeoutChecker = new TimeoutChecker(owner.context);
                owner.timeoutChecker.aoeTask = task;
                owner.timeoutChecker.start();
            } catch (AOIException e) {
                owner.notifyStatus(17, "Write-->AOIException:" + e.getMessage());
            }
        } else {
            AoeRequest task = new AoeRequest();
            task.type = "dnsreg";
            task.expireTime = AoeUtil.getExpireTime();
            ActionTracker.getInstance(owner.context).mark("dnsreg");
            ActionTracker.getInstance(owner.context).add(task);
            // Without a supported SIM, null is passed instead of an IMSI, and the user type is
            // NoneNumber.
            REG aoiReg = RegFactory.getClientToAoiDNS(AoiPushSetting.readLidFace(owner.context, AoeUtil.checkAoeConfig(owner.context), null), null);
            aoiReg.setUserType(UserType.NoneNumber);
            Log.showTestInfo("AoiGwInfoGetter", "send aoi DNS info,Have no card");
            try {
                owner.write(aoiReg);
                if (owner.timeoutChecker != null) {
                    owner.timeoutChecker.interrupt();
                    owner.timeoutChecker = null;
                }
                owner.timeoutChecker = new TimeoutChecker(owner.context);
                owner.timeoutChecker.aoeTask = task;
                owner.timeoutChecker.start();
            } catch (Exception e) {
                // In this branch, any write failure is only printed, and no status is reported to
                // the listener.
                e.printStackTrace();
            }
        }
    }
}
