// Stand-in for the vendor SDK (uapiwrapper): OTA callback: told each change of the upgrade's status.
package uapiwrapper;

public interface OTACallback {
    void otaCallback(OTAData otaData);
}
