package com.pelnelor.push.sdk.app;

import com.pelnelor.push.sdk.inf.IMsgReceiver;

/**
 * The class an app extends to receive pushed messages; it needs a public no-argument constructor.
 */
public abstract class AbstractMsgReceiver implements IMsgReceiver
{
}
