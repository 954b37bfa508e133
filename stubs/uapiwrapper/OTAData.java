// Stand-in for the vendor SDK (uapiwrapper): OTA data: the status and byte counts of the remote being upgraded.
package uapiwrapper;

public class OTAData {
    public final RemoteData remoteData;

    public OTAData(OTAUpgradeStatus status, int totalBytes, int currentByte) {
        remoteData = new RemoteData(status, totalBytes, currentByte);
    }

    public static class RemoteData {
        public final OTAUpgradeStatus status;
        public final int totalBytes;
        public final int currentByte;

        RemoteData(OTAUpgradeStatus status, int totalBytes, int currentByte) {
            this.status = status;
            this.totalBytes = totalBytes;
            this.currentByte = currentByte;
        }
    }
}
