// Stand-in for the request context of the maker's framework: one context for each thread, filled
// by the host that serves the request.
package com.zalmevel.framework.context;

public class WeaverCommonContext {

    private static final ThreadLocal<WeaverCommonContext> CONTEXT = ThreadLocal.withInitial(WeaverCommonContext::new);

    private Object keyWfcSpareType;

    private Object keyWfcRequestId;

    private Object keyWfcCreateTime;

    private Object contextWfcDMLSpareType;

    public static WeaverCommonContext getCommonContext() {
        return CONTEXT.get();
    }

    public Object getKeyWfcSpareType() {
        return keyWfcSpareType;
    }

    public void setKeyWfcSpareType(Object keyWfcSpareType) {
        this.keyWfcSpareType = keyWfcSpareType;
    }

    public Object getKeyWfcRequestId() {
        return keyWfcRequestId;
    }

    public void setKeyWfcRequestId(Object keyWfcRequestId) {
        this.keyWfcRequestId = keyWfcRequestId;
    }

    public Object getKeyWfcCreateTime() {
        return keyWfcCreateTime;
    }

    public void setKeyWfcCreateTime(Object keyWfcCreateTime) {
        this.keyWfcCreateTime = keyWfcCreateTime;
    }

    public Object getContextWfcDMLSpareType() {
        return contextWfcDMLSpareType;
    }

    public void setContextWfcDMLSpareType(Object contextWfcDMLSpareType) {
        this.contextWfcDMLSpareType = contextWfcDMLSpareType;
    }
}
