/*
 * Amazon S3 buckets chosen by content: voice, vibing or profile picture.
 */
package com.vellanex.sobrr.base.enums;

public enum S3Bucket {
    Bucket_Voice,
    Bucket_Vibing,
    Bucket_ProfilePic
}
