// Stand-in for the base of Facebook's shared media (photo, video).
package com.facebook.share.model;

public abstract class ShareMedia {
}
