// Stand-in for the vendor SDK (uapiwrapper): UAPI callback: given each UAPI packet to carry to the remote.
package uapiwrapper;

public interface UAPICallback {
    void uapiCallback(int id, byte[] data);
}
