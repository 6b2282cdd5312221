/*
 * Kinds of monitored thread; WatchDog.handleThread picks its reaction by this value.
 */
package com.cmcc.aoe.watchdog;

public enum ThreadType {
    ETimeOutChecker,
    EStatusMachineChecker,
    EAoeUpMsgSender,
    EAoiGwInfoGetter,
    EAoiGwPasskeyGetter,
    EAoiGwConnection,
    EHeartBeater,
}
