/*
 * Declares one callback, setDrawnerEnabled, that an implementer uses to enable or disable its
 * drawer.
 */
package com.caldadex.gv;

interface DrawerLocker {
    void setDrawnerEnabled(boolean enabled);
}
