// Stand-in for the MSA OAID SDK's listener interface, implemented by a proxy in MSAReflectUtil.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
