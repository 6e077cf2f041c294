/*
 * Kinds of upload: vibe, profile, audio or video.
 */
package com.vellanex.sobrr.base.enums;

public enum UploadType{
    Vibe,
    Profile,
    Audio,
    Video
}
