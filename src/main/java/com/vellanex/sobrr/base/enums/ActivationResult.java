/*
 * Short codes for an activation outcome: success, wrong verification code, or non-unique name.
 */
package com.vellanex.sobrr.base.enums;

public class ActivationResult {
    public static final short Activation_Success = 0;
    public static final short Verification_Code_Error = 1;
    public static final short Name_Not_Unique = 2;
}
