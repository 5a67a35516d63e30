// Stand-in for RCT's ModCommon: the RCT API instance RCT runs its trainers and battles through.
package com.gitlab.srcmc.rctmod;

import com.gitlab.srcmc.rctapi.api.RCTApi;

public final class ModCommon {
    private static final String MOD_ID = "rctmod";
    public static final RCTApi RCT = RCTApi.initInstance(MOD_ID);

    private ModCommon() {}
}
