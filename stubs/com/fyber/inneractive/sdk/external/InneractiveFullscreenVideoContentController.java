// Stand-in for the DT Exchange SDK video content controller of a full-screen unit.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
}
