// Stand-in for the LevelPlay (ironSource) SDK initialization listener.
package com.unity3d.ironsourceads;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InitListener {
    void onInitSuccess();

    void onInitFailed(IronSourceError error);
}
