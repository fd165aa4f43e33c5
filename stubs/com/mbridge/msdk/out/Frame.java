// Stand-in for the Mintegral SDK native frame (a group of campaigns).
package com.mbridge.msdk.out;

public class Frame {
}
