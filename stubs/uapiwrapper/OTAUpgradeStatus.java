// Stand-in for the vendor SDK (uapiwrapper): OTA status: the states its OTA callback reports.
package uapiwrapper;

public enum OTAUpgradeStatus {
    NONE, STARTED, INPROGRESS, COMPLETED, FAILED, FAILEDLOWBATTERY, CANCELLED
}
