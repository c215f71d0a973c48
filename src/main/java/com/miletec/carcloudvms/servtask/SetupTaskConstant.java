/*
 * Integer result codes for a setup task: zero means success, and each nonzero value names a
 * different failure.
 */
package com.miletec.carcloudvms.servtask;

public class SetupTaskConstant {

    //setup task 설치 결과 반환
    public final static int SETUPTASK_OK = 0;
    public final static int SETUPTASK_NOTCONNECTED_DEVICE = 1;
    public final static int SETUPTASK_SERVER_INVOKE_ERROR = 2;
    public final static int SETUPTASK_SERVER_SCRIPT_ERROR = 3;
    public final static int SETUPTASK_SCRIPT_RUNNING_ERROR = 4;
    public final static int SETUPTASK_BADSCRIPT = 5;
}
