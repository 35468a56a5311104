package com.belrazo.meetsdk.audio;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.VoipProvider;

/**
 * The session's side of a voip provider: binding it to the session and learning when it has left.
 */
public interface MxVoipProvider extends VoipProvider {

    /**
     * Told once when the provider leaves voip, by quitVoip, a stream error or the conference ending.
     */
    interface OnVoipLeftListener {
        void onVoipLeft(VoipProvider voipProvider);
    }

    /**
     * Binds the provider to the session's SDK and interactor; call before joining.
     */
    void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor);

    void setOnLeftListener(OnVoipLeftListener listener);
}
