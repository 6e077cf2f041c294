// Stand-in for the chat SDK's (com.easemob) EMError: the error codes its callbacks and exceptions
// carry.
package com.easemob;

public class EMError {

    public static final int GENERAL_ERROR = -1;
    public static final int NONETWORK_ERROR = -1001;
    public static final int INVALID_PASSWORD_USERNAME = -1005;
    public static final int UNAUTHORIZED = -1006;
    public static final int GROUP_NOT_EXIST = -1010;
}
