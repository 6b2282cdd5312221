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
 * Sends the DNS registration for its AoiGwInfoGetter. It runs on its own thread so onReady returns
 * at once.
 */
final class DnsRegTask extends Thread {
    final AoiGwInfoGetter owner;

    DnsRegTask(AoiGwInfoGetter owner2) {
        this.owner = owner2;
    }

    @Override
    public final void run() {
        // With a supported SIM, the REG carries the IMSI and user type Mobile. Otherwise the IMSI
        // is null and the user type is NoneNumber.
        String imsi = SimUtil.getImsi(this.owner.context3);
        if (SimUtil.isSupportedSim(imsi, this.owner.context3)) {
            AoiGwInfoGetter owner3 = this.owner;
            AoeRequest task2 = new AoeRequest();
            task2.type = "dnsreg";
            task2.expireTime = AoeUtil.getExpireTime();
            // The request is tracked before the write, so a failed write still leaves a "dnsreg"
            // entry.
            ActionTracker.getInstance(owner3.context3).mark("dnsreg");
            ActionTracker.getInstance(owner3.context3).add(task2);
            REG aoiReg = RegFactory.getClientToAoiDNS(AoiPushSetting.readLidFace(owner3.context3, AoeUtil.checkAoeConfig(owner3.context3), null), SimUtil.getImsi(owner3.context3));
            aoiReg.setUserType(UserType.Mobile);
            Log.showTestInfo("AoiGwInfoGetter", "send aoi DNS info,Have a card");
            try {
                owner3.write(aoiReg);
                // A previous checker is interrupted and dropped, so only the newest request is
                // timed. The checker starts only after a successful write.
                if (owner3.retryThread != null) {
                    owner3.retryThread.interrupt();
                    owner3.retryThread = null;
                }
                owner3.retryThread = new TimeoutChecker(owner3.context3);
                owner3.retryThread.aoeTask = task2;
                owner3.retryThread.start();
            } catch (AOIException e) {
                // In the SIM branch, write errors are reported as status 17.
                owner3.notifyStatus(17, "Write-->AOIException:" + e.getMessage());
            }
        } else {
            AoiGwInfoGetter owner4 = this.owner;
            AoeRequest task3 = new AoeRequest();
            task3.type = "dnsreg";
            task3.expireTime = AoeUtil.getExpireTime();
            ActionTracker.getInstance(owner4.context3).mark("dnsreg");
            ActionTracker.getInstance(owner4.context3).add(task3);
            REG aoiReg2 = RegFactory.getClientToAoiDNS(AoiPushSetting.readLidFace(owner4.context3, AoeUtil.checkAoeConfig(owner4.context3), null), null);
            aoiReg2.setUserType(UserType.NoneNumber);
            Log.showTestInfo("AoiGwInfoGetter", "send aoi DNS info,Have no card");
            try {
                owner4.write(aoiReg2);
                if (owner4.retryThread != null) {
                    owner4.retryThread.interrupt();
                    owner4.retryThread = null;
                }
                owner4.retryThread = new TimeoutChecker(owner4.context3);
                owner4.retryThread.aoeTask = task3;
                owner4.retryThread.start();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
