// Stand-in for the Amazon APS bid response.
package com.amazon.device.ads;

public class DTBAdResponse {
}
