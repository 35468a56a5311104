package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

/**
 * The user's desktop agents and their folders: list, browse, passcodes and import into a binder.
 */
public interface XeAgentInteractor extends Interactor {

    void init(UserObject user, OnXeAgentCallback callback);

    String getAgentDownloadLink();

    void retrieveAgents(Callback<List<XeAgent>> callback);

    void setPasscode(XeAgent agent, String passcode);

    void clearPasscode(XeAgent agent);

    void listAgentRootFolder(XeAgent agent, OnListAgentRootFolderCallback callback);

    void refreshAgentRootFolder(XeAgent agent);

    void listFolder(Entry entry, OnListFolderCallback callback);

    void refreshFolder(XeAgent agent, Entry entry);

    void importEntryTo(XeAgent agent, Entry entry, String destBinderId, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the user's agents.
     */
    interface OnXeAgentCallback {
        void onAgentsCreated(List<XeAgent> agents);

        void onAgentsUpdated(List<XeAgent> agents);

        void onAgentsDeleted(List<XeAgent> agents);
    }

    /**
     * Receives the result of listing an agent's root folder.
     */
    interface OnListAgentRootFolderCallback {
        void onListAgentRootFolderRequestSuccess(XeAgent agent);

        void onListAgentRootFolderRequestFailed(int errorCode, String message);
    }

    /**
     * Receives the result of listing a folder of an agent.
     */
    interface OnListFolderCallback {
        void onListFolderRequestSuccess(Entry entry);

        void onListFolderRequestFailed(int errorCode, String message);
    }
}
