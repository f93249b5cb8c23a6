package com.rentaren.common;

import java.util.Map;

/**
 * Base of a lock driver: the host calls OpenLock with JSON, whose fields Assignment copies.
 */
public abstract class LockBase {
    /** lock uuid */
    protected String _lockCode;
    /** room id */
    protected String _lockParam7;
    /** WebSocket URL */
    protected String _lockParam8;
    /** token URL */
    protected String _lockParam9;
    /** hotel id */
    protected String _lockParam10;
    /** user id */
    protected String _lockParam11;
    /** password */
    protected String _lockParam12;

    public abstract String OpenLock(String params);

    protected void Assignment(Map<String, String> params) {
        _lockCode = params.get("lockCode");
        _lockParam7 = params.get("lockParam7");
        _lockParam8 = params.get("lockParam8");
        _lockParam9 = params.get("lockParam9");
        _lockParam10 = params.get("lockParam10");
        _lockParam11 = params.get("lockParam11");
        _lockParam12 = params.get("lockParam12");
    }
}
