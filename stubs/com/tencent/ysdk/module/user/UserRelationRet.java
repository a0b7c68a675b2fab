// Stand-in for Tencent YSDK's relation query result (com.tencent.ysdk): YSDK is not rebuilt here.
package com.tencent.ysdk.module.user;

import java.util.Vector;

public class UserRelationRet {
    public int flag;
    public String msg;
    public int platform;
    public Vector<PersonInfo> persons;
}
