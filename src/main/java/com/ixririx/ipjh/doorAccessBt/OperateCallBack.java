/*
 * Callback that receives the boolean result of a connect or open-door task.
 */
package com.ixririx.ipjh.doorAccessBt;

public interface OperateCallBack
{
    void onResult(boolean success);
}
