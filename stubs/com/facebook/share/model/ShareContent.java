// Stand-in for the base of Facebook's share contents.
package com.facebook.share.model;

public abstract class ShareContent {
}
